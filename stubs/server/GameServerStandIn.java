// Stand-in for the game's server (Defines.URL_*): a plain in-memory server on 127.0.0.1 that lets the app's server calls run here.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps accounts, friends, invites, chat, network games and their actions, daily gifts and the map
 * market in memory. Answers in the formats the callers read: a JSON ResponsePack ({result,
 * resultData}) for ZTSHttp calls, plain text codes for the game upload, plain JSON for the game download. Zipped data is base64
 * of gzip, as ZTSPacket.Serializing writes it. Started only by a test or by hand (main).
 */
public class GameServerStandIn {
    /** A turn waited longer than this counts as skipped in the player's reliability badge. */
    static final long SKIP_MINUTES = 24 * 60;

    final HttpServer http;
    final ExecutorService pool;
    public final String baseUrl;
    final Gson gson = new Gson();

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** user id -> other user id -> FRIEND or BAN */
    final Map<String, Map<String, String>> relations = new HashMap<>();
    final Map<String, NetGame> games = new LinkedHashMap<>();
    /** chat messages by game id ("" for the global chat), oldest first */
    final Map<String, List<JsonObject>> chats = new HashMap<>();
    /** inviter id -> invite slots */
    final Map<String, List<Invite>> invites = new HashMap<>();
    /** messages the clients asked to push to a registration id */
    public final List<String> pushed = new ArrayList<>();
    int nextUserId = 1, nextChatId = 1, nextInviteId = 1, nextMupId = 1;
    /** maps posted to the market, by their post (mup) id */
    final Map<Integer, MarketMap> market = new LinkedHashMap<>();

    static class Account {
        String id, name, pass, email, pendingEmail, emailCode, selfNote, avatar, avatarType, fcm, accData;
        String earlierNames = "";
        long created = System.currentTimeMillis(), lastOnline = created;
        boolean banned;
        int skips;
        List<String> skippedGames = new ArrayList<>();
        /** daily gifts: the streak day of the last collected gift and the UTC day it was collected on */
        int dailyStreak;
        long dailyDay = -1, lastTurnUpload;
    }

    static class MarketMap {
        int mupId, version = 1, campOrder, gemPrice;
        String mapKey, owner, type, camp, mapJson, status = "PUBLISHED";
        final LinkedHashSet<String> buyers = new LinkedHashSet<>();
        /** user id -> comment (senderID, senderName, comment, rating, serverUnixTs) */
        final Map<String, JsonObject> comments = new LinkedHashMap<>();
    }

    static class NetGame {
        String id, content, status, nextPlayer, creator, filter;
        int version;
        long lastUpload;
        final LinkedHashSet<String> players = new LinkedHashSet<>();
        final List<ActionRec> actions = new ArrayList<>();
        final Map<String, Long> seen = new HashMap<>();
    }

    static class ActionRec {
        int turn, seq;
        String zipped;
    }

    static class Invite {
        int inviteID, invitedPlayerId;
        String status = "TO_COLLECT";
    }

    GameServerStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static GameServerStandIn start(int port) throws IOException {
        return new GameServerStandIn(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs until killed: java -cp ... server.GameServerStandIn [port] */
    public static void main(String[] args) throws IOException {
        GameServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server stand-in at " + s.baseUrl);
    }

    // ------------------------------------------------------------------ transport

    void handle(HttpExchange ex) throws IOException {
        String answer;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String upload = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            synchronized (this) {
                answer = route(path, q, upload);
            }
            if (answer == null) {
                code = 404;
                answer = "not kept by the game server stand-in: " + path;
                type = "text/plain; charset=utf-8";
            } else if (answer.startsWith("<")) {
                type = "text/html; charset=utf-8";
            }
        } catch (RuntimeException e) {
            code = 500;
            answer = String.valueOf(e);
            type = "text/plain; charset=utf-8";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** The file part of a multipart/form-data post, as text; null when there is none. */
    static String upload(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=") || body.length == 0) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int start = s.indexOf(boundary);
        if (start < 0) return null;
        int data = s.indexOf("\r\n\r\n", start);
        int end = s.indexOf("\r\n" + boundary, data);
        if (data < 0 || end < 0) return null;
        return new String(s.substring(data + 4, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static String zip(String text) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String unzip(String b64) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64.trim())))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("not zipped data", e);
        }
    }

    String pack(String result, String resultData) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        if (resultData != null) o.addProperty("resultData", resultData);
        return o.toString();
    }

    String packZipped(String result, Object data) {
        return pack(result, zip(data instanceof JsonElement ? data.toString() : gson.toJson(data)));
    }

    // ------------------------------------------------------------------ routing

