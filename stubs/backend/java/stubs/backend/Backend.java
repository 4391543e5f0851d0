// Stand-in for the app's servers (not to be had here): the HTTPS API on port 10016; Chat is the chat server.
package stubs.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers: the HTTPS API (port 10016, every /api/... of the app) and, through
 * Chat, the Socket.IO chat server of Common.CHATSERVERURL (port 8015). Both use stub.jks (password
 * "stubpass"). Users, plans, stickers, prices, balances and messages come from data.json (in the
 * directory of the system property backend.dir, default stubs/backend); changes live in memory.
 * Every answer is computed from that data and the request. Parameters are read from the query
 * string and from a form body alike. Names and statuses travel Base64 where the app decodes them.
 *
 * Request shapes chosen for the app's own callers (all answer errNum "0" when
 * done, else errNum "1" with message):
 * UpdateData      msisdn, name (plain text), profilePic (optional)      -> name (Base64)
 * UpdateStatus    msisdn, status (plain text)                          -> status (Base64)
 * isAgent         msisdn                                               -> isAgent "1" or "0"
 * buyPlan         msisdn, sku (or planId = the plan's _id)             -> credits, mainBal
 * getMyPlans      msisdn -> data [{planId, planName, credits, planCost, date}], newest first
 * getmyexpenses   msisdn -> data [{planId (message type, audioCall or videoCall), planCost, to, date}]
 * getMyCallDuration msisdn (the caller who pays), video "1" or "0" -> duration (seconds the
 *                 balance pays for, a number), mainBal
 * chargeForCall   msisdn (the caller), agent, duration (seconds), video "1" or "0"
 *                 -> charged (credits, whole minutes rounded up, at most the balance), mainBal
 * Dates are epoch milliseconds as strings; mainBal is a string.
 */
public class Backend {
    static final Object lock = new Object();
    static Data data;
    static final List<Map<String, Object>> history = new ArrayList<>();
    static final List<Map<String, Object>> pending = new ArrayList<>();
    static final List<Map<String, Object>> purchases = new ArrayList<>();
    static final List<Map<String, Object>> expenses = new ArrayList<>();
    static final List<Map<String, Object>> ticks = new ArrayList<>();
    static final Gson gson = new Gson();
    private static boolean started;

    static class User {
        String msisdn, email, password, name, status, profilePic = "", code, country = "", languages = "", gender = "", age = "";
        boolean agent, active = true;
        long balance;
        Map<String, Double> ratings = new LinkedHashMap<>();
        transient String online = "1";
    }

    static class Plan {
        String _id, credits, planCost, planName, planDetail, sku;
    }

    static class Data {
        List<User> users;
        List<Plan> plans;
        List<Map<String, String>> stickers;
        Map<String, Long> prices;
        Map<String, Long> callPrices;
        List<Map<String, Object>> messages;
    }

    /** Starts both servers once per JVM; they are listening when this returns. */
    public static synchronized void start() {
        if (started) return;
        String dir = System.getProperty("backend.dir", "stubs/backend") + "/";
        try (FileReader r = new FileReader(dir + "data.json", StandardCharsets.UTF_8)) {
            data = gson.fromJson(r, Data.class);
            for (Map<String, Object> m : data.messages) {
                Map<String, Object> msg = Chat.enrich(new LinkedHashMap<>(m));
                history.add(msg);
                if (Boolean.TRUE.equals(m.get("pending"))) pending.add(msg);
            }
            char[] pw = "stubpass".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dir + "stub.jks")) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 10016), 50);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.createContext("/api/", Backend::serve);
            http.setExecutor(Executors.newCachedThreadPool(run -> daemon(new Thread(run, "backend-api"))));
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            Thread t = daemon(new Thread(http::start));
            t.start();
            t.join();
            Chat.start(dir + "stub.jks");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
        started = true;
    }

    static Thread daemon(Thread t) {
        t.setDaemon(true);
        return t;
    }

    private static void serve(HttpExchange ex) {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            Object body;
            synchronized (lock) {
                try {
                    body = api(name, p);
                } catch (RuntimeException e) {
                    body = fail("Bad request: " + e);
                }
            }
            byte[] out = gson.toJson(body == null ? m("errNum", "404", "message", "No such API: " + name) : body)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Object api(String name, Map<String, String> p) {
        User u = user(p.get("msisdn"));
        switch (name) {
            case "LoginEmail": {
                User e = null;
                for (User x : data.users) if (x.email.equalsIgnoreCase(String.valueOf(p.get("email")))) e = x;
                if (e == null) return m("errNum", "2", "message", "Unknown email");
                if (!md5(e.password).equals(p.get("password"))) return m("errNum", "1", "message", "Wrong password");
                // Only errNum "4" holds "code": VerifyEmail asks for activation with it.
                if (!e.active) return m("errNum", "4", "code", e.code, "message", "Account not activated");
                return m("errNum", "0", "fakeId", e.msisdn, "name", b64(e.name), "status", b64(e.status),
                        "profilePic", e.profilePic);
            }
            case "GetBestUserList": {
                List<User> agents = new ArrayList<>();
                for (User x : data.users) if (x.agent) agents.add(x);
                agents.sort((a, b) -> Double.compare(rating(b), rating(a)));
                return list(agents, "No agents");
            }
            case "GetUsersWaitingAnswer": {
                // A user waits while the last message between them and any agent is theirs.
                Map<String, Boolean> waiting = new LinkedHashMap<>();
                for (Map<String, Object> msg : history) {
                    User from = user(msg.get("from")), to = user(msg.get("to"));
                    if (from == null || to == null || from.agent == to.agent) continue;
                    String usr = from.agent ? to.msisdn : from.msisdn;
                    waiting.remove(usr);
                    waiting.put(usr, !from.agent);
                }
                List<User> users = new ArrayList<>();
                waiting.forEach((k, v) -> { if (v) users.add(0, user(k)); });
                return list(users, "No users are waiting for an answer");
            }
            case "getStickers":
                return m("errNum", "0", "data", data.stickers);
            case "getAgentToUserCreditMap": {
                List<Object> out = new ArrayList<>();
                data.prices.forEach((k, v) -> out.add(m("id", k, "Cost", "" + v)));
                return m("errNum", "0", "data", out);
            }
            case "GetAgentStatsPeriod":
            case "GetStickerStatsPeriod":
            case "GetWallStatsPeriod":
                return u == null ? fail("Unknown user") : m("errNum", "0", "response", stats(name, u.msisdn, p));
        }
        if (!name.matches("getCreditPlans|UpdateData|UpdateStatus|isAgent|buyPlan|getMyPlans|getmyexpenses|getMyCallDuration|chargeForCall")) {
            return null;
        }
        if (u == null) return fail("Unknown user");
        switch (name) {
            case "getCreditPlans":
                return m("errNum", "0", "plans", data.plans, "mainBal", "" + u.balance);
            case "UpdateData":
                if (p.get("name") == null || p.get("name").trim().isEmpty()) return fail("No name");
                u.name = p.get("name");
                if (p.containsKey("profilePic")) u.profilePic = p.get("profilePic");
                return m("errNum", "0", "message", "Updated", "name", b64(u.name));
            case "UpdateStatus":
                if (p.get("status") == null) return fail("No status");
                u.status = p.get("status");
                return m("errNum", "0", "message", "Updated", "status", b64(u.status));
            case "isAgent":
                return m("errNum", "0", "isAgent", u.agent ? "1" : "0");
            case "buyPlan":
                for (Plan pl : data.plans) {
                    if (pl.sku.equals(p.get("sku")) || pl._id.equals(p.get("planId"))) {
                        u.balance += Long.parseLong(pl.credits);
                        purchases.add(0, m("msisdn", u.msisdn, "planId", pl._id, "planName", pl.planName,
                                "credits", pl.credits, "planCost", pl.planCost, "date", now()));
                        return m("errNum", "0", "credits", pl.credits, "mainBal", "" + u.balance);
                    }
                }
                return fail("Unknown plan");
            case "getMyPlans":
                return m("errNum", "0", "data", mine(purchases, u));
            case "getmyexpenses":
                return m("errNum", "0", "data", mine(expenses, u));
            case "getMyCallDuration":
                return m("errNum", "0", "duration", u.balance * 60 / callPrice(p), "mainBal", "" + u.balance);
            case "chargeForCall": {
                long secs = Long.parseLong(p.getOrDefault("duration", "0"));
                long charged = Math.min(u.balance, (secs + 59) / 60 * callPrice(p));
                u.balance -= charged;
                if (charged > 0) expense(u, "1".equals(p.get("video")) ? "videoCall" : "audioCall", charged, p.get("agent"));
                return m("errNum", "0", "charged", "" + charged, "mainBal", "" + u.balance);
            }
        }
        return null;
    }

    private static Map<String, Object> list(List<User> users, String none) {
        List<Object> out = new ArrayList<>();
        for (User x : users) {
            out.add(m("msisdn", x.msisdn, "Name", b64(x.name), "ProfilePic", x.profilePic,
                    "OnlineStatus", x.online, "Status", x.status, "_id", x.msisdn, "deptName", x.country));
        }
        return m("errNum", out.isEmpty() ? "1" : "0", "message", out.isEmpty() ? none : "", "data", out);
    }

    private static List<Map<String, Object>> mine(List<Map<String, Object>> all, User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> x : all) if (u.msisdn.equals(x.get("msisdn"))) out.add(x);
        return out;
    }

    /** Counts, per key Statistics reads, what the agent received in [start day, end day) local time. */
    private static Map<String, Object> stats(String name, String msisdn, Map<String, String> p) {
        long from = day(p, "years", "months", "days"), to = day(p, "yeare", "monthe", "daye");
        Map<String, Object> r = new LinkedHashMap<>();
        boolean wall = name.equals("GetWallStatsPeriod"), stickers = name.equals("GetStickerStatsPeriod");
        if (stickers) {
            for (int i = 1; i <= 14; i++) r.put("sticker" + i, 0);
        } else {
            if (!wall) r.put("textMessage", 0);
            for (String k : new String[]{"imageMessage", "videoMessage", "audioMessage"}) r.put(k, 0);
            for (int i = 1; i <= 10; i++) r.put("donation" + i, 0);
            if (!wall) {
                r.put("audioCall", sum(expenses, "to", msisdn, from, to, "audioCall"));
                r.put("videoCall", sum(expenses, "to", msisdn, from, to, "videoCall"));
                r.put("broadCast", sum(ticks, "room", msisdn, from, to, null));
            }
        }
        for (Map<String, Object> msg : history) {
            long ts = Long.parseLong(String.valueOf(msg.get("timestamp")));
            if (!msisdn.equals(msg.get("to")) || Boolean.TRUE.equals(msg.get("wall")) != wall || ts < from || ts >= to) continue;
            int type = Integer.parseInt(String.valueOf(msg.get("type")));
            String key = type == 0 ? "textMessage" : type == 1 ? "imageMessage" : type == 2 ? "videoMessage"
                    : type == 5 ? "audioMessage" : type > 100 && type <= 110 ? "donation" + (type - 100)
                    : type > 200 && type <= 214 ? "sticker" + (type - 200) : null;
            if (key != null && r.containsKey(key)) r.put(key, (Integer) r.get(key) + 1);
        }
        return r;
    }

    /** Credits (or entries, when kind is null) of records whose key is msisdn in [from, to). */
    private static long sum(List<Map<String, Object>> all, String key, String msisdn, long from, long to, String kind) {
        long n = 0;
        for (Map<String, Object> x : all) {
            long d = Long.parseLong((String) x.get("date"));
            if (msisdn.equals(x.get(key)) && d >= from && d < to && (kind == null || kind.equals(x.get("planId")))) {
                n += kind == null ? 1 : Long.parseLong((String) x.get("planCost"));
            }
        }
        return n;
    }

    private static long day(Map<String, String> p, String y, String mo, String d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(p.get(y)), Integer.parseInt(p.get(mo)) - 1, Integer.parseInt(p.get(d)));
        return c.getTimeInMillis() - Long.parseLong(p.getOrDefault("offset", "0")) * 60000L;
    }

    private static long callPrice(Map<String, String> p) {
        return data.callPrices.get("1".equals(p.get("video")) ? "video" : "audio");
    }

    static void expense(User u, String what, long credits, String to) {
        expenses.add(0, m("msisdn", u.msisdn, "planId", what, "planCost", "" + credits, "to", to, "date", now()));
    }

    static double rating(User u) {
        return u.ratings.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    static User user(Object msisdn) {
        for (User x : data.users) if (x.msisdn.equals(msisdn)) return x;
        return null;
    }

    static Map<String, Object> fail(String message) {
        return m("errNum", "1", "message", message);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String now() {
        return "" + System.currentTimeMillis();
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String s) throws RuntimeException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
