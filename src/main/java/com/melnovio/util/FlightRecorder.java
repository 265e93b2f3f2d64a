/*
 * Records a flight session as one text file per tag, in a directory named by the start time in
 * milliseconds. start creates that directory, raises the recording flag and writes a manifest
 * header. record then appends timestamped lines, opening a tag's file on first use. stop writes a
 * footer, lowers the flag and hands the files to a background task, which closes them, zips them
 * and deletes the originals. record returns false outside a start/stop session.
 */
package com.melnovio.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FlightRecorder {

    /**
     * Volatile so that a change made by start or stop is visible to threads calling record.
     */
    private volatile boolean recording;

    private String recordDir;

    private Context context;
    private HashMap<String, RecordFile> recordFiles = new HashMap<>();
    private long startTime = 0;

    /**
     * Shared by all instances and read both when the directory is created and when archiving, so
     * setFolderName must run before start.
     */
    private static String folderName = "aircam";
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

    public FlightRecorder(Context context) {
        this.context = context;
    }

    public static void setFolderName(String name) {
        folderName = name;
    }

    private void writeHeader() {
        // Written before startTime is set on the next line; the footer measures the duration from
        // that startTime.
        record("manifest", "********** Start **********");

        startTime = System.currentTimeMillis();
        record("manifest", "Model: " + Build.MODEL + ", Brand: " + Build.BRAND);
        record("manifest", "System version: " + Build.VERSION.RELEASE);

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation needs location permission and throws SecurityException without it;
        // a null result records "No location".
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc != null) {
            double lat = loc.getLatitude();
            // Signs become hemisphere letters with five decimals, so -33.86882 becomes
            // "33.86882S".
            String latitude = String.format("%.5f%s", Math.abs(lat), lat >= 0 ? "N" : "S");
            double lng = loc.getLongitude();
            String longitude = String.format("%.5f%s", Math.abs(lng), lng >= 0 ? "E" : "W");
            record("manifest", "Current location: " + latitude + ", " + longitude);
        } else {
            record("manifest", "No location");
        }
    }

    private void writeFooter() {
        long start = startTime;
        startTime = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("Duration: ");
        // Elapsed seconds are formatted as H:MM:SS or MM:SS, so 3725 seconds gives "1:02:05".
        sb.append(DateUtils.formatElapsedTime((startTime - start) / 1000));
        record("manifest", sb.toString());
        record("manifest", "********** End **********");
    }

    /**
     * 创建记录目录
     */
    public void createRecordDir() {
        // The directory is created once per session; stop clears it for the next one.
        if (recordDir == null || recordDir.length() == 0) {
            long timeStamp = System.currentTimeMillis();
            recordDir = Environment.getExternalStorageDirectory().getPath() + "/" + folderName + "/flightRecord/" + timeStamp;
            File file = new File(recordDir);
            if (!file.exists() && !file.mkdirs()) {
                Log.e("FlightRecord", "create dir failed:" + file.getAbsolutePath());
            }
        }
    }

    /**
     * 记录飞行时的日志，按不同的内容保存到不同的文件
     * @param tag 日志内容或者指令
     * @param info 内容或者指令的相关信息
     * @return true: 记录成功
     */
    public boolean record(String tag, String info) {
        // Returns false when not recording or when the tag's file could not be opened. The tag is
        // used as the file name inside recordDir.
        if (recording) {
            if (recordFiles != null) {
                if (!recordFiles.containsKey(tag)) {
                    // The first line for a tag creates its file, and the writer is kept in the map
                    // for later lines.
                    RecordFile file = new RecordFile(recordDir, tag);
                    recordFiles.put(tag, file);
                    return file.writeLine(info);
                } else {
                    return recordFiles.get(tag).writeLine(info);
                }
            }
        }
        return false;
    }

    public void start() {
        if (!recording) {
            createRecordDir();
            // The flag must be raised before writeHeader, because record drops lines while it is
            // false.
            recording = true;
            writeHeader();
        }
    }

    public void stop() {
        if (recording) {
            // The footer goes first for the same reason. The task built next copies recordFiles
            // and recordDir in its field initialisers, so it must be created before both are
            // replaced below.
            writeFooter();
            recording = false;
            new ArchiveTask().execute();
            // The next session gets its own directory and files; the archive task keeps these.
            recordFiles = new HashMap<>();
            recordDir = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    private class ArchiveTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured when the task is constructed, before stop resets the outer fields.
         */
        private final HashMap<String, RecordFile> recordFiles = FlightRecorder.this.recordFiles;
        private final String recordDir = FlightRecorder.this.recordDir;

        protected Void doInBackground(Void... params) {
            archive();
            return null;
        }

        private void archive() {
            // The archive name uses the yyyy-MM-dd_HH_mm_ss pattern for the moment archiving runs,
            // and the archive sits in the same flightRecord folder as the session directories.
            String timeStamp = fileNameFormat.format(new Date());
            String fileName = "FlightRecord_" + timeStamp;
            String filePath =  Environment.getExternalStorageDirectory().getPath() + "/" + folderName + "/flightRecord/" + fileName;
            ArrayList<String> toZipFiles = new ArrayList<>();
            for (String tag : recordFiles.keySet()) {
                RecordFile recordFile = recordFiles.get(tag);
                // Writers are flushed and closed before zipping so buffered lines reach the files.
                // A file whose writer failed to open is still listed.
                if(recordFile.getWriter() != null) {
                    recordFile.getWriter().flush();
                    recordFile.getWriter().close();
                }
                toZipFiles.add(recordFile.getFile().getAbsolutePath());
            }
            // Source files are deleted only once the archive holds them.
            if (!ZipUtils.compress(toZipFiles.toArray(new String[toZipFiles.size()]), filePath)) {
                return;
            }
            for (String path : toZipFiles) {
                if (!new File(path).delete()) {
                    Log.i("FlightRecord", "delete file failed :" + path);
                }
            }
            // The directory delete succeeds only once the directory is empty, so a failed file
            // delete above also leaves the directory.
            if (!new File(recordDir).delete()) {
                Log.i("FlightRecord", "delete dir failed:" + recordDir);
            }
        }
    }

    public class RecordFile {
        private File file;

        private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ");
        private PrintWriter writer;

        public RecordFile(String path, String tag) {
            // The file is named by the tag inside the session directory. A FileWriter without
            // append truncates any existing file of that name, and if opening fails, writer stays
            // null.
            file = new File(path, tag);
            try {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public File getFile() {
            return file;
        }

        public boolean writeLine(String info) {
            if (writer != null) {
                // Each line is also mirrored to Logcat. PrintWriter swallows write errors, so true
                // means only that a writer exists. The stored line is the "MM-dd HH:mm:ss.SSS: "
                // stamp followed by info.
                Log.d("FlightRecord", "## <" + file.getName() + ">: " + info);
                String timeStr = timeFormat.format(new Date());
                writer.println(timeStr + info);
                return true;
            } else {
                return false;
            }
        }

        public PrintWriter getWriter() {
            return writer;
        }
    }
}
