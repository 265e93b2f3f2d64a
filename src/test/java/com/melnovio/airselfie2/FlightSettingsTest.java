/*
 * Checks that choices made on SubSettingsActivity's flying speed and camera tone pages are stored
 * in AppSettings and change what SingleHandRCActivity does: how far a stick pull moves the drone's
 * channels, and how many photos a tap takes after what countdown. choose opens, clicks and
 * destroys each settings page itself. Only the flight screen is left in controller, for tearDown
 * to close. The stick and channel helpers come from SingleHandFlightTest.
 */
package com.melnovio.airselfie2;

import static com.melnovio.airselfie2.SingleHandFlightTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melnovio.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import drone.DroneStandIn;

/** J9: the camera tone and flying speed choices, stored and used by the flight screen. */
@RunWith(RobolectricTestRunner.class)
public class FlightSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    /**
     * Holds whichever screen is open; choose clears it after destroying its own page, so tearDown
     * only closes a screen a test left open.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        drone = AndroidHost.startDrone(folder.newFolder("drone"));
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        drone.stop();
    }

    /** Opens the settings page and clicks the given choices on it. */
    private void choose(String page, int... choices) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubSettingsActivity.class)
                .putExtra("sub_fragment", page);
        controller = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        for (int choice : choices) {
            controller.get().findViewById(choice).performClick();
        }
        // Each page is closed before the next one opens, so the settings checked afterwards come
        // from what was stored, not from a live page.
        controller.pause().stop().destroy();
        controller = null;
    }

    private SingleHandRCActivity fly() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleHandRCActivity.class)
                .putExtra("single_hand_mode", 0);
        ActivityController<SingleHandRCActivity> flight =
                Robolectric.buildActivity(SingleHandRCActivity.class, intent).setup();
        // The flight screen is kept in controller so tearDown closes it.
        controller = flight;
        return linked(flight.get());
    }

    @Test
    public void settingsPagesReachTheStickScaleAndThePhoto() {
        choose("flying_speed_fragment", R.id.flying_speed_fast);
        choose("camera_tone_fragment", R.id.camera_continuous_shot_3pics, R.id.camera_time_lapse_3sec);
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // Fast stores 100 percent stick sensitivity; the two camera tone buttons store 3 shots and
        // a 3 second delay.
        assertEquals(100, settings.getSensitivityPercent());
        assertEquals(3, settings.getContinuousShooting());
        assertEquals(3, settings.getDelayShooting());

        SingleHandRCActivity a = fly();
        pull(stick(a.findViewById(R.id.joyStickView1)), 0, -200);
        // At 100 percent the full pull is checked against rc(1f), where the other test checks the
        // default against rc(0.7f).
        channels(drone, 2048, 2048, 2048, rc(1f));

        // a tap on the preview takes three photos after a three second countdown
        assertTrue(AndroidHost.waitFor(() -> a.cameraAllowed && a.previewShown, 5000));
        a.findViewById(R.id.video_view).performClick();
        TextView countdown = a.findViewById(R.id.delay_hint);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        AndroidHost.run(1500);
        // Halfway through the 3 second countdown no photo has been taken yet, so the delay comes
        // before the burst.
        assertEquals(0, drone.camera().getPhotoCount());
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getPhotoCount() == 3, 5000));
        // The mode switch coming back enabled marks the end of the shooting sequence.
        assertTrue(AndroidHost.waitFor(() -> a.findViewById(R.id.switch_mode).isEnabled(), 5000));
    }

    @Test
    public void speedPanelInFlightRescalesTheStick() {
        SingleHandRCActivity a = fly();
        View stick = stick(a.findViewById(R.id.joyStickView1));
        pull(stick, 0, -200);
        // With no speed chosen yet, the same pull is checked against rc(0.7f).
        channels(drone, 2048, 2048, 2048, rc(0.7f));
        a.findViewById(R.id.flying_speed).performClick();
        // The speed panel gets 300 ms to open before its Slow button is clicked.
        AndroidHost.run(300);
        a.findViewById(R.id.flying_speed_slow).performClick();
        assertEquals(50, AppSettings.getInstance(a).getSensitivityPercent());
        // Slow stores 50 percent, and the stick still held is checked against rc(0.5f) with no new
        // pull.
        channels(drone, 2048, 2048, 2048, rc(0.5f));
    }
}
