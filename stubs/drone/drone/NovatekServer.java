package drone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/*
 * Stands in for the HTTP server of the Novatek model's camera: the type-100 camera that the app
 * drives through CommandQueue and NovatekClient (UnknownDevice's SSID). It is a plain stand-in
 * written from what the app sends and parses, not a copy of any camera firmware.
 *
 * - "/?custom=1&cmd=NNNN[&par=N][&str=S]" answers with the XML CommandParser reads
 *   (<Function><Cmd/><Status/> and <Value/> or <String/>), or with the <LIST><ALLFile><File>
 *   (NAME, FPATH, SIZE, TIMECODE, TIME, ATTR) document FileListParser reads for cmd 3015.
 * - "/DCIM/PHOTO/<name>" and "/DCIM/MOVIE/<name>" serve the files in root/DCIM/PHOTO and
 *   root/DCIM/MOVIE (the camera's SD card, A:\DCIM\...); with "?custom=1&cmd=4001" a JPEG thumbnail.
 *
 * It keeps the camera's state: mode (0 photo, 1 movie, 2 playback), recording, clock, video format,
 * calibration pair, and the SD card, which is the root folder (inserted while it exists, with a
 * fixed capacity of which the files take their sizes). Every answer is computed from that state and
 * the folders. Commands it does not serve (none that CommandQueue sends besides 3029, whose reply
 * nobody reads) get HTTP 404.
 */
public class NovatekServer {

    private static final int MODE_PHOTO = 0;
    private static final int MODE_MOVIE = 1;
    private static final int MODE_PLAYBACK = 2;

    /**
     * The card's size is fixed here at 8 GiB (8 << 30 bytes), whatever the disk under the root
     * folder holds, where a camera reports the card it has.
     */
    private static final long SD_CAPACITY = 8L << 30;
    /**
     * A fixed version string: cmd 3012 always answers with it, where a camera reports the firmware
     * it runs.
     */
    private static final String FIRMWARE = "NOVATEK-1.0.0";

    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter FILE_NAME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");

    private final File root;
    private final File photoDir;
    private final File movieDir;

    private HttpServer server;
    private ExecutorService executor;

    private int mode = MODE_PHOTO;
    /** Camera-clock time the running recording began, or null. */
    private LocalDateTime recordStart;
    /** The camera clock's distance from this machine's clock, set by cmd 3005 and 3006. */
    private Duration clockOffset = Duration.ZERO;
    private int videoFormat;
    private String calibration = "0,0";
    private int fileCounter;

    public NovatekServer(File root) {
        this.root = root;
        this.photoDir = new File(root, "DCIM/PHOTO");
        this.movieDir = new File(root, "DCIM/MOVIE");
    }

