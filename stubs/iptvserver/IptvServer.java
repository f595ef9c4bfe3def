/*
 * Stand-in for the IPTV provider that the app's users type into it: an Xtream Codes style panel
 * (player_api.php, get.php m3u_plus, xmltv.php, /live/ /movie/ /series/ /timeshift/ stream URLs),
 * a plain M3U host with a short-link redirect, and the portal list (mmm.json) the server spinner reads.
 * It is not part of the app: a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver),
 * started by the README's start command (AppStart) and by tests, answering from the data files beside
 * it: data/<set>/ (a file missing from a set is taken from data/default/) and the tiny media in media/.
 * A /live/ stream never ends, as a provider's channel: the clip again and again with running timestamps (TS), or a
 * sliding window of segments (HLS). Catch-up and films end with their files.
 * System properties: iptv.port (default: a free port), iptv.data (data set, default "default"),
 * iptv.root (this folder, default stubs/iptvserver), iptv.log=true (print each request).
 * GET /admin/data?set=NAME switches the data set.
 * GET /app/version.json answers the app's latest release (data/<set>/app_version.json), which the
 * settings' "app version" section reads when its server setting points here.
 */
package iptvserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Each request on the loopback address goes to handle, which picks a reply by path and query.
 * Every reply reads its JSON files again through data and dataFile, so a set switched by useData
 * or /admin/data applies from the next request, and the placeholder {base} in them becomes the
 * Host the client used. The panel's lists are built from those files, with fixed fields filled in
 * by common. The M3U, XMLTV and stream routes reuse the same builders. Each playable URL resolves
 * to one of the few files under media, whatever channel, film or episode it names.
 */
public final class IptvServer {
    private static final Pattern PROGRAMME = Pattern.compile("(?s)[ \\t]*<programme .*?</programme>\\s*");
    private static final Pattern HHMM = Pattern.compile("(start|stop)=\"(\\d\\d)(\\d\\d)\"");
    private static final Pattern IN_MINUTES = Pattern.compile("(start|stop)=\"([+-]\\d+)\"");

    private final HttpServer http;
    private final Path root;
    private volatile String dataSet;
    private final long started = System.currentTimeMillis();
    private volatile long delayMs;

