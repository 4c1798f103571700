/*
 * Routes requests for the stub server and builds their JSON answers from the shared State. The
 * constructor registers each route once, as a method, a path pattern whose "*" parts capture
 * arguments, an open flag and a handler. handle walks that list, turns the access_token query
 * parameter into a session and user, and runs the first matching handler. Handlers read and change
 * the State's users, sessions, devices, subscriptions, histories and favourites, and signal
 * failures by throwing ApiError. Answers are deep copies of the data with internal "_" keys
 * stripped. Schedules are not stored but recomputed per day from each channel's template, so a
 * schedule id is resolved by rebuilding its day.
 */
package ag.stub.server;

import ag.stub.server.State.Device;
import ag.stub.server.State.Fav;
import ag.stub.server.State.Hist;
import ag.stub.server.State.Msg;
import ag.stub.server.State.Profile;
import ag.stub.server.State.Session;
import ag.stub.server.State.Sub;
import ag.stub.server.State.Transaction;
import ag.stub.server.State.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The router of the stub server: every endpoint of shared/API.md, answered from {@link State}.
 * URLs in the answers carry the "{base}" placeholder, which StubServer replaces with the base URL
 * of the request.
 */
final class Api {

    /** An error answer: the status and the Message JSON. */
    static final class ApiError extends RuntimeException {
        /**
         * HTTP status of the answer; code becomes error_code, and detail is optional structured
         * data (err() always leaves it null).
         */
        final int status;
        final String code;
        final JsonElement detail;

        ApiError(int status, String code, String message, JsonElement detail) {
            super(message);
            this.status = status;
            this.code = code;
            this.detail = detail;
        }

        /**
         * Builds the Message body; without a detail the message text stands in, so err(404,
         * "Not_found", "Not found") gives detail "Not found" and error.message "Not found".
         */
        JsonObject json() {
            JsonObject m = new JsonObject();
            m.addProperty("status_code", status);
            m.addProperty("error_code", code);
            m.add("detail", detail == null ? new JsonPrimitive(getMessage()) : detail);
            JsonObject e = new JsonObject();
            e.addProperty("message", getMessage());
            m.add("error", e);
            return m;
        }
    }

    /** A parsed request. */
    static final class Req {
        /**
         * method is the HTTP verb and seg the path split on "/", compared part by part with a
         * route; remote is echoed by the network endpoint; args, user and session are filled in by
         * handle.
         */
        String method, remote;
        String[] seg;
        final List<String> args = new ArrayList<>();
        Map<String, String> query, form;
        JsonElement json;
        User user;
        Session session;

        /**
         * Looks in the form first, then a JSON object body, then the query string, so a form value
         * hides a query value of the same name; a JSON null gives null, a primitive its text
         * ({"id":5} gives "5") and an object or array its JSON text. query must not be null, since
         * it is the last fallback.
         */
        String p(String name) {
            if (form != null && form.containsKey(name)) return form.get(name);
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has(name)) {
                JsonElement e = json.getAsJsonObject().get(name);
                return e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return query.get(name);
        }

        /**
         * A "*" segment that is not a number answers 404 rather than 400, so channels/abc reads as
         * an unknown path.
         */
        int arg(int i) {
            try {
                return Integer.parseInt(args.get(i));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Not_found", "Not found", null);
            }
        }
    }

    private interface H {
        JsonElement run(Req r);
    }

    /**
     * parts is the path split on "/", with "*" for a captured segment; an open route also runs
     * with no user.
     */
    private record Route(String method, String[] parts, boolean open, H h) {
    }

    /**
     * DAY formats schedule dates and parses the date parameter; HM formats an airing's start time.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private final State st;
    private final List<Route> routes = new ArrayList<>();

    /**
     * The route list is filled once here and never changed afterwards, so handle can read it
     * without further setup.
     */
    Api(State st) {
        this.st = st;
        routes();
    }

    static ApiError err(int status, String code, String message) {
        return new ApiError(status, code, message, null);
    }

    private void on(String method, String path, H h) {
        routes.add(new Route(method, path.split("/"), false, h));
    }

    private void open(String method, String path, H h) {
        routes.add(new Route(method, path.split("/"), true, h));
    }

