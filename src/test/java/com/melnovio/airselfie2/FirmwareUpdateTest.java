/*
 * Drives the firmware page of SubSettingsActivity against a DroneStandIn over the hosted Wi-Fi
 * link. It checks that Update uploads the bundled firmware into the drone's folder and upgrades
 * its camera, and that low battery or too little SD space stops the update before any upload. Each
 * test builds the page through open, which starts the drone with a given battery and card, joins
 * the main Wi-Fi, binds the Wi-Fi daemon and waits until the page has set the camera's mode and
 * read the flight status. tearDown undoes this in reverse order: the page, then the daemon, then
 * the drone, skipping whatever a test never made.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dalrorio.camera.CommandManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import drone.DroneStandIn;

/** J10, the firmware page (SubSettingsActivity, sub_fragment firmware_update_fragment). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Version name given to the page as an extra; the same name picks the bundled asset under
     * update/ and the file the drone writes, UPDATE + ".zip", in the temporary folder.
     */
    private static final String UPDATE = "ESMDA-1.1.0";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    /**
     * Null before open runs or after a test destroys the page itself, so tearDown never destroys a
     * page twice.
     */
    private ActivityController<SubSettingsActivity> page;

    @After
    public void tearDown() throws Exception {
        if (page != null) {
            page.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        if (drone != null) {
            drone.stop();
        }
    }

    @Test
    public void updateUploadsTheBundledFirmwareAndUpgradesTheCamera() throws Exception {
        SubSettingsActivity activity = open(100, true);
        activity.findViewById(R.id.upd_btn).performClick();

        TextView info = activity.findViewById(R.id.upd_version_info);
        // Waits up to 10 s for the version line; the current text is the failure message, so a
        // stalled update shows how far it got.
        assertTrue(info.getText().toString(),
                AndroidHost.waitFor(() -> "Update complete".equals(info.getText().toString()), 10000));
        assertEquals(UPDATE, drone.camera().getUpgradedVersion());
        // the drone got the plain file: encrypted as the app's bundle, it is the bundle
        byte[] uploaded = Files.readAllBytes(new File(folder.getRoot(), UPDATE + ".zip").toPath());
        // The mode, padding, key and IV must match those the bundle was made with; any mismatch
        // changes the output and fails the byte compare below.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec("PLACEHOLDER_IV16".getBytes(StandardCharsets.US_ASCII)));
        // try-with-resources closes the asset stream even when the compare fails.
        try (InputStream bundled = activity.getAssets().open("update/" + UPDATE + ".zip")) {
            assertArrayEquals(bundled.readAllBytes(), cipher.doFinal(uploaded));
        }
        assertEquals("Update finished. Tap OK to leave.", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** Issue 23 find 54: the page is closed during the update; its reports reach no detached page. */
    @Test
    public void aPageClosedDuringTheUpdateGetsNoReports() throws Exception {
        open(100, true).findViewById(R.id.upd_btn).performClick();
        // The page is destroyed right after the click, while the upload runs on; page is set to
        // null so tearDown skips it.
        page.pause().stop().destroy();
        page = null;
        // the upload goes on and reports its progress and end
        assertTrue(AndroidHost.waitFor(new File(folder.getRoot(), UPDATE + ".zip")::exists, 10000));
        // A further second lets the upload's later progress and end reports arrive with no page
        // open; the test passes if none of them throws.
        AndroidHost.run(1000);
    }

    @Test
    public void lowBatteryRefusesTheUpdate() throws Exception {
        // A 15 percent charge is the refused case here, while 100 in the other tests lets the
        // update go ahead.
        SubSettingsActivity activity = open(15, true);
        activity.findViewById(R.id.upd_btn).performClick();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Battery too low to update. Charge the drone first.", message(warning));
        // Confirming the warning closes the page; half a second of running gives the finish time
        // to happen before the checks.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.run(500);
        assertTrue(activity.isFinishing());
        // No uploaded file and no upgraded version show that the refusal came before any upload
        // began.
        assertFalse(new File(folder.getRoot(), UPDATE + ".zip").exists());
        assertNull(drone.camera().getUpgradedVersion());
    }

    @Test
    public void waitsForTheSdCardAndRefusesTooLittleSpace() throws Exception {
        // Opened with no card, so open asserts that Update stays disabled.
        SubSettingsActivity activity = open(100, false);

        // a card with 5 MB free, seen when the page comes back
        drone.camera().setSdCardPresent(true);
        drone.camera().setSdSpace(7580, 5);
        // Pause and resume make the page look again; waitFor then gives it up to 4 s to enable
        // Update now that a card is present.
        page.pause().resume();
        assertTrue(AndroidHost.waitFor(activity.findViewById(R.id.upd_btn)::isEnabled, 4000));
        activity.findViewById(R.id.upd_btn).performClick();
        // With 5 MB free, the click shows this message instead of uploading, and no file appears
        // in the drone folder.
        assertEquals("Not enough SD card space for the update", message(ShadowAlertDialog.getLatestAlertDialog()));
        AndroidHost.run(500);
        assertFalse(new File(folder.getRoot(), UPDATE + ".zip").exists());
    }

    /**
     * The drone (at this battery charge) up and its Wi-Fi joined; the firmware page open as the
     * Devices tab's update row opens it; with an SD card, its Update button enabled.
     */
    private SubSettingsActivity open(int battery, boolean card) throws Exception {
        drone = AndroidHost.startDrone(folder.getRoot());
        drone.setBattery(battery);
        drone.camera().setSdCardPresent(card);
        // a fresh process: the app has not set the camera's mode yet
        CommandManager.getInstance().cameraMode = 0;
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
        Bundle extras = new Bundle();
        extras.putString("key_update_new_version_name", UPDATE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubSettingsActivity.class)
                .putExtra("sub_fragment", "firmware_update_fragment").putExtra("sub_extras", extras);
        // setup takes the activity through create, start and resume and makes it visible, as when
        // the Devices tab opens the page.
        page = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        SubSettingsActivity activity = page.get();
        Button update = activity.findViewById(R.id.upd_btn);
        // playback mode asked and SD space known, then the flight status has been read
        assertEquals(card, AndroidHost.waitFor(update::isEnabled, 5000));
        // The camera reports mode 2 although open reset the app's own record to 0, so the page
        // itself set the mode.
        assertEquals(2, drone.camera().getMode());
        assertTrue(AndroidHost.waitFor(drone::isPhoneKnown, 4000));
        // A last 600 ms lets the page finish handling the flight status before a test clicks
        // anything.
        AndroidHost.run(600);
        return activity;
    }

    /**
     * Reads the text of the dialog's standard message view; if no dialog has been shown,
     * getLatestAlertDialog gives null and this throws NullPointerException.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