    public IptvServer(int port, Path root, String dataSet) throws IOException {
        this.root = root;
        this.dataSet = dataSet;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "iptvserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts a server as the system properties say (see the top of this file). */
    public static IptvServer start() throws IOException {
        return new IptvServer(Integer.getInteger("iptv.port", 0),
                Paths.get(System.getProperty("iptv.root", "stubs/iptvserver")),
                System.getProperty("iptv.data", "default"));
    }

    /** The address a user types into the app, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Switches to another folder of data/ (e.g. "update": a film added, a channel renamed). */
    public void useData(String set) {
        dataSet = set;
    }

    /** Each answer waits this long first, as a slow provider's (0: at once). */
    public void answerAfter(long ms) {
        delayMs = ms;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(delayMs);
            String path = ex.getRequestURI().getPath();
            if (Boolean.getBoolean("iptv.log")) {
                System.out.println("iptvserver: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : url();
            if (path.equals("/player_api.php")) {
                playerApi(ex, q, base);
            } else if (path.equals("/get.php")) {
                JsonObject account = account(q.get("username"), q.get("password"));
                if (account == null) {
                    text(ex, 401, "text/plain", "");
                } else {
                    text(ex, 200, "audio/x-mpegurl", m3u(base, q.get("username"), q.get("password"),
                            q.getOrDefault("type", "m3u_plus"), q.getOrDefault("output", "ts")));
                }
            } else if (path.equals("/playlist.m3u")) {
                // This route needs no credentials, unlike get.php. It always lists the first
                // account in accounts.json, which is also where the /s/ short link redirects.
                JsonObject first = data("accounts.json").getAsJsonArray("accounts").get(0).getAsJsonObject();
                text(ex, 200, "audio/x-mpegurl", m3u(base, str(first, "username"), str(first, "password"), "m3u_plus", "ts"));
            } else if (path.startsWith("/s/")) {
                ex.getResponseHeaders().add("Location", base + "/playlist.m3u");
                text(ex, 302, "text/plain", "");
            } else if (path.equals("/xmltv.php") || path.equals("/epg.xml") || path.equals("/epg.xml.gz")) {
                if (path.equals("/xmltv.php") && account(q.get("username"), q.get("password")) == null) {
                    text(ex, 401, "text/plain", "");
                } else {
                    xmltv(ex, base, path.endsWith(".gz") || q.containsKey("gzip"));
                }
            } else if (path.equals("/mmm.json")) {
                text(ex, 200, "application/json", data("portals.json").toString().replace("{base}", base));
            } else if (path.equals("/app/version.json")) {
                text(ex, 200, "application/json", data("app_version.json").toString().replace("{base}", base));
            } else if (path.equals("/admin/data")) {
                dataSet = q.getOrDefault("set", "default");
                text(ex, 200, "text/plain", dataSet);
            } else if (path.startsWith("/hls/live/")) {
                liveSegment(ex, Long.parseLong(path.substring(10).replaceAll("\\D", "")));
            } else if (path.startsWith("/hls/")) {
                file(ex, root.resolve("media").resolve(path.substring(5).replaceAll("[^A-Za-z0-9.]", "")));
            } else if (path.startsWith("/img/")) {
                file(ex, root.resolve("media/logo.png"));
            } else if (path.equals("/streaming/timeshift.php")) {
                timeshift(ex, base, q.get("username"), q.get("password"), new String[] {q.get("stream")},
                        q.getOrDefault("output", "ts"));
            } else {
                stream(ex, base, path, q);
            }
        } catch (Exception e) {
            // Any failure, from a missing data file to a non-numeric segment number, is answered
            // as 500 with the exception's text.
            text(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- player_api.php

    private void playerApi(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        JsonObject account = account(q.get("username"), q.get("password"));
        if (account == null) {
            // As the panels do: auth 0, and HTTP 401.
            text(ex, 401, "application/json", "{\"user_info\":{\"auth\":0}}");
            return;
        }
        String action = q.getOrDefault("action", "");
        String category = q.get("category_id");
        JsonElement answer;
        switch (action) {
            case "":
                answer = accountInfo(account, ex.getLocalAddress().getPort());
                break;
            case "get_live_categories":
                answer = categories("live.json");
                break;
            case "get_vod_categories":
                answer = categories("vod.json");
                break;
            case "get_series_categories":
                answer = categories("series.json");
                break;
            case "get_live_streams":
                answer = filter(liveStreams(), category);
                break;
            case "get_vod_streams":
                answer = filter(vodStreams(), category);
                break;
            case "get_series":
                answer = filter(seriesList(), category);
                break;
            case "get_series_info":
                answer = seriesInfo(q.get("series_id"));
                break;
            case "get_vod_info":
                answer = vodInfo(q.get("vod_id"));
                break;
            default:
                answer = new JsonArray();
        }
        text(ex, 200, "application/json", answer.toString().replace("{base}", base));
    }

    private JsonObject accountInfo(JsonObject account, int port) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject user = new JsonObject();
        user.addProperty("username", str(account, "username"));
        user.addProperty("password", str(account, "password"));
        user.addProperty("message", "");
        user.addProperty("auth", 1);
        user.addProperty("status", str(account, "status"));
        user.addProperty("exp_date", String.valueOf(now + account.get("exp_days").getAsLong() * 86400));
        user.addProperty("is_trial", "0");
        user.addProperty("active_cons", "0");
        user.addProperty("created_at", String.valueOf(now - 30 * 86400));
        user.addProperty("max_connections", "1");
        JsonArray formats = new JsonArray();
        formats.add("m3u8");
        formats.add("ts");
        user.add("allowed_output_formats", formats);
        JsonObject server = new JsonObject();
        server.addProperty("url", "127.0.0.1");
        server.addProperty("port", String.valueOf(port));
        server.addProperty("https_port", "");
        server.addProperty("server_protocol", "http");
        server.addProperty("rtmp_port", "");
        server.addProperty("timezone", "UTC");
        server.addProperty("timestamp_now", now);
        server.addProperty("time_now", utc("yyyy-MM-dd HH:mm:ss").format(new Date(now * 1000)));
        JsonObject info = new JsonObject();
        info.add("user_info", user);
        info.add("server_info", server);
        return info;
    }

    private JsonObject account(String username, String password) throws IOException {
        for (JsonElement e : data("accounts.json").getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "username").equals(username) && str(a, "password").equals(password)) {
                return a;
            }
        }
        return null;
    }

    private JsonArray categories(String file) throws IOException {
        JsonArray list = data(file).getAsJsonArray("categories");
        for (JsonElement e : list) {
            e.getAsJsonObject().addProperty("parent_id", 0);
        }
        return list;
    }

    private static JsonArray filter(JsonArray items, String category) {
        if (category == null || category.isEmpty()) {
            return items;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            if (category.equals(str(e.getAsJsonObject(), "category_id"))) {
                out.add(e);
            }
        }
        return out;
    }

    /** The fields every panel list item carries, filled in where the data file leaves them out. */
    private static void common(JsonObject item, int num, String id, String type) {
        item.addProperty("num", num);
        if (type != null) {
            item.addProperty("stream_type", type);
        }
        if (!item.has("stream_icon")) {
            item.addProperty("stream_icon", "{base}/img/" + id + ".png");
        }
        // Every item gets this same fixed added time, and is_adult is always 0; both overwrite
        // whatever the data file holds.
        item.addProperty("added", "1700000000");
        item.addProperty("is_adult", 0);
        JsonArray ids = new JsonArray();
        ids.add(Integer.parseInt(str(item, "category_id")));
        item.add("category_ids", ids);
        item.addProperty("custom_sid", "");
        item.addProperty("direct_source", "");
    }

    private JsonArray liveStreams() throws IOException {
        JsonArray list = data("live.json").getAsJsonArray("streams");
        int num = 0;
        for (JsonElement e : list) {
            JsonObject s = e.getAsJsonObject();
            common(s, ++num, str(s, "stream_id"), "live");
            if (!s.has("tv_archive")) {
                s.addProperty("tv_archive", 0);
                s.addProperty("tv_archive_duration", 0);
            }
            s.addProperty("thumbnail", "");
        }
        return list;
    }

    private JsonArray vodStreams() throws IOException {
        JsonArray list = data("vod.json").getAsJsonArray("streams");
        int num = 0;
        for (JsonElement e : list) {
            JsonObject s = e.getAsJsonObject();
            s.remove("info");
            common(s, ++num, str(s, "stream_id"), "movie");
            s.addProperty("rating_5based", Math.round(Double.parseDouble(str(s, "rating")) * 5) / 10.0);
            if (!s.has("container_extension")) {
                s.addProperty("container_extension", "mp4");
            }
        }
        return list;
    }

    private JsonObject vodInfo(String id) throws IOException {
        for (JsonElement e : data("vod.json").getAsJsonArray("streams")) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "stream_id").equals(id)) {
                JsonObject info = s.remove("info").getAsJsonObject();
                long secs = info.get("duration_secs").getAsLong();
                info.addProperty("duration", String.format(Locale.ROOT, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60));
                info.addProperty("movie_image", "{base}/img/" + id + ".png");
                info.add("backdrop_path", new JsonArray());
                info.addProperty("youtube_trailer", "");
                info.addProperty("tmdb_id", "");
                info.addProperty("rating", str(s, "rating"));
                info.addProperty("name", str(s, "name"));
                // A fixed bitrate, the same for every film.
                info.addProperty("bitrate", 96);
                common(s, 1, id, null);
                s.remove("stream_icon");
                s.remove("num");
                if (!s.has("container_extension")) {
                    s.addProperty("container_extension", "mp4");
                }
                JsonObject answer = new JsonObject();
                answer.add("info", info);
                answer.add("movie_data", s);
                return answer;
            }
        }
        return new JsonObject();
    }

    private JsonArray seriesList() throws IOException {
        JsonArray list = data("series.json").getAsJsonArray("series");
        int num = 0;
        for (JsonElement e : list) {
            seriesFields(e.getAsJsonObject(), ++num).remove("seasons");
        }
        return list;
    }

    private static JsonObject seriesFields(JsonObject s, int num) {
        common(s, num, str(s, "series_id"), null);
        s.add("cover", s.remove("stream_icon"));
        s.addProperty("release_date", str(s, "releaseDate"));
        s.addProperty("last_modified", "1700000000");
        s.addProperty("rating_5based", Math.round(Double.parseDouble(str(s, "rating")) * 5) / 10.0);
        s.add("backdrop_path", new JsonArray());
        s.addProperty("youtube_trailer", "");
        return s;
    }

    private JsonObject seriesInfo(String id) throws IOException {
        for (JsonElement e : data("series.json").getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            if (!str(s, "series_id").equals(id)) {
                continue;
            }
            JsonArray seasonsIn = seriesFields(s, 1).remove("seasons").getAsJsonArray();
            JsonArray seasons = new JsonArray();
            JsonObject episodes = new JsonObject();
            for (JsonElement se : seasonsIn) {
                JsonObject season = se.getAsJsonObject();
                int n = season.get("season_number").getAsInt();
                JsonArray eps = season.getAsJsonArray("episodes");
                JsonObject meta = new JsonObject();
                meta.addProperty("air_date", str(s, "releaseDate"));
                meta.addProperty("episode_count", eps.size());
                meta.addProperty("id", n);
                meta.addProperty("name", "Season " + n);
                meta.addProperty("overview", "");
                meta.addProperty("season_number", n);
                meta.addProperty("cover", str(s, "cover"));
                seasons.add(meta);
                int num = 0;
                for (JsonElement ee : eps) {
                    JsonObject ep = ee.getAsJsonObject();
                    num++;
                    String title = String.format(Locale.ROOT, "%s - S%02dE%02d - %s", str(s, "name"), n, num, str(ep, "title"));
                    JsonObject info = new JsonObject();
                    info.addProperty("movie_image", "{base}/img/" + str(ep, "id") + ".png");
                    info.addProperty("plot", str(ep, "title") + ", episode " + num + " of season " + n + ".");
                    // Each episode's length is fixed at two seconds whatever the data file says,
                    // and its plot is made up from its title, number and season.
                    info.addProperty("duration_secs", 2);
                    info.addProperty("duration", "00:00:02");
                    info.addProperty("releasedate", str(s, "releaseDate"));
                    info.addProperty("rating", str(s, "rating"));
                    info.addProperty("season", n);
                    ep.addProperty("episode_num", num);
                    ep.addProperty("title", title);
                    if (!ep.has("container_extension")) {
                        ep.addProperty("container_extension", "mp4");
                    }
                    ep.add("info", info);
                    ep.addProperty("custom_sid", "");
                    ep.addProperty("added", "1700000000");
                    ep.addProperty("season", n);
                    ep.addProperty("direct_source", "");
                }
                episodes.add(String.valueOf(n), eps);
            }
            JsonObject answer = new JsonObject();
            answer.add("seasons", seasons);
            answer.add("info", s);
            answer.add("episodes", episodes);
            return answer;
        }
        return new JsonObject();
    }

    // ---- M3U and XMLTV

    private String m3u(String base, String user, String pass, String type, String output) throws IOException {
        boolean plus = !"m3u".equals(type);
        String liveExt = output.equals("m3u8") || output.equals("hls") ? "m3u8" : "ts";
        String creds = user + "/" + pass + "/";
        StringBuilder out = new StringBuilder("#EXTM3U");
        if (plus) {
            out.append(" url-tvg=\"").append(base).append("/xmltv.php?username=").append(user)
                    .append("&password=").append(pass).append('"');
        }
        out.append('\n');
        Map<String, String> groups = groupNames();
        for (JsonElement e : liveStreams()) {
            JsonObject s = e.getAsJsonObject();
            String extra = s.get("tv_archive").getAsInt() == 1
                    ? " catchup=\"xc\" catchup-days=\"" + str(s, "tv_archive_duration") + "\"" : "";
            entry(out, plus, str(s, "name"), str(s, "epg_channel_id"), str(s, "stream_icon"),
                    groups.get(str(s, "category_id")), extra,
                    base + "/live/" + creds + str(s, "stream_id") + "." + liveExt);
        }
        for (JsonElement e : vodStreams()) {
            JsonObject s = e.getAsJsonObject();
            entry(out, plus, str(s, "name"), "", str(s, "stream_icon"), groups.get(str(s, "category_id")), "",
                    base + "/movie/" + creds + str(s, "stream_id") + "." + str(s, "container_extension"));
        }
        for (JsonElement e : seriesList()) {
            JsonObject info = seriesInfo(str(e.getAsJsonObject(), "series_id"));
            JsonObject series = info.getAsJsonObject("info");
            for (Map.Entry<String, JsonElement> season : info.getAsJsonObject("episodes").entrySet()) {
                for (JsonElement ee : season.getValue().getAsJsonArray()) {
                    JsonObject ep = ee.getAsJsonObject();
                    String name = String.format(Locale.ROOT, "%s S%02d E%02d", str(series, "name"),
                            Integer.parseInt(season.getKey()), ep.get("episode_num").getAsInt());
                    entry(out, plus, name, "", str(series, "cover"), groups.get(str(series, "category_id")), "",
                            base + "/series/" + creds + str(ep, "id") + "." + str(ep, "container_extension"));
                }
            }
        }
        return out.toString().replace("{base}", base);
    }

    private static void entry(StringBuilder out, boolean plus, String name, String tvgId, String logo,
                              String group, String extra, String url) {
        out.append("#EXTINF:-1");
        if (plus) {
            out.append(" tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"")
                    .append(logo).append("\" group-title=\"").append(group).append('"').append(extra);
        }
        out.append(',').append(name).append('\n').append(url).append('\n');
    }

    private Map<String, String> groupNames() throws IOException {
        Map<String, String> names = new HashMap<>();
        for (String file : new String[] {"live.json", "vod.json", "series.json"}) {
            for (JsonElement e : data(file).getAsJsonArray("categories")) {
                names.put(str(e.getAsJsonObject(), "category_id"), str(e.getAsJsonObject(), "category_name"));
            }
        }
        return names;
    }

    /** The template's day of programmes, repeated from yesterday to two days ahead (UTC). */
    private void xmltv(HttpExchange ex, String base, boolean gzipFile) throws IOException {
        String template = new String(Files.readAllBytes(dataFile("guide.xml")), StandardCharsets.UTF_8);
        Matcher m = PROGRAMME.matcher(template);
        StringBuilder programmes = new StringBuilder();
        StringBuilder relative = new StringBuilder();
        int first = -1;
        int last = -1;
        while (m.find()) {
            if (first < 0) {
                first = m.start();
            }
            last = m.end();
            (IN_MINUTES.matcher(m.group()).find() ? relative : programmes).append(m.group());
        }
        long today = System.currentTimeMillis() / 86400000L * 86400000L;
        SimpleDateFormat day = utc("yyyyMMdd");
        StringBuilder guide = new StringBuilder(template.substring(0, first));
        // Every day from yesterday to two days ahead carries the same programmes at the same
        // hours, unlike a real guide.
        for (int d = -1; d <= 2; d++) {
            String date = day.format(new Date(today + d * 86400000L));
            String next = day.format(new Date(today + (d + 1) * 86400000L));
            Matcher t = HHMM.matcher(programmes);
            StringBuffer sb = new StringBuffer();
            while (t.find()) {
                boolean midnight = t.group(2).equals("24");
                t.appendReplacement(sb, t.group(1) + "=\"" + (midnight ? next + "00" : date + t.group(2))
                        + t.group(3) + "00 +0000\"");
            }
            t.appendTail(sb);
            guide.append(sb);
        }
        // start="+5": minutes from now (to the minute), once.
        long minute = System.currentTimeMillis() / 60000L * 60000L;
        Matcher r = IN_MINUTES.matcher(relative);
        StringBuffer sb = new StringBuffer();
        while (r.find()) {
            r.appendReplacement(sb, r.group(1) + "=\"" + utc("yyyyMMddHHmmss").format(new Date(minute
                    + Long.parseLong(r.group(2)) * 60000L)) + " +0000\"");
        }
        r.appendTail(sb);
        guide.append(sb);
        guide.append(template.substring(last));
        byte[] body = guide.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (gzipFile || (accept != null && accept.contains("gzip"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            if (!gzipFile) {
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
            }
        }
        send(ex, 200, gzipFile ? "application/gzip" : "application/xml", body, 0, body.length);
    }

    // ---- streams

    /** /live|movie|series/USER/PASS/ID.EXT, and path-style /timeshift/USER/PASS/.../ID(.EXT) */
    private void stream(HttpExchange ex, String base, String path, Map<String, String> q) throws IOException {
        String[] parts = path.substring(1).split("/");
        if (parts.length < 4) {
            text(ex, 404, "text/plain", "not found");
            return;
        }
        if (parts[0].equals("timeshift")) {
            String[] rest = java.util.Arrays.copyOfRange(parts, 3, parts.length);
            String last = rest[rest.length - 1];
            timeshift(ex, base, parts[1], parts[2], rest, last.contains(".") ? last.substring(last.indexOf('.') + 1)
                    : q.getOrDefault("output", "ts"));
            return;
        }
        if (account(parts[1], parts[2]) == null) {
            text(ex, 401, "text/plain", "");
            return;
        }
        String file = parts[parts.length - 1];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "ts" : file.substring(dot + 1);
        boolean known;
        switch (parts[0]) {
            case "live":
                known = find(liveStreams(), "stream_id", id) != null;
                break;
            case "movie":
                JsonObject movie = find(vodStreams(), "stream_id", id);
                known = movie != null;
                // A provider keeps one file per film: it answers whatever extension the URL names (HLS aside).
                ext = known && !ext.equals("m3u8") ? str(movie, "container_extension") : ext;
                break;
            case "series":
                known = path.matches(".*/\\d+\\.\\w+") && episodeExists(id);
                break;
            default:
                known = false;
        }
        // The id only decides between 404 and an answer. Every known live channel gets the same
        // looped clip, and every film or episode gets the same media file chosen by its extension,
        // where a provider would serve that item's own stream.
        if (!known) {
            text(ex, 404, "text/plain", "not found");
        } else if (parts[0].equals("live")) {
            live(ex, base, ext);
        } else {
            media(ex, base, ext);
        }
    }

    /**
     * A live channel never ends. As TS: the clip again and again, its timestamps and continuity counters running on,
     * paced to about real time, until the client leaves. As HLS: a sliding window of the last three one-second
     * segments (seg0 and seg1 in turn, moved on the same way), without an end.
     */
    private void live(HttpExchange ex, String base, String ext) throws IOException {
        if (ext.equals("m3u8") || ext.equals("hls")) {
            // The window counts seconds since this server started, so every channel shows the same
            // numbers. For example, 3 seconds after start it lists segments 3, 4 and 5 with
            // MEDIA-SEQUENCE 3.
            long next = (System.currentTimeMillis() - started) / 1000 + 3;
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(next - 3).append('\n');
            for (long n = next - 3; n < next; n++) {
                list.append("#EXTINF:1.000000,\n").append(base).append("/hls/live/").append(n).append(".ts\n");
            }
            text(ex, 200, "application/vnd.apple.mpegurl", list.toString());
            return;
        }
        byte[] clip = Files.readAllBytes(root.resolve("media/clip.ts"));
        ex.getResponseHeaders().add("Content-Type", "video/mp2t");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        // Each viewer gets its own loop, starting from the clip's first timestamps however long
        // the server has run, so two clients of one channel never share a position.
        int[] counters = new int[8192];
        long span = shift(clip.clone(), 0, new int[8192]);
        long start = System.currentTimeMillis();
        try (OutputStream out = ex.getResponseBody()) {
            for (long loop = 0; ; loop++) {
                byte[] part = clip.clone();
                shift(part, loop * span, counters);
                out.write(part);
                out.flush();
                // Two clips ahead of the clock, as a provider's buffer.
                long ahead = start + (loop - 1) * span / 90 - System.currentTimeMillis();
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException left) {
            // the client closed the stream
        }
    }

    /** Segment n of the live HLS window: seg0 or seg1, moved on by the clips played before it. */
    private void liveSegment(HttpExchange ex, long n) throws IOException {
        // Any number is served, with no check of channel or credentials. n only picks seg0 (even)
        // or seg1 (odd) and moves its timestamps on by n/2 clip lengths; for example, n 5 gives
        // seg1 moved on by two clips.
        byte[] segment = Files.readAllBytes(root.resolve("media/seg" + n % 2 + ".ts"));
        shift(segment, n / 2 * shift(Files.readAllBytes(root.resolve("media/clip.ts")), 0, new int[8192]),
                new int[8192]);
        send(ex, 200, "video/mp2t", segment, 0, segment.length);
    }

    /**
     * Moves every PTS, DTS and PCR of the MPEG-TS packets in ts on by shift (90 kHz ticks) and numbers each PID's
     * payload packets on from counters. Returns the time the packets' PES cover: from the first PTS to the end of the
     * stream that ends first (its last PTS plus the step before it), so that a clip played again follows on without a
     * gap in that stream and with a short overlap in the others.
     */
    private static long shift(byte[] ts, long shift, int[] counters) {
        Map<Integer, Long> lastPts = new HashMap<>();
        Map<Integer, Long> ends = new HashMap<>();
        long first = Long.MAX_VALUE;
        long end = Long.MAX_VALUE;
        for (int p = 0; p + 188 <= ts.length; p += 188) {
            int pid = (ts[p + 1] & 0x1f) << 8 | ts[p + 2] & 0xff;
            int control = ts[p + 3] >> 4 & 3;
            // A packet without payload repeats the counter of the one before.
            int counter = (control & 1) != 0 ? counters[pid]++ : counters[pid] - 1;
            ts[p + 3] = (byte) (ts[p + 3] & 0xf0 | counter & 0xf);
            int payload = p + 4;
            if ((control & 2) != 0) {
                if ((ts[p + 4] & 0xff) > 0 && (ts[p + 5] & 0x10) != 0) {
                    long pcr = (ts[p + 6] & 0xffL) << 25 | (ts[p + 7] & 0xff) << 17 | (ts[p + 8] & 0xff) << 9
                            | (ts[p + 9] & 0xff) << 1 | (ts[p + 10] & 0xff) >> 7;
                    pcr = pcr + shift & 0x1ffffffffL;
                    ts[p + 6] = (byte) (pcr >> 25);
                    ts[p + 7] = (byte) (pcr >> 17);
                    ts[p + 8] = (byte) (pcr >> 9);
                    ts[p + 9] = (byte) (pcr >> 1);
                    ts[p + 10] = (byte) (ts[p + 10] & 0x7f | (pcr & 1) << 7);
                }
                payload = p + 5 + (ts[p + 4] & 0xff);
            }
            if ((ts[p + 1] & 0x40) != 0 && (control & 1) != 0 && payload + 19 <= p + 188 && ts[payload] == 0
                    && ts[payload + 1] == 0 && ts[payload + 2] == 1 && (ts[payload + 7] & 0x80) != 0) {
                long pts = timestamp(ts, payload + 9, shift);
                if ((ts[payload + 7] & 0x40) != 0) {
                    timestamp(ts, payload + 14, shift);
                }
                Long before = lastPts.put(pid, pts);
                ends.put(pid, before == null ? pts : pts + pts - before);
                first = Math.min(first, pts);
            }
        }
        for (long streamEnd : ends.values()) {
            end = Math.min(end, streamEnd);
        }
        return end - first;
    }

    /** Adds shift to the 33-bit PES timestamp at at and returns the timestamp as it was. */
    private static long timestamp(byte[] ts, int at, long shift) {
        long t = (ts[at] >> 1 & 7L) << 30 | (ts[at + 1] & 0xff) << 22 | (ts[at + 2] & 0xff) >> 1 << 15
                | (ts[at + 3] & 0xff) << 7 | (ts[at + 4] & 0xff) >> 1;
        long moved = t + shift & 0x1ffffffffL;
        ts[at] = (byte) (ts[at] & 0xf1 | moved >> 29 & 0x0e);
        ts[at + 1] = (byte) (moved >> 22);
        ts[at + 2] = (byte) (moved >> 14 | 1);
        ts[at + 3] = (byte) (moved >> 7);
        ts[at + 4] = (byte) (moved << 1 | 1);
        return t;
    }

    /** Catch-up of a channel with tv_archive 1; any of the given segments may be the stream id. */
    private void timeshift(HttpExchange ex, String base, String user, String pass, String[] segments, String ext)
            throws IOException {
        if (account(user, pass) == null) {
            text(ex, 401, "text/plain", "");
            return;
        }
        // Only the channel is looked up. The requested start and duration are never read, so any
        // catch-up of an archived channel plays the media file for its extension from the
        // beginning.
        for (String segment : segments) {
            String id = segment == null ? "" : segment.replaceAll("\\..*", "");
            JsonObject channel = find(liveStreams(), "stream_id", id);
            if (channel != null && channel.get("tv_archive").getAsInt() == 1) {
                media(ex, base, ext);
                return;
            }
        }
        text(ex, 404, "text/plain", "no archive");
    }

    private boolean episodeExists(String id) throws IOException {
        for (JsonElement e : data("series.json").getAsJsonArray("series")) {
            for (JsonElement season : e.getAsJsonObject().getAsJsonArray("seasons")) {
                if (find(season.getAsJsonObject().getAsJsonArray("episodes"), "id", id) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private void media(HttpExchange ex, String base, String ext) throws IOException {
        switch (ext) {
            case "m3u8":
            case "hls":
                String list = new String(Files.readAllBytes(root.resolve("media/index.m3u8")), StandardCharsets.UTF_8);
                text(ex, 200, "application/vnd.apple.mpegurl", list.replace("seg", base + "/hls/seg"));
                break;
            case "ts":
            case "mkv":
                file(ex, root.resolve("media/clip." + ext));
                break;
            default:
                file(ex, root.resolve("media/clip.mp4"));
        }
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- plumbing

    private Path dataFile(String name) {
        Path file = root.resolve("data").resolve(dataSet).resolve(name);
        return Files.exists(file) ? file : root.resolve("data/default").resolve(name);
    }

    private JsonObject data(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataFile(name)), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        send(ex, code, type + (type.startsWith("text") || type.endsWith("json") ? "; charset=utf-8" : ""),
                bytes, 0, bytes.length);
    }

    /** A media file, honouring a single "Range: bytes=a-b" as players send. */
    private static void file(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            text(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mkv") ? "video/x-matroska"
                : name.endsWith(".ts") ? "video/mp2t" : "image/png";
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        // Only the forms bytes=a- and bytes=a-b are served in part. A suffix range such as
        // bytes=-500, which HTTP allows, or a list of ranges gets the whole file with 200.
        if (m != null && m.matches() && !m.group(1).isEmpty()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
            if (from >= bytes.length) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, type, new byte[0], 0, 0);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, type, bytes, from, to + 1 - from);
        } else {
            send(ex, 200, type, bytes, 0, bytes.length);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, int offset, int length)
            throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(length));
        }
        ex.sendResponseHeaders(code, head || length == 0 ? -1 : length);
        if (!head && length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, offset, length);
            }
        }
    }
}
