/*
 * Keeps the card as a folder tree on the host disk: the constructor fills it, and the listing,
 * lookup and delete methods read and change it. New photos, videos and bursts are byte copies of
 * files taken from the source card, so every capture repeats the same picture, unlike a real
 * camera, which records a new image each time. Capturing throws IOException when the source card
 * held no matching file to copy. Hilight tags live only in an in-memory map keyed by the
 * upper-cased path.
 */
package standin.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * The stand-in camera's SD card: a working copy of a media folder (DCIM/1xxGOPRO/...), listed,
 * read, deleted and added to the way the camera does it. A video GOPRnnnn.MP4 (or chapter
 * GPccnnnn.MP4) keeps its .LRV and .THM beside it; burst photos are Gggg0nnn.JPG, grouped by the
 * three-digit group id. Paths are "100GOPRO/NAME", matched ignoring letter case.
 */
final class MediaCard {
    private static final Pattern GROUP = Pattern.compile("(?i)G(\\d{3})(\\d{4})\\.JPG");
    private static final Pattern NUMBERED = Pattern.compile("(?i)(GOPR|GP\\d{2})(\\d{4})\\.(JPG|MP4)");

    private final Path mDcim;
    private final Map<String, byte[]> mTemplates = new HashMap<String, byte[]>();
    private final Map<String, List<Integer>> mHilights = new HashMap<String, List<Integer>>();
    private volatile String mId = UUID.randomUUID().toString();

