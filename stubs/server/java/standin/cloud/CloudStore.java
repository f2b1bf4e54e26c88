package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The in-memory store of the cloud stand-in: accounts, tokens, media, collections, uploads,
 * shares, firmware, push ids and analytics uploads. Tests read it through the public members;
 * every access locks on the store.
 */
public class CloudStore {

    /** A user created through POST /v1/users: its user id is a uuid, its account number an int. */
    public static class Account {
        public String id, email, password, firstName, lastName, country;
        public int number;
        public boolean newsletter, googleLinked;
        public final long createdAt = System.currentTimeMillis();
    }

    /** An access token with the refresh token it was granted with. */
    public static class Token {
        public final String access = UUID.randomUUID().toString();
        public String refresh, userId;
        public long expiresAt;
    }

    /** A cloud medium; {@code available} once its source exists (seeded or uploaded). */
    public static class Medium {
        public String id, userId, type, filename, title, description, location, locationName, verticals, products,
                parentId, contentSource, contentType, gumi;
        public String publishState = "unpublished";
        public boolean highlighted, isPublic, available;
        public int momentsCount, width, height;
        public long durationMs;
        public Date capturedAt, deletedAt;
        public Date createdAt = new Date(), updatedAt = new Date();
        /** Uploaded bytes, or null for seeded media that use the stock files. */
        public byte[] source;

        public boolean isPlayable() {
            return type != null && !"Photo".equalsIgnoreCase(type);
        }
    }

    /** A hilight tag at a time (ms) of a medium. */
    public static class Moment {
        public long id;
        public String mediumId;
        public int time;
    }

    /** A user's collection of media ids. */
    public static class Collection {
        public String id, userId, title;
        public final List<String> mediaIds = new ArrayList<>();
    }

    /** A direct upload of a medium's source in parts. */
    public static class Upload {
        public String id, mediumId, userId, gumi, filename;
        public long fileSize, partSize;
        public final String key = UUID.randomUUID().toString().replace("-", "");
        public final TreeMap<Integer, byte[]> received = new TreeMap<>();
        public boolean complete;

        public int partCount() {
            return (int) ((fileSize + partSize - 1) / partSize);
        }

        public long partLength(int part) {
            return Math.min(partSize, fileSize - (part - 1) * partSize);
        }
    }

    /** A post of a medium to its owner's profile. */
    public static class Share {
        public int id;
        public String mediaId, userId;
    }

    /** A firmware file offered in the catalog for one camera model. */
    public static class Firmware {
        public final String model, name, version, sha1;
        public final byte[] zip;

        Firmware(String model, String name, String version) {
            this.model = model;
            this.name = name;
            this.version = version;
            this.zip = makeZip(model, version);
            this.sha1 = hex("SHA-1", zip);
        }

        public String fileName() {
            return model + "_" + version + ".zip";
        }
    }

    /** A camera-analytics upload: the request headers (lower-case names) and the unzipped payload. */
    public static class AnalyticsUpload {
        public Map<String, String> headers;
        public byte[] payload;
    }

    private final AtomicLong mIds = new AtomicLong(5000);
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    public final Map<String, Medium> media = new LinkedHashMap<>();
    public final List<Moment> moments = new ArrayList<>();
    public final Map<String, Collection> collections = new LinkedHashMap<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public final List<Share> shares = new ArrayList<>();
    public final List<String> passwordResets = new ArrayList<>();
    public final List<String> pushIds = new ArrayList<>();
    public final List<AnalyticsUpload> analyticsUploads = new ArrayList<>();
    public final List<Firmware> firmware = new ArrayList<>();
    /** Basic credentials ("user:password") the staging catalog asks for. */
    public String otaCredentials = "ota:staging";
    /** Key the collector checks the analytics access_token against. */
    public String analyticsSecret = "YOUR_TOKEN_SECRET";
    public long accessTokenTtlSeconds = 3600;
    /** Date and titles of the photo and video of the day. */
    public Date modDate = new Date(System.currentTimeMillis() / 86400000L * 86400000L);
    public String podTitle = "Sunrise over the bay";
    public String vodTitle = "Downhill in the fog";
    /** Last-Modified of the support and poor-connection files. */
    public long supportModified = System.currentTimeMillis() / 1000 * 1000;

    public CloudStore() {
        firmware.add(new Firmware("HD4.02", "HERO4 Black", "05.00.00"));
        firmware.add(new Firmware("HD4.01", "HERO4 Silver", "05.00.00"));
        firmware.add(new Firmware("HD3.11", "HERO3+ Black", "03.05.00"));
        firmware.add(new Firmware("HD3.10", "HERO3+ Silver", "03.05.00"));
        firmware.add(new Firmware("HX1.01", "HERO", "02.01.00"));
    }

    String nextId() {
        return String.valueOf(mIds.incrementAndGet());
    }

