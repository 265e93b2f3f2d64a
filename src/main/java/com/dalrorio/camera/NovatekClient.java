/*
 * Drives a camera over HTTP by turning each operation into a query string on the device's base URL
 * and running it on one background looper thread. Most public methods pass a query, a reply
 * Messenger and a numeric request code to queueRequest, which posts a Message to the worker's
 * Handler. The worker performs the GET through request() or fetch(), converts the body by request
 * code in processResponse, and sends the result back with arg2 set to 100 or 101. The constructor
 * starts the worker, start() must run before any request because it sets baseUrl, and stop() ends
 * the looper. File listing and the boolean deleteFile skip the worker: one runs on an AsyncTask,
 * the other blocks the calling thread.
 */
package com.dalrorio.camera;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.dalrorio.camera.parser.CommandParser;
import com.dalrorio.camera.parser.FileListParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class NovatekClient extends CameraBase {

	/**
	 * Monitor shared by sendCommand and WorkerThread.run so that callers can wait until the worker
	 * has created its Handler.
	 */
	private Object workerLock = new Object();
	private WorkerThread worker;	
	/**
	 * Built once at construction from the drone.host property, so a later change of that property
	 * affects baseUrl in start() but not this URL.
	 */
	private String fileListUrl = "http://" + System.getProperty("drone.host", "192.168.1.254") + "/?custom=1&cmd=3015";

	/**
	 * Starting the worker here means its Handler may not exist yet when the first command is sent,
	 * which is why sendCommand waits for it.
	 */
	protected NovatekClient() {
		super();	
		worker = new WorkerThread();
		worker.start();
	}
	
	/**
	 * Stores an outcome text in the Payload so that callers check p.data for "HTTPCODE OK" instead
	 * of parsing the returned string; a null Payload is skipped.
	 */
	private void setStatus(Payload p, String status){
		if(p!=null){
			p.data = status;
		}
	}
		
	/**
	 * The second test under workerLock covers a worker that publishes its handler between the
	 * first test and taking the lock; otherwise the caller waits for the notifyAll in
	 * WorkerThread.run. The message carries the query in obj, the request code in arg1 and the
	 * dispatch kind in what, and arg2 is later overwritten with 100 or 101.
	 */
	private void sendCommand(String cmd,Messenger messenger, int requestCode,int arg2,int what) {
		if(worker.handler==null){
			Log.i("Novatek", "Worker Thread Handler is null!!");
			synchronized (workerLock) {
				if(worker.handler==null)
					try {
						workerLock.wait();
					} catch (InterruptedException e) {
					}
			}
		}
		// obtainMessage binds the message to the worker's handler, so sendMessage delivers it on
		// the worker thread in posting order.
		Message m = worker.handler.obtainMessage();
		m.obj = cmd;
		m.arg1 = requestCode;
		m.arg2 = arg2;
		// A null messenger still sends the request; notifySender then logs and sends no reply.
		if (messenger != null) {
			m.replyTo = messenger;
		}
		m.what = what;
		worker.handler.sendMessage(m);
	}
	
	/**
	 * what selects the transport in the worker: 301 and 302 use request() with and without reading
	 * the body, and 303 uses fetch().
	 */
	protected void queueRequest(String request, Messenger messenger, int requestCode, int what) {
		sendCommand(request, messenger, requestCode, 0, what);
	}
	
	/**
	 * Wraps a raw string as the str argument of command 4003 and percent-encodes it with
	 * Uri.encode, so commas, colons, backslashes and spaces survive in the query; for example a
	 * space becomes %20.
	 */
	private String encodeCommand(String cmd){
		return "?custom=1&cmd=4003&str="+Uri.encode(cmd);
	}
	
	/**
	 * Uses the connectTimeout and readTimeout fields inherited from CameraBase.
	 */
	public String request(String url, boolean readResult, Payload p) {
		return request(url, readResult, p, connectTimeout, readTimeout);
	}
	
	public String request(String url, boolean readResult, Payload p, int connectTimeoutMs, int readTimeoutMs) {
		// Relative paths are joined to baseUrl, so start() must have set baseUrl first. Absolute
		// URLs under baseUrl, such as fileListUrl, pass through unchanged.
		String fullUrl = !url.startsWith(baseUrl) ? baseUrl + url : url;
		// A malformed URL returns early without opening a connection, and the same text goes into
		// the return value and into p.data.
		URL target;
		try {
			target = new URL(fullUrl);
		} catch (MalformedURLException e) {
			Log.e("Novatek", "MalformedURLException :" + e.getMessage());
			setStatus(p, "HTTPCODE Bad Request");
			return "HTTPCODE Bad Request";
		}
		HttpURLConnection connection = null;
		String result;
		try {
			connection = (HttpURLConnection) target.openConnection();
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			// getResponseCode sends the request and blocks within the two timeouts. Any status
			// other than 200 returns the server's reason phrase, such as "Not Found", and stores
			// it in p.data, so callers that compare p.data with "HTTPCODE OK" treat it as a
			// failure.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (readResult) {
					InputStream is = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine drops line breaks, so a multi-line body becomes one joined string
					// before the parsers read it.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
					is.close();
					result = sb.toString();
				} else {
					// When the body is not wanted, the return value is the same marker that is
					// stored in p.data.
					result = "HTTPCODE OK";
				}
				setStatus(p, "HTTPCODE OK");
			} else {
				result = connection.getResponseMessage();
				setStatus(p, result);
			}
		} catch (SocketTimeoutException e) {
			Log.e("Novatek", "SocketTimeoutException :" + e.getMessage());
			result = "HTTPCODE Response Timeout";
			setStatus(p, "HTTPCODE Response Timeout");
		} catch (IOException e) {
			Log.e("Novatek", "IOException :" + e.getMessage());
			result = "HTTPCODE IOException";
			setStatus(p, "HTTPCODE IOException");
		} finally {
			// Disconnect runs on every path, errors included, so each call releases its
			// connection.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	
	public String fetch(String url, boolean readResult, Payload p) {
		return fetch(url, readResult, p, connectTimeout, readTimeout);
	}
	
	// Unlike request(), no timeouts are applied to this connection.
	public String fetch(String url, boolean readResult, Payload p, int connectTimeoutMs, int readTimeoutMs) {
		// Joins relative paths to baseUrl the same way request() does.
		if (!url.startsWith(baseUrl)) {
			url = baseUrl + url;
		}
		HttpURLConnection connection = null;
		String result;
		try {
			// There is no response-code check here, so an error status of 400 or above reaches the
			// caller only as an IOException from getInputStream, reported as "HTTPCODE
			// IOException".
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (readResult) {
				InputStream is = connection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				isr.close();
				is.close();
				result = sb.toString();
			} else {
				result = "HTTPCODE OK";
			}
			// p.data becomes "HTTPCODE OK" whenever no exception was thrown.
			setStatus(p, "HTTPCODE OK");
		} catch (MalformedURLException e) {
			Log.e("Novatek", "MalformedURLException :" + e.getMessage());
			result = "HTTPCODE Bad Request";
			setStatus(p, "HTTPCODE Bad Request");
		} catch (IOException e) {
			Log.e("Novatek", "IOException :" + e.getMessage());
			result = "HTTPCODE IOException";
			setStatus(p, "HTTPCODE IOException");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	
	@Override
	public void start() {
		// The host comes from the drone.host system property with a fixed fallback, and every URL
		// below is derived from it, so this must run before any request.
		host = System.getProperty("drone.host", "192.168.1.254");
		baseUrl = "http://" + host + "/";
		rtspUrl = "rtsp://" + host + "/xxxx.mov";
		photoUrl = baseUrl + "DCIM/PHOTO/";
		movieUrl = baseUrl + "DCIM/MOVIE/";
		// Device-side paths use a drive letter and backslashes, kept separate from the HTTP URLs
		// above.
		photoPath = "A:\\DCIM\\PHOTO\\";
		moviePath = "A:\\DCIM\\MOVIE\\";
		movExt = ".MOV";
		jpgExt = ".JPG";		
	}
	
	@Override
	public void stop() {
		// Only the worker looper is stopped; a FetchTask that is already running is not affected.
		worker.quit();
	}
	
	@Override
	public void getCameraInfo(Messenger messenger) {
		String request = "?custom=1&cmd=2001&par=1";
		// Request code 3 falls in the parseString group of processResponse, so the reply object is
		// the status field.
		queueRequest(request, messenger, 3, 301);
	
	}

	@Override
	public void takePicture(Messenger messenger) {
		String request = "?custom=1&cmd=2001&par=0";
		queueRequest(request, messenger, 4, 301);
	}

	@Override
	public void startRecording(Messenger messenger) {
		String request = "?custom=1&cmd=2016";
		// Request code 5 replies with the parsed integer value as a string; a non-numeric value
		// leaves the raw body as the reply with arg2 set to 101.
		queueRequest(request, messenger, 5, 301);
	}

	@Override
	public void stopRecording(Messenger messenger) {
		String request = "?custom=1&cmd=2017";
		// Code 33 has no case in processResponse, so the reply carries the raw response body and
		// arg2 reflects only the HTTP outcome.
		queueRequest(request, messenger, 33, 301);		
	}

	@Override
	public void takePhoto(Messenger messenger, int mode) {
		Log.d("Novatek", "entrance snap shot!");
		// mode is appended as a decimal integer, so 2 gives par=2.
		String request = "?custom=1&cmd=1001&par=" + mode;
		queueRequest(request, messenger, 1, 301);		
	}

	@Override
	public void setVideoResolution(Messenger messenger, int resolutionIndex) {
        String request = "?custom=1&cmd=6012&par=" + resolutionIndex;
        queueRequest(request, messenger, 18, 301);
	}

	@Override
	public void setCameraMode(Messenger messenger, int mode) {
		String request = "?custom=1&cmd=3001&par=" + mode;
		queueRequest(request, messenger, 6, 301);
	}

	@Override
	public void setSetting(Messenger messenger, String settings) {
		// The whole settings string goes through encodeCommand, so it travels as one encoded str
		// argument.
		String request = encodeCommand(settings);
		queueRequest(request,messenger,12,301);		
	}

	@Override
	public void listFiles(ResultCallback callback) {
		// Runs on an AsyncTask instead of the worker, so the listing does not queue behind the
		// worker's messages, and the callback gets a String array instead of a Message.
		FetchTask task = new FetchTask(callback);
		task.execute(fileListUrl);	
	}

	@Override
	public void deleteFile(Messenger messenger, String file) {
		// The file name is encoded here; code 15 replies with the parsed status field.
		String request = "?custom=1&cmd=4005&str=" + Uri.encode(file);
		queueRequest(request, messenger, 15, 301);
	}

	@Override
	public void calibrate(String value,Messenger messenger) {
		// value is appended without encoding, unlike deleteFile.
		String request = "?custom=1&cmd=6015&str=" + value;
		// Code 28 shares the ExtendedSize branch with codes 25 and 26 in processResponse.
		queueRequest(request, messenger, 28, 301);	
	}

	
	@Override
	public void downloadRange(String request,Messenger messenger,int start,int range){
		// start is used as the request code and range as the what value, so the worker acts only
		// when range is 301, 302 or 303; any other value is logged as unknown and no reply is
		// sent.
		queueRequest(request, messenger, start, range);
	}
	
	@Override
	public void getCameraState(Messenger messenger) {
		String request = "?custom=1&cmd=3037";
		// Code 34 makes the reply an Integer state mapped in processResponse, not the raw status
		// text.
		queueRequest(request, messenger, 34, 301);
	}
	
	@Override
	public void getStorageInfo(Messenger messenger) {
		// Sends today's local date in year-month-day form as the command argument.
		Time currentTime = new Time();
		currentTime.setToNow();
		String timeString = currentTime.format("%Y-%m-%d");

		String request = "?custom=1&cmd=3005&str=" + timeString;

		queueRequest(request, messenger, 22, 301);
	}
	
	@Override
	public void getRecordTime(Messenger messenger) {
		Time currentTime = new Time();
		currentTime.setToNow();
		// Sends the local time of day as 24-hour hours:minutes:seconds.
		String timeString = currentTime.format("%H:%M:%S");

		String request = "?custom=1&cmd=3006&str=" + timeString;

		queueRequest(request, messenger, 23, 301);
	}

	@Override
	public void getFirmwareVersion(Messenger messenger) {
		String request = "?custom=1&cmd=3012";
		// Code 8 turns the comma-separated reply into a VersionInfo.
		queueRequest(request, messenger, 8, 301);
	}
	
	@Override
	public void requestUpgrade(Messenger messenger) {
		String request = "?custom=1&cmd=3013";
		queueRequest(request, messenger, 29, 301);		
	}
	
	@Override
	public void getWifiInfo(Messenger messenger) {
		String request = "?custom=1&cmd=6017";
		queueRequest(request, messenger, 30, 301);	
	}

	@Override
	public void formatStorage(Messenger messenger) {
		String request = "?custom=1&cmd=3007&par=1";
		// The argument is fixed at par=1; the caller chooses nothing.
		queueRequest(request, messenger, 31, 301);		
	}
	
	@Override
	public void setParameter(Messenger messenger,String para) {
		// para is appended without encoding, so it must already be valid in a query string.
		String request = "&str="+para;
		queueRequest("?custom=1&cmd=6010" + request, messenger, 24, 301);		
	}
	
	@Override
	public void getFreeSpace(Messenger messenger) {
		
		String request = "?custom=1&cmd=3017";
		// Code 9 builds a StorageSpace from the value divided by 1024 twice.
		queueRequest(request, messenger, 9, 301);
	}	
	
	@Override
	public void getMediaList(Messenger messenger) {
		String request = "?custom=1&cmd=3024";
		// Code 19 yields a Boolean: true for any numeric value other than 1.
		queueRequest(request, messenger, 19, 301);		
	}
	
	
	@Override
	public void getSdStatus(Messenger messenger) {	
		String request = "?custom=1&cmd=3030";
		// Code 10 returns the parsed value field unchanged.
		queueRequest(request, messenger, 10, 301);		
	}

	
	@Override
	public void powerOff(Messenger messenger) {
		String request = "?custom=1&cmd=3029";
		// Code 14 expects six or seven comma-separated numbers, from which it builds a
		// FlightStatus.
		queueRequest(request, messenger, 14, 301);		
	}
	

	@Override
	public void startPlayback(Messenger messenger) {
		String request = "?custom=1&cmd=6001";
		// Code 16 uses the status-only parseString path.
		queueRequest(request, messenger, 16, 301);		
	}
	
	@Override
	public void pausePlayback(Messenger messenger) {
		String request = "?custom=1&cmd=6011";
		// Code 17 replies with the parser's getString text instead of the value field.
		queueRequest(request, messenger, 17, 301);		
	}
	
	
	@Override
	public void resetDevice(Messenger messenger) {
		String request = "?custom=1&cmd=6014";
		// Code 20 parses a "width,height" value into a Size through parsePoint.
		queueRequest(request, messenger, 20, 301);		
	}
	
	@Override
	public void resumePlayback(Messenger messenger) {
		String request = "?custom=1&cmd=4004";
		// Code 13 is in the status-only group.
		queueRequest(request, messenger, 13, 301);		
	}
	
	@Override
	public void syncClock(Messenger messenger) {
		String request = "?custom=1&cmd=6016";
		// Code 26 builds an ExtendedSize reply.
		queueRequest(request, messenger, 26, 301);		
	}
	
	@Override
	public boolean deleteFile(String fileWithPath) {
		String request = encodeCommand(fileWithPath);
		Payload p = new Payload();
		String in = request(request, true, p);		
		// Any transport failure returns false before parsing, because in then holds an error
		// marker instead of a response body.
		if(!"HTTPCODE OK".equals(p.data)){
			return false;
		}	
		CommandParser parser = new CommandParser();	
		InputStream is = new ByteArrayInputStream(in.getBytes());
		try {
			CommandParser.Command c = parser.parse(is);
			// Returns true only when the parsed status is exactly "0"; a parse error also gives
			// false.
			return "0".equals(c.getStatus());
		} catch (Exception e) {
			Log.e("Novatek", "parse error :"+e.getMessage());
			return false;
		} 
	}
	
	@Override
	public void getStatus(Messenger messenger) {
		// Sends the fixed argument 0,0 with code 25, so the reply is built as an ExtendedSize.
		String request = "?custom=1&cmd=6015&str=0,0";
		queueRequest(request, messenger, 25, 301);		
	}
	
	@Override
	public void reboot(Messenger messenger) {
		String request = "?custom=1&cmd=6005";
		queueRequest(request, messenger, 32, 301);		
	}

	@Override
	public void sendCommand(Messenger messenger, String extra){
		// extra is appended without encoding; code 21 replies with the status field.
		String request = "?custom=1&cmd=6013&str=" +extra;				
		queueRequest(request, messenger, 21, 301);		
	}
	
	/**
	 * Hook called by processResponse for every response. Here it returns null and leaves p
	 * untouched, so the normal parsing by request code follows.
	 */
	protected Object handleResult(Message message,Object in,Payload p) {
		return null;
	}
	
	
	/**
	 * Reads the file list off the worker thread and hands the names to the callback on the UI
	 * thread.
	 */
	private class FetchTask extends AsyncTask<String, Void, String[]> {
		private ResultCallback callback;
		public FetchTask(ResultCallback cb) {
			callback = cb;
		}
		
		/**
		 * If the parser throws, no names are added, so a bad body yields an empty list, not null.
		 */
		private void addItems(String s, ArrayList<String> arrays) {
			if (s != null) {	
				 FileListParser parser = new FileListParser();
				 InputStream is = new ByteArrayInputStream(s.getBytes());
				 List<FileListParser.FileEntry> entries;				 
				 try {
					entries = parser.parse(is);
					for(int i=0;i<entries.size();i++){
						arrays.add(entries.get(i).getName());
					}
				 } catch (Exception e) {
					e.printStackTrace();
				 }
			} 			
		}	
		
		private String[] fetchLines(String url){
			Payload p = new Payload();
			String result = request(url, true, p);
			// Returns null on any HTTP failure, so the callback can tell a failed fetch (null)
			// from an empty listing (a zero-length array).
			if("HTTPCODE OK".equals(p.data))
				return(splitLines(result));
			else
				return null;
		}
			
		/**
		 * Builds the array from the entry names that addItems collects, in parser order.
		 */
		private String[] splitLines(String s) {
			ArrayList<String> arrayList = new ArrayList<String>();
			addItems(s, arrayList);
			String[] strs = new String[arrayList.size()];
			arrayList.toArray(strs);
			return (strs);
		}
		
		@Override
		protected String[] doInBackground(String... urls) {
			try {
				// Waits 100 ms before the request; an interrupt only cuts the wait short.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// Only the first URL is used; listFiles passes exactly one.
			return (fetchLines(urls[0]));
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// Runs on the UI thread; result may be null, so callback implementations have to
			// handle that.
			callback.onFileList(result);
		}
	}

	/**
	 * Single looper thread that runs queued commands one after another, so only one request from
	 * this path is in flight at a time.
	 */
	private class WorkerThread extends Thread {
		/**
		 * Set by quit() so that a response which finishes after shutdown is not delivered.
		 */
		private boolean quitting;
		/**
		 * Assigned in run() and read by sendCommand from other threads; it stays null until the
		 * looper is prepared.
		 */
		private Handler handler;
		private Looper looper;

		public WorkerThread() {
			quitting = false;
		}
		
		/**
		 * Expects the value as "width,height": "1280,720" gives Size(1280,720), or
		 * ExtendedSize(1280,720) when fullscreen is true. A null value or fewer than two fields
		 * returns null without touching arg2, and a non-numeric field returns null with arg2 set
		 * to 101.
		 */
		private Size parsePoint(CommandParser.Command c,Message m,boolean fullscreen){
			String value = c.getValue();
			if (value != null) {
				String[] arrays = value.split(",");
				if (arrays.length >= 2) {
					try {
						int width = Integer.parseInt(arrays[0]);
						int height = Integer.parseInt(arrays[1]);
						if(fullscreen)
							return new ExtendedSize(width, height);
						else
							return new Size(width, height);
					} catch (NumberFormatException e) {
						Log.e("Novatek", "REQUEST_GET_TRIM error. "+ e.getMessage());
						m.arg2 = 101;
						return null;
					}
				}
			}	
			return null;
		}
		

		/**
		 * Returns the value field of the parsed reply, or the passed-in value if parsing fails. A
		 * non-"0" status or a parse error sets arg2 to 101, but the value is still returned.
		 */
		private String parseStatus(Message m,InputStream is, String value,CommandParser parser){
			try {
				CommandParser.Command c = parser.parse(is);
				String status = c.getStatus();
				value = c.getValue();
				if (!"0".equals(status)) {
					m.arg2 = 101;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				m.arg2 = 101;
			} 	
			return value;
		}
		
		/**
		 * Returns the status field rather than the value, so a reply with status "0" yields "0".
		 * On a parse error it returns the raw body passed in and sets arg2 to 101.
		 */
		private String parseString(Message m,InputStream is, String value,CommandParser parser){
			String status = value;
			try {
				CommandParser.Command c = parser.parse(is);
				status = c.getStatus();
				if (!"0".equals(status)) {
					m.arg2 = 101;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				m.arg2 = 101;
			} 	
			return status;
		}
		
		private Object processResponse(Message m,Object in,Payload p){
			// result starts as the raw input, so a request code with no case, or a branch that
			// throws before assigning, replies with the unparsed body.
			Object result = in;
			// arg2 tells the sender 100 for success, 101 for failure
			if ("HTTPCODE OK".equals(p.data)) {
				m.arg2 = 100;
			} else {
				m.arg2 = 101;
			}
			Object handled = handleResult(m, in, p);
			
			// request() and fetch() never store this marker, so the shortcut applies only when
			// handleResult sets p.data to it; its return value then becomes the reply.
			if("special_response_handled".equals(p.data))
				return handled;
			
			CommandParser parser = new CommandParser();
			// Input that is not a String is returned untouched; request() and fetch() here always
			// return a String.
			if (!(in instanceof String)) {
				Log.e("Novatek", "not String instance return!");
				return(in);
			}			
			String str = (String) in;
			InputStream is = new ByteArrayInputStream(str.getBytes());
			boolean statusOk = "HTTPCODE OK".equals(p.data);
			// m.arg1 holds the request code chosen by the sending method
			switch (m.arg1) {
			case 1:
			case 3:
			case 4:
			case 6:
			case 12:
			case 13:
			case 16:
			case 18:
			case 22:
			case 23:
			case 24:
			case 29:
			case 30:
			case 31:
			case 32:
				// On an HTTP failure result becomes "Unknown", so the sender never gets a
				// transport marker where it expects a status.
				if (statusOk) {
					result = parseString(m, is, str, parser);
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			case 5:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						try {
							// Parsing and re-formatting normalises the value, so "007" becomes
							// "7".
							result = String.valueOf(Integer.parseInt(c.getValue()));
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							m.arg2 = 101;
						}
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			case 8:
				if (statusOk) {
					try {
						String info = parser.parse(is).getString();
						Object deviceInfo = null;
						if (info != null) {
							String[] arrays = info.split(",");
							// Two fields leave the third VersionInfo field null. A single field
							// leaves result null, with arg2 still 100.
							if (arrays.length == 2)
								deviceInfo = new VersionInfo(arrays[0], arrays[1], null);
							else if (arrays.length > 2)
								deviceInfo = new VersionInfo(arrays[0], arrays[1], arrays[2]);
						}
						result = deviceInfo;
					} catch (Exception e1) {
						e1.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			case 9:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						try {					
							// Uses integer division twice, so "8589934592" gives 8192 and
							// "1048575" gives 0.
							long total = Long.parseLong(c.getValue()) / 1024 / 1024;
							result = new StorageSpace(999L, total);	
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							m.arg2 = 101;
						}
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}				
				break;	
			case 10:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						try {
							result = c.getValue();
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							m.arg2 = 101;
						}
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			case 14:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						try {
							String value = c.getValue();
							if(value!=null){
								String[] arrays = value.split(",");
								// Six fields build a FlightStatus without the seventh argument,
								// seven fields pass the last one as well, and any other count
								// marks failure. A null value leaves the raw body as the result.
								if(arrays.length==6){
									 long power = Long.parseLong(arrays[0]);
									 long usbCharger = Long.parseLong(arrays[1]);
									 long nandCid = Long.parseLong(arrays[2]);
									 int videoCaptureSharing = Integer.parseInt(arrays[3]);
									 int camErrorFlag = Integer.parseInt(arrays[4]);
									 int videoEncodingError = Integer.parseInt(arrays[5]);								
									 result = new FlightStatus(power,usbCharger,nandCid,
											videoCaptureSharing,camErrorFlag,videoEncodingError);
								}else if (arrays.length == 7) {
									long power = Long.parseLong(arrays[0]);
									long usbCharger = Long.parseLong(arrays[1]);
									long nandCid = Long.parseLong(arrays[2]);
									int videoCaptureSharing = Integer
											.parseInt(arrays[3]);
									int camErrorFlag = Integer
											.parseInt(arrays[4]);
									int videoEncodingError = Integer
											.parseInt(arrays[5]);
									int overheatFlag = Integer
											.parseInt(arrays[6]);
									result = new FlightStatus(power, usbCharger,
											nandCid, videoCaptureSharing,
											camErrorFlag, videoEncodingError, overheatFlag);
								}else{
									m.arg2 = 101;
									result = "Unknown";
									Log.e("Novatek", "REQUEST_GET_FLIGHT_STATUS error:"
											+ result);
								}
							}
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							m.arg2 = 101;
						}
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;	
			case 15:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						try {
							result = c.getStatus();
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							m.arg2 = 101;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			case 17:
			case 36:
			case 37:
			case 38:
			case 39:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						try {
							 result = c.getString();
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							m.arg2 = 101;
						}
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;			
			case 19:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						try {
							// For example, value "0" or "2" gives true and "1" gives false.
							if(Integer.parseInt(c.getValue())!=1)
								result = true;
							else 
								result=false;
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							m.arg2 = 101;
						}
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;		
			case 20:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						result = parsePoint(c, m, false);
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					m.arg2 = 101;
					result = "Unknown";
				}
				break;						
			case 21:
				if(statusOk){
					try {
						CommandParser.Command c = parser.parse(is);
						result = c.getStatus();				
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				}else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			case 25:
			case 26:
			case 28:
				if (statusOk) {
					try {
						CommandParser.Command c = parser.parse(is);
						// parsePoint is called with fullscreen true, so any size it builds is an
						// ExtendedSize; fullScreen is then set from the status, where a non-"0"
						// status means true.
						ExtendedSize size = (ExtendedSize) parsePoint(c, m, true);
						if(!"0".equals(c.getStatus()))
							size.fullScreen = true;		
						else
							size.fullScreen = false;
						result = size;
						
					} catch (Exception e) {
						e.printStackTrace();
						m.arg2 = 101;
					} 
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			case 34:	
				if (statusOk) {
					// Here the value field carries the state: "0", "1" and "2" map to 1, "3" to 2,
					// "4" to 0, and anything else, an unparsed body included, to -1. parseStatus
					// may set arg2 to 101 while the mapped result is still sent.
					String status = parseStatus(m, is, str, parser);
					if("0".equals(status)||"1".equals(status)||"2".equals(status)){
						result = 1;
					}else if("3".equals(status)){
						result = 2;
					}else if("4".equals(status)){
						result = 0;
					}else{
						result = -1;
					}
				} else {
					Log.i("Novatek", "HTTP CODE:" + p.data);
					result = "Unknown";
					m.arg2 = 101;
				}
				break;
			}
			return(result);
		}

		/**
		 * The reply uses what 1 and echoes the request code in arg1, so one Messenger can match
		 * replies to the requests it sent.
		 */
		private void notifySender(Message m, Object result) {
			if (quitting) {
				Log.i("Novatek", "I'm quit,no more notify sender");
				return;
			}
			if (m.replyTo != null) {
				Message replyMessage = Message.obtain();				
				replyMessage.obj = result;
				replyMessage.arg1 = m.arg1;
				replyMessage.arg2 = m.arg2;
				replyMessage.what = 1;
				try {
					m.replyTo.send(replyMessage);
				} catch (RemoteException e) {
					Log.e("Novatek", "RemoteException messenger was killed");
					// Only this reply is lost; the worker goes on serving the other senders.
				}
			}else{
				Log.i("Novatek", "No Messenager was Found,notify abort");
			}
		}
		
		// what 301 and 302 go through request(), 303 through fetch()
		private Handler.Callback handlerCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {							
				Object result=null;
				Payload p = new Payload();
				switch (m.what) {					
				case 301:
					result = request((String) m.obj, true, p);					
					break;
				case 302:
					result = request((String) m.obj, false, p);					
					break;
				case 303:
					result = fetch((String) m.obj, true, p);
					break;
				default:
					Log.i("Novatek", "Unknown Message:" + m.what);
					return(true);
				}
			
				result = processResponse(m, result,p);			
				notifySender(m, result);			
				return(true);
			}	
		};

		/**
		 * looper.quit discards the messages still queued. quitting is set afterwards, so a message
		 * being handled at that moment sends no reply. If run() has not yet published the looper,
		 * the call returns without stopping anything.
		 */
		public void quit() {
			if (looper == null) {
				Log.i("Novatek", "Looper not running,namely,thread is not running");
				return;
			}
			looper.quit();
			quitting = true;
		}
		
		@Override
		public void run() {
			setName("HttpRequest");
			Log.d("Novatek", "Http worker is about to run");
			// Looper.prepare must come before the Handler is created, because the Handler binds to
			// this thread's looper.
			Looper.prepare();
			Log.d("Novatek", "Http worker prepared");
			looper = Looper.myLooper();
			handler = new Handler(handlerCallback);
			Log.d("Novatek", "Http worker syncing with UI thread");
			// notifyAll wakes every sendCommand caller waiting on workerLock; it follows the
			// handler assignment, which is what those callers test.
			synchronized (workerLock) {
				workerLock.notifyAll();
			}
			Log.d("Novatek", "Http worker ready,start working");
			// Blocks here handling messages until quit() stops the looper.
			Looper.loop();
		}
	}
}
