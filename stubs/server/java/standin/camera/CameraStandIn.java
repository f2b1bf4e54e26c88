package standin.camera;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the camera device the app reaches over Wi-Fi (not the camera's firmware): a
 * small HTTP server on 127.0.0.1 that answers the app's camera requests from its own state, in
 * one of the two protocols the app speaks, chosen when it starts. "gpcontrol": the settings
 * catalogue at :8080/gp/gpControl, its status JSON and /gp/gpControl/... commands (2xx means
 * done). "legacy": the binary /bacpac/XX and /camera/XX requests (?t=password[&p=%NN]) whose
 * reply byte 0 is the result (0 = ok). It serves a folder of media files as the camera's SD card,
 * takes a firmware upload, and on the preview start call streams a looped H.264 transport stream
 * over UDP to the phone's port 8554.
 */
public class CameraStandIn {
    /** Start options; the fields are the command line's --options. */
    public static class Options {
        public String protocol = "gpcontrol";
        public File media = new File("stubs/server/camera-media");
        public File catalogue; // default: the app's bundled src/main/res/raw/hd4_02_1_settings.json
        public String bind = "127.0.0.1";
        public int httpPort = 80;
        public int bossPort = 8080;
        public int httpsPort = -1;
        public File tlsKeystore;
        public String tlsPassword = "S0P1tted";
        public int wolPort = -1;
        public String previewHost = "127.0.0.1";
        public int previewPort = 8554;
        public int model = -1;
        public String firmware;
        public String name = "Stand-in Camera";
        public String ssid = "STANDIN-CAM";
        public String password = "standin123";
        public String pin = "1234";
        public boolean bacpacSilent = false; // true: /bacpac/cv in gpcontrol mode never answers (the app's timeout path)
        public int offDelayMs = 6000;

        /** "--http-port 18080" sets httpPort, "--bacpac-silent true" sets bacpacSilent, and so on. */
        public static Options parse(String... args) throws ReflectiveOperationException {
            Options o = new Options();
            for (int i = 0; i + 1 < args.length; i += 2) {
                Matcher m = Pattern.compile("-(\\w)").matcher(args[i].substring(2));
                StringBuffer name = new StringBuffer();
                while (m.find()) {
                    m.appendReplacement(name, m.group(1).toUpperCase(Locale.US));
                }
                java.lang.reflect.Field f = Options.class.getField(m.appendTail(name).toString());
                String v = args[i + 1];
                f.set(o, f.getType() == int.class ? (Object) Integer.parseInt(v) : f.getType() == boolean.class ? (Object) Boolean.parseBoolean(v)
                        : f.getType() == File.class ? new File(v) : v);
            }
            return o;
        }
    }

    private static final Pattern SETTING = Pattern.compile("/setting/(\\d+)/(\\d+)");
    private static final Pattern INT_PARAM = Pattern.compile("%([0-9a-fA-F]+)");

    private final Options mOptions;
    private final boolean mLegacy;
    private final String mCatalogueText;
    private final Map<String, String> mCommandKeysByUrl = new HashMap<String, String>();
    private final Map<String, String> mServicePaths = new HashMap<String, String>();
    private final List<HttpServer> mServers = new ArrayList<HttpServer>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private ExecutorService mExecutor;
    private DatagramSocket mWolSocket;
    private Path mWork;
    private MediaCard mCard;
    private PreviewStreamer mPreview;
    private volatile java.util.concurrent.CountDownLatch mHold;

    // camera state; guarded by this
    private final Map<Integer, Integer> mSettings = new LinkedHashMap<Integer, Integer>();
    private final Map<String, Integer> mLegacySettings = new HashMap<String, Integer>();
    private final List<Integer> mPendingTags = new ArrayList<Integer>();
    private int mGroup, mModel, mBattery = 3, mSdStatus;
    private String mFirmware, mName, mSsid, mPassword, mDateTime = "", mUploadName, mNextFirmware;
    /** Legacy: the password still taken as the command token after bacpac/WP, until the Wi-Fi module resets (bacpac/RS). */
    private String mOldPassword;
    private boolean mPowered = true, mRecording, mLocate, mOtaMode, mOtaCancelled, mPairingMode = true, mPaired;
    private long mRecordStart;
    private byte[] mUpload, mAnalytics = "standin camera log\n".getBytes(StandardCharsets.UTF_8);
    private final String mPairSecret = "standin-pair-secret";

    public CameraStandIn(Options options) throws IOException {
        mOptions = options;
        mLegacy = "legacy".equalsIgnoreCase(options.protocol);
        File file = options.catalogue != null ? options.catalogue : new File("src/main/res/raw/hd4_02_1_settings.json");
        mCatalogueText = mLegacy && !file.isFile() ? "{}" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JsonObject cat = new JsonParser().parse(mCatalogueText).getAsJsonObject();
        JsonObject info = cat.has("info") ? cat.getAsJsonObject("info") : new JsonObject();
        mModel = options.model >= 0 ? options.model : mLegacy ? 10 : info.has("model_number") ? info.get("model_number").getAsInt() : 13;
        mFirmware = options.firmware != null ? options.firmware : mLegacy ? "HD3.10.03.03.00"
                : info.has("firmware_version") ? info.get("firmware_version").getAsString() : "HD4.02.01.02.00";
        mName = options.name;
        mSsid = options.ssid;
        mPassword = options.password;
        Map<Integer, List<Integer>> optionValues = new HashMap<Integer, List<Integer>>();
        for (JsonElement m : array(cat, "modes")) {
            for (JsonElement s : m.getAsJsonObject().getAsJsonArray("settings")) {
                List<Integer> values = new ArrayList<Integer>();
                for (JsonElement o : s.getAsJsonObject().getAsJsonArray("options")) {
                    values.add(o.getAsJsonObject().get("value").getAsInt());
                }
                optionValues.put(s.getAsJsonObject().get("id").getAsInt(), values);
                mSettings.put(s.getAsJsonObject().get("id").getAsInt(), values.get(0));
            }
        }
        // a first option that a filter blocks is replaced by the first allowed one
        for (JsonElement f : array(cat, "filters")) {
            boolean active = true;
            for (JsonElement c : f.getAsJsonObject().getAsJsonArray("activated_by")) {
                active &= Integer.valueOf(c.getAsJsonObject().get("setting_value").getAsInt()).equals(mSettings.get(c.getAsJsonObject().get("setting_id").getAsInt()));
            }
            JsonObject blacklist = f.getAsJsonObject().getAsJsonObject("blacklist");
            int id = blacklist.get("setting_id").getAsInt();
            List<Integer> blocked = new ArrayList<Integer>();
            for (JsonElement v : blacklist.getAsJsonArray("values")) {
                blocked.add(v.getAsInt());
            }
            if (active && blocked.contains(mSettings.get(id))) {
                for (int v : optionValues.get(id)) {
                    if (!blocked.contains(v)) {
                        mSettings.put(id, v);
                        break;
                    }
                }
            }
        }
        for (JsonElement c : array(cat, "commands")) {
            JsonObject command = c.getAsJsonObject();
            mCommandKeysByUrl.put(trimSlash(command.get("url").getAsString()), command.get("key").getAsString());
        }
        JsonObject services = cat.has("services") ? cat.getAsJsonObject("services") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : services.entrySet()) {
            String url = e.getValue().getAsJsonObject().get("url").getAsString();
            mServicePaths.put(e.getKey(), url.contains("?") ? url.substring(0, url.indexOf('?')) : url);
        }
    }

    private static Iterable<JsonElement> array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new com.google.gson.JsonArray();
    }

    private static String trimSlash(String url) {
        return url.startsWith("/") ? url.substring(1) : url;
    }

    public static void main(String[] args) throws Exception {
        CameraStandIn camera = new CameraStandIn(Options.parse(args));
        camera.start();
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        System.out.println("camera stand-in (" + camera.getProtocol() + ") on " + camera.mOptions.bind + ":"
                + camera.mOptions.httpPort + "/" + camera.mOptions.bossPort + ", SD card " + camera.getMediaRoot());
        Thread.currentThread().join();
    }

    /** Copies the media folder to a working SD card and opens the ports. */
    public synchronized void start() throws IOException {
        mWork = Files.createTempDirectory("standin-camera");
        mCard = new MediaCard(mOptions.media, mWork);
        File ts = new File(mOptions.media, "preview.ts");
        mPreview = new PreviewStreamer(ts.isFile() ? Files.readAllBytes(ts.toPath()) : new byte[0], mOptions.previewHost, mOptions.previewPort);
        mExecutor = Executors.newCachedThreadPool();
        HttpHandler handler = ex -> {
            try {
                dispatch(ex);
            } catch (RuntimeException | IOException e) {
                try {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (RuntimeException | IOException ignored) {
                    // the reply had already started
                }
            } finally {
                ex.close();
            }
        };
        for (int port : new int[] {mOptions.httpPort, mOptions.bossPort}) {
            if (port >= 0) {
                serve(HttpServer.create(new InetSocketAddress(mOptions.bind, port), 16), handler);
            }
        }
        if (mOptions.httpsPort >= 0 && mOptions.tlsKeystore != null) {
            try (InputStream in = new FileInputStream(mOptions.tlsKeystore)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, mOptions.tlsPassword.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, mOptions.tlsPassword.toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(mOptions.bind, mOptions.httpsPort), 16);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                serve(server, handler);
            } catch (GeneralSecurityException e) {
                throw new IOException("TLS setup failed", e);
            }
        }
        if (mOptions.wolPort >= 0) {
            // a Wake-on-LAN magic packet (6 x 0xff, then the MAC 16 times) wakes the camera
            DatagramSocket socket = mWolSocket = new DatagramSocket(new InetSocketAddress(mOptions.bind, mOptions.wolPort));
            mExecutor.execute(() -> {
                byte[] buf = new byte[256];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        if (p.getLength() >= 102 && (buf[0] & buf[1] & buf[2] & buf[3] & buf[4] & buf[5]) == (byte) 0xff) {
                            setPoweredOn(true);
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
        }
    }

    private void serve(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(mExecutor);
        server.start();
        mServers.add(server);
    }

    /** Closes the ports, stops the preview and removes the working SD card. */
    public synchronized void stop() {
        for (HttpServer server : mServers) {
            server.stop(0);
        }
        mServers.clear();
        if (mWolSocket != null) {
            mWolSocket.close();
        }
        if (mPreview != null) {
            mPreview.stop();
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        if (mWork != null && Files.exists(mWork)) {
            try (java.util.stream.Stream<Path> walk = Files.walk(mWork)) {
                walk.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // left for the OS to clean
            }
        }
    }

    // ---- state for tests ----

    public String getProtocol() { return mLegacy ? "legacy" : "gpcontrol"; }
    public synchronized int getModeGroup() { return mLegacy ? legacyInt("camera/CM") : mGroup; }
    public synchronized int getSubMode() { return mGroup <= 2 ? setting(68 + mGroup) : 0; }
    public synchronized Integer getSetting(int id) { return mSettings.get(id); }
    public synchronized Integer getLegacySetting(String key) { return mLegacySettings.get(key); }
    public synchronized boolean isRecording() { return mRecording; }
    public synchronized boolean isPoweredOn() { return mPowered; }
    public synchronized boolean isLocateOn() { return mLocate; }
    public synchronized boolean isInOtaMode() { return mOtaMode; }
    public synchronized boolean isPaired() { return mPaired; }
    public synchronized int getBattery() { return mBattery; }
    public synchronized int getSdStatus() { return mSdStatus; }
    public synchronized String getName() { return mName; }
    public synchronized String getSsid() { return mSsid; }
    public synchronized String getPassword() { return mPassword; }
    public synchronized String getFirmwareVersion() { return mFirmware; }
    public synchronized String getDateTime() { return mDateTime; }
    public synchronized String getLastUploadName() { return mUploadName; }
    public synchronized byte[] getLastUpload() { return mUpload; }
    public Path getMediaRoot() { return mCard.dcim(); }
    public List<String> getMediaFiles() throws IOException { return mCard.files(); }
    public List<Integer> getHilights(String path) { return mCard.hilights(path); }
    public String getSdCardId() { return mCard.id(); }
    public boolean isPreviewStreaming() { return mPreview.isRunning(); }
    public long getPreviewDatagramsSent() { return mPreview.datagramsSent(); }
    /** Every request seen, as "METHOD path?query", oldest first. */
    public List<String> getRequests() { synchronized (mRequests) { return new ArrayList<String>(mRequests); } }

    public synchronized void setBattery(int level) { mBattery = level; }
    /** 0 ok, 1 full, 2 missing, 3 error, 4 busy. */
    public synchronized void setSdStatus(int status) { mSdStatus = status; }
    public synchronized void setPoweredOn(boolean on) { mPowered = on; if (!on) { mPreview.stop(); } }
    public synchronized void setPairingMode(boolean on, String pin) { mPairingMode = on; mOptions.pin = pin; }
    public synchronized void setNextFirmwareVersion(String version) { mNextFirmware = version; }
    public synchronized void setOtaCancelled(boolean cancelled) { mOtaCancelled = cancelled; }
    public void changeSdCard() { mCard.newId(); }
    public void addHilight(String path, int ms) { mCard.addHilight(path, ms); }
    public void startPreview() { mPreview.start(); }
    public void stopPreview() { mPreview.stop(); }
    /** While held, file downloads wait (at most 10 s) until released: lets a test act in the middle of a copy. */
    public void holdDownloads(boolean hold) {
        java.util.concurrent.CountDownLatch held = mHold;
        mHold = hold ? new java.util.concurrent.CountDownLatch(1) : null;
        if (held != null) {
            held.countDown();
        }
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        mRequests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> q = rawQuery(query);
        if (!mLegacy && !isPoweredOn()) {
            // an asleep camera answers nothing: the app's reads time out
            sleep(mOptions.offDelayMs);
            return;
        }
        if (path.equals("/bacpac/cv") && !mLegacy) {
            if (mOptions.bacpacSilent) {
                sleep(mOptions.offDelayMs);
                return;
            }
            send(ex, 200, "application/octet-stream", bacpacCv());
        } else if (path.startsWith("/bacpac/") || path.startsWith("/camera/")) {
            if (mLegacy) {
                legacy(ex, path.substring(1), q);
            } else {
                send(ex, 404, null, null);
            }
        } else if (path.equals("/gp/gpControl")) {
            json(ex, mLegacy ? 404 : 200, mLegacy ? "{}" : catalogue());
        } else if (path.equals("/gp/gpControl/status")) {
            json(ex, mLegacy ? 404 : 200, mLegacy ? "{}" : status());
        } else if (path.equals(mServicePaths.get("live_stream_start")) || path.equals(mServicePaths.get("live_stream_stop"))
                || path.equals("/gp/gpExec")) {
            boolean stop = String.valueOf(query).contains("=stop");
            if (stop) {
                stopPreview();
            } else {
                startPreview();
            }
            json(ex, 200, "{\"status\":0}");
        } else if (path.equals(mServicePaths.get("analytics_file_get"))) {
            send(ex, 200, "application/octet-stream", analytics(false));
        } else if (path.equals(mServicePaths.get("analytics_file_clear"))) {
            analytics(true);
            json(ex, 200, "{\"status\":0}");
        } else if (path.startsWith("/gp/gpControl/") && !mLegacy) {
            send(ex, gpControlCommand(path.substring("/gp/gpControl".length()), q), "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/gp/gpMediaList")) {
            json(ex, mSdStatus == 2 ? 503 : 200, mCard.listJson());
        } else if (path.equals("/gp/gpMediaMetadata")) {
            metadata(ex, decode(q.get("p")), q.get("t"));
        } else if (path.equals("/gp/gpMediaOp")) {
            boolean ok = "del".equals(q.get("p")) ? mCard.deleteFile(decode(q.get("f"))) : "delcv".equals(q.get("p"));
            json(ex, 200, "{\"status\":" + (ok ? 0 : 1) + ",\"success\":" + (ok ? 1 : 0) + ",\"valid\":" + (ok ? 1 : 0) + "}");
        } else if (path.equals("/gp/gpUpdate") && "POST".equals(ex.getRequestMethod())) {
            json(ex, 200, "{\"status\":" + upload(ex) + "}");
        } else if (path.equals("/gp/gpCamera")) {
            String auth = String.valueOf(ex.getRequestHeaders().get("Authorization"));
            json(ex, auth.contains(mPairSecret) ? 200 : 401, "{\"status\":0}");
        } else if (path.equals("/gpPair")) {
            pair(ex, q);
        } else if (path.startsWith("/videos/DCIM/") || path.startsWith("/DCIM/")) {
            file(ex, decode(path.substring(path.indexOf("/DCIM/") + 6)));
        } else {
            send(ex, 404, null, null);
        }
    }

    private synchronized void pair(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!mPairingMode) {
            send(ex, 403, null, null);
        } else if (!String.valueOf(mOptions.pin).equals(q.get("pin"))) {
            send(ex, 401, null, null);
        } else if ("finish".equals(q.get("c"))) {
            mPaired = true;
            mPairingMode = false;
            json(ex, 200, "{\"status\":0}");
        } else {
            json(ex, 200, "{\"username\":\"standin\",\"realm\":\"camera\",\"password\":\"" + mPairSecret + "\"}");
        }
    }

    private void metadata(HttpExchange ex, String path, String type) throws IOException {
        if (type == null || "scr".equals(type)) {
            byte[] jpeg = type == null ? mCard.thumbnail(path) : mCard.screennail(path);
            send(ex, jpeg == null ? 404 : 200, "image/jpeg", jpeg);
        } else if ("dur".equals(type) || "videoinfo".equals(type)) {
            double seconds = mCard.duration(path);
            if (seconds < 0) {
                send(ex, 404, null, null);
                return;
            }
            String dur = String.valueOf(Math.max(1, Math.round(seconds)));
            List<Integer> tags = mCard.hilights(path);
            json(ex, 200, "dur".equals(type) ? "{\"dur\":\"" + dur + "\"}"
                    : "{\"dur\":\"" + dur + "\",\"tags\":" + tags + ",\"tag_count\":" + tags.size() + ",\"profile\":\"0\"}");
        } else {
            send(ex, 404, null, null);
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        java.util.concurrent.CountDownLatch hold = mHold;
        try {
            if (hold != null) {
                hold.await(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Path f = mCard.find(path);
        if (f == null) {
            send(ex, 404, null, null);
            return;
        }
        byte[] all = Files.readAllBytes(f);
        String name = f.getFileName().toString().toUpperCase(Locale.US);
        String type = name.endsWith(".JPG") || name.endsWith(".THM") ? "image/jpeg" : "video/mp4";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches() && Long.parseLong(range.group(1)) < all.length) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? all.length - 1 : (int) Math.min(all.length - 1, Long.parseLong(range.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            send(ex, 206, type, java.util.Arrays.copyOfRange(all, from, Math.max(from, to + 1)));
        } else {
            send(ex, range.matches() ? 416 : 200, type, range.matches() ? null : all);
        }
    }

    // ---- gpControl ----

    private synchronized String catalogue() {
        JsonObject cat = new JsonParser().parse(mCatalogueText).getAsJsonObject();
        JsonObject info = cat.has("info") ? cat.getAsJsonObject("info") : new JsonObject();
        info.addProperty("model_number", mModel);
        info.addProperty("firmware_version", mFirmware);
        if (!info.has("serial_number")) {
            info.addProperty("serial_number", "SI0000000001");
            info.addProperty("ap_mac", "d89685000001");
        }
        info.addProperty("ap_ssid", mSsid);
        info.addProperty("ap_has_default_credentials", "goprohero".equals(mPassword) ? "1" : "0");
        cat.add("info", info);
        return cat.toString();
    }

    private synchronized String status() throws IOException {
        JsonObject s = new JsonObject();
        int photos = mCard.count(false);
        boolean noRoom = mSdStatus == 1 || mSdStatus == 2;
        long recording = mRecording ? (System.currentTimeMillis() - mRecordStart) / 1000 : 0;
        // status ids as HawaiiStateFetcher reads them: 43/44 mode group and sub-mode, 41 = 6 in OTA mode, 58 hilights, 60 poll ms, 61 analytics ready
        long[][] ids = {{2, mBattery}, {8, 0}, {10, mRecording ? 1 : 0}, {13, recording}, {33, mSdStatus},
            {34, noRoom ? 0 : Math.max(0, 999 - photos)}, {35, noRoom ? 0 : 7200}, {38, mSdStatus == 2 ? 0 : photos},
            {39, mSdStatus == 2 ? 0 : mCard.count(true)}, {41, mOtaMode ? 6 : 0}, {42, mOtaCancelled ? 1 : 0}, {43, mGroup},
            {44, getSubMode()}, {45, mLocate ? 1 : 0}, {46, setting(11) == 0 ? 1 : 0}, {47, setting(22) == 0 ? 1 : 0},
            {48, setting(35) == 0 ? 1 : 0}, {49, 0}, {55, 1}, {58, mPendingTags.size()}, {60, 500}, {61, mAnalytics.length > 0 ? 1 : 0}};
        for (long[] id : ids) {
            s.addProperty(String.valueOf(id[0]), id[1]);
        }
        JsonObject settings = new JsonObject();
        for (Map.Entry<Integer, Integer> e : mSettings.entrySet()) {
            settings.addProperty(String.valueOf(e.getKey()), e.getValue());
        }
        JsonObject state = new JsonObject();
        state.addProperty("shutdown_pending", false);
        JsonObject root = new JsonObject();
        root.add("status", s);
        root.add("settings", settings);
        root.add("state", state);
        return root.toString();
    }

    /** Runs one /gp/gpControl command; returns the HTTP status (2xx = done). */
    private synchronized int gpControlCommand(String path, Map<String, String> q) throws IOException {
        Matcher m = SETTING.matcher(path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(1));
            if (!mSettings.containsKey(id)) {
                return 404;
            }
            mSettings.put(id, Integer.parseInt(m.group(2)));
            return 200;
        }
        if (path.startsWith("/camera/PV/")) {
            return 200;
        }
        String key = mCommandKeysByUrl.get(trimSlash(path));
        String p = decode(q.get("p"));
        if (key == null && path.lastIndexOf('/') > 0) {
            key = mCommandKeysByUrl.get(trimSlash(path.substring(0, path.lastIndexOf('/'))));
            p = path.substring(path.lastIndexOf('/') + 1);
        }
        if (key == null || path.isEmpty()) {
            return 404;
        }
        switch (key) {
            case "GPCAMERA_SHUTTER": return shutter("1".equals(p), mGroup) ? 200 : 409;
            case "GPCAMERA_MODE": mGroup = Integer.parseInt(p); return 200;
            case "GPCAMERA_SUBMODE":
                mGroup = Integer.parseInt(q.get("mode"));
                if (mGroup <= 2) {
                    mSettings.put(68 + mGroup, Integer.parseInt(q.get("sub_mode")));
                }
                return 200;
            case "GPCAMERA_POWER_ID": setPoweredOn(false); return 200;
            case "GPCAMERA_LOCATE_ID": mLocate = "1".equals(p); return 200;
            case "GPCAMERA_SET_DATE_AND_TIME_ID": mDateTime = String.valueOf(p); return 200;
            case "GPCAMERA_INFO_NAME_ID":
            case "GPCAMERA_NETWORK_NAME_ID":
                if (q.get("ssid") != null && q.get("pw") != null) {
                    mSsid = decode(q.get("ssid"));
                    mPassword = decode(q.get("pw"));
                    return 200;
                } else if (p == null || p.isEmpty()) {
                    return 400;
                }
                // a rename ("%" + length + name): this camera's name is its Wi-Fi name
                mName = p.charAt(0) == p.length() - 1 ? p.substring(1) : p;
                mSsid = key.equals("GPCAMERA_NETWORK_NAME_ID") ? mName : mSsid;
                return 200;
            case "GPCAMERA_DELETE_FILE_ID": return mCard.deleteMedia(p) ? 200 : 404;
            case "GPCAMERA_DELETE_LAST_FILE_ID": return mCard.deleteLast() ? 200 : 404;
            case "GPCAMERA_DELETE_ALL_FILES_ID": mCard.deleteAll(); return 200;
            // a protune reset puts the white balance (11 video, 22 photo, 35 multi-shot) back to its first value
            case "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT": mSettings.replace(11, 0); return 200;
            case "GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT": mSettings.replace(22, 0); return 200;
            case "GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT": mSettings.replace(35, 0); return 200;
            case "GPCAMERA_FWUPDATE_DOWNLOAD_START": mOtaMode = true; mUpload = null; return 200;
            case "GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL": mOtaMode = false; return 200;
            case "GPCAMERA_FWUPDATE_DOWNLOAD_DONE": return applyFirmware() ? 200 : 409;
            case "GPCAMERA_TAG_MOMENT":
                return mRecording && mPendingTags.add((int) (System.currentTimeMillis() - mRecordStart)) ? 200 : 409;
            case "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID":
            case "GPCAMERA_WIFI_RESET_MODULE":
                return 200;
            default:
                return 404;
        }
    }

    /** Shutter on/off in a mode group (0 video, 1 photo, 2 multi-shot): records, takes a photo or a burst. */
    private boolean shutter(boolean on, int group) throws IOException {
        if (mSdStatus != 0 || mOtaMode || group < 0 || group > 2) {
            return false;
        }
        if (group == 0 && on != mRecording) {
            mRecording = on;
            mRecordStart = System.currentTimeMillis();
            if (!on) {
                mCard.addVideo(mPendingTags);
            }
            mPendingTags.clear();
        } else if (on && group == 1) {
            mCard.addPhoto();
        } else if (on && group == 2) {
            mCard.addBurst(3);
        }
        return true;
    }

    /** After an upload in OTA mode, the camera takes the new firmware and leaves OTA mode. */
    private boolean applyFirmware() {
        if (!mOtaMode || mUpload == null) {
            return false;
        }
        // the new version is the first "<model>.NN.NN[.NN]" in the file name, the file or its zip entries
        StringBuilder text = new StringBuilder(mUploadName + " " + new String(mUpload, StandardCharsets.ISO_8859_1));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(mUpload))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                text.append(' ').append(e.getName()).append(' ').append(new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // not a zip
        }
        Matcher m = Pattern.compile(Pattern.quote(mFirmware.substring(0, Math.min(mFirmware.length(), 6))) + "\\.\\d{2}\\.\\d{2}(\\.\\d{2})?").matcher(text);
        String[] parts = mFirmware.split("\\.");
        parts[3] = String.format(Locale.US, "%02d", Integer.parseInt(parts[3]) + 1);
        mFirmware = m.find() ? m.group() : mNextFirmware != null ? mNextFirmware : String.join(".", parts);
        mOtaMode = false;
        mUpload = null;
        return true;
    }

    /** The multipart firmware POST: fields DirectToSD, sha1, update, and the file; 0 ok, 1 not in OTA mode, 2 sha1 mismatch. */
    private int upload(HttpExchange ex) throws IOException {
        String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String sha1 = null, fileName = null;
        byte[] file = null;
        for (String part : body.split(Pattern.quote("\r\n--" + type.substring(type.indexOf("boundary=") + 9).trim()))) {
            int end = part.indexOf("\r\n\r\n");
            String headers = end < 0 ? "" : part.substring(0, end);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fn.find()) {
                fileName = fn.group(1);
                file = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            } else if (headers.contains("name=\"sha1\"")) {
                sha1 = part.substring(end + 4).trim();
            }
        }
        synchronized (this) {
            if (!mOtaMode || file == null) {
                return 1;
            }
            if (sha1 != null && !sha1.isEmpty() && !sha1.equalsIgnoreCase(sha1Hex(file))) {
                return 2;
            }
            mUpload = file;
            mUploadName = fileName;
            return 0;
        }
    }

    private synchronized byte[] analytics(boolean clear) {
        byte[] result = mAnalytics;
        mAnalytics = clear ? new byte[0] : mAnalytics;
        return result;
    }

    // ---- legacy ----

    private void legacy(HttpExchange ex, String cmd, Map<String, String> q) throws IOException {
        byte[] reply;
        String token = decode(q.get("t"));
        synchronized (this) {
            if (cmd.equals("bacpac/cv")) {
                reply = bacpacCv();
            } else if (cmd.equals("bacpac/sd")) {
                reply = concat(new byte[] {0}, lengthString(mPassword));
            } else if (!mPassword.equals(token) && (mOldPassword == null || !mOldPassword.equals(token))) {
                reply = null;
            } else if (cmd.equals("bacpac/se")) {
                reply = bacpacSe();
            } else if (cmd.startsWith("camera/") && !mPowered) {
                reply = new byte[] {1};
            } else if (cmd.equals("camera/cv")) {
                reply = concat(new byte[] {0, 2, (byte) mModel}, concat(lengthString(mFirmware), lengthString(mName)));
            } else if (cmd.equals("camera/se")) {
                reply = java.util.Arrays.copyOf(cameraSx(), 31);
            } else if (cmd.equals("camera/sx")) {
                reply = cameraSx();
            } else if (cmd.equals("camera/cc")) {
                reply = new byte[32];
                reply[31] = 0x07;
            } else if (cmd.equals("camera/xs")) {
                reply = new byte[] {1};
            } else {
                reply = new byte[] {(byte) (legacyCommand(cmd, q.get("p")) ? 0 : 1)};
            }
        }
        send(ex, reply == null ? 403 : 200, "application/octet-stream", reply);
    }

    private boolean legacyCommand(String cmd, String raw) throws IOException {
        int v = intParam(raw);
        byte[] bytes = decodeBytes(raw);
        List<String> strings = lengthStrings(bytes);
        switch (cmd) {
            case "bacpac/PW":
                setPoweredOn(v > 0);
                return true;
            case "bacpac/SH": return shutter(v > 0, new int[] {0, 1, 2, 2, 1, -1, -1, -1, -1}[Math.min(8, legacyInt("camera/CM"))]);
            case "bacpac/WP":
                mOldPassword = strings.size() < 2 || mOldPassword != null ? mOldPassword : mPassword;
                mPassword = strings.size() < 2 ? mPassword : strings.get(0);
                mSsid = strings.size() < 2 ? mSsid : strings.get(1);
                return strings.size() >= 2;
            case "bacpac/RS":
                // the reset brings up the new network, which takes only the new Wi-Fi password
                mOldPassword = null;
                return true;
            case "camera/DA": mCard.deleteAll(); return true;
            case "camera/DL": return mCard.deleteLast();
            case "camera/DF": return !strings.isEmpty() && mCard.deleteMedia(strings.get(0));
            case "camera/CN":
                mName = strings.isEmpty() ? mName : strings.get(0);
                return !strings.isEmpty();
            case "camera/LL": mLocate = v > 0; return true;
            case "camera/TM": mDateTime = hex(bytes); return true;
            case "camera/OM":
                mOtaMode = v == 1;
                mUpload = mOtaMode ? null : mUpload;
                return true;
            case "camera/OF": return applyFirmware();
            case "camera/PT":
                if (v == 2) {
                    for (String k : new String[] {"camera/WB", "camera/CO", "camera/SP", "camera/GA", "camera/EV"}) {
                        mLegacySettings.remove(k);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        if (v < 0) {
            return false;
        }
        mLegacySettings.put(cmd, v);
        return true;
    }

    /** /bacpac/cv: rc, version, model (below 10), id[2], bootloader maj/min/build, revision, fw maj/min/build, mac[6], ssid. */
    private synchronized byte[] bacpacCv() {
        byte[] head = {0, 1, (byte) (mLegacy ? 5 : mModel), 'S', 'I', 1, 2, 3, 4, 3, 4, 0,
                (byte) 0xd8, (byte) 0x96, (byte) 0x85, 0, 0, 1};
        return concat(head, lengthString(mSsid));
    }

    /** /bacpac/se: rc, battery %, wifi mode, BT, RSSI, shutter, auto off, BT audio, file server, camera power, I2C error, ready, model, protocol, attached, BOSS ready. */
    private byte[] bacpacSe() {
        return new byte[] {0, 90, 1, 0, 3, (byte) (mRecording ? 1 : 0), 0, 0, 1, (byte) (mPowered ? 1 : 0), 0,
                (byte) (mPowered ? 1 : 0), (byte) mModel, 2, 1, (byte) (mPowered ? 1 : 0)};
    }

    /** /camera/sx (its first 31 bytes are /camera/se); offsets as LegacyCameraCommandSender reads them. */
    private byte[] cameraSx() throws IOException {
        byte[] b = new byte[54];
        // single-byte settings by offset; 12-15 playback position, 41-44 loop counter, 45-46 external battery and 3D flags stay 0
        for (String at : "1CM 2MM 3DM 4EX 5TI 6AO 7FV 8PR 9VR 10AI 11PM 16BS 17LB 20UM 31SS 32BU 33CS 34WB 35BR 36PN 37LO 38PS 39BX 40TS 47LV 48LN 49LS 50VV 51FS 53EV".split(" ")) {
            b[Integer.parseInt(at.replaceAll("\\D", ""))] = (byte) legacyInt("camera/" + at.replaceAll("\\d", ""));
        }
        b[18] = (byte) ((mLocate ? 0x40 : 0) | (legacyInt("camera/VM") > 0 ? 0x20 : 0) | (legacyInt("camera/DS") > 0 ? 0x10 : 0)
                | (legacyInt("camera/OB") > 0 ? 0x08 : 0) | (legacyInt("camera/UP") > 0 ? 0x04 : 0) | (mPreview.isRunning() ? 0x03 : 0));
        b[19] = (byte) mBattery;
        int photos = mCard.count(false);
        boolean noRoom = mSdStatus == 1 || mSdStatus == 2;
        putShort(b, 21, noRoom ? 0 : Math.max(0, 999 - photos));
        putShort(b, 23, mSdStatus == 2 ? 65535 : photos);
        putShort(b, 25, noRoom ? 0 : 120);
        putShort(b, 27, mSdStatus == 2 ? 0 : mCard.count(true));
        b[29] = (byte) (mRecording ? 1 : 0);
        boolean custom = legacyInt("camera/WB") + legacyInt("camera/CO") + legacyInt("camera/SP") + legacyInt("camera/GA") + legacyInt("camera/EV") > 0;
        b[30] = (byte) ((legacyInt("camera/PT") > 0 ? 0x02 : 0) | 0x04 | (mSdStatus == 3 ? 0x08 : 0) | (mOtaMode ? 0x10 : 0)
                | (mOtaCancelled ? 0x20 : 0) | (legacyInt("camera/LW") > 0 ? 0x40 : 0) | (legacyInt("camera/CO") > 0 ? 0x80 : 0));
        b[52] = (byte) ((legacyInt("camera/SP") & 3) << 2 | (legacyInt("camera/GA") & 3) | (custom ? 0x30 : 0));
        return b;
    }

    private int legacyInt(String key) {
        Integer v = mLegacySettings.get(key);
        return v == null ? 0 : v;
    }

    private int setting(int id) {
        Integer v = mSettings.get(id);
        return v == null ? 0 : v;
    }

    // ---- helpers ----

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    /** A string as the camera sends it: one length byte, then the characters. */
    private static byte[] lengthString(String s) {
        byte[] chars = String.valueOf(s).getBytes(StandardCharsets.UTF_8);
        return concat(new byte[] {(byte) chars.length}, chars);
    }

    /** Splits [len][chars][len][chars]... as the app's length-encoded parameters decode. */
    private static List<String> lengthStrings(byte[] b) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < b.length; ) {
            int len = Math.min(b[i] & 0xff, b.length - i - 1);
            result.add(new String(b, i + 1, len, StandardCharsets.UTF_8));
            i += 1 + len;
        }
        return result;
    }

    /** "%0a" or "%12c" as the app encodes an int; a plain number too; -1 otherwise. */
    private static int intParam(String raw) {
        if (raw == null) {
            return -1;
        }
        Matcher m = INT_PARAM.matcher(raw);
        return m.matches() ? Integer.parseInt(m.group(1), 16) : raw.matches("\\d+") ? Integer.parseInt(raw) : -1;
    }

    /** Percent-decodes to raw bytes (so "%05" is the byte 5); '+' is a space. */
    private static byte[] decodeBytes(String raw) {
        return String.valueOf(decode(raw, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String decode(String raw) {
        return decode(raw, StandardCharsets.UTF_8);
    }

    private static String decode(String raw, java.nio.charset.Charset charset) {
        try {
            return raw == null ? null : URLDecoder.decode(raw, charset);
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    private static Map<String, String> rawQuery(String query) {
        Map<String, String> result = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                result.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return result;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String hex(byte[] b) {
        return java.util.HexFormat.of().formatHex(b);
    }

    private static String sha1Hex(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(b));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
