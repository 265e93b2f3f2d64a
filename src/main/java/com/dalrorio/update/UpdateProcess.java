/*
 * Turns device command results and update outcomes into numbered messages for a UI Handler. Code
 * 46 carries a waiting text and arms message 41 as a two-minute timeout. 42 reports an upload
 * result, 43 a finished update, 45 an error code and 47 a power-off text. Both the error and
 * finish paths cancel the pending timeout and clear the waiting flag. onResult decides which
 * message follows each command result, and UploadTask streams an asset, raw resource or file to
 * the device over HTTP on its own thread, then reports back with 42.
 */
package com.dalrorio.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrorio.camera.CameraMessage;
import com.dalrorio.rc.ResourceIds;

import java.io.File;
import java.io.IOException;

public class UpdateProcess implements CameraMessage.MessageCallback {
	private static final String UPDATE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrorio/update/";
	public static int TYPE_CAMERA = 0;
	public static int TYPE_FLIGHT_CONTROLLER = 1;
	private Context context;
	private Handler handler;
	private UploadTask uploadTask;
	/**
	 * Set by sendWaitingMessage and cleared by reportError or onUpdateFinished; isWaiting exposes
	 * it.
	 */
	private boolean waiting;
	private String updateMessage;
	private boolean isFirmware;
	
	public UpdateProcess(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Cancels the pending timeout 41 before sending 45, so a late timeout cannot follow an error
	 * already reported.
	 */
	private void reportError(int error) {
		waiting = false;
		handler.removeMessages(41);
		Message msg = new Message();
		msg.what = 45;
		msg.arg1 = error;
		handler.sendMessage(msg);
	}
	
	private void sendWaitingMessage(int type) {
		String message = "";
		waiting = true;
		// message 41 acts as a timeout two minutes from now
		handler.sendEmptyMessageDelayed(41, 2 * 60 * 1000);
		// The text depends on the target type and isFirmware; any other type leaves an empty
		// string, which is still sent as message 46.
		if (type == TYPE_CAMERA) {
			if (!isFirmware) {
				message = context.getString(ResourceIds.StringIds.upd_cam_waiting);
			} else {
				message = context.getString(ResourceIds.StringIds.upd_fw_waiting);
			}
		} else if (type == TYPE_FLIGHT_CONTROLLER) {
			if (!isFirmware) {
				message = context.getString(ResourceIds.StringIds.upd_fc_op_waiting);
			} else {
				message = context.getString(ResourceIds.StringIds.upd_fw_waiting);
			}
		}
		Message msg = handler.obtainMessage(46, message);
		handler.sendMessage(msg);
	}
	
	/**
	 * Result 0 sends 43; any other value goes out as the arg1 of an error message 45.
	 */
	public void onUpdateFinished(int result) {
		waiting = false;
		handler.removeMessages(41);
		if(result == 0) {
			handler.sendEmptyMessage(43);
		} else {
			reportError(result);
		}
	}

	@Override
	public void onResult(int command_code, int result_code, Object extra_info ) {
		Log.d("WifiUpdateProcess", " @@@@ command_code = " + command_code + ", result_code = " + result_code + ", extra_info = " + extra_info);
		// Only result code 100 counts as success; every other value is failure.
		boolean isSuccess = result_code == 100;
		switch (command_code) {
		// On failure, break falls through to reportError(8) after the switch.
		case 29:
            if (isSuccess) {
                sendWaitingMessage(TYPE_CAMERA);
                return;
            }
            break;
		// Unlike the other commands, a failure here reports error 9 and returns.
		case 30:
            if (isSuccess) {
                sendWaitingMessage(TYPE_FLIGHT_CONTROLLER);
            } else {
                reportError(9);
            }
			return;
		// Never reports an error; success and failure both send message 47, only with different
		// texts.
		case 31:
			if (isSuccess) {
				Message msg = handler.obtainMessage(47, context.getString(ResourceIds.StringIds.upd_power_off_drone));
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage(47, context.getString(ResourceIds.StringIds.upd_power_off_drone_failed));
				handler.sendMessage(msg);
			}
			return;
		// Success starts the upload on a new thread, so onResult returns at once; failure falls
		// through to error 8.
		case 6:
            if (isSuccess) {
                new Thread(uploadTask).start();
                return;
            }
            break;
		// Other command codes are ignored, with no message and no error.
		default:
			return;
		}
		reportError(8);
	}
	
	public boolean isWaiting() {
		return waiting;
	}

	/**
	 * Picks its source in a fixed order: asset name first, then a resource id other than -1, then
	 * a file. Each branch uploads it and sends message 42, with arg1 1 on success and arg2 1 when
	 * lastStep is set.
	 */
	class UploadTask implements Runnable {
		File file;
		int resId;
		String assetName;
		UpdateProcess updater;
		boolean lastStep;
		
		@Override
		public void run() {
			Message msg;
			if(assetName != null) {
				FileUploader.UploadParams params = new FileUploader.UploadParams();
				// Host comes from the drone.host system property, falling back to a fixed default;
				// the upload posts to the root path.
				params.url = "http://" + System.getProperty("drone.host", "192.168.1.254") + "/";
				// The uploaded file name sent in the part header is the updater's updateMessage.
				params.fileHeader = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + updater.updateMessage + "\"";
	        	params.submitUrl = "";
				boolean success = false;
				try {
					// If the asset cannot be opened, success stays false, no upload runs, and
					// message 42 still goes out with arg1 0.
					params.inputStream = updater.context.getAssets().open(assetName);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(success) {
					success = FileUploader.upload(params);
				}
				msg = new Message();
				msg.what = 42;
				msg.arg1 = success ? 1 : 0;
				msg.arg2 = lastStep ? 1 : 0;
				updater.handler.sendMessage(msg);
				return;
			} else if(resId != -1) {
				FileUploader.UploadParams params = new FileUploader.UploadParams();
				params.url = "http://" + System.getProperty("drone.host", "192.168.1.254") + "/";
				params.fileHeader = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + updater.updateMessage + "\"";
	        	params.submitUrl = "";
				boolean success = false;
				try {
					params.inputStream = updater.context.getResources().openRawResource(resId);
					success = true;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				if(success) {
					success = FileUploader.upload(params);
				}
				msg = new Message();
				msg.what = 42;
				msg.arg1 = success ? 1 : 0;
				msg.arg2 = lastStep ? 1 : 0;
				updater.handler.sendMessage(msg);
				return;
			} else if(file != null) {
				FileUploader.UploadParams params = new FileUploader.UploadParams();
				params.url = "http://" + System.getProperty("drone.host", "192.168.1.254") + "/";
				params.fileHeader = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + updater.updateMessage + "\"";
	        	params.submitUrl = "";
				// uploadFile opens the file itself and returns false if it is null or cannot be
				// opened.
				boolean success = FileUploader.uploadFile(file, params);
				msg = new Message();
				msg.what = 42;
				msg.arg1 = success ? 1 : 0;
				msg.arg2 = lastStep ? 1 : 0;
				updater.handler.sendMessage(msg);
			}
		}
	};
}
