package drone;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the drone itself (the device), for tests and the start command on loopback. It keeps
 * the drone's state and serves it to the app's native link library (its stand-in is
 * stubs/native/dronelink.c, which describes the datagrams):
 * <ul>
 * <li>telemetry, UDP {@link #TELEMETRY_PORT}: answers probes and learns the phone's address from
 * them; then every {@link #TICK_MS} ms sends the flight status (event 20) and every second the
 * Wi-Fi RSSI (event 22), computed from the state: motors on while the RC packets say so, flight
 * state 2 (starting) for the first second of motor run then 3 (flying), 0 with motors off; battery
 * going down while the motors run; calibration bits while a calibration runs;</li>
 * <li>RC, UDP {@link #RC_PORT}: takes the control packets and keeps the last values;</li>
 * <li>FTP on port 21 over the root folder: anonymous, or the users the app logs in with;</li>
 * <li>the cameras: {@link CameraServer} (TCP 8192) and {@link NovatekServer} (HTTP 80).</li>
 * </ul>
 */
public class DroneStandIn {

    public static final int TELEMETRY_PORT = 51100;
    public static final int RC_PORT = 51101;
    public static final int FTP_PORT = 21;
    public static final long TICK_MS = 200;

    /** Users and passwords the app's FTP code logs in with (FtpClient, UpgradeManager). */
    private static final String[][] FTP_USERS = {
            {"droneuser", "YOUR_FTP_PASSWORD"}, {"FTP_USER", "FTP_PASSWORD"}, {"anonymous", null}};

    private static final int SENSOR_MAG_STARTED = 1 << 3;
    private static final int SENSOR_GYRO_PROCESSING = 1 << 23;
    private static final int SENSOR_GYRO_FAILED = 1 << 28;
    private static final long GYRO_CALIBRATION_MS = 2000;
    private static final long MAG_STEP_MS = 1000;
    private static final int MAG_LAST_STEP = 8;
    private static final long STARTING_MS = 1000;
    private static final long BATTERY_PERCENT_MS = 2000;

    private final File root;
    private DatagramSocket telemetrySocket;
    private DatagramSocket rcSocket;
    private Thread telemetryThread;
    private Thread rcThread;
    private ScheduledExecutorService ticker;
    private FtpServer ftpServer;
    private volatile SocketAddress phone;

    // drone state, guarded by this
    private int battery = 100;
    /**
     * The signal stays where setRssi puts it. Nothing in flight changes it here, unlike a real
     * radio link.
     */
    private int rssi = -45;
    private boolean motorsOn;
    private long motorsOnMillis;
    private long drainMillis;
    private boolean calibrationOk = true;
    private long gyroMillisLeft;
    private boolean gyroFailed;
    private int magStep = -1;
    private long magMillis;
    private int tick;
    private int sensorBits;

    // last RC values, guarded by this
    private short[] channels = new short[4];
    private int switch1;
    private int switch2;
    private int rcFlags;
    private int controlMode = -1;
    private float[] sticks = new float[4];
    private int[] controlValues = new int[8];
    private String rcLink;
    private int rcPackets;

    private final CameraServer camera;
    private final NovatekServer novatek;

    public DroneStandIn(File root) {
        this.root = root;
        camera = new CameraServer(root);
        novatek = new NovatekServer(root);
        camera.setListener(new CameraServer.Listener() {
            @Override
            public void onGyroCalibration() {
                startGyroCalibration();
            }

            @Override
            public void onMagCalibration(int action) {
                if (action == 1) {
                    startMagCalibration();
                } else {
                    stopMagCalibration();
                }
            }
        });
    }

    /** The main family's camera (type 103), on TCP 8192. */
    public CameraServer camera() {
        return camera;
    }

    /** The Novatek model's camera (type 100), on HTTP 80. */
    public NovatekServer novatek() {
        return novatek;
    }

    /** Serves telemetry, RC and FTP on the given loopback address. */
    public void start(String host) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        root.mkdirs();
        telemetrySocket = new DatagramSocket(new InetSocketAddress(address, TELEMETRY_PORT));
        rcSocket = new DatagramSocket(new InetSocketAddress(address, RC_PORT));
        telemetryThread = startThread("drone telemetry", telemetrySocket, true);
        rcThread = startThread("drone rc", rcSocket, false);
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        startFtp(host);
        camera.start(address, 8192);
        novatek.start(address, 80);
    }

    public void stop() throws InterruptedException {
        camera.stop();
        novatek.stop();
        if (ftpServer != null) {
            ftpServer.stop();
            ftpServer = null;
        }
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
        if (telemetrySocket != null) {
            telemetrySocket.close();
            telemetrySocket = null;
        }
        if (rcSocket != null) {
            rcSocket.close();
            rcSocket = null;
        }
        // The ports are free again once the readers have left their sockets.
        for (Thread thread : new Thread[] {telemetryThread, rcThread}) {
            if (thread != null) {
                thread.join();
            }
        }
        telemetryThread = null;
        rcThread = null;
        phone = null;
    }

    private void startFtp(String host) throws IOException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(FTP_PORT);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(host);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        try {
            for (String[] entry : FTP_USERS) {
                BaseUser user = new BaseUser();
                user.setName(entry[0]);
                user.setPassword(entry[1]);
                user.setHomeDirectory(root.getAbsolutePath());
                List<Authority> authorities = Arrays.asList(new WritePermission(),
                        new ConcurrentLoginPermission(0, 0));
                user.setAuthorities(authorities);
                userManager.save(user);
            }
            factory.setUserManager(userManager);
            ftpServer = factory.createServer();
            ftpServer.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    private Thread startThread(String name, final DatagramSocket socket, final boolean telemetry) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                String[] words = text.split(" ");
                if (telemetry) {
                    onTelemetryPacket(words, packet.getSocketAddress());
                } else {
                    onRcPacket(words, text);
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void onTelemetryPacket(String[] words, SocketAddress from) {
        if (words.length == 2 && words[0].equals("PROBE")) {
            phone = new InetSocketAddress(((InetSocketAddress) from).getAddress(), Integer.parseInt(words[1]));
            send("ACK\n", from);
        }
    }

    private synchronized void onRcPacket(String[] words, String text) {
        switch (words[0]) {
            case "RC":
                for (int i = 0; i < 4; i++) {
                    channels[i] = Short.parseShort(words[1 + i]);
                }
                switch1 = Integer.parseInt(words[5]);
                switch2 = Integer.parseInt(words[6]);
                rcFlags = Integer.parseInt(words[7]);
                rcPackets++;
                // Motors off is sent as switch2 1, on as 0 (ElinkControl inverts it on the wire).
                setMotors(switch2 == 0);
                break;
            case "CTL":
                for (int i = 0; i < 4; i++) {
                    sticks[i] = Float.parseFloat(words[1 + i]);
                }
                for (int i = 0; i < 8; i++) {
                    controlValues[i] = Integer.parseInt(words[5 + i]);
                }
                rcPackets++;
                // The motor state travels in the kill slot, 1 for on.
                setMotors(controlValues[1] != 0);
                break;
            case "MODE":
                controlMode = Integer.parseInt(words[1]);
                break;
            case "INIT":
                rcLink = text.substring(4).trim();
                break;
            case "DEINIT":
                rcLink = null;
                break;
            default:
                break;
        }
    }

    private void setMotors(boolean on) {
        if (on && !motorsOn) {
            motorsOnMillis = 0;
        }
        motorsOn = on;
    }

    private void tick() {
        String status;
        String signal = null;
        synchronized (this) {
            if (motorsOn) {
                motorsOnMillis += TICK_MS;
                drainMillis += TICK_MS;
                if (drainMillis >= BATTERY_PERCENT_MS) {
                    drainMillis = 0;
                    battery = Math.max(0, battery - 1);
                }
            }
            if (gyroMillisLeft > 0) {
                gyroMillisLeft -= TICK_MS;
                if (gyroMillisLeft <= 0) {
                    gyroFailed = !calibrationOk;
                }
            }
            if (magStep >= 0 && magStep < MAG_LAST_STEP) {
                magMillis += TICK_MS;
                if (magMillis >= MAG_STEP_MS) {
                    magMillis = 0;
                    magStep++;
                }
            }
            status = "20\n"
                    + "I mFlightStatus.flight " + getFlightState() + "\n"
                    + "I mFlightStatus.sensor " + getSensor() + "\n"
                    // battery voltage in tenths of a volt (7.0 V empty to 8.4 V full), and percent
                    + "I mFlightStatus.battery " + (70 + battery * 14 / 100) + "\n"
                    + "I mFlightStatus.batt_cap " + battery + "\n";
            if (++tick % (1000 / TICK_MS) == 0) {
                signal = "22\nI mRSSI " + rssi + "\n";
            }
        }
        SocketAddress to = phone;
        if (to != null) {
            send(status, to);
            if (signal != null) {
                send(signal, to);
            }
        }
    }

    private void send(String text, SocketAddress to) {
        DatagramSocket socket = telemetrySocket;
        if (socket == null) {
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            // the phone is gone or the stand-in stopped: nothing to tell
        }
    }

    /** Sends a firmware update result (event 11) to the phone. */
    public void sendUpdateResult(int result) {
        SocketAddress to = phone;
        if (to != null) {
            send("11\nI mUpdateResult " + result + "\n", to);
        }
    }

    /** Sends the continuous shot progress (event 19) to the phone. */
    public void sendCaptureStat(int taken, int total) {
        SocketAddress to = phone;
        if (to != null) {
            send("19\nI mPicTaken " + taken + "\nI mPicTotal " + total + "\n", to);
        }
    }

    /** Sends the attitude (event 1): roll phi, pitch theta, heading psi in degrees. */
    public void sendAttitude(float phi, float theta, float psi) {
        SocketAddress to = phone;
        if (to != null) {
            send("1\nF mPhi " + phi + "\nF mTheta " + theta + "\nF mPsi " + psi + "\n", to);
        }
    }

    /** Gyro calibration: sensor bit 23 while it runs (2 s), then bit 28 if it failed. */
    public synchronized void startGyroCalibration() {
        gyroMillisLeft = GYRO_CALIBRATION_MS;
        gyroFailed = false;
    }

    /** Magnetometer calibration: sensor bit 3, and the step (0 to 8, one a second) in bits 4-7. */
    public synchronized void startMagCalibration() {
        magStep = 0;
        magMillis = 0;
    }

    public synchronized void stopMagCalibration() {
        magStep = -1;
    }

    /** Whether the next calibration succeeds (true at first). */
    public synchronized void setCalibrationResult(boolean ok) {
        calibrationOk = ok;
    }

    /** Battery charge in percent (100 at first). */
    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    public synchronized int getBattery() {
        return battery;
    }

    /** Wi-Fi signal in dBm (-45 at first). */
    public synchronized void setRssi(int dbm) {
        rssi = dbm;
    }

    public synchronized boolean areMotorsOn() {
        return motorsOn;
    }

    public synchronized int getFlightState() {
        if (!motorsOn) {
            return 0;
        }
        return motorsOnMillis < STARTING_MS ? 2 : 3;
    }

    /** Further sensor bits the drone reports as they are (warnings, flight stages), 0 at first. */
    public synchronized void setSensorBits(int bits) {
        sensorBits = bits;
    }

    public synchronized int getSensor() {
        int sensor = sensorBits;
        if (gyroMillisLeft > 0) {
            sensor |= SENSOR_GYRO_PROCESSING;
        }
        if (gyroFailed) {
            sensor |= SENSOR_GYRO_FAILED;
        }
        if (magStep >= 0) {
            sensor |= SENSOR_MAG_STARTED | magStep << 4;
        }
        return sensor;
    }

    /** Whether a phone has probed since start. */
    public boolean isPhoneKnown() {
        return phone != null;
    }

    /** Channels 1-4 of the last Elink RC packet: throttle, aileron, elevation, yaw (0..4096). */
    public synchronized short[] getChannels() {
        return channels.clone();
    }

    /** Switch 1 of the last RC packet (the RC mode). */
    public synchronized int getSwitch1() {
        return switch1;
    }

    /** Switch 2 of the last RC packet (1 motors off, 0 on). */
    public synchronized int getSwitch2() {
        return switch2;
    }

    /** Flag bits of the last RC packet (its extra value). */
    public synchronized int getRcFlags() {
        return rcFlags;
    }

    /** Last control mode set (Elink.setControlMode), -1 before any. */
    public synchronized int getControlMode() {
        return controlMode;
    }

    /** gaz, yaw, pitch, roll of the last native_fillControlData packet. */
    public synchronized float[] getSticks() {
        return sticks.clone();
    }

    /** mode, kill, spare1, rate, tolerance, carefree, followMe, landKill (0/1) of the last native_fillControlData packet. */
    public synchronized int[] getControlValues() {
        return controlValues.clone();
    }

    /** Options of the last native_init, null before it or after native_deinit. */
    public synchronized String getRcLink() {
        return rcLink;
    }

    /** Number of RC and control packets taken since construction. */
    public synchronized int getRcPacketCount() {
        return rcPackets;
    }
}
