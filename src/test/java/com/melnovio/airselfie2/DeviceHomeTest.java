/*
 * Tests MainActivity's Devices tab against a DroneStandIn. connect starts the drone with a given
 * firmware version string, joins SSID, binds the daemon, builds MainActivity and waits until the
 * status reads "Connected". It also clears the activities started during setup, so each test sees
 * only the intents it causes. The tests then check the drone picture, the update row and its
 * intent to SubSettingsActivity, the find-my-drone dialog and the mode buttons with their tip
 * dialogs. One test stays offline and checks the not-connected texts, the Wi-Fi help and developer
 * mode toggled by logo taps.
 */
package com.melnovio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.rc.ResourceIds;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import drone.DroneStandIn;

/** J4, the Devices tab of MainActivity (DeviceFragment). */
@RunWith(RobolectricTestRunner.class)
public class DeviceHomeTest {

    /**
     * The Wi-Fi joined by connect; the first test expects it saved as the last connected network,
     * and the offline test seeds it.
     */
    private static final String SSID = "ES-More_4F2A";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private ActivityController<MainActivity> main;


    @After
    public void tearDown() throws Exception {
        // The offline test builds the activity but never starts a drone, hence the separate null
        // checks.
        if (main != null) {
            main.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        if (drone != null) {
            drone.stop();
        }
    }

    @Test
    public void connectedShowsTheModelOffersTheUpdateAndFindsTheDrone() throws Exception {
        MainActivity activity = connect("ESMDA-1.0.9");
        ImageView picture = activity.findViewById(R.id.drone_img);
        // The picture is matched against the model's drawable resource.
        assertEquals(ResourceIds.DrawableIds.img_esmore, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(SSID, AppSettings.getInstance(activity).getLastConnectedWifi());

        // the drone's firmware (reply 8) is older than the bundled update
        assertTrue(AndroidHost.waitFor(() -> activity.findViewById(R.id.device_update_container).isShown(), 5000));
        // The update row takes the place of the connection-status row.
        assertFalse(activity.findViewById(R.id.conn_status_container).isShown());
        activity.findViewById(R.id.device_update_button).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubSettingsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("firmware_update_fragment", page.getStringExtra("sub_fragment"));
        assertEquals("ESMDA-1.1.0", page.getBundleExtra("sub_extras").getString("key_update_new_version_name"));

        View find = activity.findViewById(R.id.find_my_drone);
        assertTrue(find.isShown() && find.isEnabled());
        find.performClick();
        // Confirming the dialog sends the command; the drone must then report control mode 32
        // within two seconds.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(AndroidHost.waitFor(() -> drone.getControlMode() == 32, 2000));
    }

    @Test
    public void firmwareVersionEndingInADashOffersNoUpdate() throws Exception {
        // A version with nothing after the dash; two seconds later there is still no update row.
        MainActivity activity = connect("ESMDA-");
        AndroidHost.run(2000);
        assertFalse(activity.findViewById(R.id.device_update_container).isShown());
    }

    @Test
    public void modeButtonsShowTheirTipThenTheFlightScreen() throws Exception {
        MainActivity activity = connect("ESMDA-1.1.0");
        // the drone has the bundled version: no update row once the version (reply 8) is in
        assertTrue(AndroidHost.waitFor(() -> activity.findViewById(R.id.find_my_drone).isShown(), 5000));
        assertFalse(activity.findViewById(R.id.device_update_container).isShown());
        // Collects every shown text under the content view, so a stray "not connected" hint would
        // show up here.
        String shown = texts(activity.findViewById(R.id.content));
        assertFalse(shown, shown.contains("No Wi-Fi connected yet"));

        // Parallel arrays, matched by index: the button, the tag of its tip fragment and the
        // screen the tip leads to.
        int[] buttons = {R.id.goto_easy_mode, R.id.goto_medium_mode, R.id.goto_expert_mode};
        String[] tips = {"tip_easy_single_hand", "tip_medium_single_hand", "tip_expert_dual_hand"};
        String[] screens = {SingleHandRCActivity.class.getName(), SingleHandRCActivity.class.getName(),
                DualHandsRCActivity.class.getName()};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            AndroidHost.run(100);
            // The first click only shows the tip and starts nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
            Dialog tip = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tips[i])).getDialog();
            assertTrue(tip.isShowing());
            // Only the expert tip, the third, is told not to show again.
            if (i == 2) {
                tip.findViewById(R.id.tip_dont_show).performClick();
            }
            tip.findViewById(R.id.tip_ok).performClick();
            Intent screen = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i], screen.getComponent().getClassName());
            if (i < 2) {
                // The two single-hand modes pass their index (0 and 1) as single_hand_mode.
                assertEquals(i, screen.getIntExtra("single_hand_mode", -1));
            }
            AndroidHost.run(100);
        }
        // "don't show again" on the dual-hands tip: straight to the screen next time
        activity.findViewById(R.id.goto_expert_mode).performClick();
        assertEquals(DualHandsRCActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notConnectedShowsTheHintAndLastWifiAndLogoTapsToggleDeveloperMode() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setLastConnectedWifi(SSID);
        AndroidHost.bindWiFiDaemon();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        AndroidHost.run(200);
        // Drops anything started during setup, so the next getNextStartedActivity sees only this
        // test's clicks.
        shadowOf(activity).clearNextStartedActivities();
        String shown = texts(activity.findViewById(R.id.content));
        assertTrue(shown, shown.contains("Not connected") && shown.contains("Last Wi-Fi: " + SSID));

        activity.findViewById(R.id.how_to_connect).performClick();
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo.isShowing() && howTo.findViewById(R.id.wifi_animation) != null);
        activity.findViewById(R.id.connect_device).performClick();
        // The connect button opens the system Wi-Fi picker.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());

        // taps more than 3 s apart start the count again
        View logo = activity.findViewById(R.id.small_logo);
        // Five taps, then a pause past three seconds, then five more leave it off; the sixth tap
        // in the new run turns it on, and six more turn it off.
        tap(logo, 5);
        long tapped = SystemClock.uptimeMillis();
        // Used only as a wait until three seconds of uptime have passed; the result is ignored.
        AndroidHost.waitFor(() -> SystemClock.uptimeMillis() > tapped + 3000, 6000);
        tap(logo, 5);
        assertFalse(settings.isDevelopMode());
        tap(logo, 1);
        assertTrue(settings.isDevelopMode());
        assertEquals("Developer mode on", ShadowToast.getTextOfLatestToast());
        tap(logo, 6);
        assertFalse(settings.isDevelopMode());
        assertEquals("Developer mode off", ShadowToast.getTextOfLatestToast());
    }

    /** The stand-in up with this firmware, the phone on its Wi-Fi, the Devices tab connected. */
    private MainActivity connect(String firmware) throws Exception {
        drone = AndroidHost.startDrone(folder.getRoot());
        drone.camera().setFirmwareVersion(firmware);
        AndroidHost.joinWifi(SSID);
        AndroidHost.bindWiFiDaemon();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        TextView status = activity.findViewById(R.id.conn_status);
        // Polls up to four seconds for the connection status.
        assertTrue(AndroidHost.waitFor(() -> "Connected".equals(status.getText().toString()), 4000));
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static void tap(View view, int times) {
        // Clicks with no pause between them, all inside the three-second window.
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // isShown also checks the ancestors, so text under a hidden group is skipped even though
        // its children are still visited.
        if (view.isShown() && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