    String route(String path, Map<String, String> q, String upload) {
        switch (path) {
            case "acc_create_login": return createLogin(q);
            case "acc_change_email": return changeEmail(q);
            case "acc_validate_email": return validateEmail(q);
            case "acc_forgot_pass_ask_for": return forgotPass(q);
            case "user_ban_or_unban": return banOrUnban(q);
            case "user_rename": return rename(q);
            case "user_get_pass": return getPass(q);
            case "save_acc": return saveAcc(q, upload);
            case "load_acc": return loadAcc(q);
            case "get_player_info_pack": return playerInfo(q);
            case "user_post_profile_change": return profileChange(q, upload);
            case "user_post_fcm_token": return fcmToken(q, upload);
            case "get_player_filter_rank": return filterRank(q);
            case "user_friend_idu": return friendIdu(q);
            case "user_friend_get_list": return friendList(q);
            case "user_invites_get_list": return inviteList(q);
            case "user_invites_collect": return inviteCollect(q);
            case "chat_post_messages": return chatPost(upload);
            case "chat_post_moderated_messages": return chatModerated(upload);
            case "chat_read_messages": return chatRead(q);
            case "get_network_game_list": return gameList(q);
            case "get_network_game": return getGame(q);
            case "save_game_precheck": return precheck(q);
            case "save_game": return saveGame(q, upload);
            case "action_log_post": return actionPost(q, upload);
            case "action_log_get": return actionGet(q);
            case "get_your_turn": return yourTurn(q);
            case "gcm_send_message": pushed.add(q.get("id") + ":" + q.get("msg") + ":" + q.get("gid")); return pack("OK", null);
            case "leaderboard_level": return leaderboard("Level", "level");
            case "leaderboard_stars": return leaderboard("Stars", "stars");
            case "daily_load_packs": return dailyPacks(q);
            case "daily_collect": return dailyCollect(q);
            case "daily_was_not_collect_today": return dailyNotYet(q);
            case "market_post_map": return marketPost(q, upload);
            case "market_get_map_list": return marketList(q);
            case "market_get_map": return marketMap(q);
            case "market_map_download": return marketDownload(q);
            case "market_revise_or_comment": return marketComment(upload);
            case "market_get_comments": return marketComments(q);
            default: return null;
        }
    }

    Account user(String id) {
        Account a = id == null ? null : accounts.get(id);
        if (a != null) a.lastOnline = System.currentTimeMillis();
        return a;
    }

