/*
 * Drives the flight screens (SingleHandRCActivity and DualHandsRCActivity) through Robolectric
 * against a DroneStandIn started in a temporary folder. The tests check the shutter, self-timer,
 * record toggle, live preview, mode switch and recent-photo button. Each test opens a screen with
 * fly, which joins a Wi-Fi, binds the Wi-Fi daemon, builds the activity and polls with
 * AndroidHost.waitFor until the screen reports its link and camera. Taps and presses then go
 * through the views' own click and touch dispatch. Results are read from the views, from the
 * drone's camera and from the files it writes under the folder. setUp resets the camera mode and
 * starts the drone; tearDown closes whatever screen is still open, then the daemon, then the
 * drone.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrorio.camera.CommandManager;
import com.dalrorio.network.Telemetry;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import drone.DroneStandIn;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * J7, the camera on the flight screens: the record panel, the preview, the mode switch and the
 * recent-photo button against the drone stand-in's cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraInFlightTest {

    /**
     * The drone's storage root: the tests count photos under "photo", videos under "video", and
     * the Novatek model's photos under "DCIM/PHOTO".
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    /**
     * Null whenever no screen is open; tearDown and closeScreen rely on this so that a screen is
     * never destroyed twice.
     */
    private ActivityController<? extends FlyBaseActivity> controller;
    /**
     * The activity of the current controller; view, previewPlayer and previewSource all read from
     * it, so fly must have set it first.
     */
    private FlyBaseActivity screen;

    @Before
    public void setUp() throws Exception {
        // a fresh process: the camera control has not seen a mode yet
        CommandManager.getInstance().cameraMode = 0;
        // Started before any screen opens, so the screen finds the drone when fly waits for its
        // link.
        drone = AndroidHost.startDrone(folder.getRoot());
    }

    /** Closes the flight screen and the drone link, so a test can open the next one. */
    private void closeScreen() {
        // Runs the lifecycle down in the usual order, then clears the controller so tearDown skips
        // it; the daemon goes too, so the next fly binds it anew.
        controller.pause().stop().destroy();
        controller = null;
        AndroidHost.destroyWiFiDaemon();
    }

    @After
    public void tearDown() throws Exception {
        // A test that closed its own screen (through closeScreen, or the explicit destroy in the
        // back-press test) leaves this null.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        // The drone stops last, after the screen and the daemon are gone.
        drone.stop();
    }

    @Test
    public void burstFromTheShutterWithTheLivePreview() throws Exception {
        // A burst of three: the asserts below expect three shots on the camera and three files in
        // "photo".
        settings().setContinuousShooting(3);
        fly(SingleHandRCActivity.class, AndroidHost.MAIN_SSID);
        // The source is read by reflection from the screen's private player and compared with the
        // URL the camera control hands out, so this also proves which stream plays.
        assertTrue("preview plays the camera's stream", AndroidHost.waitFor(() ->
                previewPlayer().isPlaying() && screen.camera.getPhotoStreamUrl().equals(previewSource()), 3000));

        View shutter = view(R.id.camcorder_progress);
        tap(shutter);
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getPhotoCount() == 3, 3000));
        // The shutter is off while the burst runs; this waits for it to come back on.
        assertTrue("shutter back after the shots", AndroidHost.waitFor(shutter::isEnabled, 3000));
        assertEquals(3, new File(folder.getRoot(), "photo").list().length);
        // No toast means neither a capture failure nor a storage hint was raised.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenDuringABurstDropsItsAnswer() throws Exception {
        settings().setContinuousShooting(5);
        fly(DualHandsRCActivity.class, AndroidHost.MAIN_SSID);
        // performClick clicks even if the view is hidden or disabled, unlike tap, and there is no
        // pause before the back press.
        view(R.id.camcorder_progress).performClick();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The screen is destroyed before the camera's answer arrives; clearing the controller
        // keeps tearDown from destroying it again.
        controller.pause().stop().destroy();
        controller = null;
        // the camera answers the burst after the screen is gone
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getPhotoCount() == 5, 3000));
        // Leaves time for the late answer to reach the destroyed screen; the test passes only if
        // nothing throws meanwhile.
        AndroidHost.run(500);
    }

    @Test
    public void selfTimerCountsDownThenShoots() throws Exception {
        // A three-second timer: the hint shows 3, steps to 2 within 2 s, and the shot only comes
        // after the countdown.
        settings().setDelayShooting(3);
        fly(DualHandsRCActivity.class, AndroidHost.MAIN_SSID);
        TextView hint = (TextView) view(R.id.delay_hint);

        tap(view(R.id.camcorder_progress));
        // Gives the screen time to show the first count.
        AndroidHost.run(100);
        assertTrue(hint.isShown());
        assertEquals("3", hint.getText().toString());
        assertTrue(AndroidHost.waitFor(() -> "2".equals(hint.getText().toString()), 2000));
        // Checked right after the hint reads "2", so the shot must not have been taken yet.
        assertEquals(0, drone.camera().getPhotoCount());
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getPhotoCount() == 1, 3000));
        assertFalse(hint.isShown());
    }

    /** Issue 23 find 7: leaving the screen during the countdown drops the shot, not the shutter. */
    @Test
    public void leavingDuringTheSelfTimerGivesTheShutterBack() throws Exception {
        settings().setDelayShooting(3);
        // Runs the same steps on both screen types; closeScreen at the end of each pass lets the
        // next fly build a fresh controller.
        for (Class<? extends FlyBaseActivity> type : new Class[] {DualHandsRCActivity.class, SingleHandRCActivity.class}) {
            fly(type, AndroidHost.MAIN_SSID);
            View shutter = view(R.id.camcorder_progress);
            tap(shutter);
            assertTrue(view(R.id.delay_hint).isShown());
            // Pause and resume during the countdown; 3500 ms is longer than the three-second
            // timer, so any shot still pending would have been taken by then.
            controller.pause();
            controller.resume();
            AndroidHost.run(3500);
            assertFalse(type.getSimpleName(), view(R.id.delay_hint).isShown());
            assertTrue(type.getSimpleName(), shutter.isEnabled());
            // The mode switch has a different id on each screen: switch_mode_cam on the dual-hands
            // screen, switch_mode on the single-hand one.
            assertTrue(view(type == DualHandsRCActivity.class ? R.id.switch_mode_cam : R.id.switch_mode).isEnabled());
            assertEquals(0, drone.camera().getPhotoCount());
            closeScreen();
        }
    }

    /** Issue 23 find 9: photo mode while the toggle showed a recording, then video mode, not recording. */
    @Test
    public void thePhotoModeClearsTheRecordToggle() throws Exception {
        fly(DualHandsRCActivity.class, AndroidHost.MAIN_SSID);
        CompoundButton record = (CompoundButton) view(R.id.camcorder_record_toggle);
        // Calls the screen's callbacks directly, without the drone: a running record timer, then
        // mode 0 and mode 1, then the timer stopping; the toggle must end up unchecked.
        screen.onRecordTimerChanged(true, 5);
        screen.onModeChanged(true, 0);
        screen.onModeChanged(true, 1);
        screen.onRecordTimerChanged(false, 0);
        assertFalse(record.isChecked());
    }

    /** Issue 23 find 27: telemetry keeps coming, the live preview keeps its player. */
    @Test
    public void theLivePreviewRunsOnThroughTheFlight() throws Exception {
        fly(DualHandsRCActivity.class, AndroidHost.MAIN_SSID);
        assertTrue(AndroidHost.waitFor(() -> previewPlayer().isPlaying(), 3000));
        // Keeps this exact player object, so the check after seven seconds is made on the same
        // instance, not on a replacement.
        IjkMediaPlayer player = previewPlayer();
        AndroidHost.run(7000);
        assertFalse("the playing preview is not released", released(player));
        assertTrue(previewPlayer().isPlaying());
    }

    @Test
    public void videoModeRecordsWithTheTimer() throws Exception {
        fly(DualHandsRCActivity.class, AndroidHost.MAIN_SSID);
        CompoundButton record = (CompoundButton) view(R.id.camcorder_record_toggle);
        TextView timer = (TextView) view(R.id.camcorder_timer);
        // In photo mode, which setUp leaves the camera control in, the record toggle is hidden.
        assertFalse(record.isShown());

        // The switch puts the camera in mode 1, and the toggle appears once the drone confirms.
        tap(view(R.id.switch_mode_cam));
        assertTrue(AndroidHost.waitFor(record::isShown, 3000));
        assertEquals(1, drone.camera().getMode());

        // press sends real touch events, as the toggle is worked by touch rather than by a plain
        // click.
        press(record);
        assertTrue(AndroidHost.waitFor(record::isChecked, 3000));
        assertTrue(drone.camera().isRecording());
        assertTrue(AndroidHost.waitFor(() -> "00:01".equals(timer.getText().toString()), 2500));
        assertTrue(timer.isShown());

        // neither the gallery nor the photo mode while recording
        tap(view(R.id.recent_photo));
        assertEquals(getString(R.string.rc_exit_recording), ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the gallery stayed closed.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // While recording, the mode tap is ignored: the toggle stays shown and the camera stays in
        // mode 1.
        tap(view(R.id.switch_mode_cam));
        AndroidHost.run(300);
        assertTrue(record.isShown());
        assertEquals(1, drone.camera().getMode());

        press(record);
        assertTrue(AndroidHost.waitFor(() -> !record.isChecked(), 3000));
        assertFalse(drone.camera().isRecording());
        // Stopping leaves exactly one file under "video".
        assertEquals(1, new File(folder.getRoot(), "video").list().length);
        assertFalse(timer.isShown());

        tap(view(R.id.switch_mode_cam));
        assertTrue(AndroidHost.waitFor(() -> !record.isShown(), 3000));
        assertEquals(0, drone.camera().getMode());

        // Back in photo mode, the recent-photo button opens MainActivity on its "Gallery" fragment
        // and finishes the flight screen.
        tap(view(R.id.recent_photo));
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("Gallery", gallery.getStringExtra("current_fragment"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStopWithinTheFirstSecondShowsTheRecordingEnded() throws Exception {
        fly(SingleHandRCActivity.class, AndroidHost.MAIN_SSID);
        CompoundButton record = (CompoundButton) view(R.id.camcorder_record_toggle);
        // On the single-hand screen the mode switch is switch_mode.
        tap(view(R.id.switch_mode));
        assertTrue(AndroidHost.waitFor(record::isShown, 3000));
        press(record);
        assertTrue(AndroidHost.waitFor(record::isChecked, 3000));
        // The second press comes with no wait for the timer, so the stop falls within the first
        // second.
        press(record);
        assertTrue(AndroidHost.waitFor(() -> !drone.camera().isRecording(), 3000));
        assertTrue("toggle back to record", AndroidHost.waitFor(() -> !record.isChecked(), 3000));
        assertFalse(view(R.id.camcorder_timer).isShown());
    }

    @Test
    public void recordingFoundRunningStopsAtTheTimeLimit() throws Exception {
        // The recording is already running on the drone before the screen opens; the screen must
        // pick it up and show the toggle checked.
        drone.camera().startRecording(893);
        fly(SingleHandRCActivity.class, AndroidHost.MAIN_SSID);
        CompoundButton record = (CompoundButton) view(R.id.camcorder_record_toggle);
        assertTrue(record.isShown());
        assertTrue(record.isChecked());
        assertTrue(drone.camera().isRecording());

        // The screen, not the test, stops the recording; the wait is up to six seconds.
        assertTrue("stopped at 14:55", AndroidHost.waitFor(() -> !drone.camera().isRecording(), 6000));
        assertTrue(AndroidHost.waitFor(() -> !record.isChecked(), 2000));
        // After the stop the timer reads back 00:00.
        assertEquals("00:00", ((TextView) view(R.id.camcorder_timer)).getText().toString());
    }

    @Test
    public void recordingStopsWhenTheCardFillsUp() throws Exception {
        fly(SingleHandRCActivity.class, AndroidHost.MAIN_SSID);
        CompoundButton record = (CompoundButton) view(R.id.camcorder_record_toggle);
        tap(view(R.id.switch_mode));
        assertTrue(AndroidHost.waitFor(record::isShown, 3000));
        // in video mode a tap on the preview starts a recording
        tap(view(R.id.video_view));
        assertTrue(AndroidHost.waitFor(drone.camera()::isRecording, 3000));
        assertTrue(AndroidHost.waitFor(record::isChecked, 2000));

        // Space drops while recording: the asserts expect the recording to stop, the low-storage
        // event in the bar and the toggle disabled.
        drone.camera().setSdSpace(7580, 50);
        assertTrue(AndroidHost.waitFor(() -> !drone.camera().isRecording(), 7000));
        assertTrue(AndroidHost.waitFor(() -> !record.isChecked(), 2000));
        assertTrue(events().contains(getString(R.string.rc_sd_card_low_storage)));
        assertFalse("no new recording on a full card", record.isEnabled());
        // photos still fit
        tap(view(R.id.switch_mode));
        assertTrue(AndroidHost.waitFor(() -> !record.isShown(), 3000));
        // In photo mode the shutter still takes a shot.
        tap(view(R.id.camcorder_progress));
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getPhotoCount() == 1, 3000));

        // issue 23 find 11: once space is freed, the next reading lifts the record block
        drone.camera().setSdSpace(7580, 5000);
        // Waits for the shutter to come back with the new reading, then 800 ms before the next
        // tap.
        assertTrue(AndroidHost.waitFor(view(R.id.camcorder_progress)::isEnabled, 3000));
        AndroidHost.run(800);
        tap(view(R.id.camcorder_progress));
        assertTrue(AndroidHost.waitFor(() -> drone.camera().getPhotoCount() == 2, 3000));
        assertTrue("recording allowed again", AndroidHost.waitFor(record::isEnabled, 3000));
    }

    @Test
    public void noCardOrNoSpaceTurnsPhotosAway() throws Exception {
        // With no card the camera is never allowed, so fly waits only for the link and the test
        // polls recordLocked instead.
        drone.camera().setSdCardPresent(false);
        fly(SingleHandRCActivity.class, AndroidHost.MAIN_SSID, false);
        assertTrue(AndroidHost.waitFor(() -> screen.recordLocked, 3000));
        tap(view(R.id.camcorder_progress));
        // The shutter is still tappable here, and the tap gives the card-not-detected toast.
        assertEquals(getString(R.string.hint_sdcard_not_detected), ShadowToast.getTextOfLatestToast());
        // Closed so the screen can be reopened with the card back.
        closeScreen();

        drone.camera().setSdCardPresent(true);
        drone.camera().setSdSpace(7580, 5);
        fly(SingleHandRCActivity.class, AndroidHost.MAIN_SSID);
        assertTrue(events().contains(getString(R.string.rc_sd_card_low_storage)));
        assertFalse(view(R.id.camcorder_progress).isEnabled());
        // A preview tap in photo mode takes no shot when space is this low.
        tap(view(R.id.video_view));
        AndroidHost.run(1000);
        assertEquals(0, drone.camera().getPhotoCount());
    }

    /** Issue 23 find 63: on a nearly full card the drone's error bit comes and goes: the blocks stay. */
    @Test
    public void aRecoveredSignalKeepsTheStorageBlocks() throws Exception {
        drone.camera().setSdSpace(7580, 5);
        for (Class<? extends FlyBaseActivity> type : new Class[] {DualHandsRCActivity.class, SingleHandRCActivity.class}) {
            fly(type, AndroidHost.MAIN_SSID);
            // the drone link's error report, as the native link hands it over
            Telemetry.createInstance().setMsgCheckError(1);
            Telemetry.createInstance().setMsgCheckError(0);
            // Both writes land before this pause; after it, the storage blocks must still hold on
            // both buttons.
            AndroidHost.run(100);
            assertFalse(type.getSimpleName(), view(R.id.camcorder_progress).isEnabled());
            assertFalse(type.getSimpleName(), view(R.id.camcorder_record_toggle).isEnabled());
            closeScreen();
        }
    }

    @Test
    public void theCameraRefusesOnceTheCardIsPulled() throws Exception {
        fly(SingleHandRCActivity.class, AndroidHost.MAIN_SSID);
        // The card goes after the link is up, so the refusal comes from the camera's answer, not
        // from a block in the screen.
        drone.camera().setSdCardPresent(false);
        View shutter = view(R.id.camcorder_progress);
        tap(shutter);
        assertTrue(AndroidHost.waitFor(() -> getString(R.string.rc_capture_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        // After a failed capture the shutter is given back.
        assertTrue(shutter.isEnabled());

        CompoundButton record = (CompoundButton) view(R.id.camcorder_record_toggle);
        tap(view(R.id.switch_mode));
        assertTrue(AndroidHost.waitFor(record::isShown, 3000));
        press(record);
        assertTrue(AndroidHost.waitFor(() -> getString(R.string.rc_record_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertFalse(record.isChecked());
        // After a failed start the toggle is unchecked and stays usable.
        assertTrue(record.isEnabled());
        assertFalse(drone.camera().isRecording());
        assertEquals(0, drone.camera().getPhotoCount());
    }

    @Test
    public void novatekPhotoFromThePreviewTap() throws Exception {
        // On the Novatek model's Wi-Fi a tap on the preview takes the photo.
        fly(SingleHandRCActivity.class, AndroidHost.NOVATEK_SSID);
        tap(view(R.id.video_view));
        File photos = new File(folder.getRoot(), "DCIM/PHOTO");
        // list() is null until the directory exists, hence the null check before the count.
        assertTrue(AndroidHost.waitFor(() -> photos.list() != null && photos.list().length == 1, 5000));
        // The preview is clickable again once the shot is done.
        assertTrue(AndroidHost.waitFor(view(R.id.video_view)::isClickable, 3000));
    }

    @Test
    public void aNewDroneModelReleasesTheOldPreviewPlayer() throws Exception {
        // The drone is down, so the screen opens with no link and creates its first player without
        // a drone model.
        drone.stop();
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
        // Built directly rather than through fly, as fly would wait for a link that is not up yet.
        controller = Robolectric.buildActivity(SingleHandRCActivity.class).setup();
        screen = controller.get();
        IjkMediaPlayer first = previewPlayer();

        // the phone is on the Novatek model's Wi-Fi when the link comes up
        AndroidHost.joinWifi(AndroidHost.NOVATEK_SSID);
        // The drone comes up while the phone is on the Novatek Wi-Fi; after the link comes up the
        // first player is expected to be released.
        drone = AndroidHost.startDrone(folder.getRoot());
        assertTrue(AndroidHost.waitFor(() -> screen.connected, 8000));
        assertTrue("the first player is released", released(first));
    }

    // ---- host and screen helpers ----

    private void fly(Class<? extends FlyBaseActivity> type, String ssid) throws Exception {
        // The usual case: wait for the link and the camera.
        fly(type, ssid, true);
    }

    /** Opens the flight screen on the drone's Wi-Fi and waits for its link (and camera). */
    private void fly(Class<? extends FlyBaseActivity> type, String ssid, boolean cameraReady) throws Exception {
        AndroidHost.joinWifi(ssid);
        AndroidHost.bindWiFiDaemon();
        // Every screen is opened with single_hand_mode 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("single_hand_mode", 0);
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        assertTrue("link and camera up", AndroidHost.waitFor(
                () -> screen.connected && (screen.cameraAllowed || !cameraReady), 8000));
        AndroidHost.run(300);
    }

    private static AppSettings settings() {
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String events() {
        // The events are compared as one string, so the tests check them with contains.
        return ((EventBar) view(R.id.event_bar)).getEvents().toString();
    }

    /** A finger taps the view: only a shown, enabled, clickable view takes it. */
    private static void tap(View v) {
        // A hidden, disabled or non-clickable view gets no click, so the asserts after a blocked
        // tap see the screen unchanged.
        if (v.isShown() && v.isEnabled() && v.isClickable()) {
            v.performClick();
        }
        AndroidHost.run(50);
    }

    /** A finger presses and releases the view, as the record toggle is worked. */
    private static void press(View v) {
        // Down and up at the same point, the up 80 ms after the down, both stamped from the
        // current uptime.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        AndroidHost.run(50);
    }

    private Object previewVideoPlayer() {
        // FlyBaseActivity.class is passed because getDeclaredField sees only the fields a class
        // itself declares, not inherited ones.
        return read(screen, FlyBaseActivity.class, "videoPlayer");
    }

    private IjkMediaPlayer previewPlayer() {
        Object player = previewVideoPlayer();
        // The wrapper's runtime class is used, since its field is declared there.
        return (IjkMediaPlayer) read(player, player.getClass(), "player");
    }

    private String previewSource() {
        Object player = previewVideoPlayer();
        return (String) read(player, player.getClass(), "dataSource");
    }

    /** A released player refuses every call. */
    private static boolean released(IjkMediaPlayer player) {
        try {
            // seekTo on a released player throws IllegalStateException; any other exception
            // reaches the test.
            player.seekTo(0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private static Object read(Object target, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test rather than yielding null.
            throw new AssertionError(e);
        }
    }
}
