/*
 * Reads the catalogue JSON files of a data directory into maps keyed by each item's "id", keeps
 * users, devices, OTPs, transactions, messages and a request log in memory, and offers
 * synchronized test methods that find an account by contract, username or phone digits and throw
 * IllegalArgumentException when none matches.
 */
package ag.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The in-memory state of the stub server: the catalogue read from the data files and everything
 * the app changes (users, devices, tokens, subscriptions, favourites, history...). The public
 * methods are for tests only and grant nothing: the server itself never marks a payment paid,
 * never makes a promo key valid and never gives a subscription but for the balance; only the
 * tests' own code (src/test/java/ag/stub/server/Grants.java) gives money, a paid payment or a
 * subscription.
 */
public final class State {

    // ---- catalogue, read once from the data directory
    final JsonObject network;
    final JsonObject misc;
    final JsonArray profileTypes;
    final JsonObject defaultProfile;
    final JsonArray categories;
    final Map<Integer, JsonObject> channels = new LinkedHashMap<>();
    final Map<Integer, JsonObject> programs = new LinkedHashMap<>();
    final Map<Integer, JsonObject> videos = new LinkedHashMap<>();
    final Map<Integer, JsonObject> sources = new LinkedHashMap<>();
    final Map<Integer, JsonObject> packets = new LinkedHashMap<>();
    final JsonArray payforms;
    final JsonArray programFilters;
    final JsonArray videoFilters;
    final JsonArray homeRows;
    final JsonArray recommendedPrograms;
    final JsonArray recommendedVideos;
    final int deviceLimit;
    final int otpLength;

    // ---- mutable state
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, String> otps = new HashMap<>();
    final Map<String, Transaction> transactions = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<String, StatLink> stats = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Random random = new Random();
    private String lastOtp;
    private String lastTransaction;
    boolean adsEnabled;
    int appVersion;
    String appMd5;
    private long seq = 5000;

    static final class User {
        long id;
        String contract, password, username, phone, email, firstName, lastName, parentalCode;
        boolean guest;
        float balance;
        JsonArray cards = new JsonArray();
        final List<Sub> subs = new ArrayList<>();
        final List<Profile> profiles = new ArrayList<>();
        final List<Fav> favs = new ArrayList<>();
        final Map<String, Hist> hist = new LinkedHashMap<>();
        String currentProfile;
    }

    static final class Sub {
        int id, packetId;
        boolean renew;
        long endAt;
    }

    static final class Profile {
        String id, name, icon;
        int type;
    }

    static final class Fav {
        String id, kind;
        int item;
        long created;
    }

    static final class Hist {
        long id;
        int seconds;
    }

    static final class Device {
        String id;
        long userId;
        final Map<String, String> fields = new LinkedHashMap<>();
        String profileId;
        JsonElement settings, interfaces, notification;
        long created, login;
    }

    /** An archive stream's stat id: its progress becomes the history of the programme. */
    static final class StatLink {
        long userId, offset, max;
        String key;
    }

    static final class Session {
        long userId;
        String deviceId;
    }

    static final class Transaction {
        String id, status;
        long userId;
        float amount;
        long created;
    }

    static final class Msg {
        String id, title, text, background, icon;
        long userId, created;
    }

    State(Path dataDir) throws IOException {
        JsonObject accounts = read(dataDir, "accounts.json");
        network = read(dataDir, "network.json");
        misc = read(dataDir, "misc.json");
        JsonObject prof = read(dataDir, "profiles.json");
        profileTypes = prof.getAsJsonArray("types");
        defaultProfile = prof.getAsJsonObject("default");
        JsonObject ch = read(dataDir, "channels.json");
        categories = ch.getAsJsonArray("categories");
        index(ch.getAsJsonArray("channels"), channels);
        JsonObject pr = read(dataDir, "programs.json");
        index(pr.getAsJsonArray("programs"), programs);
        recommendedPrograms = pr.getAsJsonArray("recommended");
        JsonObject vd = read(dataDir, "videos.json");
        index(vd.getAsJsonArray("sources"), sources);
        index(vd.getAsJsonArray("videos"), videos);
        recommendedVideos = vd.getAsJsonArray("recommended");
        JsonObject pk = read(dataDir, "packets.json");
        index(pk.getAsJsonArray("packets"), packets);
        payforms = pk.getAsJsonArray("payforms");
        JsonObject fl = read(dataDir, "filters.json");
        programFilters = fl.getAsJsonArray("programs");
        videoFilters = fl.getAsJsonArray("videos");
        homeRows = fl.getAsJsonArray("home");
        deviceLimit = accounts.get("device_limit").getAsInt();
        otpLength = accounts.get("otp_length").getAsInt();
        appVersion = misc.getAsJsonObject("app").get("version").getAsInt();

        for (JsonElement e : accounts.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsLong();
            u.contract = str(o, "contract");
            u.password = str(o, "password");
            u.username = str(o, "username");
            u.phone = str(o, "phone");
            u.email = str(o, "email");
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            u.parentalCode = str(o, "parental_code");
            u.balance = o.get("balance").getAsFloat();
            if (o.has("cards")) u.cards = o.getAsJsonArray("cards");
            addDefaultProfile(u);
            users.put(u.id, u);
        }
        for (JsonElement e : misc.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            Msg m = new Msg();
            m.id = str(o, "id");
            m.userId = o.get("user_id").getAsLong();
            m.title = str(o, "title");
            m.text = str(o, "text");
            m.background = str(o, "background");
            m.icon = str(o, "icon");
            m.created = System.currentTimeMillis();
            messages.add(m);
        }
    }

