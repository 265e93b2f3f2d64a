/*
 * Runs the native link library from Java against a DroneStandIn on the drone host address.
 * Telemetry probes the drone and reports events through a callback that queues their ids. An RC
 * sender built by ControlFactory pushes control data that the drone records. setUp must load the
 * library before any Telemetry call; tearDown unhooks and destroys telemetry, then stops the
 * drone.
 */
package com.dalrorio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrorio.rc.ControlData;
import com.dalrorio.rc.ControlFactory;
import com.dalrorio.rc.SendControlData;
import com.melnovio.airselfie2.AndroidHost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drone.DroneStandIn;

/** The drone link (J3's ground): the native link library against the drone stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DroneStandIn drone;
    private Telemetry telemetry;
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    /**
     * The callback only queues event ids, so the test thread can wait on them with a timeout.
     */
    private final Telemetry.TelemetryCallback callback = events::add;

    @Before
    public void setUp() throws Exception {
        System.loadLibrary("dronelink");
        drone = new DroneStandIn(folder.getRoot());
        drone.start(AndroidHost.droneHost());
    }

    @After
    public void tearDown() throws Exception {
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(callback);
            telemetry.destroy();
        }
        drone.stop();
    }

    @Test
    public void probedDroneSendsFlightStatusAndTakesRc() throws Exception {
        // Set before the probe, so the first flight status the drone sends carries 57.
        drone.setBattery(57);
        telemetry = Telemetry.createInstance();
        telemetry.start();
        telemetry.addTelemetryCallback(callback);

        assertTrue(telemetry.probe() > 0);
        Integer event;
        // Other event ids are skipped. Three seconds without any event leaves event null, which
        // ends the loop and fails the next assert.
        do {
            event = events.poll(3, TimeUnit.SECONDS);
        } while (event != null && event != Telemetry.MSG_FLIGHT_STATUS);
        assertEquals(Integer.valueOf(Telemetry.MSG_FLIGHT_STATUS), event);
        assertEquals(57, telemetry.getFlightStatus().batt_cap);
        assertEquals(0, telemetry.getFlightStatus().flight);

        SendControlData rc = ControlFactory.forType(3);
        rc.init("app=airselfie2");
        ControlData data = new ControlData();
        // The expected channels below match 2048 + 2048·v for each input: 1 gives 4096, -0.5 gives
        // 1024 and 0 gives 2048, with the fourth input landing in the second channel.
        data.set(1f, 0f, 0f, -0.5f);
        rc.fillControlData(data, 1, 1, 0, 0, true, false, false, false, false);
        long deadline = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to 3 s until the drone has counted an RC packet; the channel
        // check runs either way.
        while (drone.getRcPacketCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertArrayEquals(new short[] {4096, 1024, 2048, 2048}, drone.getChannels());
        assertEquals(1, drone.getSwitch1());
        assertEquals(0, drone.getSwitch2());
        assertEquals(1, drone.getRcFlags());
    }
}