    Account byName(String name) {
        for (Account a : accounts.values()) if (a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    String relation(String from, String to) {
        Map<String, String> m = relations.get(from);
        return m == null ? null : m.get(to);
    }

    // ------------------------------------------------------------------ accounts

    String createLogin(Map<String, String> q) {
        String name = q.getOrDefault("name", "").trim(), pass = q.getOrDefault("pass", "");
        JsonObject adp = new JsonObject();
        if (name.isEmpty() || pass.isEmpty()) return packZipped("BAD_USER_OR_PASS", adp);
        Account a = byName(name);
        if ("LOGIN".equals(q.get("task"))) {
            if (a == null || !a.pass.equals(pass)) return packZipped("BAD_USER_OR_PASS", adp);
            a.lastOnline = System.currentTimeMillis();
            adp.addProperty("userid", a.id);
            if (a.accData != null) adp.addProperty("userdata", a.accData);
            return packZipped("OK_LOGGED", adp);
        }
        if (a != null) return packZipped("USERNAME_ALREADY_EXISTS", adp);
        String inviter = null, r = q.getOrDefault("r", "").trim();
        if (!r.isEmpty()) {
            try {
                inviter = new String(Base64.getMimeDecoder().decode(r), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                inviter = null;
            }
            if (inviter == null || !accounts.containsKey(inviter)) return packZipped("WRONG_REFERRAL_CODE", adp);
        }
        a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.name = name;
        a.pass = pass;
        accounts.put(a.id, a);
        if (inviter != null) {
            Invite i = new Invite();
            i.inviteID = nextInviteId++;
            i.invitedPlayerId = Integer.parseInt(a.id);
            invites.computeIfAbsent(inviter, k -> new ArrayList<>()).add(i);
        }
        adp.addProperty("userid", a.id);
        return packZipped("OK_CREATED", adp);
    }

    String changeEmail(Map<String, String> q) {
        Account a = user(q.get("us"));
        String mail = q.getOrDefault("email", "");
        if (a == null) return pack("INVALID_PARAM", null);
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return pack("INVALID_EMAIL", null);
        a.pendingEmail = mail;
        a.emailCode = String.valueOf(100000 + (int) (Math.random() * 900000));
        return pack("OK", null);
    }

    /** The code that a mail would have carried to the address given last (no mail leaves this machine). */
    public synchronized String emailCode(String userId) {
        Account a = accounts.get(userId);
        return a == null ? null : a.emailCode;
    }

    String validateEmail(Map<String, String> q) {
        Account a = user(q.get("us"));
        if (a == null) return pack("INVALID_PARAM", null);
        if (a.pendingEmail == null || !a.pendingEmail.equalsIgnoreCase(q.getOrDefault("email", ""))) return pack("INVALID_EMAIL_USER_MATCH", null);
        if (!q.getOrDefault("code", "").trim().equals(a.emailCode)) return pack("WRONG_CODE", null);
        a.email = a.pendingEmail;
        a.pendingEmail = null;
        a.emailCode = null;
        return pack("OK", null);
    }

    String forgotPass(Map<String, String> q) {
        String mail = q.getOrDefault("email", "");
        for (Account a : accounts.values()) {
            if (mail.equalsIgnoreCase(a.email)) return pack("EMAIL_SEND_ERROR", "no mail is sent from this machine");
            if (mail.equalsIgnoreCase(a.pendingEmail)) return pack("USER_NO_EMAIL_ADDRESS", null);
        }
        return pack("INVALID_PARAM", null);
    }

    String banOrUnban(Map<String, String> q) {
        Account target = accounts.get(q.get("us")), by = user(q.get("us_id_log"));
        if (target == null || by == null) return pack("INVALID_PARAM", null);
        target.banned = "Y".equals(q.get("is_ban"));
        return pack("OK", null);
    }

    String rename(Map<String, String> q) {
        Account a = user(q.get("us"));
        String to = q.getOrDefault("ton", "").trim();
        boolean free = !to.isEmpty() && byName(to) == null;
        if ("Y".equals(q.get("ischk"))) return pack("OK", free ? "CHECK_OK" : "CHECK_FAIL");
        if (!free) return pack("OK", "CHECK_FAIL");
        if (a == null) return pack("OK", "RENAME_ERROR");
        a.earlierNames = a.earlierNames.isEmpty() ? a.name : a.earlierNames + ", " + a.name;
        a.name = to;
        return pack("OK", "RENAME_OK");
    }

    String getPass(Map<String, String> q) {
        Account a = user(q.get("user"));
        if (a == null || !a.name.equals(q.get("uname"))) return pack("INVALID_PARAM", "no such user");
        return pack("OK", a.pass);
    }

    String saveAcc(Map<String, String> q, String upload) {
        Account a = user(q.get("user"));
        if (a == null || upload == null) return pack("INVALID_PARAM", null);
        unzip(upload);
        a.accData = upload.trim();
        return pack("OK", null);
    }

    String loadAcc(Map<String, String> q) {
        Account a = user(q.get("user"));
        if (a == null) return pack("INVALID_PARAM", null);
        if (a.accData == null) return pack("NO_DATA", null);
        return pack("OK", a.accData);
    }

    /** A number from the player's saved account data: "level", "totalXp", "levelXp" or "stars". */
    int accValue(Account a, String what) {
        if (a.accData == null) return what.equals("level") ? 1 : 0;
        JsonObject d = JsonParser.parseString(unzip(a.accData)).getAsJsonObject();
        if (what.equals("stars")) {
            int sum = 0;
            if (d.has("accountMapData") && d.get("accountMapData").isJsonObject())
                for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("accountMapData").entrySet())
                    if (e.getValue().getAsJsonObject().has("stars")) sum += e.getValue().getAsJsonObject().get("stars").getAsInt();
            return sum;
        }
        JsonObject xp = d.has("xp") && d.get("xp").isJsonObject() ? d.getAsJsonObject("xp") : new JsonObject();
        String key = what.equals("level") ? "level" : what.equals("totalXp") ? "total" : "levelXp";
        return xp.has(key) ? xp.get(key).getAsInt() : (what.equals("level") ? 1 : 0);
    }

    static String ts(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    String playerInfo(Map<String, String> q) {
        String asker = q.get("us"), who = q.getOrDefault("queryus", "");
        user(asker);
        Account a = byName(who);
        if (a == null) a = accounts.get(who);
        if (a == null) return pack("INVALID_PARAM", null);
        JsonObject p = new JsonObject();
        p.addProperty("playerGlobalID", Integer.parseInt(a.id));
        p.addProperty("playerName", a.name);
        p.addProperty("playerNamesEarlier", a.earlierNames);
        p.addProperty("playerSelfNote", a.selfNote);
        p.addProperty("avatar", a.avatar);
        if (a.avatarType != null) p.addProperty("avatarType", a.avatarType);
        p.addProperty("playerStatus", a.banned ? "BANNED" : "");
        p.addProperty("tsLastOnline", ts(a.lastOnline));
        p.addProperty("tsAccountCreated", ts(a.created));
        p.addProperty("friendlyToAsker", friendliness(asker, a.id));
        p.addProperty("nrOfFriends", count(a.id, "FRIEND"));
        p.addProperty("xpLevel", accValue(a, "level"));
        p.addProperty("xpLevelXp", accValue(a, "levelXp"));
        p.addProperty("xpTotalXp", accValue(a, "totalXp"));
        return packZipped("OK", p);
    }

    String friendliness(String asker, String other) {
        String r = relation(asker, other);
        if (r != null) return r;
        return "FRIEND".equals(relation(other, asker)) ? "TOBEFRIEND" : "NONE";
    }

    int count(String id, String type) {
        Map<String, String> m = relations.get(id);
        if (m == null) return 0;
        int n = 0;
        for (String t : m.values()) if (t.equals(type)) n++;
        return n;
    }

    String profileChange(Map<String, String> q, String upload) {
        Account a = user(q.get("us"));
        if (a == null || upload == null) return pack("INVALID_PARAM", "INVALID_PARAM");
        JsonObject u = JsonParser.parseString(unzip(upload)).getAsJsonObject();
        if (u.has("updateWhat") && u.get("updateWhat").isJsonArray()) {
            for (JsonElement w : u.getAsJsonArray("updateWhat")) {
                String f = w.getAsString();
                String v = u.has(f) && !u.get(f).isJsonNull() ? u.get(f).getAsString() : null;
                if (f.equals("playerSelfNote")) a.selfNote = v;
                if (f.equals("avatar")) a.avatar = v;
                if (f.equals("avatarType")) a.avatarType = v;
            }
        }
        return pack("OK", "OK");
    }

    String fcmToken(Map<String, String> q, String upload) {
        Account a = user(q.get("us"));
        if (a == null || upload == null) return pack("INVALID_PARAM", "INVALID_PARAM");
        JsonObject d = JsonParser.parseString(unzip(upload)).getAsJsonObject();
        a.fcm = d.has("fcmToken") && !d.get("fcmToken").isJsonNull() ? d.get("fcmToken").getAsString() : null;
        return pack("OK", "OK");
    }

    /** The reliability badge 0..3: 3 with no skipped turns, lower as the share of skipped turns grows. */
    int badge(Account a) {
        int all = 0;
        for (NetGame g : games.values()) if (g.players.contains(a.id)) all++;
        if (all == 0) return 0;
        double share = (double) a.skips / all;
        return share == 0 ? 3 : share < 0.1 ? 2 : share < 0.25 ? 1 : 0;
    }

    String filterRank(Map<String, String> q) {
        Account a = user(q.get("user"));
        if (a == null) return pack("INVALID_PARAM", null);
        int all = 0;
        for (NetGame g : games.values()) if (g.players.contains(a.id)) all++;
        JsonObject o = new JsonObject();
        o.addProperty("analyzedValue", String.valueOf(badge(a)));
        o.addProperty("allgames", String.valueOf(all));
        o.addProperty("skips", String.valueOf(a.skips));
        JsonArray list = new JsonArray();
        if ("Y".equals(q.get("details"))) {
            for (String gid : new LinkedHashSet<>(a.skippedGames)) {
                JsonObject i = new JsonObject();
                i.addProperty("gameName", gid);
                int n = 0;
                for (String s : a.skippedGames) if (s.equals(gid)) n++;
                i.addProperty("skips", String.valueOf(n));
                list.add(i);
            }
        }
        o.add("badgeLossGamesList", list);
        return packZipped("OK", o);
    }

    // ------------------------------------------------------------------ friends and invites

    String friendIdu(Map<String, String> q) {
        Account a = user(q.get("us"));
        String otherName = q.getOrDefault("rel_user_name", "");
        Account b = byName(otherName);
        if (b == null) b = accounts.get(q.getOrDefault("rel_us", ""));
        if (a == null) return pack("INVALID_PARAM", "not logged in");
        if (b == null) return pack("INVALID_PARAM", "no such player: " + otherName);
        if (a == b) return pack("INVALID_PARAM", "that is you");
        Map<String, String> m = relations.computeIfAbsent(a.id, k -> new HashMap<>());
        if ("I".equals(q.get("op"))) m.put(b.id, "BAN".equals(q.get("ftype")) ? "BAN" : "FRIEND");
        else m.remove(b.id);
        return pack("OK", null);
    }

    String friendList(Map<String, String> q) {
        Account a = user(q.get("us"));
        if (a == null) return pack("INVALID_PARAM", null);
        String type = q.getOrDefault("ftype", "FRIEND");
        JsonArray list = new JsonArray();
        for (Account b : accounts.values()) {
            if (b == a) continue;
            boolean in = type.equals("TOBEFRIEND")
                    ? "FRIEND".equals(relation(b.id, a.id)) && relation(a.id, b.id) == null
                    : type.equals(relation(a.id, b.id));
            if (!in) continue;
            JsonObject f = new JsonObject();
            f.addProperty("name", b.name);
            f.addProperty("id", Integer.parseInt(b.id));
            f.addProperty("friendsCount", count(b.id, "FRIEND"));
            f.addProperty("reliablilty", badge(b));
            list.add(f);
        }
        JsonObject o = new JsonObject();
        o.add("friends", list);
        return packZipped("OK", o);
    }

    String inviteList(Map<String, String> q) {
        Account a = user(q.get("user"));
        if (a == null) return pack("INVALID_PARAM", null);
        JsonArray list = new JsonArray();
        int seq = 0;
        for (Invite i : invites.getOrDefault(a.id, new ArrayList<>())) {
            JsonObject o = new JsonObject();
            o.addProperty("inviteID", i.inviteID);
            o.addProperty("invitedPlayerId", i.invitedPlayerId);
            o.addProperty("invitedPlayerName", accounts.get(String.valueOf(i.invitedPlayerId)).name);
            o.addProperty("orderSeq", seq++);
            o.addProperty("status", i.status);
            o.addProperty("prizeType", "RND_COSMETIC");
            o.addProperty("prizeCount", 1);
            list.add(o);
        }
        JsonObject empty = new JsonObject();
        empty.addProperty("orderSeq", seq);
        empty.addProperty("status", "EMPTY");
        empty.addProperty("prizeType", "RND_COSMETIC");
        empty.addProperty("prizeCount", 1);
        list.add(empty);
        JsonObject o = new JsonObject();
        o.addProperty("noUsersWaitingToFulfil", 0);
        o.add("list", list);
        return packZipped("OK", o);
    }

    String inviteCollect(Map<String, String> q) {
        Account a = user(q.get("user"));
        if (a == null) return pack("INVALID_PARAM", "not logged in");
        for (Invite i : invites.getOrDefault(a.id, new ArrayList<>())) {
            if (String.valueOf(i.inviteID).equals(q.get("ui"))) {
                if (!i.status.equals("TO_COLLECT")) return pack("INVALID_PARAM", "already collected");
                i.status = "COLLECTED";
                return pack("OK", null);
            }
        }
        return pack("INVALID_PARAM", "no such invite");
    }

    // ------------------------------------------------------------------ chat

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    String chatPost(String upload) {
        if (upload == null) return pack("INVALID_PARAM", null);
        JsonObject list = JsonParser.parseString(unzip(upload)).getAsJsonObject();
        JsonArray rels = new JsonArray();
        if (list.has("chatListItems") && list.get("chatListItems").isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray("chatListItems")) {
                JsonObject m = e.getAsJsonObject();
                Account sender = accounts.get(str(m, "senderID"));
                if (sender != null && sender.banned) continue;
                int id = nextChatId++;
                m.addProperty("dbID", id);
                m.addProperty("serverUnixTs", System.currentTimeMillis() / 1000);
                String gid = str(m, "globalGameID");
                chats.computeIfAbsent(gid == null ? "" : gid, k -> new ArrayList<>()).add(m);
                JsonObject rel = new JsonObject();
                rel.addProperty("hashKey", m.has("hashKey") ? m.get("hashKey").getAsInt() : 0);
                rel.addProperty("dbID", id);
                rels.add(rel);
            }
        }
        JsonObject o = new JsonObject();
        o.add("chatHashIDRelItems", rels);
        return packZipped("OK", o);
    }

    /** A moderator's edited messages replace the stored ones with the same dbID. */
    String chatModerated(String upload) {
        if (upload == null) return pack("INVALID_PARAM", null);
        JsonObject list = JsonParser.parseString(unzip(upload)).getAsJsonObject();
        if (list.has("chatListItems") && list.get("chatListItems").isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray("chatListItems")) {
                JsonObject m = e.getAsJsonObject();
                if (!m.has("dbID")) continue;
                for (List<JsonObject> room : chats.values())
                    for (int i = 0; i < room.size(); i++)
                        if (room.get(i).get("dbID").getAsInt() == m.get("dbID").getAsInt()) room.set(i, m);
            }
        }
        return pack("OK", null);
    }

    String chatRead(Map<String, String> q) {
        List<JsonObject> room = chats.getOrDefault(q.getOrDefault("gameid", ""), new ArrayList<>());
        int max = q.containsKey("maxrows") ? Integer.parseInt(q.get("maxrows")) : Integer.MAX_VALUE;
        JsonArray items = new JsonArray();
        for (int i = room.size() - 1; i >= 0 && items.size() < max; i--) items.add(room.get(i));
        JsonObject o = new JsonObject();
        o.add("chatListItems", items);
        return packZipped("OK", o);
    }

    // ------------------------------------------------------------------ network games

    String gameList(Map<String, String> q) {
        String us = q.getOrDefault("user", "");
        user(us);
        String type = q.getOrDefault("listtype", "");
        long now = System.currentTimeMillis();
        List<String> ids = new ArrayList<>();
        for (NetGame g : games.values()) {
            boolean mine = g.players.contains(us);
            boolean in;
            switch (type) {
                case "NETWORK_JOIN": in = "W".equals(g.status) && !mine && !"BAN".equals(relation(g.creator, us)); break;
                case "NETWORK_OWN": in = mine && !"O".equals(g.status); break;
                case "NETWORK_OWN_ACTIVE": in = mine && "P".equals(g.status); break;
                case "ADMIN_NETWORK_RUNNING": in = "P".equals(g.status); break;
                case "ADMIN_NETWORK_LONG_WAITING": in = "P".equals(g.status) && now - g.lastUpload > SKIP_MINUTES * 60000; break;
                default: in = false;
            }
            if (in) ids.add(g.id);
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("result", ids.isEmpty() ? "NO_GAMES_FOUND" : "OK");
        JsonArray arr = new JsonArray();
        ids.forEach(arr::add);
        inner.add("gameGlobalIDs", arr);
        // one object for both readers: ZTSHttp reads result/resultData, the list task reads size and "0".."n-1"
        JsonObject o = JsonParser.parseString(pack("OK", zip(inner.toString()))).getAsJsonObject();
        o.addProperty("size", String.valueOf(ids.size()));
        for (int i = 0; i < ids.size(); i++) o.addProperty(String.valueOf(i), ids.get(i));
        return o.toString();
    }

    String getGame(Map<String, String> q) {
        NetGame g = games.get(q.getOrDefault("id", ""));
        String us = q.get("user");
        user(us);
        JsonObject o = new JsonObject();
        if (g == null) return o.toString();
        o.addProperty("id", g.id);
        o.addProperty("currplayer", g.nextPlayer);
        o.addProperty("gamuploadversion", String.valueOf(g.version));
        o.addProperty("gamwaitminutes", String.valueOf((System.currentTimeMillis() - g.lastUpload) / 60000));
        o.addProperty("netstatus", g.status);
        if (us != null && g.creator != null) o.addProperty("friendliness", friendliness(us, g.creator));
        if (!"STATUS".equals(q.get("spc"))) o.addProperty("content", g.content);
        return o.toString();
    }

    String precheck(Map<String, String> q) {
        Account a = user(q.get("us"));
        if (a == null) return pack("INVALID_PARAM", null);
        if (a.banned) return pack("USER_BANNED", null);
        String op = q.getOrDefault("op", "");
        boolean friendsOnly = "Y".equals(q.get("friend"));
        if (op.equals("CREATE")) return pack(friendsOnly && count(a.id, "FRIEND") == 0 ? "CREATE_FAIL_YOU_HAVE_NO_FRIENDS" : "OK", null);
        NetGame g = games.get(q.getOrDefault("gameid", ""));
        int ver = parseInt(q.get("ver"), -1);
        if (g == null || ver < 0) return pack("INVALID_PARAM", null);
        if (op.equals("JOIN")) {
            if ("BAN".equals(relation(g.creator, a.id))) return pack("JOIN_FAIL_CREATOR_BANNED_YOU", null);
            if (friendsOnly && !"FRIEND".equals(relation(g.creator, a.id))) return pack("JOIN_FAIL_NO_FRIEND", null);
            return pack(ver != g.version || !"W".equals(g.status) ? "VERSION_DIFF" : "OK", null);
        }
        if (op.equals("TAKETURN")) return pack(ver < g.version ? "VERSION_DIFF" : "OK", null);
        return pack("INVALID_PARAM", null);
    }

    static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** The save as the game's players upload it: plain-text codes that LocalSaveManager reads. */
    String saveGame(Map<String, String> q, String upload) {
        Account a = user(q.get("user"));
        String id = q.getOrDefault("id", "");
        if (a == null || id.isEmpty()) return "CONTENT_IS_NULL";
        if (a.banned) return "BANNED";
        if (upload == null || upload.trim().isEmpty()) return "CONTENT_IS_NULL";
        NetGame g = games.get(id);
        long now = System.currentTimeMillis();
        if (g == null) {
            g = new NetGame();
            g.id = id;
            g.creator = a.id;
            games.put(id, g);
        } else {
            if (parseInt(q.get("ver"), -1) < g.version) return "VERSION_DIFF_DO_REFRESH";
            if (a.id.equals(g.nextPlayer) && now - g.lastUpload > SKIP_MINUTES * 60000) {
                a.skips++;
                a.skippedGames.add(id);
            }
        }
        g.content = upload.trim();
        g.status = q.get("status");
        g.nextPlayer = q.get("nextplayer");
        g.filter = q.get("filter");
        g.players.add(a.id);
        if (g.nextPlayer != null && accounts.containsKey(g.nextPlayer)) g.players.add(g.nextPlayer);
        g.lastUpload = now;
        a.lastTurnUpload = now;
        g.version++;
        return "OK-" + g.version;
    }

    String actionPost(Map<String, String> q, String upload) {
        NetGame g = games.get(q.getOrDefault("gameid", ""));
        Account a = user(q.get("us"));
        if (g == null || a == null || upload == null) return pack("INVALID_PARAM", null);
        g.seen.put(a.id, System.currentTimeMillis());
        JsonObject t = JsonParser.parseString(unzip(upload)).getAsJsonObject();
        int turn = t.has("turnNr") ? t.get("turnNr").getAsInt() : 0;
        if (t.has("actionsZipped")) {
            for (JsonElement e : t.getAsJsonArray("actionsZipped")) {
                JsonObject action = JsonParser.parseString(unzip(e.getAsString())).getAsJsonObject();
                ActionRec r = new ActionRec();
                r.turn = turn;
                r.seq = action.has("seq") ? action.get("seq").getAsInt() : 0;
                r.zipped = e.getAsString();
                boolean known = false;
                for (ActionRec o : g.actions) known |= o.turn == r.turn && o.seq == r.seq;
                if (!known) g.actions.add(r);
            }
        }
        return pack("OK", null);
    }

    /** The actions of the first turn that has any newer than the client's turn and seq, in seq order. */
    String actionGet(Map<String, String> q) {
        NetGame g = games.get(q.getOrDefault("gameid", ""));
        Account a = user(q.get("us"));
        if (g == null || a == null) return pack("INVALID_PARAM", null);
        long now = System.currentTimeMillis();
        g.seen.put(a.id, now);
        int turn = parseInt(q.get("turn"), 0), seq = parseInt(q.get("seq"), 0);
        Integer first = null;
        for (ActionRec r : g.actions)
            if ((r.turn > turn || (r.turn == turn && r.seq > seq)) && (first == null || r.turn < first)) first = r.turn;
        List<ActionRec> out = new ArrayList<>();
        for (ActionRec r : g.actions)
            if (first != null && r.turn == first && (r.turn > turn || r.seq > seq)) out.add(r);
        out.sort((x, y) -> Integer.compare(x.seq, y.seq));
        JsonObject t = new JsonObject();
        t.addProperty("turnNr", first == null ? turn : first);
        JsonArray zipped = new JsonArray();
        for (ActionRec r : out) zipped.add(r.zipped);
        t.add("actionsZipped", zipped);
        JsonArray statuses = new JsonArray();
        for (Map.Entry<String, Long> e : g.seen.entrySet()) {
            if (e.getKey().equals(a.id)) continue;
            JsonObject s = new JsonObject();
            s.addProperty("globalID", e.getKey());
            s.addProperty("lastSeenSecs", (now - e.getValue()) / 1000);
            statuses.add(s);
        }
        t.add("playerStatuses", statuses);
        return packZipped("OK", t);
    }

    String yourTurn(Map<String, String> q) {
        String us = q.getOrDefault("us", "");
        if (!accounts.containsKey(us)) return pack("INVALID_PARAM", null);
        JsonArray items = new JsonArray();
        for (NetGame g : games.values()) {
            if (!"P".equals(g.status) || !g.players.contains(us)) continue;
            JsonObject i = new JsonObject();
            i.addProperty("isYourTurn", us.equals(g.nextPlayer));
            i.addProperty("gameGlobalID", g.id);
            items.add(i);
        }
        JsonObject o = new JsonObject();
        o.add("notifItems", items);
        return packZipped("OK", o);
    }

    // ------------------------------------------------------------------ daily gifts

    /** Every day's gift is one gem (Gifts.EPrizeType.GEM, amount 1): the plainest of the kinds the client knows. */
    static final int DAILY_GEMS = 1;

    long today() {
        return Math.floorDiv(System.currentTimeMillis(), 86_400_000L);
    }

    /** The streak day of today's gift: one past the last when that was yesterday, the same when collected today, else 1. */
    int dailyStreakToday(Account a) {
        long t = today();
        if (a.dailyDay == t) return a.dailyStreak;
        return a.dailyDay == t - 1 ? a.dailyStreak + 1 : 1;
    }

    JsonObject dailyPack(int position, int day, String state) {
        JsonObject item = new JsonObject();
        item.addProperty("giftType", "GEM");
        item.addProperty("amount", DAILY_GEMS);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject p = new JsonObject();
        p.addProperty("dayPosition", position);
        p.addProperty("day", day);
        p.add("items", items);
        p.addProperty("state", state);
        return p;
    }

    /**
     * The boxes of the streak's ten days (1-10, 11-20, ...) at positions 1-10, then the next 30th
     * and 50th streak day at positions 11 and 12 (DailyPack.POSITION_FUTURE_*). isH, whether h is
     * the hash of the app's signature, is always false: this stand-in checks no signature, so it
     * passes none; isTodayCollectable whether the account sent a turn of
     * a network game within 24 hours (the client also counts a local next turn).
     */
    String dailyPacks(Map<String, String> q) {
        Account a = user(q.get("user"));
        if (a == null) return pack("INVALID_PARAM", null);
        int day = dailyStreakToday(a);
        boolean collected = a.dailyDay == today();
        int first = (day - 1) / 10 * 10 + 1;
        JsonArray packs = new JsonArray();
        for (int i = 0; i < 10; i++) {
            int d = first + i;
            packs.add(dailyPack(i + 1, d, d < day ? "RECEIVED" : d > day ? "FUTURE" : collected ? "TODAY_RECEIVED" : "TODAY"));
        }
        packs.add(dailyPack(11, (first + 9) / 30 * 30 + 30, "FUTURE"));
        packs.add(dailyPack(12, (first + 9) / 50 * 50 + 50, "FUTURE"));
        JsonObject o = new JsonObject();
        o.add("packs", packs);
        o.addProperty("isH", false);
        o.addProperty("isTodayCollectable", System.currentTimeMillis() - a.lastTurnUpload <= 24 * 3600_000L);
        return packZipped("OK", o);
    }

    String dailyCollect(Map<String, String> q) {
        // a collect needs the app's signature hash, which this stand-in never accepts
        return pack("INVALID_PARAM", null);
    }

    String dailyNotYet(Map<String, String> q) {
        Account a = user(q.get("user"));
        return pack("OK", a != null && a.dailyDay != today() ? "Y" : "N");
    }

    // ------------------------------------------------------------------ market of maps

    /**
     * A map that a player posts (the MapIdent JSON that the map editor sends) is public at once: the
     * stand-in knows no moderators, so the revise list stays empty. Posting the same map key again
     * makes a new version of the owner's post; another player's key is refused.
     */
    String marketPost(Map<String, String> q, String upload) {
        Account a = user(q.get("user"));
        if (a == null || upload == null) return pack("INVALID_PARAM", "not logged in");
        String json = unzip(upload);
        String key = str(JsonParser.parseString(json).getAsJsonObject(), "mapKey");
        if (key == null) return pack("INVALID_PARAM", "no map key");
        MarketMap m = marketByKey(key);
        if (m != null && !m.owner.equals(a.id)) return pack("INVALID_PARAM", "the map key is another player's");
        if (m == null) {
            m = new MarketMap();
            m.mupId = nextMupId++;
            m.mapKey = key;
            m.owner = a.id;
            market.put(m.mupId, m);
        } else {
            m.version++;
        }
        m.mapJson = json;
        m.gemPrice = Math.max(0, parseInt(q.get("gems"), 0));
        m.type = q.get("ty");
        m.camp = "null".equals(q.get("camp")) ? null : q.get("camp");
        m.campOrder = parseInt(q.get("campnr"), 0);
        return pack("OK", null);
    }

    MarketMap marketByKey(String key) {
        for (MarketMap m : market.values()) if (m.mapKey.equals(key)) return m;
        return null;
    }

    /** The average of the ratings given in comments; null when none has one. */
    Float marketStars(MarketMap m) {
        int n = 0, sum = 0;
        for (JsonObject c : m.comments.values())
            if (c.has("rating") && c.get("rating").getAsInt() > 0) {
                n++;
                sum += c.get("rating").getAsInt();
            }
        return n == 0 ? null : (float) sum / n;
    }

    /** pub: P the public maps, O the asker's own, R those waiting for revision. */
    String marketList(Map<String, String> q) {
        String us = q.getOrDefault("user", "");
        user(us);
        String pub = q.getOrDefault("pub", "P");
        JsonArray items = new JsonArray();
        for (MarketMap m : market.values()) {
            boolean published = "PUBLISHED".equals(m.status);
            if (pub.equals("O") ? !m.owner.equals(us) : pub.equals("P") != published) continue;
            JsonObject i = new JsonObject();
            i.addProperty("mupStatus", m.status);
            i.addProperty("mapGlobalID", m.mupId);
            i.addProperty("campName", m.camp);
            i.addProperty("mapKey", m.mapKey);
            i.addProperty("versionNr", m.version);
            i.addProperty("campOrder", m.campOrder);
            i.addProperty("downloads", m.buyers.size());
            i.addProperty("gemPrice", m.gemPrice);
            i.addProperty("publicMupId", published ? m.mupId : 0);
            i.addProperty("reviseMupId", published ? 0 : m.mupId);
            Float stars = marketStars(m);
            if (stars != null) i.addProperty("stars", stars);
            i.addProperty("ownerUsID", Integer.parseInt(m.owner));
            i.addProperty("ownerUserName", accounts.get(m.owner).name);
            items.add(i);
        }
        JsonObject o = new JsonObject();
        o.add("marketMapListItem", items);
        return packZipped("OK", o);
    }

    String marketMap(Map<String, String> q) {
        MarketMap m = market.get(parseInt(q.get("mup"), -1));
        return m == null ? pack("INVALID_PARAM", "no such map") : pack("OK", zip(m.mapJson));
    }

    /** A download counts once per player; one who has not bought it must pay at least its price (gem). */
    String marketDownload(Map<String, String> q) {
        Account a = user(q.get("user"));
        MarketMap m = market.get(parseInt(q.get("mupid"), -1));
        if (a == null || m == null || !m.mapKey.equals(q.get("mapidstr"))) return pack("INVALID_PARAM", null);
        if (m.owner.equals(a.id) || m.buyers.contains(a.id)) return pack("OK", null);
        if (parseInt(q.get("gem"), 0) < m.gemPrice) return pack("NOT_PAID", null);
        m.buyers.add(a.id);
        return pack("OK", null);
    }

    /** A player's comment and rating on a map (Marketplace.MarketMapChange); a later one replaces it. */
    String marketComment(String upload) {
        if (upload == null) return pack("INVALID_PARAM", null);
        JsonObject ch = JsonParser.parseString(unzip(upload)).getAsJsonObject();
        Account a = user(str(ch, "userID"));
        MarketMap m = str(ch, "mapKey") == null ? null : marketByKey(str(ch, "mapKey"));
        if (a == null) return pack("NOT_LOGGED_IN", null);
        if (m == null) return pack("NO_SUCH_MAP", null);
        JsonObject c = new JsonObject();
        c.addProperty("senderID", Integer.parseInt(a.id));
        c.addProperty("senderName", a.name);
        c.addProperty("comment", str(ch, "msg"));
        if (ch.has("rating") && !ch.get("rating").isJsonNull()) c.addProperty("rating", ch.get("rating").getAsInt());
        c.addProperty("serverUnixTs", System.currentTimeMillis() / 1000);
        m.comments.remove(a.id);
        m.comments.put(a.id, c);
        return pack("OK", null);
    }

    /** The newest comments first, at most maxrows, with the average rating and the asker's own comment. */
    String marketComments(Map<String, String> q) {
        MarketMap m = marketByKey(q.getOrDefault("mapkey", ""));
        int max = parseInt(q.get("maxrows"), Integer.MAX_VALUE);
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        if (m != null) {
            List<JsonObject> all = new ArrayList<>(m.comments.values());
            for (int i = all.size() - 1; i >= 0 && list.size() < max; i--) list.add(all.get(i));
            Float stars = marketStars(m);
            if (stars != null) o.addProperty("ratingAverage", stars);
            if (m.comments.containsKey(q.get("user"))) o.add("currentUserComment", m.comments.get(q.get("user")));
        }
        o.add("marketMapComments", list);
        return packZipped("OK", o);
    }

    // ------------------------------------------------------------------ leaderboards (shown in a web view)

    String leaderboard(String title, String what) {
        List<Account> all = new ArrayList<>(accounts.values());
        all.sort((x, y) -> Integer.compare(accValue(y, what), accValue(x, what)));
        StringBuilder sb = new StringBuilder("<html><body><h3>").append(title).append("</h3><table>");
        int place = 1;
        for (Account a : all)
            sb.append("<tr><td>").append(place++).append(".</td><td>").append(a.name.replace("<", "&lt;"))
                    .append("</td><td>").append(accValue(a, what)).append("</td></tr>");
        return sb.append("</table></body></html>").toString();
    }
}