    /**
     * Copies source/DCIM into work/DCIM, dated from source/captured.json ({"100GOPRO/X.JPG": seconds},
     * as a checkout doesn't keep file times), and reads source/hilights.json ({"100GOPRO/X.MP4": [ms, ...]}).
     */
    MediaCard(File source, Path work) throws IOException {
        mDcim = Files.createDirectories(work.resolve("DCIM"));
        File dates = new File(source, "captured.json");
        JsonObject captured = dates.isFile() ? new JsonParser().parse(new String(Files.readAllBytes(dates.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        for (Path dir : list(source.toPath().resolve("DCIM"))) {
            for (Path f : list(dir)) {
                Path to = Files.createDirectories(mDcim.resolve(dir.getFileName().toString())).resolve(f.getFileName().toString());
                Files.copy(f, to);
                JsonElement when = captured.get(dir.getFileName() + "/" + f.getFileName());
                to.toFile().setLastModified(when != null ? when.getAsLong() * 1000 : f.toFile().lastModified());
                // the first photo and the first video with its .LRV/.THM are what new captures copy
                String n = f.getFileName().toString().toUpperCase(Locale.US);
                String ext = n.substring(n.lastIndexOf('.') + 1);
                if (n.startsWith("GOPR") && !mTemplates.containsKey(ext)) {
                    mTemplates.put(ext, Files.readAllBytes(f));
                }
            }
        }
        File tags = new File(source, "hilights.json");
        if (tags.isFile()) {
            JsonObject o = new JsonParser().parse(new String(Files.readAllBytes(tags.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                for (JsonElement t : e.getValue().getAsJsonArray()) {
                    addHilight(e.getKey(), t.getAsInt());
                }
            }
        }
    }

    Path dcim() {
        return mDcim;
    }

    String id() {
        return mId;
    }

    /** A new card id, as when the SD card is swapped; the app then reloads its list. */
    void newId() {
        mId = UUID.randomUUID().toString();
    }

    /** {"id", "media":[{"d":dir,"fs":[{"n","mod","s"[,"ls"] | a group: "g","b","l","m":[missing],"t":"b"}]}]}. */
    synchronized String listJson() throws IOException {
        JsonArray media = new JsonArray();
        for (Path dir : list(mDcim)) {
            JsonArray fs = new JsonArray();
            Map<String, List<Path>> groups = new TreeMap<String, List<Path>>();
            for (Path f : list(dir)) {
                Matcher g = GROUP.matcher(f.getFileName().toString());
                if (g.matches()) {
                    groups.computeIfAbsent(g.group(1), k -> new ArrayList<Path>()).add(f);
                } else if (isMedia(f)) {
                    JsonObject o = entry(f, f, Files.size(f));
                    if (isVideo(f)) {
                        Path lrv = sibling(f, "LRV");
                        o.addProperty("ls", String.valueOf(lrv == null ? -1 : Files.size(lrv)));
                    }
                    fs.add(o);
                }
            }
            for (Map.Entry<String, List<Path>> e : groups.entrySet()) {
                List<Integer> numbers = new ArrayList<Integer>();
                long size = 0;
                for (Path m : e.getValue()) {
                    Matcher g = GROUP.matcher(m.getFileName().toString());
                    numbers.add(g.matches() ? Integer.parseInt(g.group(2)) : 0);
                    size += Files.size(m);
                }
                int first = Collections.min(numbers);
                int last = Collections.max(numbers);
                JsonObject o = entry(e.getValue().get(0), e.getValue().get(e.getValue().size() - 1), size);
                o.addProperty("g", String.valueOf(Integer.parseInt(e.getKey())));
                o.addProperty("b", String.valueOf(first));
                o.addProperty("l", String.valueOf(last));
                JsonArray missing = new JsonArray();
                for (int i = first; i <= last; i++) {
                    if (!numbers.contains(i)) {
                        missing.add(new JsonPrimitive(String.valueOf(i)));
                    }
                }
                o.add("m", missing);
                o.addProperty("t", "b");
                fs.add(o);
            }
            JsonObject d = new JsonObject();
            d.addProperty("d", dir.getFileName().toString());
            d.add("fs", fs);
            media.add(d);
        }
        JsonObject root = new JsonObject();
        root.addProperty("id", mId);
        root.add("media", media);
        return root.toString();
    }

    private static JsonObject entry(Path named, Path dated, long size) {
        JsonObject o = new JsonObject();
        o.addProperty("n", named.getFileName().toString());
        o.addProperty("mod", String.valueOf(dated.toFile().lastModified() / 1000));
        o.addProperty("s", String.valueOf(size));
        return o;
    }

    /** The file at "100GOPRO/X.JPG" (a leading "/" or "DCIM/" is dropped), ignoring case; null if absent. */
    synchronized Path find(String path) throws IOException {
        String[] parts = String.valueOf(path).replaceFirst("^/*((?i)DCIM/)?", "").split("/");
        if (parts.length == 2) {
            for (Path dir : list(mDcim)) {
                for (Path f : dir.getFileName().toString().equalsIgnoreCase(parts[0]) ? list(dir) : Collections.<Path>emptyList()) {
                    if (f.getFileName().toString().equalsIgnoreCase(parts[1])) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /** Deletes one file as named. */
    synchronized boolean deleteFile(String path) throws IOException {
        Path f = find(path);
        if (f != null) {
            Files.delete(f);
            mHilights.remove(key(path));
        }
        return f != null;
    }

    /** Deletes a file, and for a video its .LRV and .THM too. */
    synchronized boolean deleteMedia(String path) throws IOException {
        Path f = find(path);
        for (String ext : f != null && isVideo(f) ? new String[] {"LRV", "THM"} : new String[0]) {
            Path s = sibling(f, ext);
            if (s != null) {
                Files.delete(s);
            }
        }
        return deleteFile(path);
    }

    /** Deletes the newest photo or video (by time, then file number); false on an empty card. */
    synchronized boolean deleteLast() throws IOException {
        Path newest = null;
        long best = -1;
        for (Path f : mediaFiles()) {
            Matcher m = NUMBERED.matcher(f.getFileName().toString());
            long rank = f.toFile().lastModified() / 1000 * 100000L + (m.matches() ? Integer.parseInt(m.group(2)) : 0);
            if (rank > best) {
                best = rank;
                newest = f;
            }
        }
        return newest != null && deleteMedia(rel(newest));
    }

    synchronized void deleteAll() throws IOException {
        for (Path dir : list(mDcim)) {
            for (Path f : list(dir)) {
                Files.delete(f);
            }
        }
        mHilights.clear();
    }

    /** Paths ("100GOPRO/GOPR0001.JPG") of every photo and video on the card. */
    synchronized List<String> files() throws IOException {
        return mediaFiles().stream().map(MediaCard::rel).collect(Collectors.toList());
    }

    synchronized int count(boolean videos) throws IOException {
        return (int) mediaFiles().stream().filter(f -> isVideo(f) == videos).count();
    }

    /** Writes a new photo GOPRnnnn.JPG (a copy of the source card's first photo). */
    synchronized String addPhoto() throws IOException {
        return write(String.format(Locale.US, "GOPR%04d.JPG", nextNumber()), mTemplates.get("JPG"));
    }

    /** Writes a new video GOPRnnnn.MP4 with its .LRV and .THM, and the hilight tags taken while recording. */
    synchronized String addVideo(List<Integer> tags) throws IOException {
        String base = String.format(Locale.US, "GOPR%04d.", nextNumber());
        for (String ext : new String[] {"LRV", "THM"}) {
            if (mTemplates.containsKey(ext)) {
                write(base + ext, mTemplates.get(ext));
            }
        }
        String path = write(base + "MP4", mTemplates.get("MP4"));
        for (int t : tags) {
            addHilight(path, t);
        }
        return path;
    }

    /** Writes a new burst group Gggg0001.JPG..Gggg000n.JPG. */
    synchronized List<String> addBurst(int count) throws IOException {
        int group = 0;
        for (Path f : mediaFiles()) {
            Matcher g = GROUP.matcher(f.getFileName().toString());
            group = g.matches() ? Math.max(group, Integer.parseInt(g.group(1))) : group;
        }
        List<String> result = new ArrayList<String>();
        for (int i = 1; i <= count; i++) {
            result.add(write(String.format(Locale.US, "G%03d%04d.JPG", group + 1, i), mTemplates.get("JPG")));
        }
        return result;
    }

    synchronized List<Integer> hilights(String path) {
        return new ArrayList<Integer>(mHilights.getOrDefault(key(path), Collections.<Integer>emptyList()));
    }

    synchronized void addHilight(String path, int ms) {
        mHilights.computeIfAbsent(key(path), k -> new ArrayList<Integer>()).add(ms);
    }

    /** A small JPEG for the grid: a video's .THM (a chapter's is its first part's), or the photo scaled down. */
    byte[] thumbnail(String path) throws IOException {
        Path f = find(path);
        if (f == null || !isVideo(f)) {
            return f == null ? null : scaled(Files.readAllBytes(f), 160);
        }
        Matcher m = NUMBERED.matcher(f.getFileName().toString());
        Path thm = sibling(f, "THM") != null ? sibling(f, "THM")
                : m.matches() ? find(f.getParent().getFileName() + "/GOPR" + m.group(2) + ".THM") : null;
        return thm == null ? null : Files.readAllBytes(thm);
    }

    /** The screennail: the photo at up to 640 pixels wide; a video gets its thumbnail. */
    byte[] screennail(String path) throws IOException {
        Path f = find(path);
        return f == null || isVideo(f) ? thumbnail(path) : scaled(Files.readAllBytes(f), 640);
    }

    /** The video's length in seconds from its movie header (moov/mvhd), or -1. */
    double duration(String path) throws IOException {
        Path f = find(path);
        return f == null ? -1 : mvhdDuration(ByteBuffer.wrap(Files.readAllBytes(f)), 0, (int) Files.size(f));
    }

    private static double mvhdDuration(ByteBuffer b, int from, int to) {
        for (int pos = from; pos + 8 <= to; ) {
            long size = b.getInt(pos) & 0xffffffffL;
            int type = b.getInt(pos + 4);
            if (size < 8 || pos + size > to) {
                return -1;
            }
            if (type == 0x6d6f6f76) { // moov
                return mvhdDuration(b, pos + 8, (int) (pos + size));
            }
            if (type == 0x6d766864) { // mvhd: version 1 has 64-bit times
                boolean v1 = b.get(pos + 8) == 1;
                long scale = b.getInt(pos + (v1 ? 28 : 20)) & 0xffffffffL;
                long length = v1 ? b.getLong(pos + 32) : b.getInt(pos + 24) & 0xffffffffL;
                return scale == 0 ? -1 : (double) length / scale;
            }
            pos += size;
        }
        return -1;
    }

    private static byte[] scaled(byte[] jpeg, int maxWidth) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (src == null || src.getWidth() <= maxWidth) {
            return jpeg;
        }
        BufferedImage dst = new BufferedImage(maxWidth, Math.max(1, src.getHeight() * maxWidth / src.getWidth()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    private String write(String name, byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new IOException("no template on the source card for " + name);
        }
        List<Path> dirs = list(mDcim);
        Path dir = dirs.isEmpty() ? Files.createDirectories(mDcim.resolve("100GOPRO")) : dirs.get(dirs.size() - 1);
        return rel(Files.write(dir.resolve(name), bytes));
    }

    private int nextNumber() throws IOException {
        int max = 0;
        for (Path f : mediaFiles()) {
            Matcher m = NUMBERED.matcher(f.getFileName().toString());
            max = m.matches() ? Math.max(max, Integer.parseInt(m.group(2))) : max;
        }
        return max + 1;
    }

    private List<Path> mediaFiles() throws IOException {
        List<Path> result = new ArrayList<Path>();
        for (Path dir : list(mDcim)) {
            list(dir).stream().filter(MediaCard::isMedia).forEach(result::add);
        }
        return result;
    }

    private static boolean isMedia(Path f) {
        return f.getFileName().toString().toUpperCase(Locale.US).matches(".*\\.(JPG|MP4)");
    }

    private static boolean isVideo(Path f) {
        return f.getFileName().toString().toUpperCase(Locale.US).endsWith(".MP4");
    }

    private static String rel(Path f) {
        return f.getParent().getFileName() + "/" + f.getFileName();
    }

    private static String key(String path) {
        return String.valueOf(path).replaceFirst("^/+", "").toUpperCase(Locale.US);
    }

    private static Path sibling(Path f, String ext) throws IOException {
        String n = f.getFileName().toString();
        String name = n.substring(0, n.lastIndexOf('.') + 1) + ext;
        return list(f.getParent()).stream().filter(s -> s.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The entries of a folder, sorted; none for a missing folder or a plain file. */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }
}
