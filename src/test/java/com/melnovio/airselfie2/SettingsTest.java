/*
 * Drives the Settings tab of MainActivity in Robolectric against a drone started in a temporary
 * folder and a bound Wi-Fi daemon. It checks the preference list, the actions some preferences
 * take in place, and the SubSettingsActivity pages the others start. Each test starts the drone in
 * setUp and then calls openSettings, which builds the activity, switches to the tab and, when
 * asked, waits for the fragment's link. pref, tap, eventBarText and text read main and settings,
 * so they only work after that call. tearDown destroys the activity before it takes the daemon and
 * the drone away.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.widget.TextView;

import com.dalrorio.camera.CameraBase;
import com.melnovio.cache.CachePaths;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.CommonUtil;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import drone.DroneStandIn;

/** J8 Settings: the Settings tab of MainActivity (xml/pref_main) and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh directory for each test; setUp hands its root to the drone, so files the drone keeps
     * do not carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started in setUp and stopped last in tearDown; tests set its camera state before
     * openSettings so the app reads it on connect.
     */
    private DroneStandIn drone;
    /**
     * Null until openSettings runs, so tearDown only winds the activity down when a test got that
     * far.
     */
    private ActivityController<MainActivity> main;
    /**
     * The preference fragment nested in the Settings tab, looked up again by every openSettings
     * call.
     */
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        drone = AndroidHost.startDrone(folder.getRoot());
        AndroidHost.bindWiFiDaemon();
    }

    @After
    public void tearDown() throws Exception {
        // A test that fails before openSettings leaves main null; the daemon and the drone are
        // still torn down below.
        if (main != null) {
            // Paused, stopped and destroyed in lifecycle order, before the daemon and the drone
            // are taken away.
            main.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        drone.stop();
    }

    /** The Settings tab as the bottom bar opens it, after the drone's link is up when on its Wi-Fi. */
    private void openSettings(boolean onDroneWifi) throws Exception {
        // Only on the drone's Wi-Fi does the end of this method wait for the link; otherwise the
        // tab opens with no drone in reach.
        if (onDroneWifi) {
            AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.navigation_settings).performClick();
        // Lets the tab switch and start-up work settle; the empty loop after it pops every started
        // intent queued so far, so tap later reads only the activity its own click started.
        AndroidHost.run(500);
        // the permission requests the app makes on start
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
        }
        // The tab fragment is tagged "Settings" in the activity's manager, and the preference
        // fragment sits in that tab's child manager under R.id.settings_fragment.
        Fragment tab = main.get().getSupportFragmentManager().findFragmentByTag("Settings");
        settings = (SettingsFragment) tab.getChildFragmentManager().findFragmentById(R.id.settings_fragment);
        if (onDroneWifi) {
            // Waits up to 8 s for the fragment's connected flag; a test on the drone's Wi-Fi fails
            // here if the link never comes up.
            assertTrue("connected", AndroidHost.waitFor(() -> settings.connected, 8000));
        }
    }

    private Preference pref(String key) {
        // Looks the key up on the current settings fragment, so it only works after openSettings.
        return settings.findPreference(key);
    }

    /** Taps the preference; the sub-page it starts, opened, or null. */
    private ActivityController<SubSettingsActivity> tap(String key) {
        // Clicks, then runs the looper for 200 ms so the preference's handler has started its page
        // or shown its message before the next started intent is read.
        pref(key).performClick();
        AndroidHost.run(200);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // No started activity means the preference acted in place or refused, as with the connect
        // hint when no drone is linked.
        if (next == null) {
            return null;
        }
        // Every sub-page must come through SubSettingsActivity; the captured intent is then used
        // to build and set up that activity here.
        assertEquals(SubSettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SubSettingsActivity.class, next).setup();
    }

    private String eventBarText() {
        return ((TextView) main.get().findViewById(R.id.event_bar)).getText().toString();
    }

    private String text(int id) {
        return main.get().getString(id);
    }

    /**
     * Walks the preference tree depth first and collects leaf keys only; groups are descended into
     * but their own keys are left out, so the list follows the on-screen order of the leaves.
     */
    private static List<String> keys(PreferenceGroup group, List<String> out) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                keys((PreferenceGroup) p, out);
            } else {
                out.add(p.getKey());
            }
        }
        return out;
    }

    @Test
    public void everyPreferenceOpensItsPageOrActs() throws Exception {
        // Set before openSettings so the tab reads these values when it is first shown.
        AppSettings app = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // 31 covers bits 1, 2, 4, 8 and 16, the same tips the loop after the show-tips click
        // checks, so that click has to switch each of them back on.
        app.setTipShown(31, false);
        // A 2048-byte file in the thumbnails cache, which the clear-cache summary must first show
        // as 2.00KB and then as 0B.
        File cached = new File(CachePaths.getCacheDir(), "thumbnails/a.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        // The firmware version the drone reports; against it, the final firmware check expects the
        // up-to-date message.
        drone.camera().setFirmwareVersion("ESMDA-99999");
        openSettings(true);

        // The exact leaf order as keys walks the screen; adding, removing or moving a preference
        // changes this list.
        assertEquals(Arrays.asList("pref_gyro_calibration_key", "pref_camera_tone_key",
                "pref_flying_speed_key", "pref_drone_face_key", "pref_format_sdcard_key",
                "pref_show_tip_key", "pref_clear_cache_key", "pref_about_aircraft_key",
                "pref_check_fw_update_key"), keys(settings.getPreferenceScreen(), new ArrayList<>()));

        // cache size, then clear cache
        assertTrue(AndroidHost.waitFor(() -> "2.00KB".equals(String.valueOf(pref("pref_clear_cache_key").getSummary())), 3000));
        pref("pref_clear_cache_key").performClick();
        // The summary is recomputed after clearing; 0B together with the file being gone shows the
        // thumbnails content was removed.
        assertTrue(AndroidHost.waitFor(() -> "0B".equals(String.valueOf(pref("pref_clear_cache_key").getSummary())), 3000));
        assertFalse(cached.exists());
        assertEquals(text(R.string.clear_cache_ok), eventBarText());

        // show tips: every tip is shown again
        pref("pref_show_tip_key").performClick();
        // tip doubles on each pass (1, 2, 4, 8, 16), and 32 ends the loop, so there are five
        // checks in all.
        for (int tip = 1; tip < 32; tip <<= 1) {
            assertTrue("tip " + tip, app.isTipShown(tip));
        }

        // drone face: chosen in its list dialog, shown and stored
        pref("pref_drone_face_key").performClick();
        AndroidHost.run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 0 of the dialog's list, whose label the summary must show as Forward.
        dialog.getListView().performItemClick(null, 0, 0);
        AndroidHost.run(200);
        assertEquals("Forward", pref("pref_drone_face_key").getSummary().toString());
        // A fresh process reads the preferences again, so the 0 below comes from storage and not
        // from the summary just set.
        AndroidHost.freshProcess();
        assertEquals(0, AppSettings.getInstance(RuntimeEnvironment.getApplication()).getDroneFace());

        // each sub-page through SubSettingsActivity
        String[][] pages = {
                {"pref_gyro_calibration_key", "gyro_calibration_fragment", "GyroCalibrationFragment"},
                {"pref_camera_tone_key", "camera_tone_fragment", "CameraToneFragment2"},
                {"pref_flying_speed_key", "flying_speed_fragment", "FlyingSpeedFragment"},
                {"pref_format_sdcard_key", "format_sdcard_fragment", "FormatSdCardFragment"},
                {"pref_about_aircraft_key", "about_drone_fragment", "AboutDroneFragment"}};
        // Each row holds the preference key, the tag SubSettingsActivity shows the fragment under,
        // and that fragment's simple class name.
        for (String[] page : pages) {
            ActivityController<SubSettingsActivity> sub = tap(page[0]);
            Fragment shown = sub.get().getSupportFragmentManager().findFragmentByTag(page[1]);
            // The key is the message, so a failure names the page.
            assertEquals(page[0], page[2], shown.getClass().getSimpleName());
            // The sub-page's title bar must carry the preference's own title.
            assertEquals(pref(page[0]).getTitle().toString(),
                    ((TextView) sub.get().findViewById(R.id.title)).getText().toString());
            // shown until what it asks the drone has come back
            AndroidHost.run(500);
            // Destroyed before the next tap, so only one SubSettingsActivity is alive at a time.
            sub.pause().stop().destroy();
        }

        // firmware check with a drone as new as the bundled update
        assertNull(tap("pref_check_fw_update_key"));
        // Waits up to 7 s for the drone's answer; no page is started, only the event bar message.
        assertTrue(AndroidHost.waitFor(() -> text(R.string.upd_version_latest).equals(eventBarText()), 7000));
    }

    @Test
    public void firmwareCheckOpensTheFirmwarePageWhenTheBundledUpdateIsNewer() throws Exception {
        // The first asset under update names the bundled package; dropping .zip gives its version,
        // for example A-7.zip gives A-7.
        String[] updates = RuntimeEnvironment.getApplication().getAssets().list("update");
        String bundled = updates[0].substring(0, updates[0].length() - ".zip".length());
        // Keeps the part before the first dash and gives the drone that part followed by -0, for
        // example A-0 for A-7, which the check must take as older.
        drone.camera().setFirmwareVersion(bundled.split("-")[0] + "-0");
        openSettings(true);

        pref("pref_check_fw_update_key").performClick();
        // Peeking leaves the intent queued for getNextStartedActivity below; the check may take up
        // to 7 s.
        assertTrue(AndroidHost.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null, 7000));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("firmware_update_fragment", next.getStringExtra("sub_fragment"));
        // The drone's version travels as a Parcelable under key_current_version in the sub_extras
        // bundle.
        CameraBase.VersionInfo current = next.getBundleExtra("sub_extras").getParcelable("key_current_version");
        assertEquals(bundled.split("-")[0] + "-0", current.version);
        // The page is built from the very intent the app sent, so it gets the same extras.
        ActivityController<SubSettingsActivity> page = Robolectric.buildActivity(SubSettingsActivity.class, next).setup();
        String info = ((TextView) page.get().findViewById(R.id.upd_version_info)).getText().toString();
        // The text is already read, so the page is destroyed before the assertion can fail and
        // leave it running.
        page.pause().stop().destroy();
        // The info line must end with the bundled version, for example with A-7; on failure the
        // message shows the whole text.
        assertTrue(info, info.endsWith(bundled));
    }

    @Test
    public void withoutTheDroneItsPagesGiveTheConnectHint() throws Exception {
        // Not on the drone's Wi-Fi, so there is no link and no wait for one.
        openSettings(false);
        for (String key : new String[] {"pref_gyro_calibration_key", "pref_format_sdcard_key",
                "pref_check_fw_update_key"}) {
            // Each of these refuses to open without the drone: tap returns null and the bar shows
            // the connect hint.
            assertNull(key, tap(key));
            assertEquals(text(R.string.hint_connect_drone), eventBarText());
        }
        // pages that need no drone still open
        ActivityController<SubSettingsActivity> about = tap("pref_about_aircraft_key");
        // tap asserted the page's class, so reaching this line means the about page opened with no
        // drone.
        about.pause().stop().destroy();
    }

    /** Issue 26: 15, 31: the cache size and clearing take a plain file as well as a folder. */
    @Test
    public void cacheSizeAndClearTakeAPlainFile() throws Exception {
        // A plain file placed directly in the cache directory, not a folder, is the input to both
        // helpers.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        // For a plain file, the size is the file's own length.
        assertEquals(2048, CommonUtil.getFolderSize(cached));
        CommonUtil.deleteRecursive(cached);
        assertFalse(cached.exists());
    }
}
