package com.melnovio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.device.DeviceModel;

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

/** J13 Format SD card and J14 About drone, the Settings tab's pages through SubSettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class FormatAboutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    /**
     * Null until open builds a page; tearDown destroys whichever page open built last.
     */
    private ActivityController<SubSettingsActivity> page;

    @Before
    public void setUp() throws Exception {
        drone = AndroidHost.startDrone(folder.getRoot());
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
    }

    @After
    public void tearDown() throws Exception {
        if (page != null) {
            page.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        drone.stop();
    }

    /** The page as SettingsFragment starts it. */
    private SubSettingsActivity open(String tag) {
        // An Intent carrying only the sub_fragment extra is enough for the page to pick its
        // fragment.
        page = Robolectric.buildActivity(SubSettingsActivity.class,
                new Intent().putExtra("sub_fragment", tag)).setup();
        return page.get();
    }

    private Button openFormat() {
        Button button = open("format_sdcard_fragment").findViewById(R.id.format_sdcard_button);
        // Up to 8 s, because the button enables only once the page is connected to the drone.
        assertTrue("enabled once connected", AndroidHost.waitFor(button::isEnabled, 8000));
        return button;
    }

    /** Taps Format and waits for the outcome; Back is refused while it runs. */
    private String format(Button button) {
        button.performClick();
        // On the click the label switches to formatting and the button disables at once, before
        // any reply comes back.
        assertEquals(page.get().getString(R.string.format_formatting), button.getText().toString());
        assertFalse(button.isEnabled());
        // Back during the format must leave the activity running; the button re-enables within 5 s
        // once the format has ended, whether it passed or failed.
        page.get().onBackPressed();
        assertFalse("Back refused while formatting", page.get().isFinishing());
        assertTrue(AndroidHost.waitFor(button::isEnabled, 5000));
        return button.getText().toString();
    }

    @Test
    public void formatCompletesWithACardAndFailsWithout() {
        Button button = openFormat();
        // With a card present: the complete label, and exactly one format on the drone.
        assertEquals(page.get().getString(R.string.format_complete), format(button));
        assertEquals(1, drone.camera().getFormatCount());

        drone.camera().setSdCardPresent(false);
        // Without a card the failed label shows and the count stays at 1, so the failed attempt
        // formatted nothing.
        assertEquals(page.get().getString(R.string.format_failed), format(button));
        assertEquals(1, drone.camera().getFormatCount());
    }

    /** Issue 14 item 7: leaving the page and coming back while connected. */
    @Test
    public void formatAfterPauseAndResumeStillFormats() {
        Button button = openFormat();
        // Pause and resume while connected; the click afterwards must still reach the drone.
        page.pause().resume();
        AndroidHost.run(500);
        button.performClick();
        // The waitFor result is not checked; the assert after it reports the failure if the count
        // never reaches 1.
        AndroidHost.waitFor(() -> drone.camera().getFormatCount() == 1, 5000);
        assertEquals(1, drone.camera().getFormatCount());
    }

    /** The Novatek model: asking its state keeps the card, Format empties it. */
    @Test
    public void novatekStateQueryKeepsTheCardAndFormatEmptiesIt() throws Exception {
        // A photo under the drone folder's DCIM/PHOTO, which the state query must leave in place
        // and the format must remove.
        File photo = new File(folder.getRoot(), "DCIM/PHOTO/2024_0101_120000.JPG");
        assertTrue(photo.getParentFile().mkdirs() && photo.createNewFile());
        AndroidHost.joinWifi(AndroidHost.NOVATEK_SSID);
        // Joining the Novatek SSID first means DeviceModel returns that model's camera control for
        // it.
        CameraFactory.CameraControl camera = DeviceModel.forSsid(AndroidHost.NOVATEK_SSID).getCameraControl();
        camera.init(RuntimeEnvironment.getApplication());
        // -1 means no callback yet; -2 marks data that was not an Integer, so it can't be taken
        // for a real state.
        AtomicInteger state = new AtomicInteger(-1);
        camera.queryCameraState((id, result, data) -> state.set(data instanceof Integer ? (Integer) data : -2));
        assertTrue(AndroidHost.waitFor(() -> state.get() != -1, 5000));
        assertEquals("photo mode", 0, state.get());
        assertTrue("the card is kept", photo.exists());

        Button button = openFormat();
        assertEquals(page.get().getString(R.string.format_complete), format(button));
        assertFalse("the card is emptied", photo.exists());
    }

    /** A command issued while the Novatek camera is disconnected holds up none after it. */
    @Test
    public void novatekCommandWhileDisconnectedHoldsUpNoneAfterIt() throws Exception {
        AndroidHost.joinWifi(AndroidHost.NOVATEK_SSID);
        CameraFactory.CameraControl camera = DeviceModel.forSsid(AndroidHost.NOVATEK_SSID).getCameraControl();
        // Disconnected on purpose; the query issued next is the command that must not hold up
        // later ones.
        camera.disconnect();
        camera.queryRecordState(null);
        Button button = openFormat();
        // The format still completes, so the command issued while disconnected did not block the
        // page's commands.
        assertEquals(page.get().getString(R.string.format_complete), format(button));
    }

    @Test
    public void aboutDroneShowsFirmwareSerialStorageAndAppVersion() {
        drone.camera().setFirmwareVersion("ESMDA-1.2.3");
        drone.camera().setSerialNumber("SN-0042");
        // The 512 here is what the storage field shows below as 512MB.
        drone.camera().setSdSpace(7580, 512);
        SubSettingsActivity activity = open("about_drone_fragment");
        TextView firmware = activity.findViewById(R.id.firmware_version_value);
        TextView sn = activity.findViewById(R.id.sn_value);
        TextView storage = activity.findViewById(R.id.storage_value);
        // The result is not checked; if a field stays empty, the equality asserts below report it.
        AndroidHost.waitFor(() -> firmware.length() > 0 && sn.length() > 0 && storage.length() > 0, 8000);
        assertEquals("ESMDA-1.2.3", firmware.getText().toString());
        assertEquals("SN-0042", sn.getText().toString());
        assertEquals("512MB", storage.getText().toString());
        // Also checks the app's version name and the page title taken from pref_about_drone.
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_version_value)).getText().toString());
        assertEquals(activity.getString(R.string.pref_about_drone),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
