/*
 * Drives WiFiDaemonService through AndroidHost's simulated Wi-Fi and clock and watches its
 * connection broadcasts, which sent() counts from everything the app has broadcast during the
 * test. The link's state is judged by the ESTABLISHED and LOST counts and by the conn_status text
 * that MainActivity shows. The tests cover the link surviving steady telemetry, a loss reported
 * only after the watchdog runs out, probing only on a drone's network, finding a returning drone
 * again, and recreating the service without a second receive thread.
 */
package com.dalrorio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.melnovio.airselfie2.AndroidHost;
import com.melnovio.airselfie2.MainActivity;
import com.melnovio.airselfie2.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import drone.DroneStandIn;

/** J3, the drone link: WiFiDaemonService as MainActivity and its Devices tab bind it. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDaemonServiceTest {

    private static final String ESTABLISHED = "com.dalrorio.broadcast.connection_established";
    private static final String LOST = "com.dalrorio.broadcast.connection_lost";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private ActivityController<MainActivity> main;

    /**
     * Tears down in reverse order of setup: the activity first, then the service it binds, then
     * the drone.
     */
    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        AndroidHost.destroyWiFiDaemon();
        if (drone != null) {
            drone.stop();
        }
    }

    @Test
    public void devicesTabFollowsTheLinkUpAndDown() throws Exception {
        drone = AndroidHost.startDrone(folder.getRoot());
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = main.get().findViewById(R.id.conn_status);

        // The daemon has 3.5 s to probe and send its first established broadcast; the label can
        // update a little later, hence the second short wait.
        assertTrue(AndroidHost.waitFor(() -> sent(ESTABLISHED) == 1, 3500));
        assertTrue(AndroidHost.waitFor(() -> "Connected".equals(status.getText().toString()), 500));

        // telemetry keeps coming: the link outlives the 5 s watchdog
        AndroidHost.run(5500);
        assertEquals(0, sent(LOST));

        drone.stop();
        drone = null;
        long stopped = System.currentTimeMillis();
        assertTrue(AndroidHost.waitFor(() -> sent(LOST) == 1, 7000));
        // More than 4 s must pass between stopping the drone and the loss, so the loss comes from
        // the watchdog running out, not from the stop itself.
        assertTrue(System.currentTimeMillis() - stopped > 4000);
        assertTrue(AndroidHost.waitFor(() -> "Not connected".equals(status.getText().toString()), 500));
    }

    @Test
    public void probesOnlyOnADroneWifiAndAgainAfterALoss() throws Exception {
        drone = AndroidHost.startDrone(folder.getRoot());
        // On a network that is not a drone's, the drone must not hear from the phone in 3.5 s.
        AndroidHost.joinWifi("HomeNetwork");
        AndroidHost.bindWiFiDaemon();
        AndroidHost.run(3500);
        assertFalse(drone.isPhoneKnown());
        assertEquals(0, sent(ESTABLISHED));

        // Only the Wi-Fi changes here; the service that is already bound notices and starts
        // probing without being bound again.
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        assertTrue(AndroidHost.waitFor(() -> sent(ESTABLISHED) == 1, 3500));
        assertTrue(drone.isPhoneKnown());

        // the drone goes and comes back: lost, then found again by the probe loop
        drone.stop();
        assertTrue(AndroidHost.waitFor(() -> sent(LOST) == 1, 7000));
        drone = AndroidHost.startDrone(folder.getRoot());
        // Counts are cumulative, so 2 means one new established broadcast after the drone came
        // back.
        assertTrue(AndroidHost.waitFor(() -> sent(ESTABLISHED) == 2, 3500));

        // telemetry events still queued when the service goes arm no watchdog (issue 24: 50)
        Thread.sleep(300);
        AndroidHost.destroyWiFiDaemon();
        AndroidHost.run(5500);
        // Still the single loss from earlier: destroying the service with events queued must not
        // start a watchdog that later reports a second loss.
        assertEquals(1, sent(LOST));
    }

    @Test
    public void serviceMadeAgainWhileTheReceiveWaitsKeepsOneReceiveThread() throws Exception {
        AndroidHost.joinWifi(AndroidHost.MAIN_SSID);
        AndroidHost.bindWiFiDaemon();
        AndroidHost.run(300);
        // no drone answers, so the receive thread waits in udp_receive while the service goes
        AndroidHost.destroyWiFiDaemon();
        AndroidHost.bindWiFiDaemon();
        AndroidHost.run(1500);
        // Counts live threads named UDPClient across the whole JVM; exactly one means the new
        // service did not add a second receive thread alongside the old one.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && "UDPClient".equals(t.getName())).count());
    }

    private static int sent(String action) {
        int count = 0;
        // The shadow application keeps every broadcast since the test began, so each call recounts
        // from the start.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
