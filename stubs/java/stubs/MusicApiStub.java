// Stand-in for the real music API (https://v.music.example/api), for this machine's runs and tests.
// A small loopback HTTP server written from the app's callers (ApiClient, FetchRequest, SearchRequest,
// RequestParams, PlayTrackTask, BackgroundTask kind 1, DownloadTask, AlbumArtCache). JDK only.
// Data: /stubs/songs.tsv, /stubs/composers.tsv, /stubs/releases.tsv on the class path.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class MusicApiStub {
    public static final int APK_SIZE = 200_000;
    public static final int AUDIO_SIZE = 4096;

    /** Delay before a search is answered, so a test can check that stale results are dropped. */
    public volatile long searchDelayMs = 0;

    /** When set, /api/version/player answers {"data": versionData} in place of the newest release. */
    public volatile String versionData = null;

    private final AtomicInteger failCount = new AtomicInteger();
    private final HttpServer server;
    private final ExecutorService executor;

    private final List<Map<String, String>> songs;                  // rows of songs.tsv
    private final Map<String, Map<String, String>> composers = new LinkedHashMap<>();
    private final List<Map<String, String>> releases;
    private final Map<String, Long> plays = new HashMap<>();        // song id -> plays, guarded by this
    private final Map<String, byte[]> files = new HashMap<>();      // "/files/..." -> bytes

    private MusicApiStub() throws IOException {
        songs = readTsv("songs.tsv");
        for (Map<String, String> c : readTsv("composers.tsv")) composers.put(c.get("id"), c);
        releases = readTsv("releases.tsv");
        for (Map<String, String> s : songs) {
            plays.put(s.get("id"), Long.parseLong(s.get("plays")));
            addFile(s.get("audioUrl"));
            addFile(s.get("coverUrl"));
            addFile(s.get("coverTallUrl"));
        }
        for (Map<String, String> c : composers.values()) addFile(c.get("avatarUrl"));
        for (Map<String, String> r : releases) addFile(r.get("apkUrl"));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static MusicApiStub start() {
        try {
            MusicApiStub stub = new MusicApiStub();
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The next n requests (any path) are answered with 500. */
    public void failNext(int n) {
        failCount.set(n);
    }

    // ---- request handling ----

    private static final Pattern COMPOSER = Pattern.compile("/api/music/composers/([^/]+)");
    private static final Pattern PLAY = Pattern.compile("/api/music/tracks/([^/]+)/play");
    private static final Comparator<Map<String, String>> NEWEST =
            Comparator.comparing((Map<String, String> s) -> s.get("createdAt")).reversed();

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (failCount.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                sendJson(ex, 500, "{\"error\":\"failure requested by the test\"}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            Matcher m;
            if (path.startsWith("/files/") && method.equals("GET")) {
                sendFile(ex, path);
            } else if (path.equals("/api/music/feed") && method.equals("GET")) {
                feed(ex, q);
            } else if (path.equals("/api/music/search") && method.equals("GET")) {
                search(ex, q);
            } else if (path.equals("/api/music/genres") && method.equals("GET")) {
                genres(ex);
            } else if ((m = COMPOSER.matcher(path)).matches() && method.equals("GET")) {
                composer(ex, m.group(1));
            } else if ((m = PLAY.matcher(path)).matches() && method.equals("POST")) {
                play(ex, m.group(1));
            } else if (path.equals("/api/version/player") && method.equals("GET")) {
                version(ex, q);
            } else {
                sendJson(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            sendJson(ex, 500, "{\"error\":" + str(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private void feed(HttpExchange ex, Map<String, String> q) throws IOException {
        String sort = q.getOrDefault("sort", "new");
        String genre = q.get("genre");
        Integer take = take(q);
        if (take == null || !(sort.equals("new") || sort.equals("popular"))) {
            sendJson(ex, 400, "{\"error\":\"bad sort or take\"}");
            return;
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> s : songs) {
            if (genre == null || genre.isEmpty() || s.get("genre").equals(genre)) out.add(s);
        }
        if (sort.equals("popular")) {
            out.sort(Comparator.comparingLong((Map<String, String> s) -> playsOf(s.get("id"))).reversed().thenComparing(NEWEST));
        } else {
            out.sort(NEWEST);
        }
        sendJson(ex, 200, "{\"data\":" + songArray(out, take) + "}");
    }

    private void search(HttpExchange ex, Map<String, String> q) throws IOException, InterruptedException {
        Integer take = take(q);
        if (take == null) {
            sendJson(ex, 400, "{\"error\":\"bad take\"}");
            return;
        }
        long delay = searchDelayMs;
        if (delay > 0) Thread.sleep(delay);
        String needle = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> s : songs) {
            String title = s.get("title").toLowerCase(Locale.ROOT);
            String name = composerName(s).toLowerCase(Locale.ROOT);
            if (title.contains(needle) || name.contains(needle)) out.add(s);
        }
        sendJson(ex, 200, "{\"data\":" + songArray(out, take) + "}");
    }

    private void genres(HttpExchange ex) throws IOException {
        Set<String> names = new LinkedHashSet<>();   // order of first appearance in songs.tsv
        for (Map<String, String> s : songs) names.add(s.get("genre"));
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (String g : names) {
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append(str(g));
        }
        sendJson(ex, 200, sb.append("]}").toString());
    }

    private void composer(HttpExchange ex, String id) throws IOException {
        Map<String, String> c = composers.get(id);
        if (c == null) {
            sendJson(ex, 404, "{\"error\":\"no such composer\"}");
            return;
        }
        List<Map<String, String>> own = new ArrayList<>();
        long total = 0;
        for (Map<String, String> s : songs) {
            if (s.get("composerId").equals(id)) {
                own.add(s);
                total += playsOf(s.get("id"));
            }
        }
        own.sort(NEWEST);
        String body = "{\"data\":{"
                + "\"userId\":" + str(id)
                + ",\"name\":" + str(c.get("name"))
                + ",\"avatarUrl\":" + str(c.get("avatarUrl"))
                + ",\"about\":" + str(c.get("about"))
                + ",\"tracks\":" + own.size()
                + ",\"plays\":" + total
                + ",\"songs\":" + songArray(own, own.size())
                + "}}";
        sendJson(ex, 200, body);
    }

    private void play(HttpExchange ex, String id) throws IOException {
        long now;
        synchronized (this) {
            Long n = plays.get(id);
            if (n == null) {
                now = -1;
            } else {
                now = n + 1;
                plays.put(id, now);
            }
        }
        if (now < 0) {
            sendJson(ex, 404, "{\"error\":\"no such track\"}");
        } else {
            sendJson(ex, 200, "{\"data\":{\"id\":" + str(id) + ",\"plays\":" + now + "}}");
        }
    }

    private void version(HttpExchange ex, Map<String, String> q) throws IOException {
        String data = versionData;
        if (data != null) {
            sendJson(ex, 200, "{\"data\":" + data + "}");
            return;
        }
        Map<String, String> newest = null;
        for (Map<String, String> r : releases) {
            if (newest == null || compareVersions(r.get("version"), newest.get("version")) > 0) newest = r;
        }
        if (newest == null) {
            sendJson(ex, 404, "{\"error\":\"no release\"}");
            return;
        }
        String body = "{\"data\":{"
                + "\"app\":\"player\""
                + ",\"version\":" + str(newest.get("version"))
                + ",\"apkUrl\":" + str(newest.get("apkUrl"))
                + ",\"storeUrl\":" + str(newest.get("storeUrl"))
                + ",\"flavor\":" + str(q.getOrDefault("flavor", "site"))
                + ",\"releaseNotes\":" + str(newest.get("releaseNotes").replace("\\n", "\n"))
                + ",\"required\":" + Boolean.parseBoolean(newest.get("required"))
                + "}}";
        sendJson(ex, 200, body);
    }

    /** Serves generated bytes; a "Range: bytes=N-" header gives 206 with the tail from N. */
    private void sendFile(HttpExchange ex, String path) throws IOException {
        byte[] data = files.get(path);
        if (data == null) {
            sendJson(ex, 404, "{\"error\":\"no such file\"}");
            return;
        }
        String type = path.endsWith(".png") ? "image/png"
                : path.endsWith(".mp3") ? "audio/mpeg"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            long n = Long.parseLong(range.substring(6, range.length() - 1));
            if (n >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            from = (int) n;
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.sendResponseHeaders(code, data.length - from);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, from, data.length - from);
        }
    }

    // ---- helpers ----

    /** Plays counted for a song id, with the reports received (tests read it). */
    public synchronized long playsOf(String id) {
        return plays.get(id);
    }

    private String composerName(Map<String, String> song) {
        Map<String, String> c = composers.get(song.get("composerId"));
        return c == null ? "" : c.get("name");
    }

    /** "take" as a non-negative int, 100 when absent, null when malformed. */
    private static Integer take(Map<String, String> q) {
        try {
            int n = Integer.parseInt(q.getOrDefault("take", "100"));
            return n < 0 ? null : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String songArray(List<Map<String, String>> list, int take) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size() && i < take; i++) {
            Map<String, String> s = list.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"id\":").append(str(s.get("id")))
                    .append(",\"title\":").append(str(s.get("title")))
                    .append(",\"composerName\":").append(str(composerName(s)))
                    .append(",\"composerId\":").append(str(s.get("composerId")))
                    .append(",\"genre\":").append(str(s.get("genre")))
                    .append(",\"audioUrl\":").append(str(s.get("audioUrl")))
                    .append(",\"coverUrl\":").append(str(s.get("coverUrl")))
                    .append(",\"coverTallUrl\":").append(str(s.get("coverTallUrl")))
                    .append(",\"durationMs\":").append(Long.parseLong(s.get("durationMs")))
                    .append(",\"plays\":").append(playsOf(s.get("id")))
                    .append(",\"createdAt\":").append(str(s.get("createdAt")))
                    .append('}');
        }
        return sb.append(']').toString();
    }

    /** A JSON string literal. */
    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static void sendJson(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Numeric comparison of dotted versions, e.g. "9.10" > "9.9". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int r = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != r) return Integer.compare(p, r);
        }
        return 0;
    }

    /** Reads a tab-separated file with a header line; lines starting with '#' are comments. */
    private static List<Map<String, String>> readTsv(String name) throws IOException {
        InputStream in = MusicApiStub.class.getResourceAsStream("/stubs/" + name);
        if (in == null) throw new IOException("missing resource /stubs/" + name);
        List<Map<String, String>> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] header = null;
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
                rows.add(row);
            }
        }
        return rows;
    }

    private void addFile(String url) throws IOException {
        if (url == null || !url.startsWith("/files/") || files.containsKey(url)) return;
        if (url.endsWith(".png")) {
            files.put(url, png(url));
        } else if (url.endsWith(".apk")) {
            files.put(url, bytes(APK_SIZE, url.hashCode()));
        } else {
            files.put(url, bytes(AUDIO_SIZE, url.hashCode()));
        }
    }

    /** A 64x64 PNG of one colour chosen from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Deterministic pseudo-random bytes. */
    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        int x = seed | 1;
        for (int i = 0; i < size; i++) {
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            b[i] = (byte) x;
        }
        return b;
    }
}