    public synchronized Account createAccount(String email, String password, String first, String last, String country,
            boolean newsletter) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return null;
            }
        }
        Account a = new Account();
        a.number = (int) (100000 + mIds.incrementAndGet());
        a.id = UUID.nameUUIDFromBytes(("user:" + a.number).getBytes()).toString();
        a.email = email;
        a.password = password;
        a.firstName = first;
        a.lastName = last;
        a.country = country;
        a.newsletter = newsletter;
        accounts.put(a.id, a);
        return a;
    }

    public synchronized Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    synchronized Token grant(String userId, String refresh) {
        Token t = new Token();
        t.refresh = refresh != null ? refresh : UUID.randomUUID().toString();
        t.userId = userId;
        t.expiresAt = System.currentTimeMillis() + accessTokenTtlSeconds * 1000;
        tokens.put(t.access, t);
        return t;
    }

    synchronized Token tokenForRefresh(String refresh) {
        for (Token t : tokens.values()) {
            if (t.refresh.equals(refresh)) {
                return t;
            }
        }
        return null;
    }

    /** The owner of a live access token, or null for an unknown or expired one. */
    public synchronized Account userForAccess(String access) {
        Token t = access == null ? null : tokens.get(access);
        return t == null || t.expiresAt < System.currentTimeMillis() ? null : accounts.get(t.userId);
    }

    /** Makes every access token granted so far answer 401; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        for (Token t : tokens.values()) {
            t.expiresAt = 0;
        }
    }

    public synchronized Medium addMedium(String userId, String type, String filename) {
        Medium m = new Medium();
        m.id = nextId();
        m.userId = userId;
        m.type = type;
        m.filename = filename;
        media.put(m.id, m);
        return m;
    }

    public synchronized Collection addCollection(String userId, String title) {
        Collection c = new Collection();
        c.id = nextId();
        c.userId = userId;
        c.title = title;
        collections.put(c.id, c);
        return c;
    }

    public synchronized Moment addMoment(Medium m, int time) {
        Moment t = new Moment();
        t.id = mIds.incrementAndGet();
        t.mediumId = m.id;
        t.time = time;
        moments.add(t);
        m.momentsCount++;
        m.updatedAt = new Date();
        return t;
    }

    public synchronized Upload addUpload(Medium m, String gumi, String filename, long fileSize, long partSize) {
        Upload u = new Upload();
        u.id = nextId();
        u.mediumId = m.id;
        u.userId = m.userId;
        u.gumi = gumi;
        u.filename = filename;
        u.fileSize = fileSize;
        u.partSize = partSize;
        uploads.put(u.id, u);
        return u;
    }

    /** Replaces the catalog entry of a model with a new firmware (its zip is made on the fly). */
    public synchronized Firmware putFirmware(String model, String name, String version) {
        firmware.removeIf(f -> f.model.equals(model));
        Firmware f = new Firmware(model, name, version);
        firmware.add(f);
        return f;
    }

    /** Adds the demo account (demo@smarty.example / password) with a photo, a video, a collection and a moment. */
    public synchronized Account seed() {
        Account a = createAccount("demo@smarty.example", "password", "Demo", "User", "US", false);
        if (a == null) {
            return accountByEmail("demo@smarty.example");
        }
        Medium photo = addMedium(a.id, "Photo", "GOPR0001.JPG");
        photo.title = "Harbour";
        photo.capturedAt = new Date(1433152800000L);
        photo.location = "37.8,-122.4";
        photo.locationName = "San Francisco";
        photo.gumi = "seedgumi" + photo.id;
        photo.available = true;
        Medium video = addMedium(a.id, "Video", "GOPR0002.MP4");
        video.title = "Ride";
        video.durationMs = 12000;
        video.capturedAt = new Date(1433239200000L);
        video.verticals = "2";
        video.products = "1";
        video.gumi = "seedgumi" + video.id;
        video.available = true;
        photo.width = video.width = 320;
        photo.height = video.height = 240;
        addMoment(video, 3000);
        addCollection(a.id, "Favourites").mediaIds.add(photo.id);
        return a;
    }

    /** Lower-case hex digest of the data, e.g. hex("SHA-1", zip). */
    static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small deterministic zip: a data file of seeded random bytes and a version file. */
    static byte[] makeZip(String model, String version) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            byte[] data = new byte[48 * 1024];
            new Random((model + version).hashCode()).nextBytes(data);
            ZipEntry e = new ZipEntry("UPDATE/DATA.bin");
            e.setTime(1420070400000L);
            zip.putNextEntry(e);
            zip.write(data);
            e = new ZipEntry("UPDATE/version.txt");
            e.setTime(1420070400000L);
            zip.putNextEntry(e);
            zip.write((model + "." + version + "\n").getBytes("UTF-8"));
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
