// Stand-in for the app's backend, which can't be had: a small working replacement built on the
// JDK's com.sun.net.httpserver and Gson. It keeps its state in memory (users, circles and their
// members, invitation codes, last locations and stays, tracks, places and their notify settings,
// loves, device tokens, and the pushes it would send through FCM), answers every path the app
// calls with HTTP 200 and a `ret` code, refuses (HTTP 403) a request whose RANDKEY or md5 does not
// match the key that com.cipher.CipherUtils gives, and answers the reverse-geocoding path from a
// small table of named points. Start it alone: see README ("The backend's replacement").
package server;

import com.cipher.CipherUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LocalServer {
    static final int MAX_CIRCLES = 10;
    static final int MAX_MEMBERS = 10;
    /** A stay grows while reports come within this many metres of where it began. */
    static final double STAY_RANGE = 100;

    /** Fields signed into `md5`, in order, per path (the key is appended). */
    static final Map<String, String[]> SIGNED = new HashMap<>();

    static {
        sign("Login", "receipt uid username uuid avatar_url user_source user_mail user_num");
        sign("BindDeviceToken", "uid device_token");
        sign("BindAccount", "uid bindUid avatar_url user_source user_mail user_num");
        sign("InviteLogin", "uid gid invite_code");
        sign("ProfileModify", "uid username avatar_url share");
        sign("upload_avatar.php", "uid");
        sign("Logout", "uid");
        sign("DeleteUser", "uid");
        sign("IptRefresh", "uid receipt");
        sign("ReportLocation", "uid gid uuid receipt");
        sign("ReportTrack", "uid");
        sign("GetTrack", "uid location_uid");
        sign("CheckDestination", "uid region_id type");
        sign("Checkin", "uid gid");
        sign("GetUserGroupsInfo", "uid");
        sign("GetGroupUsersInfo", "uid gid");
        sign("CreateGroup", "uid group_name");
        sign("InviteCode", "uid gid");
        sign("InputCode", "uid invite_code");
        sign("JoinGroup", "uid gid invite_code");
        sign("QuitGroup", "uid gid");
        sign("DeleteGrouper", "uid gid del_uid");
        sign("InvitePush", "uid gid");
        sign("UpdateGroupShare", "uid gid group_share");
        sign("UpdateGroupBatterNotify", "uid gid");
        sign("UpdateBatteryNetShare", "uid gid");
        sign("CreateDestination", "uid gid region_latitude region_longitude region_radius region_name region_address");
        sign("DeleteDestination", "uid region_id");
        sign("GetAllDestination", "uid");
        sign("GetUserRegionNotify", "uid gid region_id");
        sign("UpdateUserRegionNotify", "uid gid region_id member_uid");
        sign("SendSOS", "uid gid");
        sign("SendRing", "uid gid");
        sign("SendLove", "uid gid love_level love_text");
        sign("GetLoveHistory", "uid");
        sign("ClearLoveHistory", "uid gid");
    }

    /** Named points for reverse geocoding: name, street, city, state, country, latitude, longitude, and
     *  their kind as Photon gives it (osm_key, osm_value). */
    static final Object[][] POINTS = {
            {"Central Park", "5th Avenue", "New York", "New York", "United States", 40.7829, -73.9654, "leisure", "park"},
            {"Golden Gate Park", "Fulton Street", "San Francisco", "California", "United States", 37.7694, -122.4862, "leisure", "park"},
            {"Hyde Park", "Park Lane", "London", "England", "United Kingdom", 51.5073, -0.1657, "leisure", "park"},
            {"Alexanderplatz", "Karl-Liebknecht-Strasse", "Berlin", "Berlin", "Germany", 52.5219, 13.4132, "place", "square"},
            {"Shinjuku Station", "Shinjuku Dori", "Tokyo", "Tokyo", "Japan", 35.6896, 139.7006, "railway", "station"},
            {"Sydney Opera House", "Bennelong Point", "Sydney", "New South Wales", "Australia", -33.8568, 151.2153, "amenity", "theatre"},
            {"Googleplex", "Amphitheatre Parkway", "Mountain View", "California", "United States", 37.4220, -122.0841, "office", "company"},
    };

    final Gson gson = new Gson();
    final Random random = new Random();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** A Google/phone identity bound to an invite-code account: bindUid to uid. */
    final Map<String, String> bound = new HashMap<>();
    final Map<String, Circle> circles = new LinkedHashMap<>();
    final Map<String, String> inviteCodes = new HashMap<>();
    final Map<String, JsonObject> regions = new LinkedHashMap<>();
    int regionCount;
    /** Notify switches, key "region_id|watcher uid|member uid", value {in, out}. */
    final Map<String, boolean[]> notify = new HashMap<>();
    final Map<String, List<JsonObject>> loves = new HashMap<>();
    final Map<String, List<JsonObject>> stays = new HashMap<>();
    final Map<String, List<JsonObject>> tracks = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    /** Every push the server would send through FCM: to (uid), token, and the data key `body`. */
    public final List<JsonObject> pushes = new ArrayList<>();
    /** Circle ids are numbers, newer ones larger: the app sorts circles by their id as an int. */
    private int lastGid = 1000;
    private HttpServer http;
    private String base;
    private String key;

    static class Circle {
        String gid, name, creator;
        final Map<String, JsonObject> members = new LinkedHashMap<>();
    }

    static void sign(String path, String fields) {
        SIGNED.put(path, fields.split(" "));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        LocalServer server = new LocalServer().start(port);
        System.out.println("Local backend listening on " + server.url());
    }

    /** Starts on the port given (0 = any free one), on 127.0.0.1, with the key the setting gives now. */
    public LocalServer start(int port) throws IOException {
        key = CipherUtils.getCipherKeyFromJNI();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return this;
    }

    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** One user as the server keeps it (null when unknown), for a run to inspect. */
    public synchronized JsonObject user(String uid) {
        return users.get(uid);
    }

    /** The circles one user is in, as that user sees them, for a run to inspect. */
    public synchronized JsonArray circlesOf(String uid) {
        return groups(uid);
    }

    /** The uids in one circle (empty when it is gone), for a run to inspect. */
    public synchronized List<String> membersOf(String gid) {
        return circles.containsKey(gid) ? new ArrayList<>(circles.get(gid).members.keySet()) : new ArrayList<>();
    }

    /** The push token a user's device registered (null when none), for a run to inspect. */
    public synchronized String token(String uid) {
        return tokens.get(uid);
    }

    /** The track points one user's device reported, oldest first, for a run to inspect. */
    public synchronized List<JsonObject> tracksOf(String uid) {
        return new ArrayList<>(tracks.getOrDefault(uid, new ArrayList<>()));
    }

    /** The places of one circle, for a run to inspect. */
    public synchronized List<JsonObject> placesOf(String gid) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject region : regions.values()) {
            if (region.get("gid").getAsString().equals(gid)) {
                result.add(region);
            }
        }
        return result;
    }

    /** Whether a watcher hears of a member arriving at and leaving a place ({in, out}), for a run to inspect. */
    public synchronized boolean[] notifyOf(String regionId, String watcher, String member) {
        return notify.getOrDefault(regionId + "|" + watcher + "|" + member, new boolean[]{true, true});
    }

    /** The pushes that were sent to one user. */
    public synchronized List<JsonObject> pushesTo(String uid) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject push : pushes) {
            if (push.get("to").getAsString().equals(uid)) {
                result.add(push);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            if (path.startsWith("/avatars/") && avatars.containsKey(name)) {
                out = avatars.get(name);
                type = "image/png";
            } else if (name.equals("reverse")) {
                out = reverse(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> form = contentType != null && contentType.startsWith("multipart/")
                        ? multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9))
                        : query(new String(body, StandardCharsets.UTF_8));
                JsonObject answer = null;
                if (!SIGNED.containsKey(name)) {
                    status = 404;
                } else if (!signed(name, form, exchange.getRequestHeaders().getFirst("TIMESTAMP"),
                        exchange.getRequestHeaders().getFirst("RANDKEY"))) {
                    status = 403;
                } else {
                    answer = answer(name, form);
                }
                out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private boolean signed(String name, Map<String, String> form, String timestamp, String randKey) {
        StringBuilder text = new StringBuilder();
        for (String field : SIGNED.get(name)) {
            text.append(form.getOrDefault(field, ""));
        }
        return md5(text + key).equals(form.get("md5"))
                && md5(form.getOrDefault("uid", "") + timestamp + key).equals(randKey);
    }

    JsonObject answer(String name, Map<String, String> f) {
        String uid = f.getOrDefault("uid", "");
        JsonObject user = users.get(uid);
        switch (name) {
            case "Login":
                return login(f);
            case "InviteLogin":
                return inviteLogin(f);
            case "InputCode": {
                Circle circle = circles.get(inviteCodes.get(f.getOrDefault("invite_code", "").toUpperCase()));
                return circle == null ? ret(10402) : ok(details(circle));
            }
        }
        if (user == null) {
            // A sync of an account the server no longer has answers "account gone".
            return ret(name.equals("InvitePush") ? 10215 : name.equals("ReportLocation") || name.equals("IptRefresh") ? 10209 : 10201);
        }
        Circle circle = circles.get(f.getOrDefault("gid", ""));
        switch (name) {
            case "BindDeviceToken":
                tokens.put(uid, f.get("device_token"));
                return ret(200);
            case "BindAccount": {
                String bindUid = f.get("bindUid");
                JsonObject data = new JsonObject();
                data.addProperty("bind_exists", users.containsKey(bindUid) || bound.containsKey(bindUid));
                if (!data.get("bind_exists").getAsBoolean()) {
                    bound.put(bindUid, uid);
                    copy(f, user, "avatar_url", "user_source", "user_mail", "user_num");
                }
                data.add("user_info", user);
                return ok(data);
            }
            case "ProfileModify":
                copy(f, user, "username", "avatar_url");
                user.addProperty("share", Boolean.parseBoolean(f.get("share")));
                return ok(session(user, false));
            case "upload_avatar.php": {
                String file = uid + "-" + (avatars.size() + 1) + ".png";
                avatars.put(file, f.getOrDefault("image", "").getBytes(StandardCharsets.ISO_8859_1));
                JsonObject data = new JsonObject();
                data.addProperty("url", base + "/avatars/" + file);
                return ok(data);
            }
            case "Logout":
                tokens.remove(uid);
                return ret(200);
            case "DeleteUser":
                for (Circle c : new ArrayList<>(circles.values())) {
                    leave(c, uid);
                }
                users.remove(uid);
                tokens.remove(uid);
                return ret(200);
            case "IptRefresh":
                receipt(user, f.get("receipt"));
                return ok(sync(user, circles.get(user.get("current_gid").getAsString())));
            case "ReportLocation":
                // A report without a receipt (the member detail page's pull) leaves the subscription.
                if (!f.getOrDefault("receipt", "").isEmpty()) {
                    receipt(user, f.get("receipt"));
                }
                report(user, f);
                if (circle != null && circle.members.containsKey(uid)) {
                    user.addProperty("current_gid", circle.gid);
                }
                return ok(sync(user, circle));
            case "ReportTrack":
                tracks.computeIfAbsent(uid, k -> new ArrayList<>()).add(JsonParser.parseString(f.get("location")).getAsJsonObject());
                return ret(200);
            case "GetTrack": {
                JsonObject data = new JsonObject();
                // Newest first, as the app's merging walks them reversed into time order.
                List<JsonObject> newestFirst = new ArrayList<>(stays.getOrDefault(f.get("location_uid"), new ArrayList<>()));
                java.util.Collections.reverse(newestFirst);
                data.add("location_histories", gson.toJsonTree(newestFirst));
                return ok(data);
            }
            case "GetUserGroupsInfo": {
                JsonObject data = new JsonObject();
                data.add("groups", groups(uid));
                JsonArray details = new JsonArray();
                for (Circle joined : circles.values()) {
                    if (joined.members.containsKey(uid)) {
                        details.add(details(joined));
                    }
                }
                data.add("groups_info", details);
                return ok(data);
            }
            case "GetLoveHistory": {
                double last = Double.parseDouble(f.getOrDefault("last_timestamp", "0"));
                JsonArray newer = new JsonArray();
                for (JsonObject love : loves.getOrDefault(uid, new ArrayList<>())) {
                    if (love.get("receive_timestamp").getAsLong() > last) {
                        newer.add(love);
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("last_timestamp", System.currentTimeMillis() / 1000);
                data.add("receive_love", newer);
                return ok(data);
            }
            case "ClearLoveHistory":
                loves.remove(uid);
                return result();
            case "GetAllDestination":
                return ok(places(uid));
            case "CheckDestination": {
                JsonObject region = regions.get(f.getOrDefault("region_id", ""));
                Circle at = region == null ? null : circles.get(region.get("gid").getAsString());
                if (at == null || !at.members.containsKey(uid)) {
                    return ret(10201);
                }
                // Members who left this member's switch for the region on hear of the arrival or leaving.
                boolean in = "in".equals(f.get("type"));
                for (String member : at.members.keySet()) {
                    boolean[] on = notify.getOrDefault(f.get("region_id") + "|" + member + "|" + uid, new boolean[]{true, true});
                    if (!member.equals(uid) && (in ? on[0] : on[1])) {
                        push(users.get(member), in ? "in" : "out", args(name(user), region.get("region_name").getAsString()), null);
                    }
                }
                return ret(200);
            }
            case "CreateGroup": {
                if (groups(uid).size() >= MAX_CIRCLES) {
                    return ret(10207);
                }
                Circle created = new Circle();
                created.gid = String.valueOf(++lastGid);
                created.name = f.get("group_name");
                created.creator = uid;
                circles.put(created.gid, created);
                join(created, uid);
                return ok(groups(uid));
            }
        }
        if (circle == null || !circle.members.containsKey(uid) && !name.equals("JoinGroup")) {
            return ret(name.equals("DeleteGrouper") || name.equals("GetGroupUsersInfo") ? 40103 : 10201,
                    "circle does not exist");
        }
        switch (name) {
            case "GetGroupUsersInfo":
                return ok(details(circle));
            case "InviteCode": {
                String code = null;
                for (Map.Entry<String, String> entry : inviteCodes.entrySet()) {
                    code = entry.getValue().equals(circle.gid) ? entry.getKey() : code;
                }
                while (code == null || inviteCodes.containsKey(code) && !inviteCodes.get(code).equals(circle.gid)) {
                    code = Long.toString(100000000L + random.nextInt(900000000), 36).toUpperCase().substring(0, 6);
                }
                inviteCodes.put(code, circle.gid);
                long end = System.currentTimeMillis() / 1000 + 3 * 24 * 3600;
                JsonObject data = new JsonObject();
                data.addProperty("invite_code", code);
                data.addProperty("gid", circle.gid);
                data.addProperty("group_name", circle.name);
                data.addProperty("code_endtime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end * 1000));
                data.addProperty("code_endtime_timestamp", (double) end);
                return ok(data);
            }
            case "JoinGroup": {
                int refused = joinRefusal(circle, uid, f.get("invite_code"));
                if (refused != 0) {
                    return ret(refused);
                }
                join(circle, uid);
                return ok(groups(uid));
            }
            case "QuitGroup":
                leave(circle, uid);
                pushAll(circle, uid, "quit_group", args(name(user), circle.name), null);
                return ok(groups(uid));
            case "DeleteGrouper": {
                JsonObject removed = users.get(f.get("del_uid"));
                if (removed != null && circle.members.containsKey(removed.get("uid").getAsString())) {
                    leave(circle, removed.get("uid").getAsString());
                    pushAll(circle, uid, "dl_member", args(name(user), circle.name, name(removed)), null);
                }
                return ok(details(circle));
            }
            case "InvitePush":
                for (JsonObject other : users.values()) {
                    if (matches(other, "user_num", f.get("user_num")) || matches(other, "user_mail", f.get("user_mail"))) {
                        JsonObject extra = new JsonObject();
                        extra.addProperty("if_invite_url", f.get("invite_url"));
                        push(other, "share_invite", args(name(user), circle.name), extra);
                    }
                }
                return ret(200);
            case "UpdateGroupShare":
                circle.members.get(uid).addProperty("group_share", Boolean.parseBoolean(f.get("group_share")));
                return ok(groups(uid));
            case "UpdateGroupBatterNotify":
                circle.members.get(uid).addProperty("group_battery_notify", Boolean.parseBoolean(f.get("group_battery_notify")));
                return ok(groups(uid));
            case "UpdateBatteryNetShare":
                circle.members.get(uid).addProperty("group_battery_network_share", Boolean.parseBoolean(f.get("group_battery_network_share")));
                return ok(groups(uid));
            case "CreateDestination": {
                JsonObject region = new JsonObject();
                // Numeric ids, as the app sorts its places list by them as integers.
                region.addProperty("region_id", String.valueOf(++regionCount));
                region.addProperty("region_latitude", Double.parseDouble(f.get("region_latitude")));
                region.addProperty("region_longitude", Double.parseDouble(f.get("region_longitude")));
                region.addProperty("region_radius", Float.parseFloat(f.get("region_radius")));
                region.addProperty("region_name", f.get("region_name"));
                region.addProperty("region_address", f.get("region_address"));
                region.addProperty("region_type", Integer.parseInt(f.getOrDefault("region_type", "0")));
                region.addProperty("gid", circle.gid);
                regions.put(region.get("region_id").getAsString(), region);
                pushAll(circle, uid, "add_place", args(name(user), circle.name), null);
                return ok(places(uid));
            }
            case "DeleteDestination": {
                JsonObject region = regions.get(f.getOrDefault("region_id", ""));
                if (region != null && region.get("gid").getAsString().equals(circle.gid)) {
                    regions.remove(f.get("region_id"));
                    notify.keySet().removeIf(key -> key.startsWith(f.get("region_id") + "|"));
                }
                return ok(places(uid));
            }
            case "GetUserRegionNotify": {
                JsonArray list = new JsonArray();
                for (JsonObject region : regions.values()) {
                    if (region.get("gid").getAsString().equals(circle.gid)) {
                        JsonObject item = region(region, uid);
                        JsonArray detail = new JsonArray();
                        for (String member : circle.members.keySet()) {
                            if (!member.equals(uid)) {
                                boolean[] on = notify.getOrDefault(region.get("region_id").getAsString() + "|" + uid + "|" + member, new boolean[]{true, true});
                                JsonObject memberNotify = new JsonObject();
                                memberNotify.add("user_info", member(circle, member));
                                memberNotify.addProperty("region_push_in", on[0]);
                                memberNotify.addProperty("region_push_out", on[1]);
                                memberNotify.addProperty("identity_key", circle.gid + region.get("region_id").getAsString() + member);
                                detail.add(memberNotify);
                            }
                        }
                        item.add("push_detail", detail);
                        list.add(item);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("regions", list);
                return ok(data);
            }
            case "UpdateUserRegionNotify": {
                boolean[] on = {"1".equals(f.get("region_push_in")), "1".equals(f.get("region_push_out"))};
                for (String member : circle.members.keySet()) {
                    if (member.equals(f.get("member_uid")) || f.getOrDefault("member_uid", "").isEmpty() && !member.equals(uid)) {
                        notify.put(f.get("region_id") + "|" + uid + "|" + member, on);
                    }
                }
                return ret(200);
            }
            case "Checkin": {
                // The place checked in at goes with the push, as with the other alerts.
                JsonObject extra = new JsonObject();
                extra.addProperty("if_user_location", f.getOrDefault("location", ""));
                pushAll(circle, uid, "checkin", args(name(user), circle.name), extra);
                return ret(200);
            }
            case "SendSOS":
            case "SendRing":
            case "SendLove": {
                String type = name.substring(4).toLowerCase();
                List<String> to = new ArrayList<>(circle.members.keySet());
                if (!type.equals("sos")) {
                    to = gson.fromJson(f.getOrDefault("receivers", "[]"), ArrayList.class);
                }
                JsonObject extra = new JsonObject();
                extra.addProperty("if_user_info", member(circle, uid).toString());
                extra.addProperty("if_user_location", user.has("location") ? user.get("location").getAsString() : "");
                if (type.equals("love")) {
                    extra.addProperty("if_love_text", f.get("love_text"));
                    extra.addProperty("if_love_level", Integer.parseInt(f.get("love_level")));
                }
                for (String receiver : to) {
                    if (!receiver.equals(uid) && circle.members.containsKey(receiver)) {
                        push(users.get(receiver), type, args(name(user), circle.name), extra);
                        if (type.equals("love")) {
                            JsonObject love = new JsonObject();
                            love.add("user_info", member(circle, uid));
                            love.add("group_info", group(circle, receiver));
                            love.addProperty("love_level", Integer.parseInt(f.get("love_level")));
                            love.addProperty("love_text", f.get("love_text"));
                            love.addProperty("receive_timestamp", System.currentTimeMillis() / 1000);
                            loves.computeIfAbsent(receiver, k -> new ArrayList<>()).add(0, love);
                        }
                    }
                }
                return result();
            }
        }
        return ret(10201);
    }

    // -- account ---------------------------------------------------------------------------

    private JsonObject login(Map<String, String> f) {
        String uid = bound.getOrDefault(f.get("uid"), f.get("uid"));
        // Signed in on another device: that device's push token is registered (no Logout since)
        // and this login comes with another device uuid (ret 20203, "account not shared").
        if (tokens.containsKey(uid) && users.get(uid).has("uuid") && !users.get(uid).get("uuid").getAsString().equals(f.get("uuid"))) {
            return ret(20203);
        }
        boolean created = !users.containsKey(uid);
        JsonObject user = created ? newUser(uid) : users.get(uid);
        copy(f, user, "uuid", "user_source", "user_mail", "user_num");
        if (created) {
            copy(f, user, "username", "avatar_url");
        }
        receipt(user, f.get("receipt"));
        return ok(session(user, created));
    }

    private JsonObject inviteLogin(Map<String, String> f) {
        Circle circle = circles.get(f.get("gid"));
        if (circle == null) {
            return ret(10402);
        }
        int refused = joinRefusal(circle, f.get("uid"), f.get("invite_code"));
        if (refused != 0) {
            return ret(refused == 10210 ? 10212 : refused);
        }
        boolean created = !users.containsKey(f.get("uid"));
        JsonObject user = created ? newUser(f.get("uid")) : users.get(f.get("uid"));
        copy(f, user, "username", "uuid");
        receipt(user, f.get("receipt"));
        join(circle, f.get("uid"));
        user.addProperty("current_gid", circle.gid);
        return ok(session(user, created));
    }

    private JsonObject newUser(String uid) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid);
        user.addProperty("username", "");
        user.addProperty("avatar_url", "");
        user.addProperty("share", true);
        user.addProperty("status", false);
        user.addProperty("is_special", false);
        user.addProperty("battery", -1);
        user.addProperty("current_gid", "");
        users.put(uid, user);
        return user;
    }

    /**
     * The subscription status follows the receipt the app sends: active while it holds a purchase.
     * The server can't ask Google's servers, so it takes the purchase as the app read it from
     * billing, whose stand-in never makes one. No account is special here.
     */
    private void receipt(JsonObject user, String receipt) {
        receipt = receipt == null ? "" : receipt;
        user.addProperty("receipt", receipt);
        user.addProperty("status", receipt.contains("purchaseToken"));
    }

    private String receiptOwner(JsonObject user) {
        String receipt = user.get("receipt").getAsString();
        for (JsonObject other : users.values()) {
            if (!receipt.isEmpty() && other.get("receipt").getAsString().equals(receipt)) {
                return other.get("uid").getAsString();
            }
        }
        return "";
    }

    private JsonObject session(JsonObject user, boolean created) {
        JsonObject data = new JsonObject();
        data.add("user_info", user);
        data.add("groups_info", groups(user.get("uid").getAsString()));
        data.addProperty("ret_time", System.currentTimeMillis() / 1000 + "");
        data.addProperty("is_new_user", created);
        data.addProperty("receipt_owner", receiptOwner(user));
        return data;
    }

    // -- locations ---------------------------------------------------------------------------

    private void report(JsonObject user, Map<String, String> f) {
        long now = System.currentTimeMillis() / 1000;
        // A field a report doesn't carry leaves the stored value. The device's state comes with the
        // network it is on: the member detail page's pull sends no network, and its builder's
        // defaults for battery and charging, which are not this device's.
        if (!f.getOrDefault("network_status", "").isEmpty()) {
            user.addProperty("battery", Integer.parseInt(f.getOrDefault("battery", "-1")));
            user.addProperty("is_charging", "1".equals(f.get("is_charging")) || "true".equals(f.get("is_charging")));
            copy(f, user, "network_status");
            user.addProperty("upload_timestamp", now);
        }
        copy(f, user, "location_auth_status", "uuid");
        String location = f.getOrDefault("location", "");
        if (location.isEmpty()) {
            return;
        }
        user.addProperty("location", location);
        JsonObject point = JsonParser.parseString(location).getAsJsonObject();
        // A stay is timed by the fix's own time (the app stamps each location it sends).
        long at = point.has("timestamp") && point.get("timestamp").getAsLong() > 0 ? point.get("timestamp").getAsLong() : now;
        List<JsonObject> list = stays.computeIfAbsent(user.get("uid").getAsString(), k -> new ArrayList<>());
        JsonObject last = list.isEmpty() ? null : list.get(list.size() - 1);
        if (last != null && distance(JsonParser.parseString(last.get("location").getAsString()).getAsJsonObject(), point) <= STAY_RANGE) {
            last.addProperty("duration", (double) (at - last.get("timestamp").getAsLong()));
        } else {
            JsonObject stay = new JsonObject();
            stay.addProperty("location", location);
            stay.addProperty("timestamp", (double) at);
            stay.addProperty("duration", 0.0);
            stay.addProperty("format_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(at * 1000));
            list.add(stay);
        }
    }

    private JsonObject sync(JsonObject user, Circle circle) {
        JsonObject data = session(user, false);
        data.remove("is_new_user");
        if (circle != null && circle.members.containsKey(user.get("uid").getAsString())) {
            data.add("group_info", group(circle, user.get("uid").getAsString()));
            data.add("group_users_info", details(circle).get("group_users_info"));
        }
        return data;
    }

    static double distance(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("latitude").getAsDouble()), lat2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JsonObject reverse(Map<String, String> q) {
        JsonObject here = new JsonObject();
        here.addProperty("latitude", Double.parseDouble(q.getOrDefault("lat", "0")));
        here.addProperty("longitude", Double.parseDouble(q.getOrDefault("lon", "0")));
        List<Object[]> sorted = new ArrayList<>(List.of(POINTS));
        // Only the seven points of POINTS are ranked here, by great-circle distance from the asked
        // coordinates. Any point on Earth, however far from all of them, therefore gets the
        // nearest of these names. Photon, whose reverse answer this imitates, looks the point up
        // in OpenStreetMap data instead.
        sorted.sort((x, y) -> Double.compare(distance(here, at(x)), distance(here, at(y))));
        JsonArray features = new JsonArray();
        int limit = Integer.parseInt(q.getOrDefault("limit", "1"));
        for (Object[] p : sorted.subList(0, Math.min(limit, sorted.size()))) {
            JsonObject properties = new JsonObject();
            properties.addProperty("name", (String) p[0]);
            properties.addProperty("street", (String) p[1]);
            properties.addProperty("city", (String) p[2]);
            properties.addProperty("state", (String) p[3]);
            properties.addProperty("country", (String) p[4]);
            properties.addProperty("osm_key", (String) p[7]);
            properties.addProperty("osm_value", (String) p[8]);
            // Each feature carries only type and properties here. Photon's features also carry a
            // geometry, a GeoJSON Point with the place's coordinates, which this answer leaves
            // out.
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("properties", properties);
            features.add(feature);
        }
        JsonObject result = new JsonObject();
        result.addProperty("type", "FeatureCollection");
        result.add("features", features);
        return result;
    }

    private static JsonObject at(Object[] point) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", (Double) point[5]);
        location.addProperty("longitude", (Double) point[6]);
        return location;
    }

    // -- circles -----------------------------------------------------------------------------

    private int joinRefusal(Circle circle, String uid, String code) {
        if (code == null || !circle.gid.equals(inviteCodes.get(code.toUpperCase()))) {
            return 10402;
        }
        if (!circle.members.containsKey(uid) && circle.members.size() >= MAX_MEMBERS) {
            return 10210;
        }
        return users.containsKey(uid) && !circle.members.containsKey(uid) && groups(uid).size() >= MAX_CIRCLES ? 10207 : 0;
    }

    private void join(Circle circle, String uid) {
        if (circle.members.containsKey(uid)) {
            return;
        }
        JsonObject flags = new JsonObject();
        flags.addProperty("group_share", true);
        flags.addProperty("group_battery_notify", true);
        flags.addProperty("group_battery_network_share", true);
        flags.addProperty("joinGroupTime", System.currentTimeMillis());
        circle.members.put(uid, flags);
        pushAll(circle, uid, "joinin", args(name(users.get(uid)), circle.name), null);
    }

    private void leave(Circle circle, String uid) {
        circle.members.remove(uid);
        if (circle.members.isEmpty()) {
            circles.remove(circle.gid);
            regions.values().removeIf(region -> region.get("gid").getAsString().equals(circle.gid));
            inviteCodes.values().removeIf(gid -> gid.equals(circle.gid));
        }
    }

    private JsonArray groups(String uid) {
        JsonArray list = new JsonArray();
        for (Circle circle : circles.values()) {
            if (circle.members.containsKey(uid)) {
                list.add(group(circle, uid));
            }
        }
        return list;
    }

    /** The circle as one member sees it: its own switches. */
    private JsonObject group(Circle circle, String uid) {
        JsonObject group = new JsonObject();
        group.addProperty("gid", circle.gid);
        group.addProperty("group_name", circle.name);
        group.addProperty("group_create_uid", circle.creator);
        group.addProperty("group_auto_create", false);
        JsonObject flags = circle.members.get(uid);
        for (String key : new String[]{"group_share", "group_battery_notify", "group_battery_network_share"}) {
            group.addProperty(key, flags == null || flags.get(key).getAsBoolean());
        }
        return group;
    }

    private JsonObject member(Circle circle, String uid) {
        JsonObject info = users.get(uid).deepCopy();
        info.remove("location");
        info.remove("receipt");
        info.remove("current_gid");
        JsonObject flags = circle.members.get(uid);
        info.add("group_share", flags.get("group_share"));
        info.add("group_battery_network_share", flags.get("group_battery_network_share"));
        info.add("joinGroupTime", flags.get("joinGroupTime"));
        return info;
    }

    private JsonObject details(Circle circle) {
        JsonArray members = new JsonArray();
        for (String uid : circle.members.keySet()) {
            JsonObject member = new JsonObject();
            JsonObject info = member(circle, uid);
            member.add("user_info", info);
            boolean shares = info.get("group_share").getAsBoolean();
            member.addProperty("location", shares && users.get(uid).has("location") ? users.get(uid).get("location").getAsString() : "");
            members.add(member);
        }
        JsonObject data = new JsonObject();
        data.add("group_info", group(circle, circle.creator));
        data.add("group_users_info", members);
        return data;
    }

    private JsonObject places(String uid) {
        JsonArray list = new JsonArray();
        for (JsonObject region : regions.values()) {
            Circle circle = circles.get(region.get("gid").getAsString());
            if (circle != null && circle.members.containsKey(uid)) {
                list.add(region(region, uid));
            }
        }
        JsonObject data = new JsonObject();
        data.add("regions", list);
        return data;
    }

    private JsonObject region(JsonObject region, String uid) {
        JsonObject item = region.deepCopy();
        item.remove("gid");
        item.add("group_info", group(circles.get(region.get("gid").getAsString()), uid));
        return item;
    }

    // -- pushes ------------------------------------------------------------------------------

    private void pushAll(Circle circle, String from, String type, JsonArray args, JsonObject extra) {
        for (String uid : circle.members.keySet()) {
            if (!uid.equals(from)) {
                push(users.get(uid), type, args, extra);
            }
        }
    }

    private void push(JsonObject to, String type, JsonArray args, JsonObject extra) {
        JsonObject aps = extra == null ? new JsonObject() : extra.deepCopy();
        JsonObject alert = new JsonObject();
        alert.addProperty("loc-args", args.toString());
        aps.add("alert", alert);
        aps.addProperty("if_type", type);
        JsonObject body = new JsonObject();
        body.add("aps", aps);
        JsonObject push = new JsonObject();
        push.addProperty("to", to.get("uid").getAsString());
        push.addProperty("token", tokens.getOrDefault(to.get("uid").getAsString(), ""));
        push.addProperty("body", body.toString());
        pushes.add(push);
    }

    private static JsonArray args(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    // -- plumbing ----------------------------------------------------------------------------

    private static String name(JsonObject user) {
        return user == null ? "" : user.get("username").getAsString();
    }

    private static boolean matches(JsonObject user, String key, String value) {
        return value != null && !value.isEmpty() && user.has(key) && user.get(key).getAsString().equalsIgnoreCase(value);
    }

    private static void copy(Map<String, String> form, JsonObject user, String... keys) {
        for (String key : keys) {
            if (form.containsKey(key)) {
                user.addProperty(key, form.get(key));
            }
        }
    }

    private static JsonObject ret(int code) {
        return ret(code, code == 200 ? "success" : "failed");
    }

    private static JsonObject ret(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ret", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static JsonObject ok(com.google.gson.JsonElement data) {
        JsonObject answer = ret(200);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject result() {
        JsonObject data = new JsonObject();
        data.addProperty("result", true);
        return ok(data);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Form fields of a multipart body; a file part's bytes are kept as ISO-8859-1 text. */
    static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> map = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String key = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            boolean file = part.substring(0, headerEnd).contains("filename=");
            map.put(key, file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
