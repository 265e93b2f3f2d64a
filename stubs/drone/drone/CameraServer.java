package drone;

import com.dalrorio.camera2.CameraProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera of the main drone family (camera type 103, the device that the app's
 * com.dalrorio.camera.CommandManager drives), for tests and the start command on loopback. It
 * serves the camera's TCP command link (port 8192 on the drone): each message is one JSON string
 * ending in '\n', both ways. A request is {"CMD":n,"PARAM":...}, n the ordinal of a
 * CameraProtocol.Command; each request gets one reply {"CMD":n,"RESULT":r,"PARAM":{status}}, r 0
 * when done and 1 when refused, the status being what CameraInfo.fromJson reads (plus "SN", the
 * serial number). It keeps the camera's state, and photos, recordings, format, delete and upgrade
 * act on the photo and video folders under root (/photo/, /video/ over FTP) and on the uploaded
 * firmware in root. FTP itself is served by DroneStandIn over the same root.
 */
public class CameraServer {

    /** Calls from the camera to the rest of the drone (the calibrations run in its telemetry). */
    public interface Listener {
        void onGyroCalibration();

        /** 1 start, 2 stop, 0 finish. */
        void onMagCalibration(int action);
    }

    private static final int SD_PLUG_OUT = 0;
    private static final int SD_PLUG_IN = 1;

    private final File root;
    private final File photoDir;
    private final File videoDir;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private volatile Listener listener;

    // camera state, guarded by this
    private int mode;
    private boolean recording;
    private long recordStartMillis;
    private int sdStatus = SD_PLUG_IN;
    private int sdTotalMb = 7580;
    private int sdFreeMb = 7200;
    private int photoCount;
    private int videoCount;
    private String firmwareVersion = "ESMDA-1.0.9";
    private String serialNumber = "0000000001";
    private String wifiSsid = "";
    private String wifiPassword = "";
    private long clockOffsetMillis;
    private int gyroCalibrations;
    private int magCalibration = -1;
    private int formatCount;
    private String upgradedVersion;

    public CameraServer(File root) {
        this.root = root;
        photoDir = new File(root, "photo");
        videoDir = new File(root, "video");
    }