    /** Finds the route, checks the token and runs it. Callers hold the lock on the state. */
    JsonElement handle(Req r) {
        for (Route rt : routes) {
            if (!rt.method.equals(r.method) || rt.parts.length != r.seg.length) continue;
            // Cleared for each candidate, because a route that fails partway may already have
            // captured segments.
            r.args.clear();
            boolean ok = true;
            for (int i = 0; i < rt.parts.length && ok; i++) {
                if (rt.parts[i].equals("*")) r.args.add(r.seg[i]);
                else ok = rt.parts[i].equals(r.seg[i]);
            }
            if (!ok) continue;
            // The token is read only from the query string; an unknown token leaves user null,
            // which only open routes accept.
            String token = r.query.get("access_token");
            r.session = token == null ? null : st.sessions.get(token);
            if (r.session != null) r.user = st.users.get(r.session.userId);
            if (!rt.open && r.user == null) throw err(401, "Unauthorized", "Authorization required");
            return rt.h.run(r);
        }
        throw err(404, "Not_found", "Not found");
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // sign-in
        open("GET", "users/self/network", r -> {
            // Open, yet a token that is present, not "public" and unknown is still refused; no
            // token or "public" passes.
            if (r.query.containsKey("access_token") && !"public".equals(r.query.get("access_token")) && r.user == null)
                throw err(401, "Unauthorized", "The token is not valid");
            // Copied, so the remote and timezone added below never end up in the stored network
            // object.
            JsonObject n = clean(st.network);
            n.addProperty("remote", r.remote);
            n.addProperty("timezone", ZoneId.systemDefault().getId());
            return n;
        });
        open("POST", "otps", r -> {
            // Only digits count, so "+7 (900) 12" and "790012" are the same phone; a missing phone
            // becomes "" and is refused here.
            String phone = digits(r.p("phone"));
            if (phone.isEmpty()) throw err(400, "Phone_required", "Enter the phone number");
            // A code is issued only for a phone that already belongs to a user; auth/otp then
            // compares the token with st.otps.
            if (userByPhone(phone) == null) throw err(404, "User_not_found", "No user with this phone");
            st.issueOtp(phone);
            JsonObject o = new JsonObject();
            o.addProperty("result", "sent");
            return o;
        });
        open("POST", "auth/otp", r -> {
            String phone = digits(r.p("phone"));
            String code = r.p("token");
            User u = userByPhone(phone);
            // The token must equal the code stored for this phone; a missing user, token or stored
            // code all give the same 400.
            if (u == null || code == null || !code.equals(st.otps.get(phone)))
                throw err(400, "Invalid_code", "The code is not valid");
            // Removing the code makes it single use, and an OTP sign-in turns a guest into a full
            // user.
            st.otps.remove(phone);
            u.guest = false;
            return token(u, null);
        });
        open("POST", "auth/login", r -> {
            String login = r.p("login"), password = r.p("password");
            if (login != null && password != null) {
                // Every user is tried in the map's order; the first whose password equals and
                // whose contract or username ends the login gets a token.
                for (User u : st.users.values()) {
                    if (password.equals(u.password) && (matches(login, u.contract) || matches(login, u.username)))
                        return token(u, null);
                }
            }
            throw err(401, "Invalid_credentials", "Wrong login or password");
        });
        open("POST", "auth/device", r -> {
            // A missing device_id becomes the text "null" and is looked up like any other id,
            // failing with 404 unless such a key exists.
            Device d = st.devices.get(String.valueOf(r.p("device_id")));
            if (d == null) throw err(404, "Device_not_found", "The device is not registered");
            // Marks the device sign-in time, which device() reports as login_at; the session is
            // bound to the device.
            d.login = System.currentTimeMillis();
            return token(st.users.get(d.userId), d);
        });
        open("POST", "users", r -> {
            // A guest keeps the username it sends; any other user's username is the phone's
            // digits, so a non-guest without a phone is refused.
            boolean guest = "true".equals(r.p("is_guest"));
            String phone = r.p("phone") == null ? null : digits(r.p("phone"));
            String username = guest ? r.p("username") : phone;
            if (username == null || username.isEmpty()) throw err(400, "Username_required", "Enter the phone number");
            // A new user must differ from every existing one in username and, when a phone is
            // given, in phone.
            for (User u : st.users.values()) {
                if (username.equals(u.username) || (phone != null && phone.equals(u.phone)))
                    throw err(400, "User_exists", "The user already exists");
            }
            return user(st.createUser(username, phone, r.p("password"), guest));
        });

        // user and billing
        on("GET", "users/self", r -> user(r.user));
        on("PATCH", "users/self", r -> {
            // Only fields that are sent change; parental_code wins over pincode when both are
            // present.
            if (r.p("phone") != null) r.user.phone = digits(r.p("phone"));
            if (r.p("parental_code") != null) r.user.parentalCode = r.p("parental_code");
            else if (r.p("pincode") != null) r.user.parentalCode = r.p("pincode");
            if (r.p("email") != null) r.user.email = r.p("email");
            return user(r.user);
        });
        on("POST", "users/self/parental_code/send", r -> result("sent"));
        // A deep copy, so the answer is independent of the stored card list.
        on("GET", "users/self/cards", r -> r.user.cards.deepCopy());
        on("GET", "users/self/balance", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("balance", r.user.balance);
            return o;
        });
        // Only the signed-in user's own transactions are found; any other id gives 404.
        on("GET", "users/self/transactions/*", r -> transaction(myTransaction(r, r.args.get(0))));
        on("GET", "users/self/accounts/*/payforms", r -> {
            // Checks that the "*" account is the user's "acc-" id before the shared payment forms
            // are answered.
            myAccount(r);
            return st.payforms.deepCopy();
        });
        on("POST", "users/self/accounts/*/payforms/short_url", r -> payInfo(r, amount(r)));
        on("POST", "users/self/accounts/*/payforms/phone", r -> {
            if (r.p("phone") == null || digits(r.p("phone")).isEmpty()) throw err(400, "Phone_required", "Enter the phone number");
            return payInfo(r, amount(r));
        });
        on("POST", "users/self/accounts/*/payforms/linkedcard", r -> {
            boolean found = false;
            // Scans every linked card for the card_id; a missing card_id never matches.
            for (JsonElement c : r.user.cards) found |= c.getAsJsonObject().get("id").getAsString().equals(r.p("card_id"));
            if (!found) throw err(400, "Card_not_found", "The card is not linked");
            return payInfo(r, amount(r));
        });
        on("POST", "users/self/accounts/*/payforms/rebill", r -> {
            // The sum of the given packets' prices, whether or not the user already holds them.
            float sum = 0;
            for (int id : packetIds(r)) sum += packet(id).get("price").getAsFloat();
            return payInfo(r, sum);
        });
        on("GET", "users/self/subscriptions/current", r -> {
            JsonArray a = new JsonArray();
            for (Sub s : r.user.subs) a.add(sub(s));
            return a;
        });
        // Charges only for packets the user does not hold yet, then answers one subscription per
        // packet, old or new.
        on("POST", "users/self/subscriptions", r -> {
            List<Integer> ids = packetIds(r);
            float sum = 0;
            for (int id : ids) {
                if (subOf(r.user, id) == null) sum += packet(id).get("price").getAsFloat();
            }
            // The 0.001 tolerance absorbs float rounding: with a balance of 10, new packets at 6
            // and 5 sum to 11 and are refused with amount and balance in the detail, while with
            // the 5 already held the sum is 6 and the balance drops to 4.
            if (sum > r.user.balance + 0.001f) {
                JsonObject d = new JsonObject();
                d.addProperty("amount", sum);
                d.addProperty("balance", r.user.balance);
                throw new ApiError(400, "Not_enough_money", "Not enough money on the balance", d);
            }
            r.user.balance -= sum;
            JsonArray a = new JsonArray();
            for (int id : ids) {
                Sub s = subOf(r.user, id);
                // New subscriptions renew and end one period from now.
                if (s == null) s = st.addSub(r.user, id, periodEnd(packet(id)), true);
                a.add(sub(s));
            }
            return a;
        });
        on("DELETE", "users/self/subscriptions/*", r -> {
            // Returning right after the remove keeps the for-each from going on over the changed
            // list.
            for (Sub s : r.user.subs) {
                if (String.valueOf(s.id).equals(r.args.get(0))) {
                    r.user.subs.remove(s);
                    return sub(s);
                }
            }
            throw err(404, "Not_found", "No such subscription");
        });