    private static JsonObject read(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void index(JsonArray list, Map<Integer, JsonObject> into) {
        for (JsonElement e : list) into.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ---- helpers used by the router (callers hold the lock on this object)

    synchronized long nextId() {
        return ++seq;
    }

    synchronized void logRequest(String line) {
        requests.add(line);
    }

    String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }

    String issueOtp(String phone) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < otpLength; i++) sb.append(random.nextInt(10));
        otps.put(phone, sb.toString());
        lastOtp = sb.toString();
        System.out.println("StubServer: OTP for " + phone + " is " + lastOtp);
        return lastOtp;
    }

    Transaction newTransaction(User u, float amount) {
        Transaction t = new Transaction();
        t.id = "tr-" + nextId();
        t.userId = u.id;
        t.amount = amount;
        t.status = "in_progress";
        t.created = System.currentTimeMillis();
        transactions.put(t.id, t);
        lastTransaction = t.id;
        return t;
    }

    User createUser(String username, String phone, String password, boolean guest) {
        User u = new User();
        u.id = nextId();
        u.username = username;
        u.phone = phone;
        u.password = password;
        u.guest = guest;
        u.email = "";
        u.parentalCode = "0000";
        addDefaultProfile(u);
        users.put(u.id, u);
        return u;
    }

    Profile addProfile(User u, int type, String name) {
        Profile p = new Profile();
        p.id = "p-" + nextId();
        p.type = type;
        p.name = name;
        p.icon = "{base}img/profile/" + type + ".png";
        u.profiles.add(p);
        return p;
    }

    private void addDefaultProfile(User u) {
        Profile p = addProfile(u, defaultProfile.get("type").getAsInt(), defaultProfile.get("name").getAsString());
        u.currentProfile = p.id;
    }

    Sub addSub(User u, int packetId, long endAt, boolean renew) {
        for (Sub s : u.subs) {
            if (s.packetId == packetId) {
                s.endAt = Math.max(s.endAt, endAt);
                return s;
            }
        }
        Sub s = new Sub();
        s.id = (int) nextId();
        s.packetId = packetId;
        s.endAt = endAt;
        s.renew = renew;
        u.subs.add(s);
        return s;
    }

    User byLogin(String login) {
        String digits = login.replaceAll("[^0-9]", "");
        for (User u : users.values()) {
            if (login.equals(u.contract) || login.equals(u.username)
                    || (!digits.isEmpty() && digits.equals(u.phone))) return u;
        }
        throw new IllegalArgumentException("no account " + login);
    }

    // ---- for tests only

    /** The id of the account with this contract number, username or phone. */
    public synchronized long userId(String login) {
        return byLogin(login).id;
    }

    /** The account has watched the airing schedules/{scheduleId} up to seconds (a resume point). */
    public synchronized void setScheduleHistory(String login, String scheduleId, int seconds) {
        Hist h = byLogin(login).hist.computeIfAbsent("schedule:" + scheduleId, k -> new Hist());
        if (h.id == 0) h.id = nextId();
        h.seconds = seconds;
    }

    public synchronized float balance(String login) {
        return byLogin(login).balance;
    }

    public synchronized String lastTransactionId() {
        return lastTransaction;
    }

    /** Registers a device for the account, as POST users/self/devices would; returns its id. */
    public synchronized String addDevice(String login, String name, String serial) {
        Device d = new Device();
        d.id = "d-" + nextId();
        d.userId = byLogin(login).id;
        d.created = System.currentTimeMillis();
        d.fields.put("name", name);
        d.fields.put("serial", serial);
        d.fields.put("device_type", "stb");
        devices.put(d.id, d);
        return d.id;
    }

    /** A position the account stopped at in a video (episodeId 0: the film itself), as if watched earlier. */
    public synchronized void addVideoHistory(String login, int videoId, int episodeId, int seconds) {
        Hist h = byLogin(login).hist.computeIfAbsent("video:" + videoId + ":" + episodeId, k -> new Hist());
        if (h.id == 0) h.id = nextId();
        h.seconds = seconds;
    }

    public synchronized void addMessage(String login, String title, String text) {
        Msg m = new Msg();
        m.id = "m-" + nextId();
        m.userId = byLogin(login).id;
        m.title = title;
        m.text = text;
        m.created = System.currentTimeMillis();
        messages.add(m);
    }

    /** Every request received so far, as "METHOD /path?query" (raw query). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** True when a request starting with this text (e.g. "POST /auth/otp") was received. */
    public synchronized boolean received(String prefix) {
        for (String r : requests) if (r.startsWith(prefix)) return true;
        return false;
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    public synchronized String lastOtp() {
        return lastOtp;
    }

    public synchronized String lastOtp(String phone) {
        return otps.get(phone.replaceAll("[^0-9]", ""));
    }

    /** Adds the stand-in VAST pre-roll to channel streams (off by default). */
    public synchronized void setAdsEnabled(boolean on) {
        adsEnabled = on;
    }

    /** The version the self-update answer offers. */
    public synchronized void setAppVersion(int version) {
        appVersion = version;
    }

    /** The push settings the app gave for a device (PATCH users/self/devices/{id}), or null. */
    public synchronized String deviceNotification(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null || d.notification == null ? null : d.notification.toString();
    }

    /** The MD5 the self-update answer gives for its file (null: the file's own). */
    public synchronized void setAppMd5(String md5) {
        appMd5 = md5;
    }
}
