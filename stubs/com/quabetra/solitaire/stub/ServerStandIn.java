// Stand-in for the app's servers (its API, the app config and the winning-deals host): a plain HTTP
// server on 127.0.0.1 that answers each request in the format its server/ class parses, keeping
// what the app posts in memory. start() is called by the tests and by the start command.
package com.quabetra.solitaire.stub;

import com.quabetra.solitaire.game.Game;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerStandIn {
    public static final int PORT = 18467;
    private static final String[] STATS = {"totalGameTime", "totalWinTime", "totalWinsWithoutUndo", "totalGamesPlayed",
            "totalWins", "longestWinTime", "longestWinStreak", "longestLossStreak", "currentStreak", "currentStreakDirection",
            "fewestWinMoves", "shortestWinTime", "mostWinMoves", "bestGameScore", "currentRunningScore", "highestRunningScore",
            "lowestRunningScore", "altScoreNumGames", "altBestScore", "altRunningScore", "altHighRunningScore", "altLowRunningScore"};
    private static final String[] BOARDS = {"Most Wins", "Highest Score", "Fastest Win", "Fewest Moves"};
    private static final String[] SUMMARY = {"MatchesPlayed", "MatchesWon", "MovesRank", "TimeRank", "ScoreRank", "WinnerRank", "PlaceRank", "ShowRank"};
    /**
     * One fixed app config answers every request, whatever the device or query sent it.
     */
    private static final String CONFIG = "{\"configTTL\":24,\"adRetryIntervalV2\":60,\"minAdIntervalV2\":120,"
            + "\"solebonAdMobAdUnitIDV2\":\"standin-ad-unit\",\"sendDealRecords\":false,\"landscapeAdLoadInterval\":60,"
            + "\"cardWords\":[{\"1\":\"Well\",\"2\":\"played\"},{\"1\":\"Great\",\"2\":\"game\"}],\"winAnimationSequence\":[1,2,3],"
            + "\"solebonAdSlotsV2\":[\"standin\"],\"quabetraAdSlotsAmazon\":[\"standin\"]}";

    private static HttpServer server;
    private static volatile boolean empty;
    private static int seq = 1000;
    /**
     * Accounts, passwords, stats, posted games and matches live only in these maps. Nothing
     * outlives the JVM, and stop() leaves the maps as they are, so a later start() in the same JVM
     * still sees them.
     */
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, Set<String>> passwords = new HashMap<>();
    private static final Map<String, String[]> links = new LinkedHashMap<>();
    private static String lastMail;
    private static final Map<String, JSONObject> stats = new HashMap<>();
    private static final List<JSONObject> games = new ArrayList<>();
    private static final Map<String, JSONObject> matches = new LinkedHashMap<>();
    private static final Map<String, Map<String, JSONObject>> players = new HashMap<>();

    /**
     * Starts the server once, on daemon threads, on a free port: the settings' address (port PORT) is
     * routed to it, so that test runs in parallel each reach their own stand-in.
     */
    public static synchronized void start() {
        empty = false;
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            server.createContext("/", ServerStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread d = new Thread(r); d.setDaemon(true); return d; }));
            Thread t = new Thread(server::start);
            t.setDaemon(true);  // the dispatcher thread inherits it
            t.start();
            try { t.join(); } catch (InterruptedException ignored) { }
        }
        Proxy here = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == PORT && "127.0.0.1".equals(uri.getHost()) ? here : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
    }

    /** Stops the server, so that requests find it unavailable. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** While on, every request is answered 200 with an empty body. */
    public static void replyEmpty(boolean on) {
        empty = on;
    }

    /** The link of the last e-mail sent (request_verify's), the one the user would open. */
    public static synchronized String lastMailLink() {
        return lastMail;
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            // While replyEmpty is on, every path gets 200 with no body, even one that would be
            // 404; for an empty body, reply sends length -1.
            if (empty) {
                reply(x, 200, new byte[0]);
            } else if (path.startsWith("/api/") && path.endsWith(".json")) {
                api(x, path.substring(5, path.length() - 5));
            } else if (path.equals("/config/appAndroid.json")) {
                reply(x, 200, CONFIG.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/winningdeals/dealConfig.json")) {
                reply(x, 200, WinningDealMaker.dealConfig().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/winningdeals/v1/")) {
                range(x, WinningDealMaker.file(path.substring(17)));
            } else {
                reply(x, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, new byte[0]);
        }
    }

    private static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    /** Serves a deal file whole or by the byte range asked for. */
    private static void range(HttpExchange x, byte[] file) throws IOException {
        String r = x.getRequestHeaders().getFirst("Range");
        if (file == null || r == null) { reply(x, file == null ? 404 : 200, file == null ? new byte[0] : file); return; }
        // Only one range, bytes=a- or bytes=a-b, is read, and the unit is not checked. With
        // bytes=-100 the start is empty, and with bytes=0-9,20-29 the end is "9,20". Both fail
        // parseInt, and handle answers 500.
        String[] se = r.substring(6).split("-");
        // The end is clamped to the file. For a 27600-byte file (200 records of 138 bytes),
        // bytes=27500-99999 sends bytes 27500 to 27599 with status 206.
        int start = Integer.parseInt(se[0]), end = Math.min(se.length > 1 ? Integer.parseInt(se[1]) : file.length - 1, file.length - 1);
        if (start > end) { reply(x, 416, new byte[0]); return; }
        x.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        reply(x, 206, Arrays.copyOfRange(file, start, end + 1));
    }

    private static synchronized void api(HttpExchange x, String ep) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject user = user(x.getRequestHeaders().getFirst("Authorization"));
        // Credentials are checked before the appkey. A request that names no stored account gets
        // 401 with a challenge, except create_account and make_user_name.
        if (user == null && !ep.equals("create_account") && !ep.equals("make_user_name")) {
            x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"quabetra\"");
            reply(x, 401, new byte[0]);
            return;
        }
        String uid = user == null ? null : user.getString("userId");
        JSONObject r = new JSONObject().put("success", true);
        // The appkey's value is never compared: any non-empty one is accepted.
        if (q.get("appkey") == null || q.get("appkey").isEmpty()) {
            error(r, "Missing appkey.", 100);
        } else switch (ep) {
            case "create_account": {
                String id = String.valueOf(++seq);
                JSONObject u = new JSONObject().put("userId", id).put("sbSyncStats", true);  // as the app's default
                if ("true".equals(q.get("createusername"))) u.put("userName", newName());
                users.put(id, u);
                // A device asking for a new account gives up the one whose credentials it still sends (Java
                // caches Basic credentials for this host), so that they are challenged and asked for again.
                if (user != null) passwords.get(uid).clear();
                passwords.put(id, new HashSet<>(Collections.singleton(q.get("password"))));
                r.put("userid", id).put("userName", u.optString("userName", "null"));
                break;
            }
            case "get_user":
                r.put("user", new JSONObject().put("userId", uid).put("userName", user.optString("userName", "null"))
                        .put("email", user.optString("email", "null")).put("sbSyncStats", user.getBoolean("sbSyncStats")).put("messageId", 0));
                break;
            case "make_user_name": {
                String name = newName();
                if (user != null) user.put("userName", name);
                r.put("userName", name);
                break;
            }
            // Every caller is answered as outside the EU, whatever the request holds.
            case "check_eu_user":
                r.put("is_eu", false).put("euCode", 0);
                break;
            case "check_username":
                r.put("available", isFree(q.get("username"), uid));
                break;
            case "set_user":
                if (isFree(q.get("username"), uid)) user.put("userName", q.get("username"));
                else error(r, "That player name is not available.", 102);
                break;
            case "check_email": {
                JSONObject owner = owner(q.get("email"));
                if (!isEmail(q.get("email"))) error(r, "Please enter a valid e-mail address.", 103);
                else r.put("emailHasAccount", owner != null).put("isSameAccount", owner == user)
                        .put("userName", owner == null ? "" : owner.optString("userName"));
                break;
            }
            case "request_verify": {
                String code = Integer.toHexString(0x10000000 + new Random().nextInt(0x70000000)).toUpperCase();
                if (!isEmail(q.get("email"))) { error(r, "Please enter a valid e-mail address.", 103); break; }
                links.put(code, new String[]{uid, q.get("email")});
                // No e-mail is sent. The link is printed and kept for lastMailLink, from which a
                // test opens it.
                lastMail = "quabetra://verifyemail?linkid=" + code;
                System.out.println("(e-mail to " + q.get("email") + ": " + lastMail + ")");
                break;
            }
            case "verify_link": {
                // A link code never expires and works only once, because using it removes it.
                // verify_link and link_email_to_userid draw on the same codes.
                String[] link = links.remove(q.get("linkId"));
                if (link == null) { error(r, "This link code is not known or has been used.", 104); break; }
                JSONObject owner = owner(link[1]);
                if (owner != null) owner.remove("email");
                users.get(link[0]).put("email", link[1]);
                break;
            }
            case "link_email_to_userid": {
                String[] link = links.remove(q.get("linkId"));
                if (link == null) { error(r, "This link code is not known or has been used.", 104); break; }
                JSONObject owner = owner(link[1]);
                if (owner == null) owner = users.get(link[0]).put("email", link[1]);
                Set<String> pw = passwords.put(uid, new HashSet<>());
                passwords.put(owner.getString("userId"), pw);
                r.put("newUserId", owner.getString("userId")).put("userName", owner.optString("userName", "null"));
                break;
            }
            case "remove_email":
                user.remove("email");
                break;
            case "get_solitaire_stats": {
                JSONArray a = new JSONArray();
                for (String id : String.valueOf(q.get("gameids")).split(","))
                    if (stats.containsKey(uid + ":" + id)) a.put(stats.get(uid + ":" + id));
                r.put("stats", a);
                break;
            }
            case "post_solitaire_stats": {
                JSONArray a = new JSONObject(part(body)).getJSONArray("stats");
                for (int i = 0; i < a.length(); i++) stats.put(uid + ":" + a.getJSONObject(i).getInt("gameId"), a.getJSONObject(i));
                break;
            }
            case "delete_solitaire_stats":
                stats.remove(uid + ":" + q.get("gameid"));
                break;
            case "remove_all_solitaire_stats":
                stats.keySet().removeIf(k -> k.startsWith(uid + ":"));
                break;
            case "sbset_syncstats":
                user.put("sbSyncStats", "1".equals(q.get("sbsyncstats")));
                break;
            case "post_solitaire_games": {
                JSONArray a = new JSONObject(part(body)).getJSONArray("games"), out = new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject g = a.getJSONObject(i).put("userId", uid);
                    games.add(g);
                    out.put(record(uid, g));
                    for (String id : matches.keySet())
                        if (players.get(id).containsKey(uid) && !isOver(matches.get(id))
                                && g.getString("signature").trim().equals(matches.get(id).getString("signature").trim()))
                            hand(players.get(id).get(uid), g.getBoolean("won"), g.getInt("moves"), g.getInt("score"), g.getInt("duration"));
                }
                r.put("stats", out);
                break;
            }
            case "sbget_lb_list": {
                JSONArray a = new JSONArray();
                for (int id = 1001; id < 1001 + BOARDS.length; id++) {
                    // Boards are computed afresh from the posted games on every request, so
                    // lbUpdatedAt is always the current time, in seconds.
                    JSONObject lb = new JSONObject().put("lbId", id).put("lbName", BOARDS[id - 1001]).put("lbUpdatedAt", System.currentTimeMillis() / 1000);
                    String[] names = {"today", "thisWeek", "allTime"}, frames = {"today", "week", "alltime"};
                    for (int f = 0; f < 3; f++) {
                        lb.put(names[f] + "Rank", Integer.MAX_VALUE).put(names[f] + "Value", 0);
                        for (JSONObject e : board(q.get("game"), frames[f], id))
                            if (e.getString("userId").equals(uid)) lb.put(names[f] + "Rank", e.getInt("rank")).put(names[f] + "Value", e.getLong("value"));
                    }
                    a.put(lb);
                }
                r.put("lbs", a);
                break;
            }
            case "sblist_lb":
                r.put("lb", page(board(q.get("game"), q.get("lbtimeframe"), Integer.parseInt(q.get("lbid"))), q));
                break;
            case "create_match": {
                String id = String.valueOf(++seq);
                long now = System.currentTimeMillis();
                JSONObject m = new JSONObject().put("matchId", id).put("matchIdNumber", seq).put("dealerUserId", uid)
                        .put("dealerUserName", user.optString("userName")).put("createDate", date(now)).put("updateDate", date(now))
                        .put("endDate", date(now + Long.parseLong(q.get("matchlength")) * 60000)).put("matchurl", "quabetra://joinmatch?matchid=" + id);
                String[] keys = {"gamename", "gameName", "signature", "signature", "subject", "subject", "line1", "line1", "line2", "line2",
                        "line3", "line3", "calltoaction", "callToAction", "winningintro", "winningIntro", "cwlineone", "cwLineOne", "cwlinetwo", "cwLineTwo"};
                for (int i = 0; i < keys.length; i += 2) m.put(keys[i + 1], q.get(keys[i]));
                keys = new String[]{"matchlength", "matchLength", "dealid", "dealId", "matchgametime", "matchGameTime", "matchmoves", "matchMoves", "matchpoints", "matchPoints"};
                for (int i = 0; i < keys.length; i += 2) m.put(keys[i + 1], Integer.parseInt(q.get(keys[i])));
                matches.put(id, m);
                players.put(id, new LinkedHashMap<>());
                JSONObject p = join(id, user);
                if (Integer.parseInt(q.get("winningmoves")) > 0)
                    hand(p, true, Integer.parseInt(q.get("winningmoves")), Integer.parseInt(q.get("winningscore")), Integer.parseInt(q.get("winningtime")));
                r.put("match", refresh(id));
                break;
            }
            case "my_matches": {
                List<JSONObject> mine = new ArrayList<>();
                for (String id : matches.keySet()) if (players.get(id).containsKey(uid)) mine.add(0, refresh(id));
                r.put("matches", page(mine, q));
                break;
            }
            case "matches_summary": {
                for (int i = 0; i < SUMMARY.length; i++) r.put("total" + SUMMARY[i], 0).put("totalMy" + (i < 2 ? "" : "Matches") + SUMMARY[i], 0);
                for (String id : matches.keySet()) {
                    JSONObject p = players.get(id).get(uid);
                    if (p == null) continue;
                    refresh(id);
                    boolean won = p.getInt("fewestWinningMoves") > 0, mine = uid.equals(matches.get(id).getString("dealerUserId"));
                    int o = p.getInt("overallRank");
                    boolean[] counts = {true, p.getBoolean("wonMatch"), won && p.getInt("movesRank") == 1, won && p.getInt("timeRank") == 1,
                            won && p.getInt("scoreRank") == 1, won && o == 1, won && o == 2, won && o == 3};
                    for (int i = 0; i < counts.length; i++) {
                        String my = "totalMy" + (i < 2 ? "" : "Matches") + SUMMARY[i];
                        if (counts[i]) r.put("total" + SUMMARY[i], r.getInt("total" + SUMMARY[i]) + 1);
                        if (counts[i] && mine) r.put(my, r.getInt(my) + 1);
                    }
                }
                break;
            }
            case "match_players":
            case "match_detail":
            case "add_match_player": {
                String id = q.get("matchid");
                if (!matches.containsKey(id)) { error(r, "This match was not found.", 101); break; }
                if (ep.equals("add_match_player") && !players.get(id).containsKey(uid)) join(id, user);
                r.put("match", refresh(id));
                if (ep.equals("match_players")) {
                    List<JSONObject> ps = new ArrayList<>(players.get(id).values());
                    ps.sort((a, b) -> a.optInt("overallRank") - b.optInt("overallRank"));
                    r.put("players", page(ps, q));
                }
                break;
            }
            case "get_deal_record": {
                int dealId = Integer.parseInt(q.get("dealid"));
                String sig = WinningDealMaker.signature(dealId);
                if (sig == null) { error(r, "There is no record of this deal.", 101); break; }
                // The record starts from the fixed values in the deal's generated file. Only games
                // won against this server with the same signature can better it.
                int[] best = WinningDealMaker.record(dealId);  // score, alt score, time, moves
                for (JSONObject g : games)
                    if (g.getBoolean("won") && sig.equals(g.getString("signature"))) {
                        best[0] = Math.max(best[0], g.getInt("score"));
                        best[1] = Math.max(best[1], g.getInt("altScore"));
                        best[2] = Math.min(best[2], g.getInt("duration"));
                        best[3] = Math.min(best[3], g.getInt("moves"));
                    }
                r.put("howToWin", new JSONArray(WinningDealMaker.moves(dealId))).put("sig", sig).put("highestWinningScore", best[0])
                        .put("highestWinningAltScore", best[1]).put("shortestWinningTime", best[2]).put("fewestWinningMoves", best[3]);
                break;
            }
            default:
                reply(x, 404, new byte[0]);
                return;
        }
        reply(x, 200, r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(JSONObject r, String msg, int code) throws Exception {
        r.put("success", false).put("errorMsg", msg).put("errorCode", code);
    }

    /** The user named by HTTP basic authentication (by user id or player name), or null. */
    private static JSONObject user(String auth) {
        // An account is found by user id or by player name, and any password in its set matches.
        // link_email_to_userid hands the caller's set to the e-mail's owner, so the old password
        // then opens the owner's account and no longer its own.
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (JSONObject u : users.values())
            if ((up[0].equals(u.optString("userId")) || up[0].equals(u.optString("userName"))) && up.length > 1
                    && passwords.get(u.optString("userId")).contains(up[1])) return u;
        return null;
    }

    private static JSONObject owner(String email) {
        for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(String.valueOf(email))) return u;
        return null;
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isFree(String name, String uid) {
        if (name == null || name.trim().isEmpty()) return false;
        for (JSONObject u : users.values())
            if (name.trim().equalsIgnoreCase(u.optString("userName")) && !u.optString("userId").equals(uid)) return false;
        return true;
    }

    private static String newName() {
        String name;
        do name = "Player" + (10000 + new Random().nextInt(90000)); while (!isFree(name, null));
        return name;
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(millis));
    }

    private static boolean isOver(JSONObject match) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(match.getString("endDate")).getTime() <= System.currentTimeMillis();
    }

    /** The JSON file part of a multipart body. */
    private static String part(String body) {
        // Multipart boundaries are not parsed. The part after the first filename= is taken, up to
        // the first CRLF followed by two dashes.
        int start = body.indexOf("\r\n\r\n", body.indexOf("filename=")) + 4;
        return body.substring(start, body.indexOf("\r\n--", start));
    }

    private static JSONArray page(List<JSONObject> list, Map<String, String> q) {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), count = Integer.parseInt(q.getOrDefault("count", "100"));
        return new JSONArray(list.subList(Math.min(offset, list.size()), Math.min(offset + count, list.size())));
    }

    /** Folds a posted game into the user's stats for its game, as GameStats.recordResult does. */
    private static JSONObject record(String uid, JSONObject g) throws Exception {
        int gameId = Game.getGameType(g.getString("gameName"));
        JSONObject s = stats.get(uid + ":" + gameId);
        if (s == null) {
            stats.put(uid + ":" + gameId, s = new JSONObject().put("gameId", gameId));
            for (String k : STATS) s.put(k, 0);
        }
        boolean won = g.getBoolean("won");
        int time = g.getInt("duration"), moves = g.getInt("moves"), dir = won ? 2 : 1;
        fold(s, "totalGamesPlayed", 1, 0);
        fold(s, "altScoreNumGames", 1, 0);
        fold(s, "totalGameTime", time, 0);
        fold(s, "currentRunningScore", g.getInt("score"), 0);
        fold(s, "altRunningScore", g.getInt("altScore"), 0);
        fold(s, "bestGameScore", g.getInt("score"), 1);
        fold(s, "altBestScore", g.getInt("altScore"), 1);
        s.put("currentStreak", s.getInt("currentStreakDirection") == dir ? s.getInt("currentStreak") + 1 : 1).put("currentStreakDirection", dir);
        fold(s, won ? "longestWinStreak" : "longestLossStreak", s.getInt("currentStreak"), 1);
        if (won) {
            fold(s, "totalWins", 1, 0);
            fold(s, "totalWinTime", time, 0);
            fold(s, "totalWinsWithoutUndo", g.getBoolean("usedUndo") ? 0 : 1, 0);
            fold(s, "shortestWinTime", time, 2);
            fold(s, "longestWinTime", time, 1);
            fold(s, "fewestWinMoves", moves, 2);
            fold(s, "mostWinMoves", moves, 1);
        }
        fold(s, "highestRunningScore", s.getInt("currentRunningScore"), 1);
        fold(s, "lowestRunningScore", s.getInt("currentRunningScore"), 3);
        fold(s, "altHighRunningScore", s.getInt("altRunningScore"), 1);
        fold(s, "altLowRunningScore", s.getInt("altRunningScore"), 3);
        return s;
    }

    /** mode 0 adds, 1 keeps the highest, 2 the lowest above 0, 3 the lowest. */
    private static void fold(JSONObject s, String key, int v, int mode) throws Exception {
        int old = s.getInt(key);
        s.put(key, mode == 0 ? old + v : mode == 1 ? Math.max(old, v) : mode == 2 && old == 0 ? v : Math.min(old, v));
    }

    /** One leaderboard of a game, from its won games posted in the time frame; ranked best first. */
    private static List<JSONObject> board(String game, String frame, int lbId) throws Exception {
        // Frames other than week and alltime count from today's local midnight; week goes back to
        // the locale's first day of the week. The bound is compared in seconds with each game's
        // tm.
        Calendar since = Calendar.getInstance();
        since.set(Calendar.HOUR_OF_DAY, 0);
        since.set(Calendar.MINUTE, 0);
        since.set(Calendar.SECOND, 0);
        if ("week".equals(frame)) since.set(Calendar.DAY_OF_WEEK, since.getFirstDayOfWeek());
        long from = "alltime".equals(frame) ? 0 : since.getTimeInMillis() / 1000;
        Map<String, long[]> best = new LinkedHashMap<>();
        for (JSONObject g : games) {
            if (!g.getBoolean("won") || !g.getString("gameName").equals(game) || g.getLong("tm") < from) continue;
            long v = lbId == 1001 ? 1 : g.getInt(lbId == 1002 ? "score" : lbId == 1003 ? "duration" : "moves"), tm = g.getLong("tm");
            long[] b = best.get(g.getString("userId"));
            if (b == null) best.put(g.getString("userId"), new long[]{v, tm});
            else if (lbId == 1001) { b[0]++; b[1] = tm; }
            else if (lbId == 1002 ? v > b[0] : v < b[0]) { b[0] = v; b[1] = tm; }
        }
        List<Map.Entry<String, long[]>> ranked = new ArrayList<>(best.entrySet());
        // Most Wins and Highest Score rank the highest value first, Fastest Win and Fewest Moves
        // the lowest first. The sort is stable, so ties keep the order in which users first won in
        // the frame.
        ranked.sort((a, b) -> Long.compare(a.getValue()[0], b.getValue()[0]) * (lbId <= 1002 ? -1 : 1));
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, long[]> e : ranked)
            list.add(new JSONObject().put("rank", list.size() + 1).put("userId", e.getKey()).put("value", e.getValue()[0])
                    .put("date", e.getValue()[1]).put("userName", users.get(e.getKey()).optString("userName", "Player")));
        return list;
    }

    private static JSONObject join(String matchId, JSONObject user) throws Exception {
        JSONObject p = new JSONObject().put("userId", user.getString("userId")).put("userName", user.optString("userName"))
                .put("acceptDate", date(System.currentTimeMillis())).put("hands", 0).put("wonMatch", false);
        for (String k : new String[]{"highestWinningScore", "shortestWinningTime", "fewestWinningMoves"}) p.put(k, 0).put(k + "Date", "");
        for (String k : new String[]{"overallRank", "movesRank", "timeRank", "scoreRank"}) p.put(k, 0);
        players.get(matchId).put(user.getString("userId"), p);
        return p;
    }

    /** A hand of the match's deal played by this player; a win keeps the best score, time and moves. */
    private static void hand(JSONObject p, boolean won, int moves, int score, int time) throws Exception {
        p.put("hands", p.getInt("hands") + 1);
        if (!won) return;
        String now = date(System.currentTimeMillis());
        if (score > p.getInt("highestWinningScore")) p.put("highestWinningScore", score).put("highestWinningScoreDate", now);
        if (p.getInt("shortestWinningTime") == 0 || time < p.getInt("shortestWinningTime")) p.put("shortestWinningTime", time).put("shortestWinningTimeDate", now);
        if (p.getInt("fewestWinningMoves") == 0 || moves < p.getInt("fewestWinningMoves")) p.put("fewestWinningMoves", moves).put("fewestWinningMovesDate", now);
    }

    /** Ranks the match's players (by score; by moves; by time; players without a win last) and counts them. */
    private static JSONObject refresh(String matchId) throws Exception {
        JSONObject m = matches.get(matchId);
        List<JSONObject> ps = new ArrayList<>(players.get(matchId).values());
        String[][] ranks = {{"highestWinningScore", "scoreRank"}, {"fewestWinningMoves", "movesRank"}, {"shortestWinningTime", "timeRank"}};
        for (String[] rk : ranks) {
            // Players without a win sort after every winner. Ranks never tie: two winners with
            // equal scores still get ranks 1 and 2.
            ps.sort(Comparator.comparingInt(p -> p.optInt("fewestWinningMoves") == 0 ? Integer.MAX_VALUE
                    : rk[1].equals("scoreRank") ? -p.optInt(rk[0]) : p.optInt(rk[0])));
            for (int i = 0; i < ps.size(); i++) ps.get(i).put(rk[1], i + 1);
        }
        int winners = 0, hands = 0;
        for (JSONObject p : ps) {
            boolean won = p.getInt("fewestWinningMoves") > 0;
            // overallRank is simply the score rank. wonMatch is set only once the match's end date
            // has passed, and only for the top scorer.
            p.put("overallRank", p.getInt("scoreRank")).put("wonMatch", won && p.getInt("scoreRank") == 1 && isOver(m));
            winners += won ? 1 : 0;
            hands += p.getInt("hands");
        }
        return m.put("players", ps.size()).put("winners", winners).put("hands", hands);
    }
}
