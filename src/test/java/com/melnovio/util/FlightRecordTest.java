/*
 * Checks that flight logs end up as FlightRecord_ zips under aircam/flightRecord. The first test
 * drives a whole flight: it starts a DroneStandIn, joins its Wi-Fi through AndroidHost, turns on
 * develop mode, opens the single-hand screen, holds take-off and then presses the emergency stop.
 * The other two tests drive FlightRecorder directly. One runs two sessions back to back and looks
 * for the second in the newest zip. The other blocks the zip's names with folders and checks that
 * the logs stay. unzip maps each archive entry's name to its text for the asserts.
 */
package com.melnovio.util;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.melnovio.airselfie2.AndroidHost;
import com.melnovio.airselfie2.R;
import com.melnovio.airselfie2.SingleHandRCActivity;
import com.melnovio.settings.AppSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import drone.DroneStandIn;

/** J19: a flight on the single-hand screen, in develop mode, leaves its logs zipped under aircam/flightRecord. */
@RunWith(RobolectricTestRunner.class)
public class FlightRecordTest {

    /**
     * The drone in each test gets a fresh temporary folder as its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private ActivityController<SingleHandRCActivity> screen;

    @After
    public void tearDown() throws Exception {
        // screen and drone stay null in the tests that only use the recorder, so these checks let
        // every test share one teardown.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        if (drone != null) {
            drone.stop();
        }
    }

    @Test
    public void flightIsRecordedAndZipped() throws Exception {
        drone = AndroidHost.startDrone(folder.newFolder("drone"));
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
        // Develop mode is set before the screen is built, which is what the class comment ties the
        // recording to.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setDevelopMode(true);
        screen = Robolectric.buildActivity(SingleHandRCActivity.class,
                new Intent().putExtra("single_hand_mode", 0)).setup();
        View takeOff = screen.get().findViewById(R.id.btn_take_off);
        // The result of waitFor is asserted, so the test fails if the button is still disabled
        // after 5000 ms.
        assertTrue(AndroidHost.waitFor(takeOff::isEnabled, 5000));

        // Long press: take-off; the drone flies, then the emergency stop ends the flight.
        takeOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(AndroidHost.waitFor(() -> drone.getFlightState() == 3, 8000));
        takeOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        AndroidHost.run(500);
        screen.get().findViewById(R.id.btn_emergency_stop).performClick();

        File records = new File(Environment.getExternalStorageDirectory(), "aircam/flightRecord");
        // One entry, and it has the FlightRecord_ prefix: the session's folder is gone and only
        // its zip is left.
        assertTrue(AndroidHost.waitFor(() -> records.list() != null && records.list().length == 1
                && records.list()[0].startsWith("FlightRecord_"), 5000));
        Map<String, String> logs = unzip(records.listFiles()[0]);
        // The manifest must be whole, with its End line, and rc_data must hold kill: 1. This shows
        // the zip was made after the stop reached the logs.
        assertTrue(logs.get("manifest"), logs.get("manifest").contains("********** End **********"));
        assertTrue(logs.get("rc_data").contains("kill: 1"));
    }

    /** Issue 26: 16: a recorder started again after a stop zips its second session too. */
    @Test
    public void aRestartedRecorderZipsItsSecondSession() throws Exception {
        FlightRecorder recorder = new FlightRecorder(RuntimeEnvironment.getApplication());
        File records = new File(Environment.getExternalStorageDirectory(), "aircam/flightRecord");
        // Each pass waits until every entry is a FlightRecord_ zip, so the first session is zipped
        // before the second one starts.
        for (String line : new String[] {"first", "second"}) {
            recorder.start();
            recorder.record("rc_data", line);
            recorder.stop();
            // the session's folder goes once its logs are zipped
            assertTrue(AndroidHost.waitFor(() -> records.list().length > 0 && Arrays.stream(records.list())
                    .allMatch(name -> name.startsWith("FlightRecord_")), 5000));
        }
        List<String> zipped = new ArrayList<>();
        // A TreeSet sorts the names, and the names carry a yyyy-MM-dd_HH_mm_ss time, so the last
        // one belongs to the second session.
        for (String zip : new TreeSet<>(Arrays.asList(records.list()))) {
            zipped.add(unzip(new File(records, zip)).get("rc_data"));
        }
        // String.valueOf turns a missing rc_data entry into the text null, so the assert fails
        // with the list as its message instead of throwing.
        assertTrue(zipped.toString(), String.valueOf(zipped.get(zipped.size() - 1)).contains("second"));
    }

    /** Issue 26: 64: logs whose zip cannot be written are kept. */
    @Test
    public void logsStayWhenTheirZipCannotBeWritten() throws Exception {
        File records = new File(Environment.getExternalStorageDirectory(), "aircam/flightRecord");
        // folders hold the archive's name for the next seconds
        SimpleDateFormat zipName = new SimpleDateFormat("'FlightRecord_'yyyy-MM-dd_HH_mm_ss");
        // Ten folders cover the names a zip could get during the next ten seconds, so the recorder
        // cannot write its archive. mkdirs must return true, which means each folder is new.
        for (int s = 0; s < 10; s++) {
            assertTrue(new File(records, zipName.format(new Date(System.currentTimeMillis() + s * 1000))).mkdirs());
        }
        FlightRecorder recorder = new FlightRecorder(RuntimeEnvironment.getApplication());
        recorder.start();
        recorder.record("rc_data", "kept");
        // The session folder is the only entry without the FlightRecord_ prefix. Its rc_data is
        // found before stop, because afterwards only its path would be left.
        File log = new File(records.listFiles(f -> !f.getName().startsWith("FlightRecord_"))[0], "rc_data");
        recorder.stop();
        // The result of waitFor is ignored here: it waits up to 2000 ms for the log to go, and the
        // next line asserts that it never went.
        AndroidHost.waitFor(() -> !log.exists(), 2000);
        assertTrue("log kept", log.exists());
    }

    /**
     * Reads each entry fully into memory as UTF-8. If two entries share a name, the later one
     * replaces the earlier.
     */
    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                in.transferTo(text);
                entries.put(entry.getName(), text.toString("UTF-8"));
            }
        }
        return entries;
    }
}