    /** Serves the command link on addr:port. */
    public void start(InetAddress addr, int port) throws IOException {
        photoDir.mkdirs();
        videoDir.mkdirs();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(addr, port));
        final ServerSocket listening = server;
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    synchronized (clients) {
                        clients.add(client);
                    }
                    serve(client);
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera accept");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    private void serve(final Socket client) {
        Thread thread = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = client.getOutputStream();
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String reply = answer(line) + "\n";
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
                synchronized (clients) {
                    clients.remove(client);
                }
            }
        }, "camera client");
        thread.setDaemon(true);
        thread.start();
    }

    /** Handles one request line and returns the reply line. */
    synchronized String answer(String line) {
        int cmd = -1;
        int result = 1;
        try {
            JSONObject request = new JSONObject(line);
            cmd = request.getInt("CMD");
            CameraProtocol.Command[] commands = CameraProtocol.Command.values();
            if (cmd >= 0 && cmd < commands.length) {
                result = handle(commands[cmd], request) ? 0 : 1;
            }
        } catch (JSONException | RuntimeException | IOException e) {
            result = 1;
        }
        try {
            JSONObject reply = new JSONObject();
            reply.put("CMD", cmd);
            reply.put("RESULT", result);
            reply.put("PARAM", status());
            return reply.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Carries out one command; false when the camera refuses it. */
    private boolean handle(CameraProtocol.Command command, JSONObject request)
            throws JSONException, IOException {
        switch (command) {
            case CMD_REQ_STATUS:
                return true;
            case CMD_REQ_SET_TIME: {
                JSONObject time = request.getJSONObject("PARAM");
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(time.getInt("YEAR"), time.getInt("MONTH") - 1, time.getInt("DAY"),
                        time.getInt("HOUR"), time.getInt("MINUTE"), time.getInt("SECOND"));
                clockOffsetMillis = cal.getTimeInMillis() - System.currentTimeMillis();
                return true;
            }
            case CMD_REQ_SET_MODE:
                // a recording keeps the camera in video mode
                mode = recording ? 1 : Integer.parseInt(request.getString("PARAM"));
                return true;
            case CMD_REQ_TAKE_PHOTO: {
                if (sdStatus != SD_PLUG_IN) {
                    return false;
                }
                int num = request.getJSONObject("PARAM").getInt("num");
                for (int i = 0; i < Math.max(num, 1); i++) {
                    photoCount++;
                    writePhoto(new File(photoDir, fileName("IMG", photoCount, ".JPG")));
                }
                return true;
            }
            case CMD_REQ_START_RECORD:
                if (sdStatus != SD_PLUG_IN || recording) {
                    return false;
                }
                recording = true;
                recordStartMillis = System.currentTimeMillis();
                mode = 1;
                return true;
            case CMD_REQ_STOP_RECORD: {
                if (!recording) {
                    return false;
                }
                recording = false;
                long seconds = (System.currentTimeMillis() - recordStartMillis) / 1000;
                videoCount++;
                File video = new File(videoDir, fileName("VID", videoCount, ".MP4"));
                try (FileOutputStream os = new FileOutputStream(video)) {
                    // one kilobyte of footage per second
                    os.write(new byte[1024 * (int) Math.max(seconds, 1)]);
                }
                return true;
            }
            case CMD_REQ_FORMAT:
                if (sdStatus != SD_PLUG_IN) {
                    return false;
                }
                deleteFiles(photoDir);
                deleteFiles(videoDir);
                sdFreeMb = sdTotalMb;
                formatCount++;
                return true;
            case CMD_REQ_DELETE_FILES: {
                JSONObject param = request.getJSONObject("PARAM");
                File folder = new File(root, param.getString("folder"));
                JSONArray names = param.getJSONArray("filelist");
                boolean deleted = true;
                for (int i = 0; i < names.length(); i++) {
                    deleted &= new File(folder, names.getString(i)).delete();
                }
                return deleted;
            }
            case CMD_REQ_GYRO_CALIBRATION: {
                gyroCalibrations++;
                Listener l = listener;
                if (l != null) {
                    l.onGyroCalibration();
                }
                return true;
            }
            case CMD_REQ_MAG_CALIBRATION: {
                magCalibration = Integer.parseInt(request.getString("PARAM"));
                Listener l = listener;
                if (l != null) {
                    l.onMagCalibration(magCalibration);
                }
                return true;
            }
            case CMD_REQ_UPGRADE: {
                // the file name UpgradeManager uploads the version under, into the FTP root
                String version = request.getString("PARAM");
                String name = version.contains("-") ? version + ".zip" : "update-" + version + ".zip";
                if (!new File(root, name).isFile()) {
                    return false;
                }
                upgradedVersion = version;
                firmwareVersion = version;
                return true;
            }
            default:
                return false;
        }
    }

    /** The status object CameraInfo.fromJson reads. */
    private JSONObject status() throws JSONException {
        JSONObject wifi = new JSONObject();
        wifi.put("ssid", wifiSsid);
        wifi.put("pass_phrase", wifiPassword);

        JSONObject card = new JSONObject();
        card.put("online", sdStatus);
        boolean in = sdStatus == SD_PLUG_IN;
        card.put("freeSpace", in ? sdFreeMb : 0);
        card.put("usedSpace", in ? sdTotalMb - sdFreeMb : 0);
        card.put("totalSpace", in ? sdTotalMb : 0);

        JSONObject record = new JSONObject();
        record.put("run_stat", recording ? 1 : 0);
        if (recording) {
            // the start in the phone's clock, as set by CMD_REQ_SET_TIME
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(recordStartMillis + clockOffsetMillis);
            JSONObject start = new JSONObject();
            start.put("year", cal.get(Calendar.YEAR));
            start.put("month", cal.get(Calendar.MONTH) + 1);
            start.put("day", cal.get(Calendar.DAY_OF_MONTH));
            start.put("hour", cal.get(Calendar.HOUR_OF_DAY));
            start.put("minute", cal.get(Calendar.MINUTE));
            start.put("second", cal.get(Calendar.SECOND));
            record.put("start_time", start);
        }

        JSONObject param = new JSONObject();
        param.put("Wifi_Param", wifi);
        param.put("M_BATTERY", 0);
        param.put("M_BHT", 0);
        param.put("M_AWB", 0);
        param.put("M_LED_MODE", 0);
        param.put("M_AE", 0);
        param.put("M_CTS", 0);
        param.put("FirmWare", firmwareVersion);
        param.put("SN", serialNumber);
        param.put("M_CARD", card);
        param.put("vid_recode_sts", record);
        return param;
    }

    /** Name with the camera's time (phone clock) and a number, so later files sort after. */
    private String fileName(String prefix, int number, String ext) {
        Date now = new Date(System.currentTimeMillis() + clockOffsetMillis);
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now);
        return String.format(Locale.US, "%s_%s_%04d%s", prefix, time, number, ext);
    }

    private void writePhoto(File file) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((photoCount % 12) / 12f, 0.6f, 0.9f));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public synchronized String getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized void setSerialNumber(String sn) {
        serialNumber = sn;
    }

    /** Card in or out. */
    public synchronized void setSdCardPresent(boolean present) {
        sdStatus = present ? SD_PLUG_IN : SD_PLUG_OUT;
    }

    /** Card size and free space in MB. */
    public synchronized void setSdSpace(int totalMb, int freeMb) {
        sdTotalMb = totalMb;
        sdFreeMb = freeMb;
    }

    /** A recording that began the given seconds ago, before the phone came (video mode). */
    public synchronized void startRecording(int secondsAgo) {
        recording = true;
        recordStartMillis = System.currentTimeMillis() - secondsAgo * 1000L;
        mode = 1;
    }

    /** 0 photo, 1 video, 2 playback. */
    public synchronized int getMode() {
        return mode;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /** Seconds since the recording started, 0 when not recording. */
    public synchronized int getRecordSeconds() {
        return recording ? (int) ((System.currentTimeMillis() - recordStartMillis) / 1000) : 0;
    }

    public synchronized int getPhotoCount() {
        return photoCount;
    }

    public synchronized int getGyroCalibrations() {
        return gyroCalibrations;
    }

    /** The last magnetometer calibration action (1 start, 2 stop, 0 finish), -1 before any. */
    public synchronized int getMagCalibration() {
        return magCalibration;
    }

    public synchronized int getFormatCount() {
        return formatCount;
    }

    /** The version last installed by CMD_REQ_UPGRADE, null before any. */
    public synchronized String getUpgradedVersion() {
        return upgradedVersion;
    }
}
