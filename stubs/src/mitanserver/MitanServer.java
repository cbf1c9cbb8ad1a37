// Stand-in for "the mitan server" (the app's backend, which can't be had): a small working replacement
// on 127.0.0.1 with in-memory state, doing the real work from what the client sends (JDK only).
// Start: java mitanserver.MitanServer [--port 8866] [--latest-version X.Y.Z] [--apk FILE]
package mitanserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class MitanServer {
    private static final String LOG = "[mitan-server] ";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Loc { String time, address, lat, lon; }
    static final class User {
        String id, mobile, nickname = "";
        long vipEnd;                                   // epoch millis; member while in the future
        Loc last;
        final List<Loc> track = new ArrayList<>();
        final List<String[]> contacts = new ArrayList<>(); // {name, mobile}
    }
    static final class Relation { String watcher, target, rename = ""; boolean accepted; } // watcher watches target
    static final class Message { String id, owner, type, title, subtitle, time, content, from, receipt; }
    static final class PayItem {
        final String id, name, info, price, remark, paymode, order, paypipe; final int days;
        PayItem(String id, String name, String info, String price, String remark, String order, int days) {
            this.id = id; this.name = name; this.info = info; this.price = price; this.remark = remark;
            this.paymode = "1"; this.order = order; this.paypipe = "1"; this.days = days;
        }
    }
    static final class Order { String id, usrid, payid, cbinfo; boolean paid; }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();          // usrid -> user
    private final Map<String, String> smsCodes = new HashMap<>();            // mobile -> latest login code
    private final List<String[]> alarms = new ArrayList<>();                 // {to, from, text}
    private final List<Relation> relations = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Map<String, String>> devices = new ArrayList<>();     // device infos as uploaded
    private final List<PayItem> payItems = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int userSeq, msgSeq, orderSeq;
    private String latestVersion;
    private File apkFile;
    private boolean forceUpdate;

    private MitanServer(HttpServer http) {
        this.http = http;
        payItems.add(new PayItem("1", "月度会员", "解锁全部功能 30天", "30", "", "2", 30));
        payItems.add(new PayItem("2", "年度会员", "解锁全部功能 365天", "198", "推荐", "1", 365));
    }

    public static MitanServer start(int port, String latestVersion, File apkFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MitanServer s = new MitanServer(http);
        s.setLatestVersion(latestVersion, apkFile, false);
        http.createContext("/mitan/", s::handle);
        http.setExecutor(s.pool);
        http.start();
        return s;
    }

    public int getPort() { return http.getAddress().getPort(); }
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/mitan/"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        int port = 8866;
        String version = null;
        File apk = null;
        for (int k = 0; k < args.length; k++) {
            String a = args[k];
            if (k + 1 >= args.length) throw new IllegalArgumentException("missing value for " + a);
            switch (a) {
                case "--port": port = Integer.parseInt(args[++k]); break;
                case "--latest-version": version = args[++k]; break;
                case "--apk": apk = new File(args[++k]); break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        MitanServer s = start(port, version, apk);
        System.out.println(LOG + "listening on " + s.getBaseUrl());
    }

    // ------------------------------------------------------------------ test hooks
    public synchronized String lastSmsCode(String mobile) { return smsCodes.get(mobile); }
    /** Every alarm SMS "sent" so far: {to, from, text}. */
    public synchronized List<String[]> sentAlarms() {
        List<String[]> l = new ArrayList<>();
        for (String[] a : alarms) l.add(a.clone());
        return l;
    }
    /** Every device info uploaded so far, in order (the request's fields). */
    public synchronized List<Map<String, String>> deviceUploads() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> d : devices) l.add(new HashMap<>(d));
        return l;
    }
    public synchronized String userIdOf(String mobile) { User u = byMobile(mobile); return u == null ? null : u.id; }
    public synchronized void setLatestVersion(String version, File apk, boolean force) {
        latestVersion = version; apkFile = apk; forceUpdate = force;
    }

    // ------------------------------------------------------------------ HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            String action = ex.getRequestURI().getPath().substring("/mitan/".length());
            String method = ex.getRequestMethod();
            if (action.startsWith("apk/") && ("GET".equals(method) || "HEAD".equals(method))) {
                serveApk(ex, action.substring(4), "HEAD".equals(method));
                return;
            }
            if (!"POST".equals(method)) { send(ex, 405, "text/plain", "POST only"); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("paynotify".equals(action)) {
                boolean ok;
                try { ok = payNotify(form(body)); } catch (IllegalArgumentException e) { ok = false; } // bad %-escape
                send(ex, ok ? 200 : 400, "text/plain; charset=utf-8", ok ? "success" : "fail");
                return;
            }
            Map<String, String> q = new HashMap<>();
            try {
                String text = URLDecoder.decode(new String(Base64.getMimeDecoder().decode(body.trim()),
                        StandardCharsets.UTF_8), "utf-8");
                Object parsed = Json.parse(text);
                if (!(parsed instanceof Map)) throw new IllegalArgumentException("not a JSON object");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) parsed).entrySet()) {
                    q.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()).trim());
                }
            } catch (IllegalArgumentException e) { // bad Base64, bad %-escape or bad JSON
                send(ex, 200, "text/plain; charset=utf-8", encode(Json.write(malformed("malformed request: " + e.getMessage()))));
                return;
            }
            send(ex, 200, "text/plain; charset=utf-8", encode(Json.write(answer(action, q))));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "internal error");
        } finally {
            ex.close();
        }
    }

    private static String encode(String json) {
        return Base64.getEncoder().encodeToString(URLEncoder.encode(json, StandardCharsets.UTF_8).getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = "HEAD".equals(ex.getRequestMethod()) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private void serveApk(HttpExchange ex, String name, boolean head) throws IOException {
        File apk;
        synchronized (this) { apk = apkFile; }
        if (apk == null || !apk.isFile() || !apk.getName().equals(name)) { send(ex, 404, "text/plain", "not found"); return; }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (head) { ex.sendResponseHeaders(200, -1); return; }
        byte[] b = Files.readAllBytes(apk.toPath());
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.trim().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ------------------------------------------------------------------ answers
    private static Map<String, Object> malformed(String msg) {
        Map<String, Object> m = res(-1, msg);
        m.put("status", -1);
        return m;
    }

    private static Map<String, Object> res(int result) {
        return res(result, result == 0 ? "success" : result == -1 ? "参数错误" : result == -9 ? "权限问题" : "ERROR");
    }

    private static Map<String, Object> res(int result, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 0); m.put("result", result); m.put("msg", msg);
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1] == null ? "" : kv[k + 1]);
        return m;
    }

    private static String now() { return LocalDateTime.now().format(TIME); }

    private static String fmt(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME);
    }

    private static String f(Map<String, String> q, String key) { String v = q.get(key); return v == null ? "" : v; }

    private User byMobile(String mobile) {
        if (mobile == null || mobile.isEmpty()) return null;
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private boolean member(User u) { return u.vipEnd > System.currentTimeMillis(); }

    private Relation relation(String watcher, String target) {
        for (Relation r : relations) if (r.watcher.equals(watcher) && r.target.equals(target)) return r;
        return null;
    }

    private synchronized Map<String, Object> answer(String action, Map<String, String> q) {
        User u = users.get(f(q, "usrid"));
        switch (action) {
            case "sendsms": return sendSms(q, u);
            case "login": {
                String mobile = f(q, "mobile"), code = f(q, "code");
                if (mobile.isEmpty() || code.isEmpty() || !code.equals(smsCodes.get(mobile))) return res(-3, "验证码错误");
                smsCodes.remove(mobile);
                User user = byMobile(mobile);
                if (user == null) {
                    user = new User();
                    user.id = "u" + (++userSeq);
                    user.mobile = mobile;
                    users.put(user.id, user);
                    System.out.println(LOG + "new user " + user.id + " for " + mobile);
                }
                Map<String, Object> m = res(0);
                m.put("usrid", user.id);
                return m;
            }
            case "userinfo": {
                if (u == null) return res(-1);
                Map<String, Object> m = res(0);
                m.put("data", obj("phonenum", u.mobile, "nickname", u.nickname, "level", member(u) ? 1 : 0,
                        "vipetime", u.vipEnd > 0 ? fmt(u.vipEnd) : ""));
                return m;
            }
            case "updateuser":
                if (u == null || !"1".equals(f(q, "type")) || !q.containsKey("nickname")) return res(-1);
                u.nickname = f(q, "nickname");
                return res(0);
            case "deleteaccount":
                if (u == null) return res(-1);
                users.remove(u.id);
                relations.removeIf(r -> r.watcher.equals(u.id) || r.target.equals(u.id));
                messages.removeIf(msg -> msg.owner.equals(u.id) || u.mobile.equals(msg.from));
                smsCodes.remove(u.mobile);
                System.out.println(LOG + "deleted user " + u.id + " (" + u.mobile + ")");
                return res(0);
            case "examine": {
                if (u == null || u.mobile.equals(f(q, "mobile"))) return res(-1);
                User t = byMobile(f(q, "mobile"));
                if (t == null) return res(-2, "该号码未注册");
                Relation r = relation(u.id, t.id);
                return r == null ? res(-3, "已注册，尚未请求") : r.accepted ? res(0) : res(-5, "请求待对方确认");
            }
            case "addmonitor": return addMonitor(q, u);
            case "messagelist": {
                if (u == null) return res(-1);
                String type = f(q, "type"), st = f(q, "stime"), et = f(q, "etime");
                List<Object> list = new ArrayList<>();
                for (int k = messages.size() - 1; k >= 0; k--) {
                    Message msg = messages.get(k);
                    if (!msg.owner.equals(u.id)) continue;
                    if (!type.isEmpty() && !"0".equals(type) && !type.equals(msg.type)) continue;
                    if ((!st.isEmpty() && msg.time.compareTo(st) < 0) || (!et.isEmpty() && msg.time.compareTo(et) > 0)) continue;
                    list.add(obj("msgid", msg.id, "type", msg.type, "title", msg.title, "subtitle", msg.subtitle,
                            "timestemp", msg.time, "content", msg.content, "frommobile", msg.from, "receipt", msg.receipt));
                }
                Map<String, Object> m = res(0);
                m.put("list", list);
                return m;
            }
            case "agreemonitor": {
                if (u == null) return res(-1);
                Message msg = null;
                for (Message x : messages) if (x.id.equals(f(q, "msgid")) && x.owner.equals(u.id)) msg = x;
                if (msg == null || !"2".equals(msg.type) || !"0".equals(msg.receipt)) return res(-1);
                if (!f(q, "frommobile").isEmpty() && !f(q, "frommobile").equals(msg.from)) return res(-1);
                User from = byMobile(msg.from);
                Relation r = from == null ? null : relation(from.id, u.id);
                if (r == null || r.accepted) return res(-1);
                if ("1".equals(f(q, "examine"))) { r.accepted = true; msg.receipt = "1"; }
                else if ("0".equals(f(q, "examine"))) { relations.remove(r); messages.remove(msg); }  // the app shows only pending and agreed
                else return res(-1);
                return res(0);
            }
            case "monitorlist": {
                if (u == null) return res(-1);
                boolean vip = member(u);
                List<Object> list = new ArrayList<>();
                for (Relation r : relations) {
                    User t = users.get(r.target);
                    if (!r.watcher.equals(u.id) || !r.accepted || t == null) continue;
                    Loc l = vip ? t.last : null;
                    list.add(obj("usrid", t.id, "mobile", t.mobile, "name", r.rename.isEmpty() ? t.nickname : r.rename,
                            "location", l == null ? "" : l.address, "date", l == null ? "" : l.time,
                            "longitude", l == null ? "" : l.lon, "latitude", l == null ? "" : l.lat));
                }
                Map<String, Object> m = res(vip ? 0 : -9);
                m.put("list", list);
                return m;
            }
            case "renamemonitor":
            case "delmonitor": {
                if (u == null) return res(-1);
                if (!member(u)) return res(-9);
                User t = byMobile(f(q, "mobile"));
                Relation r = t == null ? null : relation(u.id, t.id);
                if (r == null || !r.accepted) return res(-1);
                if (action.equals("delmonitor")) relations.remove(r);
                else r.rename = f(q, "nickname");
                return res(0);
            }
            case "emergencylist": {
                if (u == null) return res(-1);
                if (!member(u)) return res(-9);
                List<Object> list = new ArrayList<>();
                for (String[] c : u.contacts) list.add(obj("name", c[0], "mobile", c[1]));
                Map<String, Object> m = res(0);
                m.put("list", list);
                return m;
            }
            case "addemergency": {
                if (u == null) return res(-1);
                if (!member(u)) return res(-9);
                String mobile = f(q, "mobile");
                if (mobile.isEmpty() || mobile.equals(u.mobile) || contactIndex(u, mobile) >= 0) return res(-1);
                u.contacts.add(new String[] {"", mobile});
                return res(0);
            }
            case "delemergency": {
                int k = u == null ? -1 : contactIndex(u, f(q, "mobile"));
                if (k < 0) return res(-1);
                u.contacts.remove(k);
                return res(0);
            }
            case "payinfo": {
                if (u == null) return res(-1);
                List<Object> list = new ArrayList<>();
                for (PayItem p : payItems) list.add(obj("id", p.id, "name", p.name, "info", p.info, "price", p.price,
                        "remark", p.remark, "paymode", p.paymode, "order", p.order, "paypipe", p.paypipe));
                Map<String, Object> m = res(0);
                m.put("list", list);
                return m;
            }
            case "payorder": {
                PayItem p = payItem(f(q, "payid"));
                if (u == null || p == null) return res(-1);
                Order o = new Order();
                o.id = "MT" + System.currentTimeMillis() + "-" + (++orderSeq);
                o.usrid = u.id; o.payid = p.id; o.cbinfo = "usrid=" + u.id + "&payid=" + p.id;
                orders.put(o.id, o);
                Map<String, Object> m = res(0);
                m.put("payorder", o.id);
                m.put("paycbinfo", o.cbinfo);
                return m;
            }
            case "latestversion": return latestVersion(q);
            case "uploaddevice":
                devices.add(new HashMap<>(q));
                return res(0);
            case "uploadlocation": {
                if (u == null) return res(-1);
                Loc l = new Loc();
                l.time = now();
                l.address = f(q, "address").isEmpty() ? f(q, "exlocation") : f(q, "address");
                l.lat = f(q, "latitude");
                l.lon = f(q, "longitude");
                u.last = l;
                u.track.add(l);
                return res(0);
            }
            case "track": {
                User t = users.get(f(q, "terminal"));
                if (u == null || t == null) return res(-1);
                if (t != u) {
                    Relation r = relation(u.id, t.id);
                    if (r == null || !r.accepted || !member(u)) return res(-9);
                }
                String st = f(q, "stime"), et = f(q, "etime");
                List<Object> list = new ArrayList<>();
                for (Loc l : t.track) {
                    if ((!st.isEmpty() && l.time.compareTo(st) < 0) || (!et.isEmpty() && l.time.compareTo(et) > 0)) continue;
                    list.add(obj("locatetime", l.time, "address", l.address, "latitude", l.lat, "longitude", l.lon));
                }
                Map<String, Object> m = res(0);
                m.put("list", list);
                return m;
            }
            default: return malformed("unknown action " + action);
        }
    }

    private Map<String, Object> sendSms(Map<String, String> q, User u) {
        String usage = f(q, "usage");
        if ("1".equals(usage)) {
            String mobile = f(q, "mobile");
            if (!mobile.matches("1\\d{10}")) return res(-1);
            String code = String.format("%06d", random.nextInt(1_000_000));
            smsCodes.put(mobile, code);
            System.out.println(LOG + "SMS code for " + mobile + ": " + code);
            return res(0);
        }
        if (!"2".equals(usage) || u == null) return res(-1);
        if (u.contacts.isEmpty()) return res(-2, "没有紧急联系人");
        for (String[] c : u.contacts) {
            String[] sms = {c[1], u.mobile, u.mobile + "向您发出了紧急求助"};
            alarms.add(sms);
            System.out.println(LOG + "alarm SMS to " + sms[0] + " from " + sms[1] + ": " + sms[2]);
        }
        return res(0);
    }

    private Map<String, Object> addMonitor(Map<String, String> q, User u) {
        if (u == null) return res(-1);
        if (!member(u)) return res(-9);
        String mobile = f(q, "mobile");
        if (mobile.equals(u.mobile)) return res(-1);
        User t = byMobile(mobile);
        if (t == null) return res(-2, "该号码未注册");
        Relation r = relation(u.id, t.id);
        if (r != null) return r.accepted ? res(0) : res(-5, "请求待对方确认");
        r = new Relation();
        r.watcher = u.id; r.target = t.id;
        relations.add(r);
        Message msg = new Message();
        msg.id = "m" + (++msgSeq); msg.owner = t.id; msg.type = "2"; msg.title = "监护请求";
        msg.subtitle = u.mobile + "请求关心您的位置"; msg.time = now(); msg.content = u.mobile;
        msg.from = u.mobile; msg.receipt = "0";
        messages.add(msg);
        return res(0);
    }

    private Map<String, Object> latestVersion(Map<String, String> q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 0);
        m.put("resultcode", 0);
        m.put("msg", "success");
        if (latestVersion != null && compareVersions(latestVersion, f(q, "version")) > 0) {
            File apk = apkFile != null && apkFile.isFile() ? apkFile : null;
            m.put("data", obj("version", latestVersion, "url", apk == null ? "" : getBaseUrl() + "apk/" + URLEncoder.encode(apk.getName(), StandardCharsets.UTF_8).replace("+", "%20"),
                    "crc32", apk == null ? "" : crc32(apk), "versioninfo", "新版本 " + latestVersion,
                    "force", forceUpdate ? "1" : "0", "duration", "0"));
        }
        return m;
    }

    private boolean payNotify(Map<String, String> form) {
        synchronized (this) {
            Order o = orders.get(form.getOrDefault("orderid", ""));
            if (o == null || o.paid) return false;
            if (form.containsKey("orderinfo") && !form.get("orderinfo").equals(o.cbinfo)) return false;
            User u = users.get(o.usrid);
            PayItem p = payItem(o.payid);
            if (u == null || p == null) return false;
            o.paid = true;
            long from = Math.max(System.currentTimeMillis(), u.vipEnd);
            u.vipEnd = from + p.days * 24L * 3600_000L;
            System.out.println(LOG + "order " + o.id + " paid: " + u.id + " member until " + fmt(u.vipEnd));
            return true;
        }
    }

    private PayItem payItem(String id) {
        for (PayItem p : payItems) if (p.id.equals(id)) return p;
        return null;
    }

    private static int contactIndex(User u, String mobile) {
        for (int k = 0; k < u.contacts.size(); k++) if (u.contacts.get(k)[1].equals(mobile)) return k;
        return -1;
    }

    /** Compares "a.b.c" numerically part by part; missing or non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = (b == null ? "" : b.trim()).split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            long p = k < x.length ? num(x[k]) : 0, r = k < y.length ? num(y[k]) : 0;
            if (p != r) return Long.compare(p, r);
        }
        return 0;
    }

    private static long num(String s) {
        String digits = s.replaceAll("\\D.*$", ""); // leading digits only ("3-beta" -> 3)
        try { return digits.isEmpty() ? 0 : Long.parseLong(digits); } catch (NumberFormatException e) { return 0; }
    }

    private static String crc32(File f) {
        try {
            CRC32 c = new CRC32();
            c.update(Files.readAllBytes(f.toPath()));
            return String.valueOf(c.getValue());
        } catch (IOException e) {
            return "";
        }
    }
}
