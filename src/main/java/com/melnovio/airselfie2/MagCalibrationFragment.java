/*
 * Drives a step-by-step calibration screen (磁校正). One button moves calibrationState through 0
 * (idle), 1 (running) and 2 (done), and each press sends a setCaptureFormat request to the camera
 * session. The reply reaches onResult as command 18 and either starts a 500 ms query loop, shows
 * the completion dialog, or resets to idle. While running, telemetry event 20 carries a packed
 * sensor word that updateStatus decodes on the UI thread to choose the looping demo video and
 * reveal step markers. onResume must create the session and start telemetry before any click, and
 * onPause tears down both along with the player.
 */
package com.melnovio.airselfie2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnovio.util.CommonUtil;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraMessage;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;

import java.util.List;

/**
 * 
 * 磁校正
 * 
 *
 */
public class MagCalibrationFragment extends ConnectionFragment implements View.OnClickListener,
        CameraMessage.MessageCallback, Telemetry.TelemetryCallback {

	private static final String TAG = "MagCalibrationFragment";

	/**
	 * Mirrors bit 3 of the last sensor word; updateStatus ignores the stage field unless it is
	 * set.
	 */
	private boolean started;
	/**
	 * 定义计时队列
	 */
	private android.os.Handler handler = new android.os.Handler();

	/**
	 * Created by playDemo and released by releasePlayer, so at most one player exists at a time.
	 */
	private MediaPlayer demoPlayer;
	private SurfaceView demoSurface;
	/**
	 * Resource id of the demo now loaded; 0 means none, so the next playDemo call always loads its
	 * video.
	 */
	private int currentStepRes = 0;

	/**
	 * 0 idle, 1 running, 2 finished; onClick branches on it and updateButtonText maps it to the
	 * button label.
	 */
	private int calibrationState;
	/**
	 * Gates pollRunnable, which queries and reposts itself only while this is true, so clearing it
	 * stops the loop after at most one more pass.
	 */
	private boolean polling;
	/**
	 * Set by the finish press so that the next successful command-18 reply shows the dialog
	 * instead of starting polling; it is cleared when the dialog is posted.
	 */
	private boolean finishPending;

	private Button calibrationButton;
	private CameraFactory.CameraControl magSession;
	private Telemetry telemetry;

	private ImageView step1Focus;
	private ImageView step2Focus;
	private ImageView step3Focus;
	private ImageView step4Focus;
	private ImageView step5Focus;

	/**
	 * Stage number from bits 4 to 7 of the sensor word, so 0 to 15.
	 */
	private int currentStatus;

	/**
	 * Pending copies are removed before reposting, so only one instance stays queued even when
	 * handler.post(pollRunnable) is called while a pass is already waiting.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (polling) {
				magSession.queryStorage(MagCalibrationFragment.this);
			}
			handler.removeCallbacks(pollRunnable);
			if (polling) {
				handler.postDelayed(this, 500);
			}
		}
	};

	private int bitAnd(int num, int op) {
		return num & op;
	}

	private void bindViews(View view) {
		calibrationButton = (Button) view.findViewById(R.id.calibration_button);
		calibrationButton.setOnClickListener(this);

		step1Focus = (ImageView) view.findViewById(R.id.step1_focus);
		step2Focus = (ImageView) view.findViewById(R.id.step2_focus);
		step3Focus = (ImageView) view.findViewById(R.id.step3_focus);
		step4Focus = (ImageView) view.findViewById(R.id.step4_focus);
		step5Focus = (ImageView) view.findViewById(R.id.step5_focus);

		demoSurface = (SurfaceView) view.findViewById(R.id.demonstrate_anim);
	}

	/**
	 * 播放相应的演示视频
	 */
	private void playDemo(int resId) {

		// 0 means the stage has no video.
		if (resId == 0) {
			return;
		}
		// Telemetry reports the same stage many times; without this check each report would
		// recreate the player and restart the clip.
		if (currentStepRes == resId) {
			return;
		}

		// The old player is stopped and released before a new one takes the surface.
		releasePlayer();
		currentStepRes = resId;
		demoPlayer = MediaPlayer.create(getActivity(), currentStepRes);
		demoPlayer.setDisplay(demoSurface.getHolder());
		demoPlayer.setLooping(true);

		demoPlayer.start();
	}

	/**
	 * 更新当前状态显示
	 */
	private void updateStatus(int result) {

		/**
		 * 是否开始
		 */
		int isStart = bitAnd(result >> 3, 0x01);
		// Bit 3 is the start flag and bits 4 to 7 are the stage. For 0x28 (0010 1000), 0x28 >> 3 =
		// 5 and 5 & 1 = 1, so started is true, and 0x28 >> 4 = 2 selects stage 2, the second demo.
		if (isStart == 1) {
			started = true;
		} else {
			started = false;
		}

		/**
		 * 当前状态
		 */
		currentStatus = bitAnd(result >> 4, 0x0F);

		Log.v(TAG, "@@@@@ isStart --> " + started);
		Log.v(TAG, "@@@@@ mCurrentStatus --> " + currentStatus);

		// While the start bit is clear, the stage is ignored and no view changes.
		if (started) {
			switch (currentStatus) {
			case 0:
				playDemo(R.raw.mag_step_1);
				step1Focus.setVisibility(View.VISIBLE);
				break;
			// Odd stages 1, 3 and 5 leave the display as it was.
			case 1:
				
				break;
			case 2:
				playDemo(R.raw.mag_step_2);
				step2Focus.setVisibility(View.VISIBLE);
				break;
			case 3:
				
				break;
			case 4:
				playDemo(R.raw.mag_step_3);
				step3Focus.setVisibility(View.VISIBLE);
				break;
			case 5:
				
				break;
			// Stages 6 and 7 both mark step 4 and play no new video.
			case 6:
			case 7:
				step4Focus.setVisibility(View.VISIBLE);
				break;
			// Stage 8 ends the run. It dequeues the poll, shows the step 4 and 5 markers and moves
			// to state 2, which relabels the button and releases the player.
			case 8:
				handler.removeCallbacks(pollRunnable);
				step4Focus.setVisibility(View.VISIBLE);
				step5Focus.setVisibility(View.VISIBLE);
				this.calibrationState = 2;// 校正完成
				updateButtonText();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 开启遥控链路
	 */
	private void startTelemetry() {
		telemetry.start();
		telemetry.setmTelemetryReceiveCallback(this);
	}

	/**
	 * Removes the callback, then destroys the instance; onResume restarts this same instance
	 * through startTelemetry.
	 */
	private void stopTelemetry() {
		if (telemetry != null) {
			telemetry.removeTelemetryCallback(this);
			telemetry.destroy();
		}
	}

	/**
	 * After release the field is null, so repeated calls from updateButtonText and onPause do
	 * nothing.
	 */
	private void releasePlayer() {
		if (demoPlayer != null) {
			demoPlayer.stop();
			demoPlayer.release();
			demoPlayer = null;
		}
	}

	/**
	 * States 2 and 0 stop the demo video as well; state 1 only changes the label and keeps the
	 * video playing.
	 */
	private void updateButtonText() {
		if (this.calibrationState == 2) {
			calibrationButton.setText(R.string.str_finish);
			releasePlayer();
		}

		if (this.calibrationState == 0) {
			calibrationButton.setText(R.string.str_start);
			releasePlayer();
		} else if (this.calibrationState == 1) {
			calibrationButton.setText(R.string.str_stop);
		}

	}

	private void showCompletionDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					// 退出程序
					ActivityManager am = (ActivityManager) getActivity().getSystemService(
							Context.ACTIVITY_SERVICE);
					// From API 21, every task of the app is finished and removed; older versions
					// end the process directly.
					if (Build.VERSION.SDK_INT >= 21) {
						List<ActivityManager.AppTask> appList = am.getAppTasks();
						for (int i = 0; i < appList.size(); i++) {
							appList.get(i).finishAndRemoveTask();
						}

					} else {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					break;
				default:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pref_mag_calibration);
		builder.setMessage(R.string.mag_calibration_completed);
		builder.setIcon(null);
		builder.setPositiveButton(android.R.string.ok, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrorio.network.Telemetry.TelemetryCallback#onTelemetryEvent(int)
	 */
	@Override
	public void onTelemetryEvent(int event) {
		// 20: sensor status update
		if (event == 20) {
			// Skipped once the fragment is detached, since getActivity() then returns null.
			final FlightStatus flightStatus = telemetry.getFlightStatus();
			if (flightStatus != null && getActivity() != null) {
				// The callback comes off the UI thread, so the views change on it.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateStatus(flightStatus.sensor);
					}
				});
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalrorio.camera.CameraMessage.MessageCallback#onResult(int, int, java.lang.Object)
	 */
	@Override
	public void onResult(int command_code, int result_code, Object extra_info) {
		Log.d(TAG, " @@@@ command_code = " + command_code + ", result_code = " + result_code
				+ ", extra_info = " + extra_info);
		// Only command 18 is handled. Result 100 with extra "0" counts as success; any other reply
		// resets to idle and shows a failure toast.
		switch (command_code) {
		case 18:
			if (result_code == 100 && "0".equals(extra_info)) {
				if (finishPending) {
					// Runs through the handler, whose looper belongs to the thread that
					// constructed the fragment.
					handler.post(new Runnable() {
						@Override
						public void run() {
							showCompletionDialog();
							// 将标志位复位
							finishPending = false;
						}
					});
				} else if (calibrationState == 1) {
					// The flag is set before posting so that the first pass actually queries.
					polling = true;
					handler.post(pollRunnable);
				}
			} else {
				// A failed start, stop or finish request all fall back to state 0.
				polling = false;
				calibrationState = 0;

				step1Focus.setVisibility(View.INVISIBLE);
				calibrationButton.setText(R.string.str_start);
				CommonUtil.showToast(getActivity(), getResources().getString(
						R.string.str_operation_failure));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Requests go out only on a whitelisted Wi-Fi; otherwise a toast asks the user to connect,
		// and the state is unchanged.
		if (view.equals(calibrationButton)) {
			if (CommonUtil.isCurrentWifiWhitelisted(getActivity())) {
				switch (calibrationState) {
				case 0:
					// The state becomes 1 at once, but polling waits for the successful reply in
					// onResult.
					calibrationState = 1;
					currentStatus = 0;
					step1Focus.setVisibility(View.VISIBLE);
					magSession.setCaptureFormat(this, 1);
					break;
				case 1:
					// Clears every flag and marker and dequeues the poll. Zeroing currentStepRes
					// makes the next run play the step 1 demo again.
					currentStatus = 0;
					calibrationState = 0;
					polling = false;
					started = false;
					currentStepRes = 0;
					magSession.setCaptureFormat(this, 2);

					step1Focus.setVisibility(View.INVISIBLE);
					step2Focus.setVisibility(View.INVISIBLE);
					step3Focus.setVisibility(View.INVISIBLE);
					step4Focus.setVisibility(View.INVISIBLE);
					step5Focus.setVisibility(View.INVISIBLE);
					handler.removeCallbacks(pollRunnable);
					break;
				case 2:
					// The dialog appears only after this request succeeds, through finishPending.
					finishPending = true;
					magSession.setCaptureFormat(this, 0);

					break;

				default:
					break;
				}
				// Runs after every branch, so the label reflects the new state before any reply
				// arrives.
				updateButtonText();
			} else {
				CommonUtil.showToast(getActivity(),
						getResources().getString(R.string.hint_connect_drone));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_mag_calibration, container, false);
		bindViews(view);
		// Created once per view; onResume starts it and onPause destroys it.
		telemetry = Telemetry.createInstance();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A session left over from an earlier resume is disconnected before a new one is fetched
		// and initialised.
		if (magSession != null) {
			magSession.disconnect();
			magSession = null;
		}

		magSession = DeviceModel.forContext(getActivity()).getCameraControl();
		magSession.init(getActivity());

		startTelemetry();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The poll is dequeued first, so no query runs against the session being disconnected.
		handler.removeCallbacks(pollRunnable);

		if (magSession != null) {
			magSession.disconnect();
			magSession = null;
		}

		stopTelemetry();

		releasePlayer();
	}
}
