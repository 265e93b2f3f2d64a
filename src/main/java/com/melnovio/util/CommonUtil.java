/*
 * Static helpers for Wi-Fi and cellular checks, size and duration text, MD5 hex strings, storage
 * paths, recursive folder size and cleanup, media file detection by suffix, and single-slot
 * toasts. The network checks share the static ssidInfo, whose type is read as a string-array
 * resource id, so setSsidInfo must be called before isWhitelistedSsid, isCurrentWifiWhitelisted or
 * hasUsableNetwork run. The toast methods share the static toast field, so each new toast cancels
 * the one still showing.
 */
package com.melnovio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.melnovio.widget.CustomToast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CommonUtil {

	/**
	 * isVideoFile matches these suffixes against a lower-cased path, so each entry must be lower
	 * case and include the leading dot.
	 */
	public static String[] videoExtensions = {
			".mp4", ".mov", ".avi", ".wmv",
			".mpeg", ".mpg", ".flv", ".mkv",
			".rm", ".rmvb"
	};

	/**
	 * Matched the same way by isImageFile; "photo.tiff" is not matched, since it does not end with
	 * ".tif".
	 */
	public static String[] imageExtensions = {
			".jpg", ".jpeg", ".gif", ".png", ".bmp", ".tif"
	};

	/**
	 * Gets the Wi-Fi service from the application context and returns null when the service is
	 * unavailable.
	 */
	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			return wm.getConnectionInfo();
		}
		return null;
	}

	/**
	 * False when no Wi-Fi info is available; otherwise the result depends on the whitelist set
	 * through setSsidInfo.
	 */
	public static boolean isCurrentWifiWhitelisted(Context context) {
		WifiInfo info = getWifiInfo(context);
		if (info != null) {
			return isWhitelistedSsid(context, info.getSSID());
		}
		return false;
	}

	/**
	 * The tier boundaries are decimal (1000) while the divisor is 1024, so 1500 gives "1.46KB" and
	 * 999 gives "999B". Negative sizes fall in the first tier, and a trillion bytes or more gives
	 * ">999GB". The decimal separator follows the default locale.
	 */
	public static String formatFileSize(long size) {
		if (size < 1000) {
			return size + "B";
		} else if (size >= 1000 && size < 1000*1000) {
			return String.format(Locale.getDefault(), "%.2fKB", size * 1.0f / 1024);
		} else if (size >= 1000*1000 && size < 1000*1000*1000) {
			return String.format(Locale.getDefault(), "%.2fMB", size * 1.0f / 1024 / 1024);
		} else if (size >= 1000*1000*1000 && size < 1000L*1000*1000*1000) {
			return String.format(Locale.getDefault(), "%.2fGB", size * 1.0f / 1024 / 1024 / 1024);
		}
		return ">999GB";
	}

	/**
	 * Uses the same scheme for a size already in megabytes, so 1500 gives "1.46GB" and a million
	 * or more gives ">999GB".
	 */
	public static String formatMegaSize(long size) {
		if(size < 1000) {
			return size + "MB";
		} else if(size >= 1000 && size < 1000*1000) {
			return String.format(Locale.getDefault(), "%.2fGB", size * 1.0f / 1024);
		}
		return ">999GB";
	}

	/**
	 * Minutes are not wrapped into hours, so 125 gives "02:05" and 3725 gives "62:05".
	 */
	public static String formatDuration(int seconds) {
		StringBuilder sb = new StringBuilder();
		int minute = 0;
		// Below 60 the minute stays 0, so 45 gives "00:45".
		if (seconds >= 60) {
			minute = seconds / 60;
			seconds = seconds % 60;
		}
		if (minute < 10) {
			sb.append("0");
		}
		sb.append(minute).append(":");
		if (seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);
		return sb.toString();
	}

	/**
	 * 设置SSID白名单所用的字符串数组资源
	 */
	public static void setSsidInfo(ItemInfo info) {
		// Replaces the shared whitelist source for every later SSID check; its type must be a
		// string-array resource id.
		ssidInfo = info;
	}

	/***
	 * 对字符串进行MD5加密
	 */
	public static synchronized String md5(String str) {
		MessageDigest digest;
		try {
			// Returns null instead of throwing when MD5 or UTF-8 is unavailable.
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// Hashes the UTF-8 bytes of str, so a null str throws NullPointerException here.
			digest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		byte[] byteArray = digest.digest();
		StringBuilder md5StrBuff = new StringBuilder();
		for (byte b : byteArray) {
			// Masking maps a negative byte into 0-255, so -1 becomes 255 and prints "ff". A single
			// hex digit gets a leading zero, so 10 prints "0a", and the result always has 32
			// characters.
			int value = 0xFF & b;
			if (Integer.toHexString(value).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(value));
			} else {
				md5StrBuff.append(Integer.toHexString(value));
			}
		}
		return md5StrBuff.toString();
	}

	public static String getAppVersion(Context context) {
		try {
			// Returns the manifest versionName, or null when the package lookup fails.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 创建目录
	 */
	public static void createDirectory(String dir) {
		// A failure here is only logged, and the caller gets no exception or return value.
		File file = new File(dir);
		if (!file.exists() && !file.mkdirs()) {
			Log.e("CommonUtil", "can't create dir" + file.getAbsolutePath());
		}
	}

	/**
	 * 判断sd卡是否挂载
	 */
	public static boolean isSdCardMounted() {
		// Only MEDIA_MOUNTED counts, so a read-only mount gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取存储路径
	 */
	public static String getStoragePath() {
		// Both branches end with a slash, so callers can append a name directly; without a mounted
		// card the path falls back to the data directory followed by "/data/".
		return isSdCardMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" : Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}

	/**
	 * Recursive delete cache folder
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// Null or missing input does nothing.
		if(fileOrDirectory == null || !fileOrDirectory.exists()) {
			return;
		}
		// Only files are deleted; emptied subdirectories and the folder itself stay in place. A plain
		// file is deleted itself, and a folder that cannot be listed is left as it is.
		File[] children = fileOrDirectory.isDirectory() ? fileOrDirectory.listFiles() : new File[] {fileOrDirectory};
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteRecursive(child);
			} else if(!child.delete()) {
				Log.w("CommonUtil", "cache :" + child + " deleted failed");
			}
		}
	}

	/**
	 * Adds up file lengths under folder recursively; a folder holding a 100-byte file and a
	 * subfolder with a 50-byte file gives 150.
	 */
	public static long getFolderSize(File folder) {
		long size = 0;
		if(folder == null) {
			return 0;
		}
		if(!folder.exists()) {
			return 0;
		}
		File[] files = folder.listFiles();
		// A plain file, or a directory that cannot be listed, yields null here: the file counts by
		// its own length and the directory as empty.
		if (files == null) {
			return folder.isFile() ? folder.length() : 0;
		}
		for (File child : files) {
			size += child.isDirectory() ? getFolderSize(child) : child.length();
		}
		return size;
	}

	/**
	 * Null or empty paths give false, and case is ignored, so "A.PNG" matches ".png".
	 */
	public static boolean isImageFile(String filePath) {
		if(filePath != null && filePath.length() > 0) {
			String path = filePath.toLowerCase();
			for(String ext : imageExtensions) {
				if(path.endsWith(ext)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isVideoFile(String filePath) {
		if(filePath != null && filePath.length() > 0) {
			String path = filePath.toLowerCase();
			for(String ext : videoExtensions) {
				if(path.endsWith(ext)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Holder whose type field isWhitelistedSsid passes to getStringArray as a resource id.
	 */
	public static class ItemInfo {
		public int type;
		public String title;
		public String path;

		public ItemInfo(int type, String title, String path) {
			this.type = type;
			this.title = title;
			this.path = path;
		}
	}

	/**
	 * Holds the last toast shown by showToast or showMessage so that the next call can cancel it.
	 */
	private static Toast toast;
	private static ItemInfo ssidInfo;

	public static void showToast(Context context, int strRes) {
		showToast(context, strRes, Toast.LENGTH_SHORT);
	}

	/**
	 * A null context is ignored; otherwise the resource id is resolved to text before delegating.
	 */
	public static void showToast(Context context, int strRes, int duration) {
        if (context == null) return;
		showToast(context, context.getResources().getString(strRes), duration);
	}

	public static void showToast(Context context, String string) {
		showToast(context, string, Toast.LENGTH_SHORT);
	}

	/**
	 * Cancels the previous toast so only one is on screen, then plays a sound keyed by the same
	 * text. SoundPlayer ignores text that has no registered sound.
	 */
	public static void showToast(Context context, String string, int duration) {
        if (context == null) return;
        if (toast != null) {
            toast.cancel();
        }
        toast = CustomToast.makeCustomToast(context, string, 1, duration);
		toast.show();
		SoundPlayer.getInstance().play(string);
	}

	/**
	 * A plain information toast (summaries), without the sound showToast plays.
	 */
	public static void showMessage(Context context, String string) {
        if (context == null) return;
        if (toast != null) {
            toast.cancel();
        }
        toast = CustomToast.makeCustomToast(context, string, 0, Toast.LENGTH_SHORT);
		toast.show();
	}

    public static boolean isWhitelistedSsid(Context context, String ssid) {
        if(ssid != null) {
			if(ssid.length() < 1) {
				return false;
			}
			// WifiInfo reports named networks wrapped in double quotes, and these are stripped
			// before matching.
			if(ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
            for(String prefix : context.getResources().getStringArray(ssidInfo.type)) {
                // An SSID matches if it contains one of the array's strings anywhere; with an
                // entry "cam", both "cam_01" and "mycam" match.
                if(ssid.startsWith(prefix) || ssid.contains(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The order matters. A process bound to cellular with internet returns true first, so a
     * whitelisted Wi-Fi rules out the network only when no such binding exists. Otherwise the
     * result is the active network's availability, or false when there is no active network.
     */
    public static boolean hasUsableNetwork(Context context) {
        if (isProcessNetworkValid(context)) return true;

        boolean whitelisted = isWhitelistedSsid(context, getWifiInfo(context).getSSID());
        if (whitelisted) return false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isAvailable() : false;
    }

    public static boolean isProcessNetworkValid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
            Network net;
            // Below API 23 the static getProcessDefaultNetwork is used, and newer releases use
            // getBoundNetworkForProcess. Both return null when the process is not bound, which
            // gives false.
            if (Build.VERSION.SDK_INT < 23) {
                net = ConnectivityManager.getProcessDefaultNetwork();
            } else {
                net = cm.getBoundNetworkForProcess();
            }
			if (net != null) {
				NetworkCapabilities nc = cm.getNetworkCapabilities(net);
				if (nc != null) {
					// Requires both an internet capability and a cellular transport, so a bound
					// Wi-Fi network gives false.
					return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
							&& nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
				}
			}
		}
        return false;
    }

	/**
	 * 判断是否是中文环境
	 */
	public static boolean isChinaLocale(Context context) {
		// Only the country is checked, so a zh_TW configuration gives false and en_CN gives true.
		Locale locale = context.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		return country.equals("CN");
	}
}
