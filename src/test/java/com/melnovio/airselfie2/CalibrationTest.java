/*
 * Opens SubSettingsActivity on the gyro or magnetometer page with a connected DroneStandIn and
 * drives its Start button. It then checks the page's dialogs, toasts, button text and step
 * indicators against what the drone's camera recorded. Each test starts with the drone up, the
 * phone on the drone's network and the daemon bound; tearDown destroys the page, then the service,
 * then the drone. Waits go through AndroidHost.waitFor so the main looper advances in real time
 * while the drone answers over the network.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

import drone.DroneStandIn;

/** J11 gyro and J12 magnetometer calibration, the Settings tab's pages through SubSettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * The five step indicators that the magnetometer page shows or hides as the drone reports
     * progress.
     */
    private static final int[] STEPS = {R.id.step1_focus, R.id.step2_focus, R.id.step3_focus,
            R.id.step4_focus, R.id.step5_focus};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private ActivityController<SubSettingsActivity> page;

    @Before
    public void setUp() throws Exception {
        drone = AndroidHost.startDrone(folder.getRoot());
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
        // the phone plays the bundled demo clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() throws Exception {
        if (page != null) {
            page.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        drone.stop();
    }

    /** The page as SettingsFragment starts it; its Start button. */
    private Button open(String tag) {
        // The sub_fragment extra selects which page the activity shows; setup takes it through
        // create, start and resume.
        page = Robolectric.buildActivity(SubSettingsActivity.class,
                new Intent().putExtra("sub_fragment", tag)).setup();
        return page.get().findViewById(R.id.calibration_button);
    }

    private String text(int id) {
        return page.get().getString(id);
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so it counts as none here and waits keep
        // polling until a new one is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps Start: the processing dialog, then the message of the result dialog. */
    private String calibrateGyro(Button button) {
        button.performClick();
        // ProgressDialog extends AlertDialog, so the processing dialog is matched by its own,
        // narrower type.
        assertTrue(AndroidHost.waitFor(() -> shownDialog() instanceof ProgressDialog, 5000));
        assertEquals(text(R.string.gyro_calibration_processing),
                shadowOf((AlertDialog) shownDialog()).getMessage().toString());
        // Excluding ProgressDialog makes this wait for the result dialog instead of accepting the
        // processing one that is still showing.
        assertTrue(AndroidHost.waitFor(() -> shownDialog() instanceof AlertDialog
                && !(shownDialog() instanceof ProgressDialog), 6000));
        return shadowOf((AlertDialog) shownDialog()).getMessage().toString();
    }

    @Test
    public void gyroCalibrationCompletesThenFails() {
        Button button = open("gyro_calibration_fragment");
        // Start stays disabled until the link is up, which can take several seconds after the page
        // opens.
        assertTrue("enabled once connected", AndroidHost.waitFor(button::isEnabled, 8000));
        assertEquals(text(R.string.gyro_calibration_completed), calibrateGyro(button));
        assertEquals(1, drone.camera().getGyroCalibrations());

        // The next gyro calibration the drone runs reports failure.
        drone.setCalibrationResult(false);
        // Dismissing the result dialog makes shownDialog return null, so the next wait sees only
        // dialogs from the second tap.
        shownDialog().dismiss();
        assertEquals(text(R.string.gyro_calibration_failed), calibrateGyro(button));
        assertEquals(2, drone.camera().getGyroCalibrations());
    }

    /** Issue 14 item 7: leaving the page and coming back while connected. */
    @Test
    public void gyroAfterPauseAndResumeStillStarts() {
        Button button = open("gyro_calibration_fragment");
        assertTrue(AndroidHost.waitFor(button::isEnabled, 8000));
        // Pausing and resuming the page must leave the button able to reach the drone; the click
        // below must still start a calibration.
        page.pause().resume();
        AndroidHost.run(500);
        button.performClick();
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getGyroCalibrations() == 1, 5000));
    }

    @Test
    public void magCalibrationFollowsTheStepsToCompletion() {
        Button button = open("mag_calibration_fragment");
        AndroidHost.run(500);
        button.performClick();
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getMagCalibration() == 1, 5000));
        // Once the camera has taken the start, the button reads Stop.
        assertEquals(text(R.string.str_stop), button.getText().toString());
        // Progress comes from the drone's sensor value. When that value shifted right by four
        // equals 2, the page shows step2_focus and keeps step3_focus hidden.
        assertTrue(AndroidHost.waitFor(() -> drone.getSensor() >> 4 == 2, 5000));
        AndroidHost.run(500);
        assertEquals(View.VISIBLE, page.get().findViewById(R.id.step2_focus).getVisibility());
        assertEquals(View.INVISIBLE, page.get().findViewById(R.id.step3_focus).getVisibility());

        // step 8, the last, turns every indicator on and the button to Finish
        assertTrue(AndroidHost.waitFor(() -> text(R.string.str_finish).equals(button.getText().toString()), 10000));
        for (int id : STEPS) {
            assertEquals(View.VISIBLE, page.get().findViewById(id).getVisibility());
        }
        button.performClick();
        assertTrue(AndroidHost.waitFor(() -> shownDialog() instanceof AlertDialog, 5000));
        // By the time the completion dialog shows, Finish has set the camera's magnetometer state
        // to 0.
        assertEquals(0, drone.camera().getMagCalibration());
        assertEquals(text(R.string.mag_calibration_completed),
                shadowOf((AlertDialog) shownDialog()).getMessage().toString());
    }

    /** Stop clears the steps; a start the camera does not answer leaves the page ready to start again (issue 14 item 8). */
    @Test
    public void magStopsAndAFailedStartCanBeRetried() throws Exception {
        Button button = open("mag_calibration_fragment");
        AndroidHost.run(500);
        button.performClick();
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getMagCalibration() == 1, 5000));
        // The second tap stops the calibration. The button text and indicators are checked without
        // waiting, so they must change before any reply arrives.
        button.performClick();
        assertEquals(text(R.string.str_start), button.getText().toString());
        for (int id : STEPS) {
            assertEquals(View.INVISIBLE, page.get().findViewById(id).getVisibility());
        }
        // The camera's value 2 shows that the stop command reached it.
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getMagCalibration() == 2, 5000));

        // With the camera stopped, the start below gets no answer, and the page has to time out
        // into a failure toast.
        drone.camera().stop();
        button.performClick();
        assertTrue(AndroidHost.waitFor(() -> text(R.string.str_operation_failure).equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(text(R.string.str_start), button.getText().toString());

        // Restarts the camera on port 8192 at the drone host, so the retried start is answered.
        drone.camera().start(InetAddress.getByName(AndroidHost.droneHost()), 8192);
        button.performClick();
        // The wait's result is ignored so that the assert below can fail with its message.
        AndroidHost.waitFor(() -> drone.camera().getMagCalibration() == 1, 8000);
        assertEquals("the tap after the failed start starts", 1, drone.camera().getMagCalibration());
        // its reply reaches the page before the page is left
        AndroidHost.run(1000);
    }

    @Test
    public void magOnAnotherWifiAsksToConnectToTheDrone() throws Exception {
        AndroidHost.joinWifi("HomeNet_5G");
        Button button = open("mag_calibration_fragment");
        button.performClick();
        // The toast and button text are checked without waiting: off the drone's network, the page
        // refuses the start at once.
        assertEquals(text(R.string.hint_connect_drone), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.str_start), button.getText().toString());
        AndroidHost.run(500);
        // Still -1, since no command reached the camera.
        assertEquals(-1, drone.camera().getMagCalibration());
    }
}
