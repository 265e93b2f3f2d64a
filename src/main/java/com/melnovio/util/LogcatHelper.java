/*
 * Keeps a folder of log files on external storage and a background reader that copies process
 * output into one of them. The singleton's constructor creates the folder and deletes files whose
 * names, up to the first dot, parse as a yyyy-MM-dd date more than seven days old. A LogcatReader
 * runs its command and reads the output line by line. It writes each non-empty line containing its
 * filter, prefixed with an HH:mm:ss stamp. stop ends the reader by destroying the process and
 * waiting for the thread to close its streams.
 */
package com.melnovio.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogcatHelper {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final String logDir = Environment.getExternalStorageDirectory().getPath() + "/aircam/" + "logs";

	private LogcatReader reader = null;
	private int pid;
	private static LogcatHelper instance;

	/**
	 * 是否创建目录失败
	 */
	private boolean dirCreateFailed = false;

	/**
	 * 判断日志是否过期,默认保持一周
	 */
	private boolean isExpired(String time) {
		Calendar calendar = Calendar.getInstance();
		// The cutoff is now minus seven days, while a name parses to midnight of its day. A file
		// named for the date seven days back is therefore already before the cutoff and is
		// deleted.
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		// 比较日期
		Date expireDate = calendar.getTime();
		try {
			Date currentDate = dateFormat.parse(time);
			return currentDate.before(expireDate);
		} catch (ParseException e) {
			Log.e("LogcatHelper", e.getMessage(), e);
			// Names that do not parse as a date are kept.
			return false;
		}
	}

	public static LogcatHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogcatHelper(context);
		}
		return instance;
	}

	public static String getTimeStamp() {
		return timeFormat.format(new Date(System.currentTimeMillis()));
	}

	private String stripExtension(String fileName) {
		// A name without a dot is returned whole.
		int dot = fileName.indexOf(".");
		// Cuts at the first dot, so "log.txt.bak" gives "log".
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/**
	 * 删除过期日志
	 */
	private void deleteExpiredLogs() {
		File file = new File(logDir);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					String time = stripExtension(f.getName());
					if (isExpired(time)) {
						f.delete();
						Log.d("LogcatHelper", "delete expired log success,the log path is:" + f.getAbsolutePath());
					}
				}
			}
		}
	}

	private LogcatHelper(Context context) {
		init(context);
		pid = android.os.Process.myPid();
	}

	public void stop() {
		if (reader != null) {
			reader.stopReading();
			try {
				// Destroying the process ends the blocked readLine, and join waits for the
				// reader's finally block to flush and close output. reader is then nulled, so a
				// second stop does nothing.
				reader.join();
			} catch (InterruptedException ignored) {
			}
			reader = null;
		}
	}

	private class LogcatReader extends Thread {
		private BufferedReader reader;
		private FileOutputStream output;
		private boolean running;
		private String filter;

		String command;

		public void stopReading() {
			running = false;
			if (process != null) {
				process.destroy();
				process = null;
			}
		}

		private Process process;

		@Override
		public void run() {
			try {
				this.setName("LogcatHelper");
				this.setPriority(Thread.MIN_PRIORITY);

				process = Runtime.getRuntime().exec(command);
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

				String line;
				// running is checked again inside the loop, so a stop that arrives during readLine
				// drops that line.
				while (running && (line = reader.readLine()) != null) {
					if (!running) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					if (output != null && line.contains(filter)) {
						// The bytes use the platform default charset.
						output.write((getTimeStamp() + "  " + line + "\n").getBytes());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.flush();
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					output = null;
				}
			}
		}
	}

	public void init(Context context) {
		File file = new File(logDir);
		if (!file.exists() && !file.mkdirs()) {
			dirCreateFailed = true;
		}
		deleteExpiredLogs();
	}
}
