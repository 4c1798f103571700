/*
 * The replacement of the app's server for local runs and tests: a small HTTP server (JDK
 * HttpServer + Gson) that answers every call of shared/API.md from an in-memory state seeded from
 * the JSON files of a data directory (default stubs/server/data), and serves the files the app
 * fetches directly (images, HLS playlists and segments, speed-test file, update APK, text
 * documents, a VAST stand-in for ads). It calls no outside service.
 */
package ag.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int DEFAULT_PORT = 8724;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final Api api;

    private StubServer(int port, Path dataDir) throws IOException {
        state = new State(dataDir);
        api = new Api(state);
        // Listens on the loopback address only, so unlike the app's real server, which its clients
        // reach over the network, only programs on this machine can connect to it.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with the data files of dataDir. */
    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The state, for tests to change and inspect. */
    public State state() {
        return state;
    }

    /** Arguments: [port (default 8724)] [data dir (default stubs/server/data)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = start(port, dir);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + "/ (data " + dir.toAbsolutePath().normalize() + ")");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String rawPath = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            state.logRequest(method + " " + rawPath + (rawQuery != null ? "?" + rawQuery : ""));
            String path = rawPath.replaceAll("/+", "/").replaceAll("^/|/$", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
            Map<String, String> query = decode(rawQuery);
            if (!files(ex, method, path, query, base)) api(ex, method, path, query, base);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    GSON.toJson(Api.err(500, "Internal_error", String.valueOf(e)).json()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method, String path, Map<String, String> query, String base) throws IOException {
        Api.Req r = new Api.Req();
        r.method = method;
        r.seg = path.split("/");
        r.query = query;
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        int status = 200;
        JsonElement out;
        try {
            if (!body.isBlank()) {
                if (type.contains("json") || (!type.contains("form") && (body.trim().startsWith("{") || body.trim().startsWith("[")))) {
                    try {
                        r.json = JsonParser.parseString(body);
                    } catch (RuntimeException e) {
                        throw Api.err(400, "Invalid_json", "The body is not valid JSON");
                    }
                } else {
                    r.form = decode(body);
                }
            }
            synchronized (state) {
                out = api.handle(r);
            }
        } catch (Api.ApiError e) {
            status = e.status;
            out = e.json();
        }
        String json = GSON.toJson(out).replace("{base}", base);
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The files the app fetches directly; false when the path is an API call. */
    private boolean files(HttpExchange ex, String method, String path, Map<String, String> query, String base) throws IOException {
        String[] seg = path.split("/");
        switch (seg[0]) {
            // Every image path gets the same 16×9 grey PNG, whatever picture it names, where the
            // real server hands back the image that was asked for.
            case "img", "static" -> send(ex, 200, "image/png", Blobs.PNG);
            case "speedtest" -> sendPaced(ex, Blobs.speedTest());
            case "apk" -> send(ex, 200, "application/vnd.android.package-archive", Blobs.APK);
            case "media" -> {
                if (path.endsWith(".m3u8")) send(ex, 200, "application/vnd.apple.mpegurl", playlist(seg.length > 3 && seg[1].equals("vod") ? vodSeconds(seg[2], seg[3]) : 0, query).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "video/mp2t", path.endsWith("stream.ts") ? Blobs.liveTs(audio(seg)) : Blobs.TS);
            }
            case "docs" -> {
                String name = seg.length > 1 ? seg[1].replaceAll("\\.txt$", "") : "";
                JsonObject texts = state.misc.getAsJsonObject("texts");
                if (texts.has(name)) send(ex, 200, "text/plain; charset=utf-8", texts.get(name).getAsString().getBytes(StandardCharsets.UTF_8));
                else send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            case "ad" -> {
                if (path.endsWith("vast.xml")) send(ex, 200, "application/xml; charset=utf-8", vast(base).getBytes(StandardCharsets.UTF_8));
                else if (path.endsWith(".mp4")) send(ex, 200, "video/mp4", Blobs.MP4);
                else send(ex, 200, "text/plain", new byte[0]);
            }
            case "pay" -> send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Payment " + (seg.length > 1 ? seg[1] : "")
                    + "</h1><p>A local stand-in of the payment page. Nothing is charged here.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The audio languages of a channel's stream (media/live/{id}/...): its "_audio" list in channels.json, or none. */
    private java.util.List<String> audio(String[] seg) {
        java.util.List<String> out = new java.util.ArrayList<>();
        synchronized (state) {
            try {
                JsonObject ch = seg.length > 2 && seg[1].equals("live") ? state.channels.get(Integer.parseInt(seg[2])) : null;
                if (ch != null && ch.has("_audio")) for (JsonElement l : ch.getAsJsonArray("_audio")) out.add(l.getAsString());
            } catch (NumberFormatException e) {
                // not a channel
            }
        }
        return out;
    }

    /** The length of a video (episode "0") or of one of its episodes, in seconds; 0 when unknown. */
    private int vodSeconds(String video, String episode) {
        synchronized (state) {
            try {
                JsonObject v = state.videos.get(Integer.parseInt(video));
                if (v == null) return 0;
                if (!episode.equals("0") && v.has("episodes")) {
                    for (JsonElement e : v.getAsJsonArray("episodes")) {
                        if (e.getAsJsonObject().get("id").getAsString().equals(episode)) return e.getAsJsonObject().get("duration").getAsInt();
                    }
                }
                return v.get("duration").getAsInt();
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * 6-second segments: a live window of three (from ts for the archive), or a finished VOD list
     * to the end of the video (vodSeconds > 0), from the start or from ts, so a resume position
     * lies inside it.
     */
    private static String playlist(int vodSeconds, Map<String, String> query) {
        boolean vod = vodSeconds > 0;
        long start = System.currentTimeMillis() / 1000 - 18;
        try {
            if (query.containsKey("ts")) start = Long.parseLong(query.get("ts"));
        } catch (NumberFormatException ignored) {
            // live window
        }
        long seq = start / 6;
        if (vod) seq = query.containsKey("ts") ? Math.min(start, vodSeconds - 1) / 6 : 0;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        if (vod) sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        long count = vod ? Math.max(1, (vodSeconds + 5) / 6 - seq) : 3;
        for (long i = seq; i < seq + count; i++) sb.append("#EXTINF:6.0,\nseg-").append(i).append(".ts\n");
        if (vod) sb.append("#EXT-X-ENDLIST\n");
        return sb.toString();
    }

    /**
     * One inline ad as the app's XMLVastModels reads it: AdSystem as plain text (no attributes)
     * and a single Creative; the skipTime extension lets the ad be skipped after 2 s.
     */
    private static String vast(String base) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"3.0\">\n"
                + " <Ad id=\"stub-1\">\n"
                + "  <InLine>\n"
                + "   <AdSystem>stub</AdSystem>\n"
                + "   <AdTitle>Stand-in ad</AdTitle>\n"
                + "   <Impression id=\"i1\"><![CDATA[" + base + "ad/track?event=impression]]></Impression>\n"
                + "   <Creatives>\n"
                + "    <Creative id=\"c1\">\n"
                + "     <Linear>\n"
                + "      <Duration>00:00:10</Duration>\n"
                + "      <TrackingEvents>\n"
                + "       <Tracking event=\"start\"><![CDATA[" + base + "ad/track?event=start]]></Tracking>\n"
                + "       <Tracking event=\"complete\"><![CDATA[" + base + "ad/track?event=complete]]></Tracking>\n"
                + "      </TrackingEvents>\n"
                + "      <VideoClicks><ClickThrough id=\"ct1\"><![CDATA[" + base + "ad/track?event=click]]></ClickThrough></VideoClicks>\n"
                + "      <MediaFiles>\n"
                + "       <MediaFile id=\"m1\" delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\" bitrate=\"500\"><![CDATA["
                + base + "ad/media.mp4]]></MediaFile>\n"
                + "      </MediaFiles>\n"
                + "     </Linear>\n"
                + "    </Creative>\n"
                + "   </Creatives>\n"
                + "   <Extensions><Extension type=\"skipTime\"><![CDATA[00:00:02]]></Extension></Extensions>\n"
                + "  </InLine>\n"
                + " </Ad>\n"
                + "</VAST>\n";
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(unescape(k), unescape(v));
        }
        return m;
    }

    private static String unescape(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The speed-test file at about 50 Mbit/s, as a network would give it, so the client can time it. */
    private static void sendPaced(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            for (int off = 0; off < body.length; off += 64 * 1024) {
                os.write(body, off, Math.min(64 * 1024, body.length - off));
                os.flush();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
