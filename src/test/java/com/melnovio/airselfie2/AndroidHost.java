package com.melnovio.airselfie2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalrorio.network.WiFiDaemonService;
import com.melnovio.settings.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

/**
 * What Android and the phone do for the app under Robolectric, for the tests and the start
 * command: joining the drone's Wi-Fi, creating the service an activity binds, running the clock.
 * The drone itself is the stand-in in stubs/drone, on the loopback address the build's drone.host
 * setting names.
 */
public final class AndroidHost {

    /** A main-family drone's Wi-Fi (ExtendedDevice in DeviceModel's table). */
    public static final String MAIN_SSID = "AirSelfie2_4F2A";
    /** The Novatek model's Wi-Fi (UnknownDevice). */
    public static final String NOVATEK_SSID = "ES-Ultra_0C11";

    /**
     * Only the last bound service is held; destroyWiFiDaemon destroys that one.
     */
    private static ServiceController<WiFiDaemonService> daemon;

    private AndroidHost() {
    }

    /**
     * A new process of the app: the settings singleton, which a real process would build anew,
     * reads the preferences again. Each test starts this way (TestAirSelfie2Application); a test
     * calls it again to start the app anew.
     */
    public static void freshProcess() {
        // The static field named "instance" is cleared so the next access builds a new AppSettings
        // from the stored preferences. Renaming that field breaks this with an AssertionError.
        try {
            java.lang.reflect.Field instance = AppSettings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String droneHost() {
        // This is the loopback address unless the drone.host system property names another.
        return System.getProperty("drone.host", "127.0.0.1");
    }

    /** Starts the drone stand-in, keeping its files in the given folder. */
    public static DroneStandIn startDrone(File root) throws IOException {
        DroneStandIn drone = new DroneStandIn(root);
        drone.start(droneHost());
        return drone;
    }

    /** The phone joins the Wi-Fi with this SSID and gets an address on it. */
    public static void joinWifi(String ssid) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The phone's address is the drone host's, so the app and the drone run on one host.
        shadowOf(info).setInetAddress(InetAddress.getByName(droneHost()));
        // Wi-Fi is enabled before the connection info is set.
        wifiManager().setWifiEnabled(true);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    /** The phone leaves the Wi-Fi. */
    public static void leaveWifi() {
        // A new WifiInfo with nothing set replaces the drone's.
        shadowOf(wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
    }

    /**
     * Android creates WiFiDaemonService when an activity binds it and hands the activity its
     * binder; Robolectric needs to be told which binder that is.
     */
    public static WiFiDaemonService bindWiFiDaemon() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WiFiDaemonService.class);
        // create() runs only onCreate. onBind is called by hand, and its binder is registered for
        // the component, so an activity's bindService receives it.
        daemon = Robolectric.buildService(WiFiDaemonService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WiFiDaemonService.class), daemon.get().onBind(intent));
        return daemon.get();
    }

    /** Android destroys the bound service once the app is gone. */
    public static void destroyWiFiDaemon() {
        if (daemon != null) {
            // Clearing the field makes a second call do nothing.
            daemon.destroy();
            daemon = null;
        }
    }

    /** Lets the main thread's clock run in step with real time for the given time. */
    public static void run(long millis) {
        // The condition never holds, so this always runs the full time.
        waitFor(() -> false, millis);
    }

    /**
     * Lets the main thread's clock run in step with real time until the condition holds.
     *
     * @return whether it held before the time ran out
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is in real time. Each 20 ms of sleep also advances the main looper 20 ms,
        // so delayed main-thread posts fire close to real timing. A condition already true returns
        // at once without advancing the clock.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept, and the wait counts as timed out.
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }
}