        // channels
        on("GET", "users/self/channels", r -> {
            JsonArray a = new JsonArray();
            // Sorted by id, since allowedChannels builds a TreeSet from the packets of the active
            // subscriptions.
            for (int id : allowedChannels(r.user)) a.add(channel(id, r.user));
            return a;
        });
        on("GET", "users/self/channels/recommended", r -> {
            JsonArray a = new JsonArray();
            // The first limit channels in st.channels order, access or not; limit defaults to 30.
            int limit = intParam(r, "limit", 30);
            for (int id : st.channels.keySet()) if (a.size() < limit) a.add(channel(id, r.user));
            return a;
        });
        on("GET", "users/self/channels/favorites", r -> {
            JsonArray a = new JsonArray();
            for (Fav f : r.user.favs) if (f.kind.equals("channel")) a.add(channel(f.item, r.user));
            return a;
        });
        // Each category's id list of channels is replaced by full channel objects, and images are
        // added from the category id.
        on("GET", "channels/categories", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : st.categories) {
                JsonObject c = clean(e.getAsJsonObject());
                int id = c.get("id").getAsInt();
                c.add("images", images("itype", "{base}img/category/" + id));
                JsonArray chs = new JsonArray();
                for (JsonElement ch : c.getAsJsonArray("channels")) chs.add(channel(ch.getAsInt(), r.user));
                c.add("channels", chs);
                a.add(c);
            }
            return a;
        });
        on("GET", "channels/*", r -> channel(r.arg(0), r.user));
        on("GET", "channels/*/schedule", r -> {
            int id = r.arg(0);
            // An unknown channel gives 404 before the date is checked.
            channelData(id);
            LocalDate day;
            try {
                // No date means today; a date not in yyyy-MM-dd gives 400, and a day outside the
                // archive gives an empty list.
                day = r.p("date") == null ? today() : LocalDate.parse(r.p("date"), DAY);
            } catch (RuntimeException e) {
                throw err(400, "Invalid_date", "The date is not valid");
            }
            JsonArray a = new JsonArray();
            for (JsonObject s : schedule(id, day)) a.add(s);
            return a;
        });
        on("GET", "channels/*/stream", r -> {
            int id = r.arg(0);
            JsonObject ch = channelData(id);
            // Channels outside the user's active packets answer 403, with channel_id in the
            // detail.
            if (!allowedChannels(r.user).contains(id)) throw subscriptionNeeded("channel_id", id);
            long now = System.currentTimeMillis() / 1000;
            long ts = longParam(r, "ts", 0);
            String hls = "{base}media/live/" + id + "/index.m3u8";
            JsonObject stat = stat();
            // A ts counts as archive only when it is positive and more than 30 s in the past;
            // anything else plays live. With archived_days 3, a ts older than now minus 259200 s
            // is refused.
            if (ts > 0 && ts < now - 30) {
                if (ts < now - ch.get("archived_days").getAsInt() * 86400L)
                    throw err(403, "Archive_not_available", "This programme is not in the archive");
                hls += "?ts=" + ts;
                // Ties the stat id to the airing at ts, so a later stat PATCH can move that
                // airing's history.
                linkStat(r.user, stat, id, ts);
            }
            JsonObject s = new JsonObject();
            s.addProperty("type", r.query.getOrDefault("type", "hls"));
            s.addProperty("hls", hls);
            // A "?" in hls marks an archive stream, so the local variants carry ts only then.
            s.addProperty("local", "{base}media/live/" + id + "/stream.ts" + (hls.contains("?") ? "?ts=" + ts : ""));
            s.addProperty("local_low", "{base}media/live/" + id + "/stream.ts?low=1" + (hls.contains("?") ? "&ts=" + ts : ""));
            s.addProperty("img", "{base}img/thumb/" + id + "/");
            s.add("stat", stat);
            // The ad block is added only while the State enables ads.
            if (st.adsEnabled) s.add("ad", adLinks());
            return s;
        });
        on("GET", "channels/*/quick_sales_packets", r -> {
            int id = r.arg(0);
            channelData(id);
            // Offers packets holding this channel, looked up by their _channels lists.
            return quickPackets(r.user, "_channels", id);
        });
        on("GET", "schedules/*", r -> {
            String sid = r.args.get(0);
            JsonObject s = scheduleById(sid);
            // The history entry is created on first look, so the answer always has one, starting
            // at 0 seconds.
            Hist h = hist(r.user, "schedule:" + sid);
            s.add("history", hist(h));
            JsonArray hs = new JsonArray();
            hs.add(hist(h));
            s.add("histories", hs);
            return s;
        });
        on("PATCH", "users/self/stat/*", r -> {
            State.StatLink l = st.stats.get(r.args.get(0));
            // The position is the airing offset plus the reported duration, capped at the airing's
            // length: offset 600, duration 120 and length 1800 give 720. An unknown stat or one of
            // another user is ignored, and the answer is {} either way.
            if (l != null && l.userId == r.user.id) hist(r.user, l.key).seconds = (int) Math.min(l.max, l.offset + longParam(r, "duration", 0));
            return new JsonObject();
        });

        // programmes, filters, search
        on("GET", "programs/filters", r -> filters(st.programFilters));
        on("GET", "programs", r -> {
            // A filter of 0 or one that is missing or not a number lists every programme;
            // otherwise only those whose _filters hold it.
            int filter = intParam(r, "filters", 0);
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject p : st.programs.values()) if (filter == 0 || tagged(p, filter)) all.add(program(p.get("id").getAsInt(), r.user));
            return page(all, r);
        });
        on("GET", "programs/*", r -> program(r.arg(0), r.user));
        on("GET", "programs/*/schedule", r -> {
            int pid = r.arg(0);
            programData(pid);
            JsonArray a = new JsonArray();
            LocalDate today = today();
            // Searches yesterday, today and tomorrow of every channel; days outside a channel's
            // archive give no airings.
            for (int ch : st.channels.keySet()) {
                for (int d = -1; d <= 1; d++) {
                    for (JsonObject s : schedule(ch, today.plusDays(d))) {
                        if (s.getAsJsonObject("program").get("id").getAsInt() != pid) continue;
                        s.add("channel", channel(ch, r.user));   // the programme card's list reads the airing's channel
                        a.add(s);
                    }
                }
            }
            return a;
        });
        on("GET", "users/self/programs/recommended", r -> {
            Set<Integer> ids = new LinkedHashSet<>();
            // Programmes of watched archive airings come first, then the configured list, with
            // duplicates dropped and first order kept.
            for (Map.Entry<String, Hist> e : r.user.hist.entrySet()) {
                if (e.getKey().startsWith("schedule:") && e.getValue().seconds > 0) {
                    try {
                        // substring(9) drops the "schedule:" prefix, leaving the schedule id.
                        ids.add(scheduleById(e.getKey().substring(9)).getAsJsonObject("program").get("id").getAsInt());
                    } catch (ApiError ignored) {
                        // the schedule day is gone
                    }
                }
            }
            for (JsonElement e : st.recommendedPrograms) ids.add(e.getAsInt());
            JsonArray a = new JsonArray();
            for (int id : ids) a.add(program(id, r.user));
            return a;
        });
        on("GET", "users/self/programs/favorites", r -> {
            JsonArray a = new JsonArray();
            for (Fav f : r.user.favs) if (f.kind.equals("program")) a.add(program(f.item, r.user));
            return a;
        });
        on("GET", "filters", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : st.homeRows) {
                JsonObject o = e.getAsJsonObject();
                JsonObject f = new JsonObject();
                for (String k : new String[]{"id", "name", "type", "template"}) if (o.has(k)) f.add(k, o.get(k));
                f.add("filters", new JsonArray());
                a.add(f);
            }
            return a;
        });
        on("GET", "filters/*", r -> homeRow(r.arg(0), r.user));
        // Open, so without a token user is null and the row's items carry no favourite or history.
        open("GET", "public/filters/*", r -> homeRow(r.arg(0), r.user));
        on("GET", "search", r -> {
            // Matching is a case-insensitive substring of the title; no or blank text finds
            // nothing.
            String text = r.p("text") == null ? "" : r.p("text").trim().toLowerCase(Locale.ROOT);
            int limit = intParam(r, "limit", 20);
            JsonArray a = new JsonArray();
            long n = 0;
            for (JsonObject p : st.programs.values()) {
                // Programmes come before videos and both count towards the same limit (20 by
                // default); ids are 1-based positions in the answer.
                if (a.size() < limit && !text.isEmpty() && p.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", ++n);
                    o.add("program", program(p.get("id").getAsInt(), r.user));
                    a.add(o);
                }
            }
            for (JsonObject v : st.videos.values()) {
                if (a.size() < limit && !text.isEmpty() && v.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", ++n);
                    o.add("video", video(v.get("id").getAsInt(), r.user));
                    a.add(o);
                }
            }
            return a;
        });

        // favourites
        on("POST", "users/self/favorites", r -> {
            String kind;
            int item;
            // The first of program_id, video_id and channel_id that is present decides the kind;
            // the item must exist, else 404.
            if (r.p("program_id") != null) {
                kind = "program";
                item = Integer.parseInt(r.p("program_id"));
                programData(item);
            } else if (r.p("video_id") != null) {
                kind = "video";
                item = Integer.parseInt(r.p("video_id"));
                videoData(item);
            } else if (r.p("channel_id") != null) {
                kind = "channel";
                item = Integer.parseInt(r.p("channel_id"));
                channelData(item);
            } else {
                throw err(400, "Item_required", "Nothing to add to favourites");
            }
            Fav f = fav(r.user, kind, item);
            // Adding the same kind and item again answers the existing favourite instead of a
            // second one.
            if (f == null) {
                f = new Fav();
                f.id = "f-" + st.nextId();
                f.kind = kind;
                f.item = item;
                f.created = System.currentTimeMillis();
                r.user.favs.add(f);
            }
            return favorite(f, r.user);
        });
        on("DELETE", "users/self/favorites/*", r -> {
            for (Fav f : r.user.favs) {
                if (f.id.equals(r.args.get(0))) {
                    r.user.favs.remove(f);
                    return favorite(f, r.user);
                }
            }
            throw err(404, "Not_found", "No such favourite");
        });
        // Answers a single favourite object, the first in the list, or an empty object when there
        // are none.
        on("GET", "users/self/favorites", r -> r.user.favs.isEmpty() ? new JsonObject() : favorite(r.user.favs.get(0), r.user));

        // profiles
        on("GET", "users/self/profiles", r -> {
            JsonArray a = new JsonArray();
            for (Profile p : r.user.profiles) a.add(profile(p));
            return a;
        });
        on("GET", "profiles", r -> clean(st.profileTypes));
        on("POST", "users/self/profiles", r -> {
            // The new profile is named from its type and the count: type "Kids" with 2 profiles
            // gives "Kids 3".
            int type = intParam(r, "profile_id", 0);
            JsonObject t = profileType(type);
            if (t == null) throw err(400, "Profile_type_not_found", "Unknown profile type");
            return profile(st.addProfile(r.user, type, t.get("name").getAsString() + " " + (r.user.profiles.size() + 1)));
        });
        on("POST", "users/self/profile", r -> {
            // Makes one of the user's own profiles current; an unknown id gives 404.
            Profile p = myProfile(r, r.p("id"));
            r.user.currentProfile = p.id;
            return profile(p);
        });
        on("GET", "users/self/profiles/*", r -> profile(myProfile(r, r.args.get(0))));
        on("PATCH", "users/self/profiles/*", r -> {
            Profile p = myProfile(r, r.args.get(0));
            // An empty name is ignored, and an icon is taken only when it starts with "http".
            if (r.p("name") != null && !r.p("name").isEmpty()) p.name = r.p("name");
            if (r.p("icon") != null && r.p("icon").startsWith("http")) p.icon = r.p("icon");
            return profile(p);
        });
        on("DELETE", "users/self/profiles/*", r -> {
            Profile p = myProfile(r, r.args.get(0));
            // The last profile stays; when the current one is removed, the first remaining profile
            // becomes current.
            if (r.user.profiles.size() == 1) throw err(400, "Last_profile", "The last profile cannot be deleted");
            r.user.profiles.remove(p);
            if (p.id.equals(r.user.currentProfile)) r.user.currentProfile = r.user.profiles.get(0).id;
            return profile(p);
        });

        // devices
        on("GET", "users/self/devices", r -> {
            JsonArray a = new JsonArray();
            for (Device d : st.devices.values()) if (d.userId == r.user.id) a.add(device(d));
            return a;
        });
        on("POST", "users/self/devices", r -> {
            Device d = null;
            int count = 0;
            // Counts the user's devices and reuses the one with the same serial, which then does
            // not count against the limit; a request without a serial never matches.
            for (Device x : st.devices.values()) {
                if (x.userId != r.user.id) continue;
                count++;
                if (x.fields.get("serial") != null && x.fields.get("serial").equals(r.p("serial"))) d = x;
            }
            if (d == null) {
                // With a limit of 3 and 3 devices, an unknown serial is refused with 400.
                if (count >= st.deviceLimit)
                    throw err(400, "Device_limit", "The limit of " + st.deviceLimit + " devices is reached. Delete a device to add this one.");
                d = new Device();
                d.id = "d-" + st.nextId();
                d.userId = r.user.id;
                d.created = System.currentTimeMillis();
                st.devices.put(d.id, d);
            }
            // New and reused devices alike take the sent fields.
            updateDevice(d, r);
            return device(d);
        });
        on("GET", "users/self/devices/*", r -> device(myDevice(r)));
        on("PATCH", "users/self/devices/*", r -> {
            Device d = myDevice(r);
            updateDevice(d, r);
            return device(d);
        });
        on("DELETE", "users/self/devices/*", r -> {
            Device d = myDevice(r);
            st.devices.remove(d.id);
            return device(d);
        });

        // video on demand
        on("GET", "users/self/videos", r -> {
            JsonArray a = new JsonArray();
            // Clean copies of the VOD sources of the user's active packets, in ascending id order.
            for (int id : allowedSources(r.user)) a.add(clean(st.sources.get(id)));
            return a;
        });
        on("GET", "users/self/videos/recommended", r -> {
            Set<Integer> ids = new LinkedHashSet<>();
            for (Map.Entry<String, Hist> e : r.user.hist.entrySet()) {
                // History keys look like "video:<id>:<episode>"; the second part is the video id,
                // so several episodes of one video give it once.
                if (e.getKey().startsWith("video:") && e.getValue().seconds > 0) ids.add(Integer.parseInt(e.getKey().split(":")[1]));
            }
            for (JsonElement e : st.recommendedVideos) ids.add(e.getAsInt());
            JsonArray a = new JsonArray();
            for (int id : ids) a.add(video(id, r.user));
            return a;
        });
        on("GET", "videos/filters", r -> filters(st.videoFilters));
        on("GET", "videos", r -> {
            int filter = intParam(r, "filters", 0);
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject v : st.videos.values()) if (filter == 0 || tagged(v, filter)) all.add(video(v.get("id").getAsInt(), r.user));
            return page(all, r);
        });
        on("GET", "videos/*", r -> video(r.arg(0), r.user));
        // Episode 0 stands for the whole video, matching the "video:<id>:0" history key.
        on("GET", "videos/*/stream", r -> videoStream(r, r.arg(0), 0));
        on("GET", "videos/*/episodes/*/stream", r -> videoStream(r, r.arg(0), r.arg(1)));
        on("GET", "videos/sources/*/quick_sales_packets", r -> {
            int id = r.arg(0);
            // An unknown source gives 404 before the offers are built from the packets' _sources
            // lists.
            if (!st.sources.containsKey(id)) throw err(404, "Not_found", "No such source");
            return quickPackets(r.user, "_sources", id);
        });
        on("PATCH", "users/self/history/*", r -> {
            // Found by the history entry's id, not its key; a missing or non-numeric seconds keeps
            // the old value.
            for (Hist h : r.user.hist.values()) {
                if (String.valueOf(h.id).equals(r.args.get(0))) {
                    h.seconds = intParam(r, "seconds", h.seconds);
                    JsonObject o = new JsonObject();
                    o.add("history", hist(h));
                    return o;
                }
            }
            throw err(404, "Not_found", "No such history entry");
        });

        // packets, promo keys, messages, misc
        on("GET", "packets", r -> {
            JsonArray a = new JsonArray();
            // Every packet in full, with channels, sources and the packets offered alongside.
            for (int id : st.packets.keySet()) a.add(packetJson(id, true));
            return a;
        });
        on("GET", "packets/*", r -> packetJson(packet(r.arg(0)).get("id").getAsInt(), true));
        // no promo key is valid here (the tests make none valid): both calls refuse it
        on("POST", "users/self/promokeys/check", r -> {
            throw promoRefused(r);
        });
        on("POST", "users/self/promokeys", r -> {
            throw promoRefused(r);
        });
        on("GET", "users/self/messages", r -> {
            JsonArray a = new JsonArray();
            // Only the signed-in user's messages are listed or can be deleted.
            for (Msg m : st.messages) if (m.userId == r.user.id) a.add(message(m));
            return a;
        });
        on("DELETE", "users/self/messages/*", r -> {
            for (Msg m : st.messages) {
                if (m.userId == r.user.id && m.id.equals(r.args.get(0))) {
                    st.messages.remove(m);
                    return message(m);
                }
            }
            throw err(404, "Not_found", "No such message");
        });
        on("GET", "users/self/maintenance/ping/hosts", r -> {
            JsonArray a = new JsonArray();
            // Each configured host is wrapped as {"host": ...} inside a result array.
            for (JsonElement h : st.misc.getAsJsonArray("ping_hosts")) {
                JsonObject o = new JsonObject();
                o.add("host", h);
                a.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("result", a);
            return o;
        });
        on("POST", "users/self/maintenance/ping", r -> new JsonObject());
        // Open; the "*" app id is not read, and md5 falls back to Blobs.APK_MD5 when no md5 is set
        // in the State.
        open("GET", "appmanager/apps/*/current", r -> {
            JsonObject a = clean(st.misc.getAsJsonObject("app"));
            a.addProperty("version", st.appVersion);
            a.addProperty("file", "{base}apk/app.apk");
            a.addProperty("md5", st.appMd5 != null ? st.appMd5 : Blobs.APK_MD5);
            return a;
        });
    }

    // ------------------------------------------------------------------ sign-in helpers

    private JsonObject token(User u, Device d) {
        // Each sign-in makes a new session under a fresh token; expires is 30 days in seconds
        // (2592000), and device sign-ins also answer the device.
        String t = st.newToken();
        Session s = new Session();
        s.userId = u.id;
        s.deviceId = d == null ? null : d.id;
        st.sessions.put(t, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t);
        o.addProperty("expires", 86400 * 30);
        o.addProperty("was_anon", false);
        if (d != null) o.add("device", device(d));
        return o;
    }

    private User userByPhone(String phone) {
        // The first user whose phone equals the digits; the phone "" matches only a user stored
        // with an empty phone.
        for (User u : st.users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    /** The login is the account's name, possibly with the app's prefix in front. */
    private static boolean matches(String login, String name) {
        // Login "tv12345" matches the name "12345"; a null or empty name never matches, since
        // every login ends with "".
        return name != null && !name.isEmpty() && login.endsWith(name);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    // ------------------------------------------------------------------ JSON builders

    /** A deep copy without the data files' internal keys (those starting with "_"). */
    static <T extends JsonElement> T clean(T e) {
        // A copy, so the stored data keeps its "_" keys for later lookups such as _source and
        // _schedule.
        @SuppressWarnings("unchecked") T c = (T) e.deepCopy();
        strip(c);
        return c;
    }

    private static void strip(JsonElement e) {
        if (e.isJsonObject()) {
            // The iterator's remove is used because removing through the map while looping over it
            // would fail.
            Iterator<Map.Entry<String, JsonElement>> it = e.getAsJsonObject().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JsonElement> en = it.next();
                if (en.getKey().startsWith("_")) it.remove();
                else strip(en.getValue());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) strip(x);
        }
    }

    private static JsonObject result(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("result", value);
        return o;
    }

    /** Today by System.currentTimeMillis(), the clock the app reads too (Robolectric may shadow it for both). */
    private static LocalDate today() {
        // The JVM's default zone decides where the day starts, as for every schedule day and time
        // here.
        return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The XXX pattern gives "Z" at UTC and an offset such as "+03:00" elsewhere.
     */
    static String time(long millis) {
        // always with seconds: the client reads the first 19 characters
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    private JsonObject user(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("is_guest", u.guest);
        o.addProperty("username", u.username);
        o.addProperty("phone", u.phone);
        o.addProperty("email", u.email);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("parental_code", u.parentalCode);
        o.addProperty("timezone", ZoneId.systemDefault().getId());
        // Minutes east of UTC at this instant: +03:00 gives 10800 / 60 = 180.
        o.addProperty("timezone_utcoffset", ZoneId.systemDefault().getRules().getOffset(Instant.ofEpochMilli(System.currentTimeMillis())).getTotalSeconds() / 60);
        JsonArray acc = new JsonArray();
        JsonObject a = new JsonObject();
        // The one account id is "acc-" plus the user id, which myAccount checks in payment paths.
        a.addProperty("id", "acc-" + u.id);
        a.addProperty("is_payment_allowed", true);
        a.addProperty("amount", u.balance);
        acc.add(a);
        o.add("accounts", acc);
        o.add("provider", clean(st.network.getAsJsonObject("provider")));
        return o;
    }

    private JsonObject device(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        // Device fields are answered as strings just as they were sent.
        for (Map.Entry<String, String> e : d.fields.entrySet()) o.addProperty(e.getKey(), e.getValue());
        o.addProperty("created_at", time(d.created));
        // A device never signed in by device_id reports its creation time as login_at.
        o.addProperty("login_at", time(d.login == 0 ? d.created : d.login));
        if (d.profileId != null) {
            o.addProperty("profile_id", d.profileId);
            JsonObject p = new JsonObject();
            p.addProperty("id", d.profileId);
            o.add("profile", p);
        }
        if (d.settings != null) o.add("settings", d.settings);
        if (d.interfaces != null) o.add("interfaces", d.interfaces);
        if (d.notification != null) o.add("notification", d.notification);
        return o;
    }

    /**
     * Only these keys are copied from a request into a device's fields.
     */
    private static final String[] DEVICE_FIELDS = {"name", "device_type", "application_type", "serial", "vendor", "model", "version", "os_name", "os_version"};

    private void updateDevice(Device d, Req r) {
        // Only fields present in the request overwrite; others keep their values.
        for (String f : DEVICE_FIELDS) if (r.p(f) != null) d.fields.put(f, r.p(f));
        if (r.p("profile_id") != null) d.profileId = r.p("profile_id");
        d.settings = jsonField(r, "settings", d.settings);
        d.interfaces = jsonField(r, "interfaces", d.interfaces);
        d.notification = jsonField(r, "notification", d.notification);
    }

    /** A field sent either as JSON text in a form or as JSON; a text that is no JSON object or array keeps the old value. */
    private static JsonElement jsonField(Req r, String name, JsonElement old) {
        // A JSON body takes precedence over the form, and a JSON null in it keeps the old value.
        if (r.json != null && r.json.isJsonObject() && r.json.getAsJsonObject().has(name)) {
            JsonElement e = r.json.getAsJsonObject().get(name);
            return e.isJsonNull() ? old : e;
        }
        String v = r.form == null ? null : r.form.get(name);
        if (v == null || v.isEmpty()) return old;
        try {
            JsonElement e = JsonParser.parseString(v);
            return e.isJsonObject() || e.isJsonArray() ? e : old;
        } catch (RuntimeException e) {
            return old;
        }
    }

    private Device myDevice(Req r) {
        Device d = st.devices.get(r.args.get(0));
        // Another user's device gives the same 404 as an unknown id.
        if (d == null || d.userId != r.user.id) throw err(404, "Not_found", "No such device");
        return d;
    }

    private JsonObject profileType(int id) {
        // A linear search by id; null when no type has it.
        for (JsonElement e : st.profileTypes) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject profile(Profile p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("icon", p.icon);
        o.add("profile", clean(profileType(p.type)));
        return o;
    }

    private Profile myProfile(Req r, String id) {
        for (Profile p : r.user.profiles) if (p.id.equals(id)) return p;
        throw err(404, "Not_found", "No such profile");
    }

    private JsonObject channelData(int id) {
        JsonObject c = st.channels.get(id);
        if (c == null) throw err(404, "Not_found", "No such channel");
        return c;
    }

    private JsonObject channel(int id, User u) {
        // A clean copy with image URLs and the user's favourite added; the stored channel is not
        // changed.
        JsonObject c = clean(channelData(id));
        String img = "{base}img/channel/" + id;
        c.addProperty("icon", img + ".png");
        c.addProperty("screen_url", "{base}img/thumb/" + id + "/");
        c.add("images", images("itype", img));
        JsonObject cover = new JsonObject();
        cover.addProperty("bg", "{base}img/cover/" + id + ".png");
        cover.addProperty("color_bg", "{base}img/cover/" + id + "-color.png");
        cover.addProperty("dark_bg", "{base}img/cover/" + id + "-dark.png");
        cover.addProperty("light_bg", "{base}img/cover/" + id + "-light.png");
        c.add("cover", cover);
        addFavorite(c, u, "channel", id);
        return c;
    }

    /**
     * Two entries, one per background: prefix "{base}img/channel/5" gives
     * "{base}img/channel/5-blackback.png" and "{base}img/channel/5-whiteback.png".
     */
    private static JsonArray images(String key, String prefix) {
        JsonArray a = new JsonArray();
        for (String kind : new String[]{"blackback", "whiteback"}) {
            JsonObject i = new JsonObject();
            i.addProperty(key, kind);
            i.addProperty("src", prefix + "-" + kind + ".png");
            a.add(i);
        }
        return a;
    }

    private JsonObject programData(int id) {
        JsonObject p = st.programs.get(id);
        if (p == null) throw err(404, "Not_found", "No such programme");
        return p;
    }

    private JsonObject program(int id, User u) {
        JsonObject p = clean(programData(id));
        String img = "{base}img/program/" + id;
        p.add("img", posters(img));
        p.addProperty("cover", img + "-cover.png");
        addFavorite(p, u, "program", id);
        return p;
    }

    private static JsonArray posters(String prefix) {
        JsonArray a = new JsonArray();
        // Three sizes with their aspect ratios: prefix "-wide", "-cover" and "-poster" PNGs at
        // 16:9, 4:3 and 2:3.
        String[][] kinds = {{"wide", "16:9"}, {"cover", "4:3"}, {"poster", "2:3"}};
        for (String[] k : kinds) {
            JsonObject i = new JsonObject();
            i.addProperty("type", k[0]);
            i.addProperty("ar", k[1]);
            i.addProperty("src", prefix + "-" + k[0] + ".png");
            a.add(i);
        }
        return a;
    }

    private JsonObject videoData(int id) {
        JsonObject v = st.videos.get(id);
        if (v == null) throw err(404, "Not_found", "No such video");
        return v;
    }

    private JsonObject video(int id, User u) {
        JsonObject src = videoData(id);
        JsonObject v = clean(src);
        v.add("img", posters("{base}img/video/" + id));
        // _source is read from the stored video, because clean has removed it from the copy.
        v.add("source", clean(st.sources.get(src.get("_source").getAsInt())));
        JsonArray eps = v.has("episodes") ? v.getAsJsonArray("episodes") : new JsonArray();
        for (JsonElement e : eps) {
            JsonObject ep = e.getAsJsonObject();
            int eid = ep.get("id").getAsInt();
            ep.addProperty("img", "{base}img/episode/" + eid + ".png");
            // Each episode gets its own history under "video:<id>:<episode>"; with no user,
            // history and favourite are left out.
            Hist h = u == null ? null : u.hist.get("video:" + id + ":" + eid);
            if (h != null) ep.add("history", hist(h));
        }
        v.add("episodes", eps);
        Hist h = u == null ? null : u.hist.get("video:" + id + ":0");
        if (h != null) v.add("history", hist(h));
        addFavorite(v, u, "video", id);
        return v;
    }

    private JsonObject videoStream(Req r, int videoId, int episodeId) {
        JsonObject v = videoData(videoId);
        // The duration is the video's, or the episode's when one is named.
        int duration = v.get("duration").getAsInt();
        if (episodeId != 0) {
            JsonObject ep = null;
            if (v.has("episodes")) {
                for (JsonElement e : v.getAsJsonArray("episodes")) if (e.getAsJsonObject().get("id").getAsInt() == episodeId) ep = e.getAsJsonObject();
            }
            if (ep == null) throw err(404, "Not_found", "No such episode");
            duration = ep.get("duration").getAsInt();
        }
        int source = v.get("_source").getAsInt();
        // A source outside the user's active packets answers 403, with source_id in the detail.
        if (!allowedSources(r.user).contains(source)) throw subscriptionNeeded("source_id", source);
        // a stream asked for from ts starts there (the client counts its positions from ts) and
        // is not "full", so later seeks ask again with ts
        int ts = intParam(r, "ts", 0);
        // A ts outside 0 up to the duration restarts at 0: with a duration of 3600, a ts of 4000
        // gives a "full" stream from 0.
        if (ts < 0 || ts >= duration) ts = 0;
        JsonObject s = new JsonObject();
        s.addProperty("type", ts > 0 ? "part" : "full");
        s.addProperty("img", "{base}img/vodthumb/" + videoId + "/");
        JsonArray times = new JsonArray();
        // A thumbnail time every 60 s below the duration: 200 s gives 60, 120 and 180.
        for (int t = 60; t < duration; t += 60) times.add(String.valueOf(t));
        s.add("img_times", times);
        // Creates the history entry if missing, so the client always gets an id to PATCH.
        s.add("history", hist(hist(r.user, "video:" + videoId + ":" + episodeId)));
        s.addProperty("from", ts);
        s.addProperty("to", duration);
        s.add("stat", stat());
        s.addProperty("hls", "{base}media/vod/" + videoId + "/" + episodeId + "/index.m3u8" + (ts > 0 ? "?ts=" + ts : ""));
        return s;
    }

    private Hist hist(User u, String key) {
        // New entries take an id from st.nextId and start at 0 seconds; the same key always
        // returns the same entry.
        return u.hist.computeIfAbsent(key, k -> {
            Hist h = new Hist();
            h.id = st.nextId();
            return h;
        });
    }

    private static JsonObject hist(Hist h) {
        JsonObject o = new JsonObject();
        o.addProperty("id", h.id);
        o.addProperty("seconds", h.seconds);
        return o;
    }

    private JsonObject stat() {
        JsonObject o = new JsonObject();
        // A fresh stat id per stream answer; only archive streams get it tied to an airing.
        o.addProperty("id", "st-" + st.nextId());
        return o;
    }

    /** Ties an archive stream's stat id to the programme airing at ts. */
    private void linkStat(User u, JsonObject stat, int channelId, long ts) {
        for (JsonObject s : schedule(channelId, Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).toLocalDate())) {
            long start = s.get("timestamp").getAsLong(), dur = s.get("duration").getAsLong();
            // The airing that holds ts, start <= ts < start + duration: an airing at 1000 lasting
            // 1800 and a ts of 1600 give offset 600 and max 1800. When no airing is found, the
            // stat id stays unlinked.
            if (start <= ts && ts < start + dur) {
                State.StatLink l = new State.StatLink();
                l.userId = u.id;
                l.key = "schedule:" + s.get("id").getAsString();
                l.offset = ts - start;
                l.max = dur;
                st.stats.put(stat.get("id").getAsString(), l);
            }
        }
    }

    /**
     * One pre-roll with the VAST URL, which the viewer cannot turn off.
     */
    private static JsonObject adLinks() {
        JsonObject b = new JsonObject();
        b.addProperty("url", "{base}ad/vast.xml");
        b.add("aliases", new JsonObject());
        JsonArray pre = new JsonArray();
        pre.add(b);
        JsonObject o = new JsonObject();
        o.addProperty("allow_disable", false);
        o.addProperty("period", 0);
        o.add("pre_roll", pre);
        return o;
    }

    private Fav fav(User u, String kind, int item) {
        // No user means no favourites, so public and schedule answers carry no favourite block.
        if (u == null) return null;
        for (Fav f : u.favs) if (f.kind.equals(kind) && f.item == item) return f;
        return null;
    }

    private void addFavorite(JsonObject o, User u, String kind, int item) {
        Fav f = fav(u, kind, item);
        if (f == null) return;
        JsonObject j = new JsonObject();
        j.addProperty("id", f.id);
        j.addProperty("created_at", time(f.created));
        o.add("favorite", j);
    }

    private JsonObject favorite(Fav f, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("created_at", time(f.created));
        // Any kind other than program or video is answered as a channel.
        switch (f.kind) {
            case "program" -> o.add("program", program(f.item, u));
            case "video" -> o.add("video", video(f.item, u));
            default -> o.add("channel", channel(f.item, u));
        }
        return o;
    }

    private JsonObject message(Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("title", m.title);
        o.addProperty("text", m.text);
        o.addProperty("created_at", time(m.created));
        if (m.background != null) o.addProperty("background", m.background);
        if (m.icon != null) o.addProperty("icon", m.icon);
        return o;
    }

    // ------------------------------------------------------------------ schedule

    /** The day's schedule of a channel, cut from its template from local midnight; empty outside the archive and tomorrow. */
    private List<JsonObject> schedule(int channelId, LocalDate day) {
        JsonObject ch = channelData(channelId);
        List<JsonObject> out = new ArrayList<>();
        LocalDate today = today();
        // Days from today minus archived_days up to tomorrow are served: with archived_days 7,
        // eight days back and tomorrow answer an empty list.
        if (day.isBefore(today.minusDays(ch.get("archived_days").getAsInt())) || day.isAfter(today.plusDays(1))) return out;
        ZoneId z = ZoneId.systemDefault();
        JsonArray tpl = ch.getAsJsonArray("_schedule");
        long t = day.atStartOfDay(z).toEpochSecond(), end = day.plusDays(1).atStartOfDay(z).toEpochSecond();
        // The template repeats from local midnight; each slot lasts its minutes times 60, and the
        // last one is cut at midnight: slots of 90 and 30 minutes give 00:00, 01:30, 02:00 and so
        // on.
        for (int i = 0; t < end; i++) {
            JsonObject slot = tpl.get(i % tpl.size()).getAsJsonObject();
            long dur = Math.min(slot.get("minutes").getAsLong() * 60, end - t);
            int pid = slot.get("program").getAsInt();
            JsonObject s = new JsonObject();
            // The id is "<channel>_<start second>", which scheduleById splits back apart.
            s.addProperty("id", channelId + "_" + t);
            s.addProperty("channel_id", channelId);
            // Built without a user, so schedule entries never show a favourite.
            s.add("program", program(pid, null));
            s.addProperty("time", Instant.ofEpochSecond(t).atZone(z).format(HM));
            s.addProperty("timestamp", t);
            s.addProperty("duration", dur);
            s.addProperty("date", day.format(DAY));
            JsonObject img = new JsonObject();
            img.addProperty("src", "{base}img/program/" + pid + "-wide.png");
            img.addProperty("ar", "16:9");
            img.addProperty("type", "wide");
            s.add("img", img);
            s.addProperty("real_timestamp", 0);
            out.add(s);
            t += dur;
        }
        return out;
    }

    private JsonObject scheduleById(String sid) {
        // Rebuilds the day of the id's timestamp and looks for the exact id; an id without "_" or
        // with non-numbers gives 404.
        String[] p = sid.split("_");
        try {
            int ch = Integer.parseInt(p[0]);
            long ts = Long.parseLong(p[1]);
            channelData(ch);
            for (JsonObject s : schedule(ch, Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()).toLocalDate())) {
                if (s.get("id").getAsString().equals(sid)) return s;
            }
        } catch (RuntimeException e) {
            // An ApiError from channelData, an unknown channel, is passed on as it is; other
            // failures fall through to the 404 below.
            if (e instanceof ApiError a) throw a;
        }
        throw err(404, "Not_found", "No such schedule");
    }

    // ------------------------------------------------------------------ filters and home rows

    private static JsonArray filters(JsonArray src) {
        // Every node gets a filters array, down to the leaves, which get an empty one.
        JsonArray a = clean(src);
        leaves(a);
        return a;
    }

    private static void leaves(JsonArray a) {
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("filters")) o.add("filters", new JsonArray());
            leaves(o.getAsJsonArray("filters"));
        }
    }

    private static boolean tagged(JsonObject o, int filter) {
        // Items without _filters match no filter.
        if (!o.has("_filters")) return false;
        for (JsonElement e : o.getAsJsonArray("_filters")) if (e.getAsInt() == filter) return true;
        return false;
    }

    private static JsonArray page(List<JsonObject> all, Req r) {
        // Limit defaults to 21: offset 21 gives items 21 to 41, and an offset past the end gives
        // an empty page.
        int limit = intParam(r, "limit", 21), offset = intParam(r, "offset", 0);
        JsonArray a = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) a.add(all.get(i));
        return a;
    }

    private JsonArray homeRow(int id, User u) {
        for (JsonElement e : st.homeRows) {
            JsonObject src = e.getAsJsonObject();
            if (src.get("id").getAsInt() != id) continue;
            // The chosen row, with empty filters and its _programs and _videos expanded into full
            // items, answered as a one-element array.
            JsonObject row = clean(src);
            row.add("filters", new JsonArray());
            if (src.has("_programs")) {
                JsonArray a = new JsonArray();
                for (JsonElement p : src.getAsJsonArray("_programs")) a.add(program(p.getAsInt(), u));
                row.add("programs", a);
            }
            if (src.has("_videos")) {
                JsonArray a = new JsonArray();
                for (JsonElement v : src.getAsJsonArray("_videos")) a.add(video(v.getAsInt(), u));
                row.add("videos", a);
            }
            JsonArray one = new JsonArray();
            one.add(row);
            return one;
        }
        throw err(404, "Not_found", "No such filter");
    }

    // ------------------------------------------------------------------ packets and access

    private JsonObject packet(int id) {
        JsonObject p = st.packets.get(id);
        if (p == null) throw err(404, "Not_found", "No such packet");
        return p;
    }

    /** A packet; full adds its channels, VOD sources and the packets offered with it. */
    private JsonObject packetJson(int id, boolean full) {
        JsonObject src = packet(id);
        JsonObject p = clean(src);
        if (!full) return p;
        JsonArray chs = new JsonArray();
        // Channels are built without a user, so packet answers show no favourites.
        for (JsonElement c : src.getAsJsonArray("_channels")) chs.add(channel(c.getAsInt(), null));
        p.add("channels", chs);
        JsonArray vs = new JsonArray();
        for (JsonElement s : src.getAsJsonArray("_sources")) vs.add(clean(st.sources.get(s.getAsInt())));
        p.add("videos", vs);
        JsonArray av = new JsonArray();
        for (JsonElement a : src.getAsJsonArray("_available")) av.add(packetJson(a.getAsInt(), false));
        p.add("available", av);
        return p;
    }

    private JsonObject sub(Sub s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.add("packet", packetJson(s.packetId, true));
        o.addProperty("renew", s.renew);
        o.addProperty("is_paused", false);
        o.addProperty("end_at", time(s.endAt));
        return o;
    }

    private static Sub subOf(User u, int packetId) {
        for (Sub s : u.subs) if (s.packetId == packetId) return s;
        return null;
    }

    private Set<Integer> activePackets(User u) {
        Set<Integer> ids = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        // Only subscriptions still running give access; expired ones stay in the list but add no
        // packet.
        for (Sub s : u.subs) if (s.endAt > now) ids.add(s.packetId);
        return ids;
    }

    private Set<Integer> allowedChannels(User u) {
        return union(activePackets(u), "_channels");
    }

    private Set<Integer> allowedSources(User u) {
        return union(activePackets(u), "_sources");
    }

    private Set<Integer> union(Set<Integer> packetIds, String key) {
        Set<Integer> ids = new java.util.TreeSet<>();
        // A TreeSet, so ids come out sorted and without duplicates across packets.
        for (int p : packetIds) for (JsonElement e : st.packets.get(p).getAsJsonArray(key)) ids.add(e.getAsInt());
        return ids;
    }

    private static ApiError subscriptionNeeded(String key, int id) {
        JsonObject d = new JsonObject();
        d.addProperty(key, id);
        return new ApiError(403, "Subscription_needed", "A subscription is needed to watch this", d);
    }

    /** Offers for a channel or VOD source: each packet holding it, with the cheapest base packet added when the user has no base. */
    private JsonArray quickPackets(User u, String key, int id) {
        Set<Integer> active = activePackets(u);
        JsonObject base = null;
        boolean hasBase = false;
        // Finds the cheapest base packet and whether the user already holds any base packet.
        for (JsonObject p : st.packets.values()) {
            if (!p.get("base").getAsBoolean()) continue;
            hasBase |= active.contains(p.get("id").getAsInt());
            if (base == null || p.get("price").getAsFloat() < base.get("price").getAsFloat()) base = p;
        }
        JsonArray a = new JsonArray();
        for (JsonObject p : st.packets.values()) {
            boolean holds = false;
            for (JsonElement e : p.getAsJsonArray(key)) holds |= e.getAsInt() == id;
            int pid = p.get("id").getAsInt();
            if (!holds || active.contains(pid)) continue;
            JsonArray list = new JsonArray();
            float total = p.get("price").getAsFloat();
            // With bases A at 5 and B at 8 and no base held, a channel in packet C at 3 is offered
            // as [A, C] for 8; packets the user already holds are skipped, and offer ids are
            // positions 0, 1 and so on.
            if (!p.get("base").getAsBoolean() && !hasBase && base != null) {
                list.add(packetJson(base.get("id").getAsInt(), false));
                total += base.get("price").getAsFloat();
            }
            list.add(packetJson(pid, false));
            JsonObject q = new JsonObject();
            q.addProperty("id", a.size());
            q.addProperty("total_price", total);
            q.add("packets", list);
            a.add(q);
        }
        return a;
    }

    /** The packet ids of a JSON body [{"packet_id":..},..] (or a form packet_id). */
    private List<Integer> packetIds(Req r) {
        List<Integer> ids = new ArrayList<>();
        if (r.json != null && r.json.isJsonArray()) {
            // A JSON array wins over an object with packet_id, which wins over a parameter.
            for (JsonElement e : r.json.getAsJsonArray()) ids.add(e.getAsJsonObject().get("packet_id").getAsInt());
        } else if (r.json != null && r.json.isJsonObject() && r.json.getAsJsonObject().has("packet_id")) {
            ids.add(r.json.getAsJsonObject().get("packet_id").getAsInt());
        } else if (r.p("packet_id") != null) {
            ids.add(Integer.parseInt(r.p("packet_id")));
        }
        if (ids.isEmpty()) throw err(400, "Packet_required", "No packet given");
        // Every id is checked first, so an unknown packet gives 404 before any balance is charged.
        for (int id : ids) packet(id);
        return ids;
    }

    /** The end of one period ("d-m-y") from now. */
    private static long periodEnd(JsonObject packet) {
        // "d-m-y" added to now: the default "0-1-0" is one month, and "7-0-0" is one week.
        String[] p = (packet.has("period") ? packet.get("period").getAsString() : "0-1-0").split("-");
        return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).plusDays(Integer.parseInt(p[0])).plusMonths(Integer.parseInt(p[1]))
                .plusYears(Integer.parseInt(p[2])).toInstant().toEpochMilli();
    }

    private static ApiError promoRefused(Req r) {
        // Guests get 403, everyone else 404.
        if (r.user.guest) return err(403, "Promo_key_for_guest_not_allowed", "Sign in to activate a promo code");
        return err(404, "Promo_key_not_found", "The promo code is not valid");
    }

    // ------------------------------------------------------------------ payments

    private void myAccount(Req r) {
        // The "*" account must be the user's own "acc-" id.
        if (!r.args.get(0).equals("acc-" + r.user.id)) throw err(404, "Not_found", "No such account");
    }

    private static float amount(Req r) {
        try {
            // A missing amount, a non-number, zero or a negative value all give 400
            // Invalid_amount.
            float a = Float.parseFloat(r.p("amount"));
            if (a > 0) return a;
        } catch (RuntimeException ignored) {
            // falls through to the error
        }
        throw err(400, "Invalid_amount", "Enter the amount");
    }

    private JsonObject payInfo(Req r, float amount) {
        myAccount(r);
        // Each payment call makes a new transaction, and both URLs point at the pay page for its
        // id.
        Transaction t = st.newTransaction(r.user, amount);
        JsonObject o = new JsonObject();
        o.addProperty("url", "{base}pay/" + t.id);
        o.addProperty("full_url", "{base}pay/" + t.id);
        o.add("transaction", transaction(t));
        return o;
    }

    private Transaction myTransaction(Req r, String id) {
        Transaction t = st.transactions.get(id);
        // Another user's transaction gives the same 404 as an unknown id.
        if (t == null || t.userId != r.user.id) throw err(404, "Not_found", "No such transaction");
        return t;
    }

    private static JsonObject transaction(Transaction t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("amount", t.amount);
        // The source transaction id repeats the id, and the source is fixed, with id 1.
        o.addProperty("source_tid", t.id);
        o.addProperty("status", t.status);
        JsonObject a = new JsonObject();
        a.addProperty("id", "acc-" + t.userId);
        o.add("account", a);
        JsonObject s = new JsonObject();
        s.addProperty("id", 1);
        s.addProperty("name", "payonline");
        o.add("source", s);
        return o;
    }

    // ------------------------------------------------------------------ parameters

    private static int intParam(Req r, String name, int def) {
        try {
            // Trimmed and parsed: " 5 " gives 5, while a missing value or "abc" gives the default
            // instead of an error.
            return r.p(name) == null ? def : Integer.parseInt(r.p(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long longParam(Req r, String name, long def) {
        try {
            // Same as intParam for long values such as seconds since the epoch.
            return r.p(name) == null ? def : Long.parseLong(r.p(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