    public void start(InetAddress addr, int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(addr, port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String cmd = query.get("cmd");
            if (path == null || path.isEmpty() || "/".equals(path)) {
                String xml = cmd == null ? null : command(cmd, query);
                if (xml == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            File file = mediaFile(path);
            if (file == null || !file.isFile()) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (cmd == null) {
                send(ex, 200, contentType(file), Files.readAllBytes(file.toPath()));
            } else if ("4001".equals(cmd)) {
                byte[] thumb = thumbnail(file);
                if (thumb == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "image/jpeg", thumb);
                }
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1: no body (a zero length would mean chunked)
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** "/DCIM/PHOTO/x.JPG" or "/DCIM/MOVIE/x.MOV" to its file on the card; anything else null. */
    private File mediaFile(String path) {
        String[] parts = path.replaceFirst("^/", "").split("/");
        if (parts.length != 3 || !"DCIM".equalsIgnoreCase(parts[0])) {
            return null;
        }
        return fileIn(parts[1], parts[2]);
    }

    private File fileIn(String folder, String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return null;
        }
        if ("PHOTO".equalsIgnoreCase(folder)) {
            return new File(photoDir, name);
        }
        if ("MOVIE".equalsIgnoreCase(folder)) {
            return new File(movieDir, name);
        }
        return null;
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".mov")) {
            return "video/quicktime";
        }
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    // ---- commands ----

    /** The XML answer to a CGI command, or null for a command this camera does not serve. */
    private synchronized String command(String cmd, Map<String, String> q) throws IOException {
        String par = q.get("par");
        String str = q.get("str");
        switch (cmd) {
            case "1001":
                return status(cmd, takePhotos(par));
            case "2001":
                return value(cmd, 0, String.valueOf(recordSeconds()));
            case "2016":
                return startRecording(cmd);
            case "2017":
                return status(cmd, stopRecording());
            case "3001":
                return status(cmd, setMode(par));
            case "3005":
                return status(cmd, setDate(str));
            case "3006":
                return status(cmd, setTime(str));
            case "3007":
                return status(cmd, format(par));
            case "3012":
                return function(cmd, 0, "String", "Novatek," + FIRMWARE);
            case "3013":
                return status(cmd, uploadedFirmware() != null ? 0 : -1);
            case "3015":
                return fileList();
            case "3017":
                return sdInserted() ? value(cmd, 0, String.valueOf(freeBytes())) : status(cmd, -1);
            case "3030":
                return value(cmd, 0, sdInserted() ? "1" : "0");
            case "3037":
                return value(cmd, 0, String.valueOf(stateCode()));
            case "4003":
                return status(cmd, delete(str));
            case "6012":
                return status(cmd, setVideoFormat(par));
            case "6015":
                return calibrate(cmd, str);
            default:
                return null;
        }
    }

    private static String status(String cmd, int status) {
        return function(cmd, status, null, null);
    }

    private static String value(String cmd, int status, String value) {
        return function(cmd, status, "Value", value);
    }

    private static String function(String cmd, int status, String tag, String text) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
        sb.append("<Cmd>").append(cmd).append("</Cmd>\n");
        sb.append("<Status>").append(status).append("</Status>\n");
        if (tag != null) {
            sb.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append(">\n");
        }
        return sb.append("</Function>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** cmd 1001: takes par photos (at least one) in photo mode onto the card. */
    private int takePhotos(String par) throws IOException {
        Integer count = parseInt(par);
        if (count == null || count < 0 || mode != MODE_PHOTO || !sdInserted() || freeBytes() <= 0) {
            return -1;
        }
        for (int i = 0; i < Math.max(1, count); i++) {
            LocalDateTime now = cameraNow();
            File photo = newFile(photoDir, now, ".JPG");
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // the "scene": a gradient whose colours follow the camera clock
            float hue = (now.toLocalTime().toSecondOfDay() % 360) / 360f;
            g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.6f, 0.9f),
                    640, 480, Color.getHSBColor(hue + 0.3f, 0.6f, 0.4f)));
            g.fillRect(0, 0, 640, 480);
            g.dispose();
            writeJpeg(image, photo);
            photo.setLastModified(toMillis(now));
        }
        return 0;
    }

    /** cmd 2016: starts recording in movie mode; the value is the seconds recorded so far. */
    private String startRecording(String cmd) {
        if (recordStart == null) {
            if (mode != MODE_MOVIE || !sdInserted() || freeBytes() <= 0) {
                // no Value: the app reads its absence as the failure
                return status(cmd, -1);
            }
            recordStart = cameraNow();
        }
        return value(cmd, 0, String.valueOf(recordSeconds()));
    }

