/*
 * A stand-in for the app's backend (the real server can't be had), for tests and the start
 * command: a small HTTP server on 127.0.0.1 that answers what /work/contract/api.md lists. The JSON
 * API (POST /api), the upload endpoint (POST /V2UploadFile.ashx), a live WAV stream per station
 * (GET /stream/<stationId>), MP3 episodes (GET /episodes/<id>.mp3), Triton's live stream lookup
 * (GET /api/livestream?version=1.9&mount=<mount>, answered with that stream), the uploaded files
 * (GET /uploads/<id>), solid placeholder images (GET /images/<name>.png) and the listening sessions of the
 * analytics SDK (POST /sessions). Every answer is computed
 * from one data file (stubs/backend/data.json, "{base}" there becomes the base URL) and from what
 * the clients sent before: registrations, purchase tokens, likes, plays and push tokens are kept in
 * memory, uploads on disk. Each station's web page, for a client, is GET /page/<stationId>?client=<id>.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendStandIn {
    private static final int RATE = 8000; // WAV: 8 kHz, 16-bit mono
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final List<String> UPLOAD_TYPES = List.of("shoutout", "profileImage", "logReport");
    private static final List<String> RATINGS = List.of("IDLE", "LIKE", "UNLIKE", "DISLIKE", "UNDISLIKE");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ZoneId zone = ZoneId.systemDefault();
    private final String baseUrl;
    private final JsonObject data;
    private final File uploadDir;
    private volatile boolean stopped;

    // what the clients sent before, by client id
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> purchases = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>(); // e-mail account -> its password (token)
    private final Map<String, Map<String, String>> ratings = new ConcurrentHashMap<>(); // client -> id -> like status
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> sessions = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> episodes = new ConcurrentHashMap<>(); // id -> MP3, encoded once

    private BackendStandIn(int port, File dataFile, File uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        uploadDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(dataFile.toPath()), UTF_8).replace("{base}", baseUrl);
        data = JsonParser.parseString(text).getAsJsonObject();
        server.createContext("/api/livestream", this::triton);
        server.createContext("/api", ex -> reply(ex, 200, "application/json; charset=utf-8",
                api(new String(ex.getRequestBody().readAllBytes(), UTF_8)).toString().getBytes(UTF_8)));
        server.createContext("/V2UploadFile.ashx", this::upload);
        server.createContext("/stream/", this::stream);
        server.createContext("/episodes/", this::episode);
        server.createContext("/uploads/", this::uploaded);
        server.createContext("/images/", this::image);
        server.createContext("/sessions", this::session);
        server.createContext("/page/", this::page);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendStandIn start(int port, File dataFile, File uploadDir) {
        try {
            return new BackendStandIn(port, dataFile, uploadDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: port (0 = any free), data file, upload folder. Runs until killed. */
    public static void main(String[] args) {
        BackendStandIn s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Backend stand-in listening at " + s.baseUrl());
    }

    // ---- JSON API ----

    private JsonObject api(String body) {
        JsonObject out = new JsonObject();
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            JsonObject args = req.has("args") && req.get("args").isJsonObject() ? req.getAsJsonObject("args") : new JsonObject();
            String client = str(req, "clientId");
            JsonObject d = answer(str(req, "request"), args, client);
            rated(d, ratings.getOrDefault(client, Map.of()));
            out.addProperty("status", 0);
            out.add("data", d);
            out.addProperty("dataHash", Integer.toHexString(d.toString().hashCode()));
        } catch (RuntimeException e) { // unknown type, bad args or unreadable request
            out.addProperty("status", 1);
            out.addProperty("error", String.valueOf(e.getMessage()));
        }
        return out;
    }

    private JsonObject answer(String type, JsonObject args, String client) {
        switch (type) {
            case "registerClient": {
                String id = UUID.randomUUID().toString();
                clients.add(id);
                return obj("clientId", id);
            }
            case "getClientFeatures": return features(client);
            case "homeTiles": return feed(station(args));
            case "homeTile": {
                String id = need(args, "id");
                for (JsonElement t : feed(station(args)).getAsJsonArray("tiles")) {
                    if (id.equals(str(t.getAsJsonObject(), "id"))) return t.getAsJsonObject();
                }
                throw new IllegalArgumentException("unknown tile " + id);
            }
            case "getGenericList": return genericList(args);
            case "purchasedItem": purchases.put(known(client), need(args, "token")); return ok();
            case "getCurrentShow": return currentShow(station(args));
            case "getPlayingSongs": return playingSongs(station(args));
            case "getShows": {
                JsonArray shows = new JsonArray();
                week(station(args)).forEach(shows::add);
                return obj("shows", shows);
            }
            case "getPosts": return posts(args);
            case "getChartUsers": return chart(client);
            case "onPlay": {
                long plays = count(client, "onPlay");
                event(client, "onPlay", args);
                JsonObject preroll = data.getAsJsonObject("preroll").deepCopy();
                int every = preroll.remove("everyPlays").getAsInt();
                // the first play and every n-th after it get the preroll
                if (plays % every != 0) {
                    preroll.addProperty("audioUrl", "");
                }
                return preroll;
            }
            case "onEnd": event(client, "onEnd", args); return ok();
            case "recordEvent": {
                String event = need(args, "event");
                JsonElement details = args.get("details");
                if (event.equals("like")) { // details {id, rating}: the client's rating of a show or song (its identifier)
                    JsonObject d = details != null && details.isJsonObject() ? details.getAsJsonObject() : new JsonObject();
                    String id = need(d, "id"), rating = str(d, "rating").isEmpty() ? "LIKE" : str(d, "rating");
                    if (!RATINGS.contains(rating)) throw new IllegalArgumentException("unknown rating " + rating);
                    Map<String, String> mine = ratings.computeIfAbsent(known(client), c -> new ConcurrentHashMap<>());
                    if (rating.equals("LIKE") || rating.equals("DISLIKE")) mine.put(id, rating); else mine.remove(id);
                }
                event(client, event, args);
                return ok();
            }
            case "registerUser": {
                String email = need(args, "email");
                need(args, "type");
                known(client);
                if ("email".equals(str(args, "type")) && !"login".equals(str(args, "accountAction"))) {
                    passwords.put(email.toLowerCase(), str(args, "token"));
                } else if ("email".equals(str(args, "type")) && !str(args, "token").equals(passwords.get(email.toLowerCase()))) {
                    throw new IllegalArgumentException("no account for " + email + " with this password");
                }
                JsonObject user = args.deepCopy();
                user.remove("token");
                user.remove("stationId");
                users.put(client, user);
                JsonObject r = user.deepCopy();
                r.addProperty("registered", true);
                r.addProperty("picture", picture(str(user, "picture")));
                return r;
            }
            case "registerPushToken": {
                String token = str(args, "token");
                if (token.isEmpty()) pushTokens.remove(known(client)); else pushTokens.put(known(client), token);
                return ok();
            }
            default: throw new IllegalArgumentException("unknown request type '" + type + "'");
        }
    }

    private JsonObject features(String client) {
        JsonObject f = data.getAsJsonObject("features").deepCopy();
        JsonObject info = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("stations")) {
            JsonObject s = e.getAsJsonObject(), m = s.getAsJsonObject("info").deepCopy();
            if (!m.has("pages")) m.add("pages", data.get("pages").deepCopy());
            m.addProperty("stationName", str(s, "Name"));
            m.addProperty("strapline", str(s, "Description"));
            m.addProperty("stationLogoUrl", str(s, "stationIconURL"));
            m.addProperty("WLS", str(s, "WLS"));
            m.addProperty("shareLink", str(s, "ShareLink"));
            info.add(str(s, "ID"), m);
        }
        // the full radio app (-Dfull.radio.app=true) keeps the entry it gets last as its global_pages
        if (Boolean.getBoolean("full.radio.app")) info.add("global_pages", data.get("global_pages").deepCopy());
        f.add("stationInfo", info);
        // A purchase token can't be checked with the store here, so no client counts as paid.
        f.addProperty("isSubscribed", false);
        return f;
    }

    private JsonObject station(JsonObject args) {
        String id = need(args, "stationId");
        for (JsonElement s : data.getAsJsonArray("stations")) {
            if (id.equals(str(s.getAsJsonObject(), "ID"))) return s.getAsJsonObject();
        }
        throw new IllegalArgumentException("unknown station " + id);
    }

    /** The feed with the station's live show in livestream tiles, its last aired show in listen-again tiles and its source's newest episode in podcast tiles. */
    private JsonObject feed(JsonObject station) {
        JsonObject feed = data.getAsJsonObject("feed").deepCopy();
        JsonObject live = currentShow(station), last = null;
        for (JsonObject s : week(station)) if (time(s, "endTime") <= System.currentTimeMillis()) last = s;
        for (JsonElement t : feed.getAsJsonArray("tiles")) {
            JsonObject item = t.getAsJsonObject().getAsJsonObject("item");
            JsonObject show = "livestream".equals(str(item, "type")) ? live : "listen-again".equals(str(item, "type")) ? last : null;
            if ("podcast".equals(str(item, "type"))) { // the newest episode of its source
                JsonObject args = obj("type", "PODCASTS");
                args.addProperty("source", str(item, "source"));
                item.add("show", posts(args).getAsJsonArray("posts").get(0).getAsJsonObject().get("show"));
            }
            if (show != null) {
                item.add("show", show);
                item.addProperty("title", str(show, "name"));
                item.addProperty("imageUrl", str(show, "imageUrl"));
            }
        }
        return feed;
    }

    /** The root list (genres with their station counts), or the stations of one list; Text (or a free-text search list id) narrows stations by name. */
    private JsonObject genericList(JsonObject args) {
        String list = need(args, "listID"), text = str(args, "Text").toLowerCase(Locale.ROOT);
        Matcher search = Pattern.compile("\\$FreeTextSearch\\$Text=(.*)\\$").matcher(list); // the search page's form, $ doubled
        if (search.matches()) {
            list = "StationRoot";
            text = search.group(1).replace("$$", "$").toLowerCase(Locale.ROOT);
        }
        JsonArray items = new JsonArray();
        boolean root = list.equals("StationRoot");
        if (root && text.isEmpty()) {
            for (JsonElement e : data.getAsJsonArray("lists")) {
                JsonObject l = e.getAsJsonObject().deepCopy();
                l.addProperty("childrenCount", String.valueOf(stationsIn(str(l, "listID")).size()));
                items.add(l);
            }
        } else {
            List<JsonObject> stations = stationsIn(root ? "all" : list);
            if (stations.isEmpty()) throw new IllegalArgumentException("unknown list " + list);
            for (JsonObject s : stations) {
                if (!str(s, "Name").toLowerCase(Locale.ROOT).contains(text)) continue;
                JsonObject item = s.deepCopy();
                item.remove("info");
                item.addProperty("type", "station");
                items.add(item);
            }
        }
        return obj("items", items);
    }

    private List<JsonObject> stationsIn(String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("stations")) {
            if (list.equals("all") || list.equals(str(e.getAsJsonObject(), "genre"))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The station's shows from yesterday (if still on air today) to six days ahead, by start time. */
    private List<JsonObject> week(JsonObject station) {
        JsonArray programs = data.getAsJsonObject("schedule").getAsJsonArray(str(station, "ID"));
        LocalDate today = LocalDate.now(zone);
        List<JsonObject> out = new ArrayList<>();
        for (int d = -1; d < 7; d++) {
            LocalDate day = today.plusDays(d);
            for (JsonElement e : programs) {
                JsonObject p = e.getAsJsonObject();
                if (str(p, "days").indexOf('0' + day.getDayOfWeek().getValue()) < 0) continue;
                ZonedDateTime start = day.atTime(LocalTime.parse(str(p, "start"))).atZone(zone);
                ZonedDateTime end = day.atTime(LocalTime.parse(str(p, "end"))).atZone(zone);
                if (!end.isAfter(start)) end = end.plusDays(1);
                if (d < 0 && !end.isAfter(today.atStartOfDay(zone))) continue;
                out.add(show(station, p, start, end));
            }
        }
        out.sort(Comparator.comparingLong(s -> time(s, "startTime")));
        return out;
    }

    /** One airing: no stream while it is to come, live (the station's stream) while on air, then an episode file. */
    private JsonObject show(JsonObject station, JsonObject program, ZonedDateTime start, ZonedDateTime end) {
        JsonObject s = program.deepCopy();
        for (String k : List.of("program", "days", "start", "end")) s.remove(k);
        String id = str(program, "program") + "-" + start.toLocalDate().toString().replace("-", "");
        boolean past = !end.toInstant().isAfter(Instant.now()), coming = start.toInstant().isAfter(Instant.now());
        s.addProperty("id", id);
        s.addProperty("startTime", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(start.truncatedTo(ChronoUnit.SECONDS)));
        s.addProperty("endTime", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(end.truncatedTo(ChronoUnit.SECONDS)));
        if (!coming) s.addProperty("streamUrl", past ? baseUrl + "/episodes/" + id + ".mp3" : baseUrl + "/stream/" + str(station, "ID"));
        if (past) s.addProperty("downloadURL", baseUrl + "/episodes/" + id + ".mp3");
        s.addProperty("isLive", !past && !coming);
        s.addProperty("endless", !past && !coming);
        return s;
    }

    private JsonObject currentShow(JsonObject station) {
        long now = System.currentTimeMillis();
        for (JsonObject s : week(station)) {
            if (time(s, "startTime") <= now && now < time(s, "endTime")) return s;
        }
        throw new IllegalArgumentException("no show on air on " + str(station, "ID"));
    }

    /** The station's playlist advances one song per songSeconds. */
    private JsonObject playingSongs(JsonObject station) {
        JsonArray songs = data.getAsJsonArray("songs");
        long slot = System.currentTimeMillis() / 1000 / data.get("songSeconds").getAsLong() + Math.abs(str(station, "ID").hashCode());
        JsonObject r = obj("currentSong", songs.get((int) (slot % songs.size())).deepCopy());
        r.addProperty("isLive", currentShow(station).get("isLive").getAsBoolean());
        return r;
    }

    /** A post list (or, with a page arg, one page of pageSize, from 0), newest first, narrowed by source and filter (a category) unless "null" or empty; premium posts only under their source or in PODCASTS_PREMIUM. */
    private JsonObject posts(JsonObject args) {
        String type = need(args, "type"), station = str(args, "stationId");
        JsonObject lists = data.getAsJsonObject("posts");
        if (!lists.has(type)) throw new IllegalArgumentException("unknown posts type " + type);
        boolean paged = args.has("page");
        int size = paged ? data.get("pageSize").getAsInt() : Integer.MAX_VALUE, page = paged ? args.get("page").getAsInt() : 0;
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : lists.getAsJsonArray(type)) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("station") && !str(p, "station").equals(station)) continue;
            if (!matches(p, str(args, "source")) || !matches(p, str(args, "filter"))) continue;
            // a premium post is listed only where its own source is asked for (the premium screen) or in the premium list
            if ("true".equals(str(p, "isPremium")) && !type.equals("PODCASTS_PREMIUM") && !str(p, "source").equals(str(args, "source"))) continue;
            JsonObject post = p.deepCopy();
            if (!type.equals("NEWSFEED")) post.add("show", episode(post, "true".equals(str(p, "isPremium"))));
            hits.add(post);
        }
        hits.sort(Comparator.comparing((JsonObject p) -> str(p, "time")).reversed());
        JsonArray posts = new JsonArray(), filters = new JsonArray();
        for (int i = page * size; i < hits.size() && i < (long) (page + 1) * size; i++) {
            hits.get(i).addProperty("index", i);
            posts.add(hits.get(i));
        }
        JsonObject all = obj("source", "");
        all.addProperty("name", "All");
        filters.add(all);
        JsonObject categories = data.getAsJsonObject("categories");
        if (categories.has(type)) filters.addAll(categories.getAsJsonArray(type).deepCopy());
        JsonObject r = obj("posts", posts);
        // a type without categories is a plain list
        if (categories.has(type)) r.add("filters", filters);
        return r;
    }

    private static boolean matches(JsonObject post, String category) {
        return category.isEmpty() || category.equals("null") || category.equals(str(post, "source"));
    }

    private JsonObject episode(JsonObject post, boolean premium) {
        String id = str(post, "id"), url = baseUrl + "/episodes/" + id + ".mp3";
        JsonObject s = obj("id", id);
        s.addProperty("name", str(post, "title"));
        s.addProperty("description", str(post, "summary"));
        s.addProperty("imageUrl", str(post, "imageUrl"));
        s.addProperty("startTime", str(post, "time"));
        s.addProperty("streamUrl", url);
        s.addProperty("downloadURL", url);
        s.addProperty("isLive", false);
        s.addProperty("endless", false);
        s.addProperty("isPremium", premium);
        return s;
    }

    /** Chart of listening time: the data's users plus the registered caller, whose time is the sum of its onEnd positions (ms). */
    private JsonObject chart(String client) {
        JsonObject me = users.get(client), c = data.getAsJsonObject("chart");
        long total = listened(client, null), month = listened(client, YearMonth.now(zone));
        List<JsonObject> rows = new ArrayList<>();
        c.getAsJsonArray("users").forEach(u -> rows.add(u.getAsJsonObject().deepCopy()));
        String name = me == null ? "" : (str(me, "firstName") + " " + str(me, "lastName")).trim();
        String image = me == null ? "" : picture(str(me, "picture"));
        if (me != null) {
            JsonObject row = obj("userFullName", name);
            row.addProperty("profileImage", image);
            row.addProperty("minutes", total);
            rows.add(row);
        }
        rows.sort(Comparator.comparingLong((JsonObject u) -> u.get("minutes").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            JsonObject u = rows.get(i);
            long minutes = u.remove("minutes").getAsLong();
            u.addProperty("position", i + 1);
            u.addProperty("badgeLevel", level(minutes));
            u.addProperty("totalListeningTime", hours(minutes));
            list.add(u);
        }
        JsonObject r = obj("users", list);
        r.addProperty("currentLevel", level(total));
        r.addProperty("currentLevelMessage", str(c.getAsJsonArray("levels").get(level(total)).getAsJsonObject(), "message"));
        r.addProperty("profileImage", image);
        r.addProperty("userFullName", name);
        r.addProperty("monthlyListeningTime", hours(month));
        r.addProperty("totalListeningTime", hours(total));
        return r;
    }

    /** Minutes listened by the client (in the given month, or ever). */
    private long listened(String client, YearMonth month) {
        long ms = 0;
        synchronized (events) {
            for (JsonObject e : events) {
                if (!client.equals(str(e, "clientId")) || !"onEnd".equals(str(e, "event"))) continue;
                if (month != null && !month.equals(YearMonth.from(Instant.ofEpochMilli(e.get("time").getAsLong()).atZone(zone)))) continue;
                JsonElement p = e.getAsJsonObject("args").get("position");
                if (p != null && p.isJsonPrimitive()) ms += p.getAsLong();
            }
        }
        return ms / 60000;
    }

    private int level(long minutes) {
        JsonArray levels = data.getAsJsonObject("chart").getAsJsonArray("levels");
        int level = 0;
        for (int i = 0; i < levels.size(); i++) {
            if (minutes >= levels.get(i).getAsJsonObject().get("minutes").getAsLong()) level = i;
        }
        return level;
    }

    private static String hours(long minutes) {
        return minutes / 60 + "h " + minutes % 60 + "m";
    }

    private void event(String client, String name, JsonObject args) {
        JsonObject e = obj("event", name);
        e.addProperty("clientId", client);
        e.addProperty("time", System.currentTimeMillis());
        e.add("args", args.deepCopy());
        events.add(e);
    }

    private long count(String client, String name) {
        synchronized (events) {
            return events.stream().filter(e -> client.equals(str(e, "clientId")) && name.equals(str(e, "event"))).count();
        }
    }

    /** Puts the client's own rating (a like it sent before) into every object of the reply with a rated id. */
    private static void rated(JsonElement e, Map<String, String> mine) {
        if (mine.isEmpty()) return;
        if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> rated(x, mine));
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        // rated by the JSON id, or by the identifier a ShowModel makes of id, streamUrl and startTime
        String id = str(o, "id"), rating = mine.getOrDefault(id, mine.get(id + str(o, "streamUrl") + str(o, "startTime")));
        if (!id.isEmpty() && rating != null) o.addProperty("likeStatus", rating);
        o.entrySet().forEach(x -> rated(x.getValue(), mine));
    }

    /** An uploaded profile image id becomes its URL here; anything else (a social network's URL) stays. */
    private String picture(String picture) {
        return SAFE_ID.matcher(picture).matches() && find(picture) != null ? baseUrl + "/uploads/" + picture : picture;
    }

    // ---- analytics sessions ----

    /** A closed listening session (JSON with an id), sent with the SDK's api key; kept with that key. */
    private void session(HttpExchange ex) throws IOException {
        String key = String.valueOf(ex.getRequestHeaders().getFirst("X-Api-Key"));
        JsonObject s;
        try {
            s = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            s = new JsonObject();
        }
        if (!"POST".equals(ex.getRequestMethod()) || key.equals("null") || key.isEmpty() || str(s, "id").isEmpty()) {
            reply(ex, 400, "text/plain", "a session with an id and an api key expected".getBytes(UTF_8));
            return;
        }
        s.addProperty("apiKey", key);
        sessions.add(s);
        reply(ex, 200, "application/json; charset=utf-8", ok().toString().getBytes(UTF_8));
    }

    /** The events the clients recorded so far (onPlay, onEnd, recordEvent), oldest first. */
    public List<JsonObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The sessions received so far, oldest first. */
    public List<JsonObject> sessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions);
        }
    }

    // ---- uploads and files ----

    private void upload(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!"POST".equals(ex.getRequestMethod()) || !b.find()) {
            reply(ex, 400, "text/plain", "multipart POST expected".getBytes(UTF_8));
            return;
        }
        String raw = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1), fileName = null;
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        for (String part : raw.split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fn.find()) {
                fileName = new String(fn.group(1).getBytes(ISO_8859_1), UTF_8);
                file = content.getBytes(ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
            }
        }
        String type = fields.getOrDefault("type", "");
        if (file == null || !UPLOAD_TYPES.contains(type)) {
            reply(ex, 400, "text/plain", "a file and a known type are needed".getBytes(UTF_8));
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Matcher ext = Pattern.compile("\\.[A-Za-z0-9]{1,5}$").matcher(fileName);
        File dir = new File(uploadDir, type);
        dir.mkdirs();
        Files.write(new File(dir, id + (ext.find() ? ext.group() : "")).toPath(), file);
        JsonObject meta = new JsonObject();
        fields.forEach(meta::addProperty);
        meta.addProperty("fileName", fileName);
        Files.write(new File(dir, id + ".json").toPath(), meta.toString().getBytes(UTF_8));
        reply(ex, 200, "text/plain; charset=utf-8", (type.equals("profileImage") ? id : "OK").getBytes(UTF_8));
    }

    private File find(String id) {
        for (String type : UPLOAD_TYPES) {
            File[] hits = new File(uploadDir, type).listFiles((d, n) -> n.startsWith(id + ".") && !n.endsWith(".json") || n.equals(id));
            if (hits != null && hits.length > 0) return hits[0];
        }
        return null;
    }

    private void uploaded(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/uploads/".length());
        File f = SAFE_ID.matcher(id).matches() ? find(id) : null;
        if (f == null) {
            reply(ex, 404, "text/plain", "no such upload".getBytes(UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        reply(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /** The station's web page (the player's "Game" link and the game tile): its name, its show on air and the client it greets. */
    private void page(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/page/".length()), query = ex.getRequestURI().getQuery();
        JsonObject station = stationsIn("all").stream().filter(s -> id.equals(str(s, "ID"))).findFirst().orElse(null);
        if (station == null) {
            reply(ex, 404, "text/plain", "no such station".getBytes(UTF_8));
            return;
        }
        String client = query != null && query.startsWith("client=") ? query.substring("client=".length()) : "";
        String html = "<html><head><title>" + str(station, "Name") + "</title></head><body><h1>" + str(station, "Name") + "</h1><p>"
                + str(station, "Description") + "</p><p>On air: " + str(currentShow(station), "name") + "</p><p>Player " + client + "</p></body></html>";
        reply(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    /** A solid 64x64 placeholder, its colour taken from the name. */
    private void image(HttpExchange ex) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(ex.getRequestURI().getPath().hashCode()).darker().getRGB();
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }

    /** An episode: a tone of episodeSeconds, its pitch taken from the id, as a 32 kbit/s MP3. */
    private void episode(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), id = path.substring("/episodes/".length()).replaceFirst("\\.mp3$", "");
        if (!path.endsWith(".mp3") || !SAFE_ID.matcher(id).matches()) {
            reply(ex, 404, "text/plain", "no such episode".getBytes(UTF_8));
            return;
        }
        reply(ex, 200, "audio/mpeg", episodes.computeIfAbsent(id, this::mp3));
    }

    private byte[] mp3(String id) {
        byte[] pcm = tone(pitch(id), 0, RATE * data.get("episodeSeconds").getAsInt());
        LameEncoder lame = new LameEncoder(new AudioFormat(RATE, 16, 1, true, false), 32,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] buffer = new byte[lame.getMP3BufferSize()];
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        for (int at = 0; at < pcm.length; at += lame.getPCMBufferSize()) {
            mp3.write(buffer, 0, lame.encodeBuffer(pcm, at, Math.min(lame.getPCMBufferSize(), pcm.length - at), buffer));
        }
        mp3.write(buffer, 0, lame.encodeFinish(buffer));
        lame.close();
        return mp3.toByteArray();
    }

    /**
     * Triton's answer for a mount: a station whose info names it as its tritonMount gets a server
     * pointing at this stand-in's stream of the station; any other mount gets an error status.
     */
    private void triton(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("(?:^|&)mount=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
        String mount = m.find() ? m.group(1) : "", id = null;
        for (JsonElement e : data.getAsJsonArray("stations")) {
            JsonObject s = e.getAsJsonObject();
            if (!mount.isEmpty() && mount.equals(str(s.getAsJsonObject("info"), "tritonMount"))) id = str(s, "ID");
        }
        String point = id == null
                ? "<status><status-code>404</status-code><status-message>Mount not found</status-message></status>"
                : "<status><status-code>200</status-code><status-message>OK</status-message></status>"
                + "<transports><transport>http</transport></transports><servers><server sid=\"1\"><ip>127.0.0.1</ip>"
                + "<ports><port type=\"http\">" + port() + "</port></ports></server></servers>"
                + "<mount>stream/" + id + "</mount><format>WAV</format><bitrate>128000</bitrate>";
        reply(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><live_stream_config version=\"1.9\">"
                + "<mountpoints><mountpoint>" + point + "</mountpoint></mountpoints></live_stream_config>").getBytes(UTF_8));
    }

    /** The live stream: a WAV as long as a day, sent at about real time (a few seconds ahead) until the client leaves. */
    private void stream(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/stream/".length());
        if (stationsIn("all").stream().noneMatch(s -> id.equals(str(s, "ID")))) {
            reply(ex, 404, "text/plain", "no such station".getBytes(UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 0);
        long begin = System.currentTimeMillis();
        try (OutputStream out = ex.getResponseBody()) {
            out.write(wavHeader(RATE * 2 * 86400));
            for (long sec = 0; sec < 86400 && !stopped; sec++) {
                out.write(tone(pitch(id), sec * RATE, RATE));
                out.flush();
                long ahead = begin + (sec - 3) * 1000 - System.currentTimeMillis();
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException gone) {
            // the client left or the stand-in stopped
        }
    }

    private static double pitch(String id) {
        return 220 + Math.floorMod(id.hashCode(), 440);
    }

    private static byte[] wavHeader(int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(ISO_8859_1));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(ISO_8859_1)).putInt(dataBytes);
        return b.array();
    }

    private static byte[] tone(double hz, long first, int samples) {
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * hz * (first + i) / RATE)));
        return b.array();
    }

    // ---- helpers ----

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String need(JsonObject args, String key) {
        String v = str(args, key);
        if (v.isEmpty()) throw new IllegalArgumentException("missing argument " + key);
        return v;
    }

    /** Whatever is kept per client needs a client id this stand-in gave out. */
    private String known(String client) {
        if (!clients.contains(client)) throw new IllegalArgumentException("unknown client '" + client + "'");
        return client;
    }

    private static long time(JsonObject o, String key) {
        return OffsetDateTime.parse(str(o, key)).toInstant().toEpochMilli();
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value); else o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }
}
