/*
 * Downloads files from and lists folders on an FTP host through one shared Apache Commons Net
 * client, opening a fresh login session for each download or listing and closing it before
 * returning. connect() binds the control socket to the wlan IPv4 address when one exists, logs in
 * and switches to passive binary mode; download() and listFiles() run inside that session and end
 * with disconnect(). Both are synchronized on the singleton, so callers take the connection one at
 * a time, while cancel() is unsynchronized and only raises a volatile flag that download() polls
 * between stages and between buffer reads.
 */
package com.dalrorio.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClient {
	/**
	 * FTP client based on Apache Commons Net.
	 * The connection is bound to the wlan interface address, see `findWlanAddress()`.
	 * */
	public interface ProgressListener {
		void onProgress(String state, long total, long progress, String dst);
	}
	
	/**
	 * Set on the first getInstance() call and returned from then on.
	 */
	public static FtpClient instance = null;
	
	/**
	 * Volatile so that a cancel() from another thread is seen mid-loop without taking the lock; a
	 * cancel raised while no download runs is consumed by the next download, which then aborts at
	 * once.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Reused for every session; each public operation connects it afresh and disconnects it before
	 * returning.
	 */
	private FTPClient ftp = new FTPClient();
	/**
	 * Taken from the drone.host system property, with the given address as default.
	 */
	private String host = System.getProperty("drone.host", "192.168.1.254");
	private int port = 21;
	private String username = "droneuser";
	private String password = "YOUR_FTP_PASSWORD";
	
	private FtpClient() {
	}
	
	public static FtpClient getInstance() {
		if (instance == null) {
			instance = new FtpClient();
		}
		return instance;
	}
	
	/**
	 * Returns the first IPv4 address of a wlan interface, or null.
	 * <p/>
	 * The ftp client binds to this address instead of the one of the default route.
	 * */
	private static InetAddress findWlanAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface iface = interfaces.nextElement();
					// Interfaces and addresses are taken in enumeration order, so with several
					// wlan interfaces the first one yielding an IPv4 address wins; IPv6 addresses
					// are skipped.
					if (iface.getName().startsWith("wlan")) {
						Enumeration<InetAddress> addresses = iface.getInetAddresses();
						if (addresses != null) {
							while (addresses.hasMoreElements()) {
								InetAddress address = addresses.nextElement();
								if (address instanceof Inet4Address) {
									return address;
								}
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reports every stage to the listener and returns false on cancel, connect failure, missing
	 * file or incomplete transfer. An existing shorter local file is resumed from its length; one
	 * at least as long as the remote is deleted and fetched from zero. The one connection serves
	 * every caller (thumbnails, downloads, listings) in turn.
	 */
	public synchronized boolean download(String remotePath, String saveTo, ProgressListener dl) throws IOException {
		// A cancel requested before this call is reset here, so it aborts only this one download.
		if (cancelled) {
			cancelled = false;
			if (dl != null) {
				dl.onProgress("FTP_DOWN_CANCEL", 0, 0, null);
			}
			return false;
		}
		try {
			connect();
			if (dl != null) {
				dl.onProgress("FTP_CONNECT_SUCCESSS", 0, 0, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (dl != null) {
				dl.onProgress("FTP_CONNECT_FAIL", 0, 0, null);
			}
			return false;
		}
		
		// get remote file status
		FTPFile[] files = null;
		// Splits at the last slash: "/DCIM/a.jpg" gives path "/DCIM/" and name "a.jpg"; with no
		// slash last is -1, so path is empty and name is the whole string.
		int last = remotePath.lastIndexOf('/');
		String path = remotePath.substring(0, last + 1);
		String name = remotePath.substring(last + 1);
		try {
			files = ftp.listFiles(path);
		} catch (IOException e) {
			// A listing failure drops the connection and rethrows without any listener callback.
			ftp.disconnect();
			throw e;
		}
		// An empty listing is treated as file not found.
		if (files.length == 0) {
			if (dl != null) {
				dl.onProgress("FTP_FILE_NOTEXISTS", 0, 0, null);
			}
			disconnect();
			Log.w("FTP", "Download: remote path not found: " + path);
			return false;
		}
		FTPFile remote = null;
		// There is no break, so if several entries share the name the last one is used.
		for (FTPFile f : files) {
			if (f.getName().equals(name)) {
				remote = f;
			}
		}
		if (remote == null) {
			if (dl != null) {
				dl.onProgress("FTP_FILE_NOTEXISTS", 0, 0, null);
			}
			disconnect();
			Log.w("FTP", "Download: remote file not found: " + remotePath);
			return false;
		}
		
		if (cancelled) {
			cancelled = false;
			if (dl != null) {
				dl.onProgress("FTP_DOWN_CANCEL", 0, 0, null);
			}
			disconnect();
			return false;
		}
		
		// make local dir
		int index = saveTo.lastIndexOf('/');
		// saveTo must contain a slash; the part before the last one is created as a folder when
		// absent.
		File saveDir = new File(saveTo.substring(0, index));
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		// check local file size
		long total = remote.getSize();
		// Reporting granularity of one percent of the remote size, e.g. total 1,000,000 gives step
		// 10,000.
		long step = total / 100;
		long start = 0;
		boolean append = false;
		File saveFile = new File(saveTo);
		if (saveFile.exists()) {
			// A local file of 300 bytes against a remote of 1,000 restarts at offset 300 and
			// appends; a local file of 1,000 bytes or more is deleted and fetched from offset 0.
			start = saveFile.length();
			append = true;
			if (start >= total) {
				saveFile.delete();
				start = 0;
			}
		}
		if (cancelled) {
			cancelled = false;
			if (dl != null) {
				dl.onProgress("FTP_DOWN_CANCEL", total, 0, null);
			}
			disconnect();
			return false;
		}
		// start download
		long progress = 0;
		if (dl != null) {
			dl.onProgress("FTP_DOWN_LOADING", total, progress, saveFile.getName());
		}
		Log.i("FTP", "Download to " + saveTo);
		long reported = 0;
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(saveFile, append));
		BufferedInputStream is = null;
		byte[] buffer = new byte[2048];
		int size = 0;
		int count = 0;
		boolean success = true;
		try {
		// Set before retrieveFileStream so the server starts sending at the resume offset.
		ftp.setRestartOffset(start);
		is = new BufferedInputStream(ftp.retrieveFileStream(remotePath));
		while ((size = is.read(buffer)) != -1) {
			if (cancelled) {
				break;
			}
			os.write(buffer, 0, size);
			// Counts only the bytes read in this call, not the resumed offset.
			progress += size;
			// Progress is checked every 200 reads (at most 409,600 bytes with this buffer) and
			// reported only when the percent bucket changed; e.g. after 200 full reads
			// progress/step is 40, which differs from 0, so it reports and stores 40.
			count = (count + 1) % 200;
			if (count == 0 && (progress/step != reported)) {
				if (dl != null) {
					dl.onProgress("FTP_DOWN_LOADING", total, progress, saveFile.getName());
				}
				reported = progress/step;
			}
		}
		} catch (IOException e) {
			// A failed read still releases the local file, the data stream and the connection.
			os.close();
			ftp.disconnect();
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
			throw e;
		}
		// report the final progress
		if (dl != null) {
			dl.onProgress("FTP_DOWN_LOADING", total, progress, saveFile.getName());
		}
		os.flush();
		// The data stream is closed before completePendingCommand, which then reads the server's
		// transfer-complete reply.
		os.close();
		is.close();
		
		if (cancelled) {
			cancelled = false;
			if (saveFile.exists()) {
				// A cancelled transfer deletes the partial file, leaving nothing to resume, and
				// skips completePendingCommand.
				saveFile.delete();
			}
			if (dl != null) {
				dl.onProgress("FTP_DOWN_CANCEL", total, progress, saveFile.getName());
			}
			success = false;
		} else {
			// False when the server's final reply is not a positive completion, which turns the
			// result into a failure.
			if (ftp.completePendingCommand()) {
				if (dl != null) {
					dl.onProgress("FTP_DOWN_SUCCESS", total, progress, saveFile.getName());
				}
			} else {
				if (dl != null) {
					dl.onProgress("FTP_DOWN_FAIL", total, progress, saveFile.getName());
				}
				success = false;
			}
		}
		disconnect();
		if (dl != null) {
			dl.onProgress("FTP_DISCONNECT_SUCCESS", 0, 0, null);
		}
		return success;
	}	
	
    /**
     * Returns null on connect failure, otherwise the entry names (none for an empty folder).
     */
    public synchronized String[] listFiles(String path) {
        try {
            connect();
            // Names are returned exactly as the server lists them, with no filtering of folders or
            // other entries.
            FTPFile[] files = ftp.listFiles(path);
            ArrayList<String> names = new ArrayList<String>();
            for (FTPFile f : files) {
                names.add(f.getName());
            }
            disconnect();
            if (names.size() > 0) {
                return names.toArray(new String[names.size()]);
            } else {
                return new String[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // Closes the socket without a logout and swallows any error so the method can
                // still return null.
                ftp.disconnect();
            } catch (IOException ignored) {
            }
            return null;
        }
    }
    
    public void cancel() {
    	cancelled  = true;
    }
	
	public void connect() throws IOException {
        ftp.setControlEncoding("UTF-8");
        InetAddress local = findWlanAddress();
        if (local != null) {
        	// Local port 0 lets the system pick any free port on the wlan address.
        	ftp.connect(host, port, local, 0);
        } else {
        	ftp.connect(host, port);
        }
        // The server's greeting is checked here; a non-2xx code closes the socket and throws.
        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            throw new IOException("connect fail: " + reply);
        }
        // The boolean returned by login() is not used; the reply code below decides success.
        ftp.login(username, password);
        reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            throw new IOException("login fail: " + reply);
        }
        // In passive mode the client opens each data connection to the server, for both listings
        // and file retrieval.
        ftp.enterLocalPassiveMode();
        // Binary, so file bytes are not altered.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        // Relative paths given to listFiles() or download() resolve against the root folder.
        ftp.changeWorkingDirectory("/");
    }
	
	public void disconnect() throws IOException {
		if (ftp != null) {
			// Sends QUIT, then closes the socket; any IOException goes to the caller.
			ftp.logout();
			ftp.disconnect();
		}
	}
}
