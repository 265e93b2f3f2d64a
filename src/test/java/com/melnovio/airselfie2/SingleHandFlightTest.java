/*
 * Drives SingleHandRCActivity against a drone started in a temporary folder, with the phone joined
 * to the drone's Wi-Fi and the daemon bound before each test. start builds the activity in a given
 * single_hand_mode and blocks in linked until the link and the first status are in. The tests then
 * feed touches, sensor events and drone state, and read back the drone's RC channels and flags,
 * the event bar, icon levels, vibration patterns and played sounds. The static helpers hold no
 * state and take the activity, view or drone they act on. Their checks poll through
 * AndroidHost.waitFor, so each passes as soon as its state appears and fails only after its
 * timeout.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.settings.AppSettings;
import com.melnovio.widget.JoyStickView;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

/** J5: the single-hand flight screen against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleHandFlightTest {
    /**
     * The per-test directory; the drone subfolder's root is kept, so a test can restart the drone
     * on the same files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so lowBatteryAlarmReturnsAfterTheLinkComesBack can start a second drone on it.
     */
    private File root;
    /**
     * Reassigned when a test restarts the drone; tearDown stops whichever one is current.
     */
    private DroneStandIn drone;
    /**
     * Set by start; it stays null when a test never built the activity.
     */
    private ActivityController<SingleHandRCActivity> controller;

    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("drone");
        drone = AndroidHost.startDrone(root);
        // The phone is on the drone's network before any activity starts, so every test begins
        // able to link.
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The activity is wound down before the daemon and the drone are taken away.
            controller.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        drone.stop();
    }

    private SingleHandRCActivity start(int mode) {
        // The tests use mode 0 with the stick and take-off button, and mode 1 with the tilt hint.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleHandRCActivity.class)
                .putExtra("single_hand_mode", mode);
        controller = Robolectric.buildActivity(SingleHandRCActivity.class, intent).setup();
        // Returns only once linked, so every test begins with a live link and a status.
        return linked(controller.get());
    }

    /** Waits until the screen has its link and the drone's first flight status. */
    static <A extends FlyBaseActivity> A linked(A a) {
        // Both flags must hold together; the wait lasts up to 10 s.
        assertTrue(AndroidHost.waitFor(() -> a.connected && a.statusReceived, 10000));
        return a;
    }

    /** The RC value ElinkControl sends for a control value. */
    static short rc(float value) {
        // Maps a control value in -1..1 onto the RC range by scaling (value + 1) by 2048 and
        // truncating toward zero: 0 gives 2048, 0.7 gives 3481 (from 3481.6), -0.7 gives 614 (from
        // 614.4), and 1 gives 4096.
        return (short) ((value + 1f) * 2048);
    }

    static void channels(DroneStandIn drone, int... expected) {
        // Only the first four expected values are used, in the drone's channel order.
        short[] want = {(short) expected[0], (short) expected[1], (short) expected[2], (short) expected[3]};
        // Waits up to 2 s and ignores the result; if the values never matched, the assertion after
        // it fails with both arrays in its message.
        AndroidHost.waitFor(() -> java.util.Arrays.equals(want, drone.getChannels()), 2000);
        assertArrayEquals(want, drone.getChannels());
    }

    static void touch(View v, int action, float x, float y, long down, long at) {
        // down and at set the gesture's start time and the event time, which the double-tap check
        // depends on; metaState is 0.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void touch(View v, int action, float x, float y) {
        // Uses the same time for the start and the event, which is fine for a single touch but
        // cannot space taps apart.
        long now = SystemClock.uptimeMillis();
        touch(v, action, x, y, now, now);
    }

    /** The host creates the stick's surface with its laid-out size, as Android does. */
    static JoyStickView stick(View stick) {
        JoyStickView view = (JoyStickView) stick;
        // Without these calls the view has no surface; the sizes passed are its laid-out width and
        // height.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.TRANSLUCENT, view.getWidth(), view.getHeight());
        return view;
    }

    /** Grabs the stick at its centre and pulls it dx, dy pixels away. */
    static void pull(View stick, float dx, float dy) {
        // Uses the view's centre in its own coordinates; pull(stick, 0, -200) presses there and
        // moves 200 px up, with no release, so the stick stays held.
        float cx = stick.getWidth() / 2f;
        float cy = stick.getHeight() / 2f;
        touch(stick, MotionEvent.ACTION_DOWN, cx, cy);
        touch(stick, MotionEvent.ACTION_MOVE, cx + dx, cy + dy);
    }

    /** Holds the button until the press has done its work. */
    static void longPress(View button, BooleanSupplier done) {
        // Presses at (10, 10) in the button's coordinates and holds until done turns true or 5 s
        // pass; on timeout the assertion fails before the release is sent.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(AndroidHost.waitFor(done, 5000));
        touch(button, MotionEvent.ACTION_UP, 10, 10);
    }

    static void tilt(Activity a, float x, float y) {
        SensorManager manager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Sends one accelerometer event with x and y as given and z at 9.8 to every registered
        // listener; the sensor must already exist, see accelerometer.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, 9.8f}).build());
    }

    /** The phone's accelerometer, which the tilt controls register with. */
    static void accelerometer() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Must run before the activity starts, so its tilt control finds a default accelerometer
        // to register with.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    static boolean barShows(Activity a, int text) {
        TextView bar = a.findViewById(R.id.event_bar);
        // True only when the bar is visible and its text equals the string exactly; a hidden bar
        // with stale text does not count.
        return bar.getVisibility() == View.VISIBLE && a.getString(text).contentEquals(bar.getText());
    }

    /** What the phone's speaker was given: the flight screen's sound pool. */
    static ShadowSoundPool speaker(FlyBaseActivity a) {
        try {
            // soundPool is private to FlyBaseActivity; it is read by reflection to reach the
            // shadow that records plays.
            java.lang.reflect.Field pool = FlyBaseActivity.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            return shadowOf((SoundPool) pool.get(a));
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of passing silently.
            throw new AssertionError(e);
        }
    }

    static boolean played(FlyBaseActivity a, int sound) {
        // a looping alarm may be replayed on the sound player's timer during the read
        while (true) {
            try {
                return speaker(a).wasResourcePlayed(sound);
            } catch (ConcurrentModificationException e) {
                // read the record again
            }
        }
    }

    static int level(Activity a, int icon) {
        // The drawable's level is the icon's current step as set by the activity.
        return ((ImageView) a.findViewById(icon)).getDrawable().getLevel();
    }

    @Test
    public void selfieStickTakeOffTurnLandingAndEmergencyStop() {
        SingleHandRCActivity a = start(0);
        // one RC packet every 60 ms
        long t0 = System.currentTimeMillis();
        // The packets are counted over a 1200 ms run, measured against the wall-clock time the run
        // really took.
        int before = drone.getRcPacketCount();
        AndroidHost.run(1200);
        long packets = drone.getRcPacketCount() - before;
        long millis = System.currentTimeMillis() - t0;
        // Allows at most one packet per 60 ms plus 2, and at least one per 120 ms; for 1200 ms
        // that is 10 to 22 packets.
        assertTrue(packets + " in " + millis, packets <= millis / 60 + 2 && packets >= millis / 120);
        View stick = stick(a.findViewById(R.id.joyStickView1));
        // Pulled 200 px up from the centre, which the drone must read on the fourth channel as
        // 0.7, that is 3481.
        pull(stick, 0, -200);
        channels(drone, 2048, 2048, 2048, rc(0.7f));
        // Moved to 200 px right of the centre with the finger still down; the value moves to the
        // third channel and the fourth returns to 2048.
        touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth() / 2f + 200, stick.getHeight() / 2f);
        channels(drone, 2048, 2048, rc(0.7f), 2048);
        // The release centres all four channels at 2048.
        touch(stick, MotionEvent.ACTION_UP, 0, 0);
        channels(drone, 2048, 2048, 2048, 2048);

        View takeOff = a.findViewById(R.id.btn_take_off);
        // Held down: the toss hint must show within 2 s and the motors start within 5 s.
        touch(takeOff, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(AndroidHost.waitFor(() -> a.findViewById(R.id.toss_hint).isShown(), 2000));
        assertTrue(AndroidHost.waitFor(drone::areMotorsOn, 5000));
        // a press while the hint fades out starts a countdown the fade-out end leaves shown
        View hint = a.findViewById(R.id.toss_hint);
        // Each frame checks whether the hint's fade-out animation has begun, and only then
        // releases and presses again, so the second press lands during the fade.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTime) {
                if (hint.getAnimation() == null) {
                    Choreographer.getInstance().postFrameCallback(this);
                    return;
                }
                touch(takeOff, MotionEvent.ACTION_UP, 10, 10);
                touch(takeOff, MotionEvent.ACTION_DOWN, 10, 10);
            }
        });
        // Two seconds for the fade to end; the hint must still be shown for the new countdown.
        AndroidHost.run(2000);
        assertTrue("new countdown shown", hint.isShown());
        touch(takeOff, MotionEvent.ACTION_UP, 10, 10);

        // a double tap on the stick turns the drone by 180 degrees
        long t = SystemClock.uptimeMillis();
        // Explicit times: each tap lasts 50 ms, the second starts 150 ms after the first, and both
        // hit the same spot.
        touch(stick, MotionEvent.ACTION_DOWN, 100, 100, t, t);
        touch(stick, MotionEvent.ACTION_UP, 100, 100, t, t + 50);
        touch(stick, MotionEvent.ACTION_DOWN, 100, 100, t + 150, t + 150);
        touch(stick, MotionEvent.ACTION_UP, 100, 100, t + 150, t + 200);
        // Bit 0x10 of the RC flags is what the test waits for after the double tap.
        assertTrue(AndroidHost.waitFor(() -> (drone.getRcFlags() & 0x10) != 0, 2000));

        // once the drone has passed its take-off stage, a long press asks it to land
        drone.setSensorBits(1 << 24);
        // Sensor bit 1 << 24 from the drone must bring the taking-off text to the bar.
        assertTrue(AndroidHost.waitFor(() -> barShows(a, R.string.rc_taking_off), 2000));
        // After the bit is cleared and 500 ms pass, the long press must set bit 2 of the RC flags.
        drone.setSensorBits(0);
        AndroidHost.run(500);
        longPress(takeOff, () -> (drone.getRcFlags() & 2) != 0);

        // A plain click on emergency stop must turn the motors off within 2 s.
        a.findViewById(R.id.btn_emergency_stop).performClick();
        assertTrue(AndroidHost.waitFor(() -> !drone.areMotorsOn(), 2000));
        // the drone's flight mode is back to ready, and the event bar says so
        assertTrue(AndroidHost.waitFor(() -> barShows(a, R.string.rc_flight_mode_ready), 2000));
    }

    /** Issue 23 find 37: a touch the system cancels is no long press. */
    @Test
    public void aCancelledTouchOnTakeOffStartsNothing() {
        SingleHandRCActivity a = start(0);
        View takeOff = a.findViewById(R.id.btn_take_off);
        // A down followed by the system's cancel, then 3 s without a release; the motors must stay
        // off.
        touch(takeOff, MotionEvent.ACTION_DOWN, 10, 10);
        touch(takeOff, MotionEvent.ACTION_CANCEL, 10, 10);
        AndroidHost.run(3000);
        assertFalse("motors stay off", drone.areMotorsOn());
    }

    @Test
    public void motionTiltCountsOnlyWhileTheHintIsHeld() {
        // Called before start so the tilt control finds the sensor.
        accelerometer();
        // with the RC check asked for in the settings, the pre-flight status shows first
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setRcCheckDontShow(false);
        // Mode 1; both the pre-flight status dialog and the first-run prompt must be up.
        SingleHandRCActivity a = start(1);
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.findViewById(R.id.rc_status_ok) != null));
        // and the first-run prompt of this screen
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("SingleHandFirstInPrompt") != null);
        // Full tilt on x and y while the hint is not held, so the channels must stay centred.
        tilt(a, -9.8f, 9.8f);
        AndroidHost.run(300);
        channels(drone, 2048, 2048, 2048, 2048);
        View hint = a.findViewById(R.id.motion_hint);
        touch(hint, MotionEvent.ACTION_DOWN, 5, 5);
        // With the hint held, the same tilt must read as -0.7 on the first channel and 0.7 on the
        // second, that is 614 and 3481.
        channels(drone, rc(-0.7f), rc(0.7f), 2048, 2048);
        touch(hint, MotionEvent.ACTION_UP, 5, 5);
        channels(drone, 2048, 2048, 2048, 2048);
    }

    @Test
    public void statusBarAndAlarms() {
        // SD space is set before start, so the first status already carries it; the icons must
        // settle at battery 6, RC 5 and SD 2.
        drone.camera().setSdSpace(1000, 500);
        SingleHandRCActivity a = start(0);
        assertTrue(AndroidHost.waitFor(() -> level(a, R.id.level_bat_img) == 6
                && level(a, R.id.level_rc_img) == 5 && level(a, R.id.level_sd_space_img) == 2, 3000));
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);

        // Battery 35 must bring the low-battery text, icon level 2, the alertPattern vibration and
        // the lowbat sound.
        drone.setBattery(35);
        assertTrue(AndroidHost.waitFor(() -> barShows(a, R.string.rc_low_battery), 3000));
        assertEquals(2, level(a, R.id.level_bat_img));
        assertArrayEquals(FlyBaseActivity.alertPattern, shadowOf(vibrator).getPattern());
        assertTrue(AndroidHost.waitFor(() -> played(a, R.raw.lowbat), 1000));

        // At 15 the bar moves on to the critical text and sound.
        drone.setBattery(15);
        assertTrue(AndroidHost.waitFor(() -> barShows(a, R.string.rc_critical_low_battery), 3000));
        assertTrue(AndroidHost.waitFor(() -> played(a, R.raw.cribat), 1000));

        // RSSI -85 drops the RC icon to 1, plays rcweak and vibrates with warningPattern.
        drone.setRssi(-85);
        assertTrue(AndroidHost.waitFor(() -> level(a, R.id.level_rc_img) == 1, 3000));
        assertTrue(AndroidHost.waitFor(() -> played(a, R.raw.rcweak), 1000));
        assertArrayEquals(FlyBaseActivity.warningPattern, shadowOf(vibrator).getPattern());
    }

    @Test
    public void lowBatteryAlarmReturnsAfterTheLinkComesBack() throws Exception {
        // Set low before start, so the alarm comes with the first status.
        drone.setBattery(35);
        SingleHandRCActivity a = start(0);
        assertTrue(AndroidHost.waitFor(() -> played(a, R.raw.lowbat), 3000));
        // the link is lost and comes back with the battery still low
        drone.stop();
        // The app must notice the loss within 8 s.
        assertTrue(AndroidHost.waitFor(() -> !a.connected, 8000));
        // Clears the earlier plays, so the check below only sees a play made after the link is
        // back.
        speaker(a).clearPlayed();
        // Same root, so the new drone uses the files the first one kept; the field now points at
        // it for tearDown.
        drone = AndroidHost.startDrone(root);
        drone.setBattery(35);
        // Blocks until the same activity has linked again and has a status.
        linked(a);
        assertTrue(AndroidHost.waitFor(() -> barShows(a, R.string.rc_low_battery), 3000));
        assertTrue(AndroidHost.waitFor(() -> played(a, R.raw.lowbat), 1000));
    }

    @Test
    public void unauthorizedWarningGoesWhenTheDroneClearsIt() {
        SingleHandRCActivity a = start(0);
        View takeOff = a.findViewById(R.id.btn_take_off);
        // Waits for take-off to be enabled first, so the disabling below comes from the sensor
        // bit.
        assertTrue(AndroidHost.waitFor(takeOff::isEnabled, 2000));
        drone.setSensorBits(1 << 26);
        assertTrue(AndroidHost.waitFor(() -> barShows(a, R.string.rc_unauthorized), 2000));
        assertFalse(takeOff.isEnabled());
        // The warning is held for a second before the drone clears the bit.
        AndroidHost.run(1000);
        drone.setSensorBits(0);
        // Both conditions must hold together within 2 s.
        assertTrue(AndroidHost.waitFor(() -> takeOff.isEnabled() && !barShows(a, R.string.rc_unauthorized), 2000));
    }
}