    /** cmd 2017: ends the recording and saves its clip on the card. */
    private int stopRecording() throws IOException {
        if (recordStart == null) {
            return -1;
        }
        File clip = newFile(movieDir, recordStart, ".MOV");
        recordStart = null;
        // The stand-in records no frames: the clip is an empty QuickTime file (its ftyp box alone).
        try (OutputStream os = new FileOutputStream(clip)) {
            os.write(new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', 'q', 't', ' ', ' ', 0, 0, 0, 0,
                    'q', 't', ' ', ' '});
        }
        return 0;
    }

    private long recordSeconds() {
        return recordStart == null ? 0 : Duration.between(recordStart, cameraNow()).getSeconds();
    }

    /** cmd 3001: 0 photo, 1 movie, 2 playback; refused while recording. */
    private int setMode(String par) {
        Integer m = parseInt(par);
        if (m == null || m < MODE_PHOTO || m > MODE_PLAYBACK || recordStart != null) {
            return -1;
        }
        mode = m;
        return 0;
    }

    /**
     * cmd 3037: the camera's state code, which NovatekClient turns into the app's mode: 4 photo,
     * 3 playback, in movie mode 1 while recording and 0 while not.
     */
    private int stateCode() {
        if (mode == MODE_PHOTO) {
            return 4;
        }
        if (mode == MODE_PLAYBACK) {
            return 3;
        }
        return recordStart != null ? 1 : 0;
    }

    /** cmd 3005, str yyyy-MM-dd: sets the date of the camera clock. */
    private int setDate(String str) {
        try {
            LocalDate date = LocalDate.parse(str);
            setClock(LocalDateTime.of(date, cameraNow().toLocalTime()));
            return 0;
        } catch (DateTimeParseException | NullPointerException e) {
            return -1;
        }
    }

    /** cmd 3006, str HH:mm:ss: sets the time of the camera clock. */
    private int setTime(String str) {
        try {
            LocalTime time = LocalTime.parse(str);
            setClock(LocalDateTime.of(cameraNow().toLocalDate(), time));
            return 0;
        } catch (DateTimeParseException | NullPointerException e) {
            return -1;
        }
    }

    private void setClock(LocalDateTime cameraTime) {
        clockOffset = Duration.between(LocalDateTime.now(), cameraTime);
    }

    private LocalDateTime cameraNow() {
        return LocalDateTime.now().plus(clockOffset);
    }

    /** cmd 3007, par 1: formats the card (all photos and clips go), not while recording. */
    private int format(String par) {
        if (!"1".equals(par) || !sdInserted() || recordStart != null) {
            return -1;
        }
        for (File f : files(photoDir)) {
            f.delete();
        }
        for (File f : files(movieDir)) {
            f.delete();
        }
        return 0;
    }

    /**
     * cmd 3013 (upgrade): accepted while a firmware image uploaded over FTP lies at the top of the
     * card.
     */
    private File uploadedFirmware() {
        File[] top = root.listFiles(File::isFile);
        return top == null || top.length == 0 ? null : top[0];
    }

    /** cmd 3015: every file on the card, photos then clips, each folder by name. */
    private String fileList() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        appendFiles(sb, files(photoDir), "PHOTO");
        appendFiles(sb, files(movieDir), "MOVIE");
        return sb.append("</LIST>\n").toString();
    }

    private void appendFiles(StringBuilder sb, List<File> files, String folder) {
        for (File f : files) {
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
            sb.append("<ALLFile><File>\n");
            sb.append("<NAME>").append(escape(f.getName())).append("</NAME>\n");
            sb.append("<FPATH>").append(escape("A:\\DCIM\\" + folder + "\\" + f.getName())).append("</FPATH>\n");
            sb.append("<SIZE>").append(f.length()).append("</SIZE>\n");
            sb.append("<TIMECODE>").append(fatTime(time)).append("</TIMECODE>\n");
            sb.append("<TIME>").append(LIST_TIME.format(time)).append("</TIME>\n");
            // FAT attributes: archive, plus read-only for a file that cannot be written
            sb.append("<ATTR>").append(f.canWrite() ? 32 : 33).append("</ATTR>\n");
            sb.append("</File></ALLFile>\n");
        }
    }

    /** The FAT date and time word pair of the file system on the card. */
    private static long fatTime(LocalDateTime t) {
        long date = ((long) Math.max(0, t.getYear() - 1980) << 9) | (t.getMonthValue() << 5) | t.getDayOfMonth();
        long time = (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
        return (date << 16) | time;
    }

    /** cmd 4003, str A:\DCIM\PHOTO\name or A:\DCIM\MOVIE\name: deletes that file. */
    private int delete(String str) {
        if (str == null) {
            return -1;
        }
        String[] parts = str.replaceFirst("^[Aa]:\\\\", "").split("\\\\");
        if (parts.length != 3 || !"DCIM".equalsIgnoreCase(parts[0])) {
            return -1;
        }
        File f = fileIn(parts[1], parts[2]);
        return f != null && f.isFile() && f.delete() ? 0 : -1;
    }

    /** cmd 6012: the video format the movie mode records. */
    private int setVideoFormat(String par) {
        Integer f = parseInt(par);
        if (f == null || f < 0) {
            return -1;
        }
        // The format is kept but changes nothing here: a clip saved by cmd 2017 is the same empty
        // file whatever format was set.
        videoFormat = f;
        return 0;
    }

    /**
     * cmd 6015, str x,y: "0,0" asks for the last calibration pair (status 0); any other pair
     * starts that calibration (status 1). The value is the pair.
     */
    private String calibrate(String cmd, String str) {
        String[] xy = str == null ? new String[0] : str.split(",");
        Integer x = xy.length == 2 ? parseInt(xy[0]) : null;
        Integer y = xy.length == 2 ? parseInt(xy[1]) : null;
        if (x == null || y == null) {
            return status(cmd, -1);
        }
        if (x == 0 && y == 0) {
            return value(cmd, 0, calibration);
        }
        calibration = x + "," + y;
        return value(cmd, 1, calibration);
    }

    // ---- card ----

    private boolean sdInserted() {
        return root.isDirectory();
    }

    private long freeBytes() {
        long used = 0;
        for (File f : files(photoDir)) {
            used += f.length();
        }
        for (File f : files(movieDir)) {
            used += f.length();
        }
        return Math.max(0, SD_CAPACITY - used);
    }

    private static List<File> files(File dir) {
        File[] list = dir.listFiles(File::isFile);
        if (list == null) {
            return new ArrayList<>();
        }
        Arrays.sort(list);
        return Arrays.asList(list);
    }

    /** A new file named by the camera clock, e.g. 2024_0131_120000_001.JPG. */
    private File newFile(File dir, LocalDateTime time, String ext) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        File f;
        do {
            fileCounter = fileCounter % 999 + 1;
            f = new File(dir, FILE_NAME.format(time) + String.format("_%03d", fileCounter) + ext);
        } while (f.exists());
        return f;
    }

    private static long toMillis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void writeJpeg(BufferedImage image, File file) throws IOException {
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
    }

    // ---- thumbnails (cmd 4001) ----

    /**
     * A photo's thumbnail is the photo scaled to 160 pixels wide. The stand-in's clips hold no
     * frames, so a clip's thumbnail is a dark frame with a play mark. null: not a picture it can
     * read.
     */
    private byte[] thumbnail(File file) throws IOException {
        BufferedImage thumb = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        String type = contentType(file);
        if ("image/jpeg".equals(type)) {
            BufferedImage photo = ImageIO.read(file);
            if (photo == null) {
                g.dispose();
                return null;
            }
            int h = Math.max(1, photo.getHeight() * 160 / Math.max(1, photo.getWidth()));
            thumb = new BufferedImage(160, h, BufferedImage.TYPE_INT_RGB);
            g.dispose();
            g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(photo, 0, 0, 160, h, null);
        } else if (type.startsWith("video/")) {
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[] {65, 65, 100}, new int[] {40, 80, 60}, 3);
        } else {
            g.dispose();
            return null;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }
}
