/*
 * Tests DualHandsRCActivity against a DroneStandIn. setUp starts the drone in a "drone" subfolder,
 * joins MAIN_SSID and binds the daemon before any test builds the screen. start builds the
 * activity and hands it to linked, one of the helpers statically imported from
 * SingleHandFlightTest along with stick, pull, touch, channels, longPress, tilt and the sound
 * checks. The tests drive the joysticks, take-off and emergency stop, the J/M switch with tilt
 * control, and the attitude view. They also cover flight-mode events, the event list and the
 * weak-signal alarm, and check the channels that reach the drone.
 */
package com.melnovio.airselfie2;

import static com.melnovio.airselfie2.SingleHandFlightTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melnovio.settings.AppSettings;
import com.melnovio.widget.EventBar;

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
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;

import drone.DroneStandIn;

/** J6: the dual-hands flight screen against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DualHandsFlightTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so the weak-signal test can restart the drone on the same storage.
     */
    private File root;
    private DroneStandIn drone;
    private ActivityController<DualHandsRCActivity> controller;

    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("drone");
        drone = AndroidHost.startDrone(root);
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

    private DualHandsRCActivity start() {
        controller = Robolectric.buildActivity(DualHandsRCActivity.class).setup();
        return linked(controller.get());
    }

    @Test
    public void sticksTiltSwitchAndAttitude() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setDevelopMode(true);
        accelerometer();
        DualHandsRCActivity a = start();
        assertTrue(AndroidHost.waitFor(() -> level(a, R.id.level_bat_img) == 6
                && level(a, R.id.level_rc_img) == 5, 3000));
        TextView modeSwitch = a.findViewById(R.id.switch_mode_rc);
        // The screen opens in J mode.
        assertEquals("J Mode", modeSwitch.getText().toString());
        // joystick mode 1: left stick up is elevation, right stick right is aileron
        View left = stick(a.findViewById(R.id.joyStickView1));
        View right = stick(a.findViewById(R.id.joyStickView2));
        pull(left, 0, -200);
        pull(right, 200, 0);
        // Both sticks are still held here; the checked order follows from the pulls above.
        channels(drone, rc(-0.7f), 2048, 2048, rc(0.7f));
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        touch(right, MotionEvent.ACTION_UP, 0, 0);

        View takeOff = a.findViewById(R.id.btn_take_off);
        // Held until the drone reports its motors on.
        longPress(takeOff, drone::areMotorsOn);

        // the J/M switch puts the tilt control in place: tilt counts while the hint is held
        modeSwitch.performClick();
        AndroidHost.run(300);
        assertEquals("M Mode", modeSwitch.getText().toString());
        // Tilt alone does nothing; it only counts while the hint is held down.
        tilt(a, 9.8f, 9.8f);
        touch(a.findViewById(R.id.motion_hint), MotionEvent.ACTION_DOWN, 5, 5);
        channels(drone, rc(-0.7f), rc(0.7f), 2048, 2048);
        // a touch the system cancels ends the tilt control as a lift does
        touch(a.findViewById(R.id.motion_hint), MotionEvent.ACTION_CANCEL, 5, 5);
        channels(drone, 2048, 2048, 2048, 2048);

        // the attitude view shows what the drone reports
        View attitude = a.findViewById(R.id.flight_info);
        assertEquals(View.VISIBLE, attitude.getVisibility());
        drone.sendAttitude(10f, -5f, 90f);
        AndroidHost.run(500);
        // Drawn into a plain bitmap canvas so the shadow records the text; the last text drawn
        // must be the reported 90 degrees.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        attitude.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals("90\u00B0", drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text);

        a.findViewById(R.id.btn_emergency_stop).performClick();
        // Emergency stop turns the motors off within two seconds.
        assertTrue(AndroidHost.waitFor(() -> !drone.areMotorsOn(), 2000));
    }

    @Test
    public void joystickModeTwoPutsYawOnTheLeftStick() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setJoystickMode(2);
        DualHandsRCActivity a = start();
        stick(a.findViewById(R.id.joyStickView2));
        pull(stick(a.findViewById(R.id.joyStickView1)), 0, -200);
        channels(drone, 2048, rc(-0.7f), 2048, 2048);
    }

    @Test
    public void flightModeEventIsAddedOncePerChange() {
        DualHandsRCActivity a = start();
        longPress(a.findViewById(R.id.btn_take_off), drone::areMotorsOn);
        // The result is ignored; the test goes on after at most three seconds either way.
        AndroidHost.waitFor(() -> drone.getFlightState() == 3, 3000);
        a.findViewById(R.id.btn_emergency_stop).performClick();
        EventBar bar = a.findViewById(R.id.event_bar);
        assertTrue(AndroidHost.waitFor(() -> barShows(a, R.string.rc_flight_mode_ready), 3000));
        // Keeps the first event itself, so assertSame below proves it was not replaced by a fresh
        // item for the same mode.
        EventBar.EventItem ready = bar.getEvents().get(0);
        // further statuses of the same flight mode leave the event as it is
        AndroidHost.run(1000);
        assertSame(ready, bar.getEvents().get(0));
        assertTrue(barShows(a, R.string.rc_flight_mode_ready));
    }

    @Test
    public void eventListOpensFromTheBarAndBackClosesItFirst() {
        DualHandsRCActivity a = start();
        EventBar bar = a.findViewById(R.id.event_bar);
        // Two events added directly to the bar, without the drone, so the list has content to open
        // on.
        bar.addEvent(new EventBar.EventItem("first", 2));
        bar.addEvent(new EventBar.EventItem("second", 2));
        bar.performClick();
        View list = a.findViewById(R.id.event_list_frame);
        assertEquals(View.VISIBLE, list.getVisibility());
        a.onBackPressed();
        AndroidHost.run(1000);
        // The first back press only closes the list; the activity stays.
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void weakSignalAlarmEndsWithTheLinkLoss() throws Exception {
        // The signal is weak from the start, so the alarm sound and vibration come as soon as the
        // screen links.
        drone.setRssi(-85);
        DualHandsRCActivity a = start();
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(AndroidHost.waitFor(() -> played(a, R.raw.rcweak), 3000));
        assertTrue(shadowOf(vibrator).isVibrating());
        // the link is lost and comes back with a good signal
        drone.stop();
        assertTrue(AndroidHost.waitFor(() -> !a.connected, 8000));
        // Restarted on the same root, with the link awaited again through linked.
        drone = AndroidHost.startDrone(root);
        linked(a);
        AndroidHost.run(1500);
        // Clears what was played so far, so only sounds after this point count.
        speaker(a).clearPlayed();
        assertFalse(shadowOf(vibrator).isVibrating());
        AndroidHost.run(3500);
        assertFalse(played(a, R.raw.rcweak));
    }
}
