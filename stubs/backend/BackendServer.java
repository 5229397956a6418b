// Replacement for the app's backend (http://www.tripapp.example/api/... and /api2/...), which can't be had:
// a small working server on the JDK's HttpServer with an in-memory store. It keeps accounts, users, trips,
// likes, views, sign-ups, trip messages, the system (push) messages it writes itself, read marks, uploaded
// files and the scene image lists of scenes.txt, and answers every URL of com.telnonor.http.HttpProcess in the
// shape HttpProcess parses. It is reached as an HTTP proxy (the JVM's http.proxyHost/http.proxyPort on
// loopback): requests carry the absolute URI; the files it hands out are served at
// http://www.tripapp.example/files/<name>. Sign-up and sign-in (https://.../api/, answered only over TLS) go
// through its HTTPS proxy port (https.proxyHost/https.proxyPort), a CONNECT tunnel to the same answers over TLS,
// with a certificate for www.tripapp.example made once per JVM by the JDK's keytool (keyStore(); clients trust
// it as javax.net.ssl.trustStore, password KEYSTORE_PASSWORD).
// Run: java -cp <classes>:<android-all jar> backend.BackendServer [port]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    public static final String FILES_URL = "http://www.tripapp.example/files/";

    // Result codes (register and login answer them as plain text; the rest as "errcode", with "errmsg").
    static final Map<Integer, String> ERRMSG = new HashMap<Integer, String>();
    static final int OK = code(0, "成功");
    static final int NAME_TAKEN = code(-40001, "用户名已被占用");         // register: the name is taken
    static final int BAD_REQUEST = code(-40002, "请求数据有误");          // missing or malformed data
    static final int NO_USER = code(-40003, "用户不存在");                // no such user / account name
    static final int WRONG_PASSWORD = code(-40004, "密码错误");           // login: wrong password
    static final int NO_TRIP = code(-40005, "行程不存在");                // no such trip
    static final int ALREADY_LIKED = code(-40006, "已经赞过了");          // this user already liked the trip
    static final int ALREADY_SIGNED = code(-40007, "已经报过名了");       // this user already signed up
    static final int OWN_TRIP = code(-40008, "不能报名自己发起的行程");   // the creator can't sign up
    static final int NOT_SIGNED = code(-40009, "没有这个报名");           // no such sign-up
    static final int NOT_CREATOR = code(-40010, "只有发起人可以处理报名"); // only the creator accepts
    static final int EMPTY_MSG = code(-40011, "消息内容为空");            // a message with no text
    static final int BAD_DATES = code(-40012, "结束时间必须晚于开始时间"); // end not after start
    static final int DUPLICATE_TRIP = code(-40013, "这个行程已经发布过了"); // same creator, title, start
    static final int ALREADY_AGREED = code(-40014, "已经同意过了");       // sign-up already accepted
    static final int TRIP_FULL = code(-40015, "行程人数已满");            // plan_user_num reached

    static int code(int code, String errmsg) {
        ERRMSG.put(code, errmsg);
        return code;
    }

    static final String[] USER_FIELDS = { "user_icon", "user_sex", "user_age", "user_driving_years", "user_job",
            "user_income", "user_emotion", "user_skill", "user_region", "user_id_card", "user_cars", "car_name",
            "car_desc", "car_id", "user_driving_licence", "user_car_licence" };
    static final String[] EDITABLE = { "user_age", "user_driving_years", "user_skill", "user_job", "user_income",
            "user_emotion", "car_name", "car_desc" };
    static final String[] TRIP_TEXT = { "trip_creator", "trip_title", "trip_scene", "trip_purpose", "start_place",
            "end_place", "trip_path", "trip_desc" };
    static final String[] TRIP_NUM = { "start_date", "end_date", "trip_duration", "trip_km", "plan_car_num",
            "plan_user_num" };

    static class Signup {
        long trip; String user; String carId; int status; long time;
    }

    /** A trip message (user = its sender) or a system message (user = its receiver). */
    static class Msg {
        long id; long trip; String user; String title; String content; long time; boolean read;
    }

    static class Part {
        String filename; String type; byte[] data;
    }

    public static final String KEYSTORE_PASSWORD = "backend";
    private static File keyStore;

    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    private final ExecutorService pool;
    private final File dir;

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final TreeMap<Long, JSONObject> trips = new TreeMap<Long, JSONObject>();
    private final Set<String> likes = new LinkedHashSet<String>();
    private final List<Signup> signups = new ArrayList<Signup>();
    private final List<Msg> tripMsgs = new ArrayList<Msg>();
    private final List<Msg> sysMsgs = new ArrayList<Msg>();
    private final Map<String, Part> uploads = new HashMap<String, Part>();
    private final Map<String, List<String>> scenes = new LinkedHashMap<String, List<String>>();
    private final Set<String> sceneFiles = new LinkedHashSet<String>();
    private long nextTrip = 1, nextMsg = 1, nextUpload = 1;

    private BackendServer(int port) throws IOException {
        dir = new File(System.getProperty("backend.dir", "stubs/backend"));
        loadScenes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        HttpHandler handler = ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                if (ex.getResponseCode() < 0) {
                    send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                ex.close();
            }
        };
        server.createContext("/", handler);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        secure.setExecutor(pool);
        secure.createContext("/", handler);
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    /** The keystore holding the backend's certificate and key, made on first use. */
    public static synchronized File keyStore() throws IOException {
        if (keyStore == null) {
            File f = File.createTempFile("backend", ".p12");
            f.delete();
            f.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", f.getPath(), "-storetype", "PKCS12",
                    "-storepass", KEYSTORE_PASSWORD, "-alias", "backend", "-keyalg", "EC", "-validity", "30",
                    "-dname", "CN=www.tripapp.example", "-ext", "SAN=dns:www.tripapp.example")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (p.waitFor() != 0) {
                    throw new IOException("keytool: " + out);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = f;
        }
        return keyStore;
    }

    private static SSLContext sslContext() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "backend-tunnel");
        t.setDaemon(true);
        t.start();
    }

    /** The HTTPS proxy: answers a CONNECT and relays the bytes both ways to the HTTPS server. */
    private void acceptTunnels() {
        while (true) {
            Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException e) {
                return; // stopped
            }
            daemon(() -> {
                try (Socket c = client;
                        Socket s = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
                    InputStream in = c.getInputStream();
                    for (int seen = 0, b; seen < 4 && (b = in.read()) >= 0; ) { // the CONNECT head ends in CRLF CRLF
                        seen = (b == (seen % 2 == 0 ? '\r' : '\n')) ? seen + 1 : (b == '\r' ? 1 : 0);
                    }
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    daemon(() -> {
                        try {
                            s.getInputStream().transferTo(c.getOutputStream());
                            c.shutdownOutput();
                        } catch (IOException e) {
                            // the other side closed
                        }
                    });
                    in.transferTo(s.getOutputStream());
                } catch (IOException e) {
                    // the client went away
                }
            });
        }
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The HTTPS proxy port (https.proxyPort). */
    public int securePort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Backend replacement on 127.0.0.1:" + s.port() + " (use it as the HTTP proxy), HTTPS proxy on "
                + s.securePort() + ", certificate in " + keyStore() + " (password " + KEYSTORE_PASSWORD + ")");
        Thread.currentThread().join();
    }

    // ---- data files ----

    private byte[] readData(String name) throws IOException {
        File f = new File(dir, name);
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        InputStream in = BackendServer.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private void loadScenes() throws IOException {
        byte[] b = readData("scenes.txt");
        if (b == null) {
            System.err.println("backend: scenes.txt not found in " + dir.getAbsolutePath());
            return;
        }
        for (String line : new String(b, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            List<String> names = Arrays.asList(line.substring(eq + 1).trim().split("\\s+"));
            scenes.put(line.substring(0, eq).trim(), names);
            sceneFiles.addAll(names);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()));
            return;
        }
        if (path.startsWith("/api/") && !(ex instanceof HttpsExchange)) { // passwords only over TLS
            send(ex, 403, "text/plain; charset=utf-8", "https only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Part> parts = new HashMap<String, Part>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parts = multipart(body, type);
            if (parts.containsKey("data")) {
                q.put("data", new String(parts.get("data").data, StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            q.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        }
        JSONObject msg = null;
        if (q.containsKey("data")) {
            try {
                Object m = new JSONObject(q.get("data")).get("msg");
                msg = m instanceof JSONObject ? (JSONObject) m : new JSONObject(m.toString());
            } catch (Exception e) {
                msg = null;
            }
        }
        Object reply;
        synchronized (this) {
            reply = route(path, q, msg, parts);
        }
        if (reply == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof JSONObject) {
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/plain; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Part u;
        synchronized (this) {
            u = uploads.get(name);
        }
        if (u != null) {
            send(ex, 200, u.type, u.data);
            return;
        }
        byte[] b = null;
        Matcher m = Pattern.compile(".*_(\\d+)\\.png").matcher(name);
        if (sceneFiles.contains(name) && m.matches()) {
            b = readData("scene_" + (Math.floorMod(Integer.parseInt(m.group(1)) - 1, 3) + 1) + ".png");
        }
        if (b == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", b);
        }
    }

    /** Parses a urlencoded query or form, decoding each value once. */
    static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** A small multipart/form-data parser (httpmime's MultipartEntity with StringBody / FileBody parts). */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<String, Part>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) {
            return parts;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, crlf2, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            p.filename = header(head, ";\\s*filename=\"([^\"]*)\"");
            p.type = header(head, "(?i)content-type:\\s*([^\\r\\n;]+)");
            String name = header(head, ";\\s*name=\"([^\"]*)\"");
            if (name != null) {
                parts.put(name, p);
            }
            pos = next;
        }
        return parts;
    }

    static String header(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1).trim() : null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- replies ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static JSONObject result(int errcode) throws Exception {
        return new JSONObject().put("errcode", errcode).put("errmsg", ERRMSG.get(errcode)).put("server_now", now());
    }

    static JSONObject list(JSONArray a) throws Exception {
        return result(OK).put("msg", a).put("msg_num", a.length());
    }

    private Object route(String path, Map<String, String> q, JSONObject msg, Map<String, Part> parts) throws Exception {
        boolean post = path.equals("/api/user_register.php") || path.equals("/api/user_login.php")
                || path.matches("/api2/(update_trip_signup|user_msg_status_up|update_user_info|create_trip|"
                        + "leave_trip_msg|signup_trip|cancel_signup|get_userinfo_wb)\\.php");
        if (post && msg == null) {
            return path.startsWith("/api/") ? String.valueOf(BAD_REQUEST) : result(BAD_REQUEST);
        }
        switch (path) {
        case "/api/user_register.php": return register(msg);
        case "/api/user_login.php": return login(msg);
        case "/api2/get_userinfo_wx.php": return signIn("wx", q.get("code"));
        case "/api2/get_userinfo_wb.php": return signIn("wb", msg.optString("access_token"));
        case "/api2/get_user_info.php": return userInfo(q.get("user"));
        case "/api2/update_user_info.php": return updateUser(msg, parts);
        case "/api2/create_trip.php": return createTrip(msg);
        case "/api2/get_trip_list.php": return tripList(q.get("place"), q.get("start_date"));
        case "/api2/search_trip_list.php": return searchTrips(q.get("query"));
        case "/api2/get_created_trip_list.php": return createdTrips(q.get("user"));
        case "/api2/get_parted_trip_list.php": return partedTrips(q.get("user"));
        case "/api2/get_trip_info.php": return tripInfo(parse(q.get("trip_id")));
        case "/api2/thumbup_trip.php": return like(q.get("user"), parse(q.get("trip_id")));
        case "/api2/pv_trip.php": return view(parse(q.get("trip_id")));
        case "/api2/get_user_thumbs.php": return userLikes(q.get("user"));
        case "/api2/signup_trip.php": return signup(msg);
        case "/api2/cancel_signup.php": return cancelSignup(msg);
        case "/api2/update_trip_signup.php": return updateSignup(msg);
        case "/api2/get_trip_signup_list.php": return signupList(q.get("user"));
        case "/api2/leave_trip_msg.php": return leaveMsg(msg);
        case "/api2/get_trip_msg_list.php": return tripMsgList(parse(q.get("trip_id")));
        case "/api2/get_user_msg_list.php": return userMsgList(q.get("user"));
        case "/api2/get_user_push_msg_list.php": return pushMsgList(q.get("user"));
        case "/api2/get_new_msg_tag.php": return newMsgTag(q.get("user"), parse(q.get("send_time")));
        case "/api2/user_msg_status_up.php": return markRead(msg);
        case "/api2/get_scene_list.php": return sceneList(q.get("scene"));
        default: return null;
        }
    }

    static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    // ---- accounts and users ----

    private String register(JSONObject msg) throws Exception {
        String name = msg.optString("user_login"), pass = msg.optString("user_pass");
        if (empty(name) || empty(pass)) {
            return String.valueOf(BAD_REQUEST);
        }
        if (passwords.containsKey(name) || users.containsKey(name)) {
            return String.valueOf(NAME_TAKEN);
        }
        passwords.put(name, pass);
        newUser(name, "account", name);
        return String.valueOf(OK);
    }

    private String login(JSONObject msg) {
        String pass = passwords.get(msg.optString("user_login"));
        if (pass == null) {
            return String.valueOf(NO_USER);
        }
        return String.valueOf(pass.equals(msg.optString("user_pass")) ? OK : WRONG_PASSWORD);
    }

    private JSONObject newUser(String openid, String loginType, String nicename) throws Exception {
        JSONObject u = new JSONObject();
        u.put("user_login", openid);
        u.put("login_type", loginType);
        u.put("user_nicename", nicename);
        for (String f : USER_FIELDS) {
            u.put(f, "");
        }
        u.put("user_sex", "0");
        u.put("user_level", "1");
        u.put("user_certified", 0);
        u.put("user_no", users.size() + 1);
        users.put(openid, u);
        return u;
    }

    /** get_userinfo_wx (code = the WeChat account) and get_userinfo_wb (access_token = the Weibo account). */
    private JSONObject signIn(String type, String account) throws Exception {
        if (empty(account)) {
            return result(BAD_REQUEST);
        }
        String openid = type + "_" + account;
        JSONObject u = users.get(openid);
        if (u == null) {
            u = newUser(openid, type, account);
        }
        return result(OK).put("openid", openid).put("unionid", openid).put("nickname", u.optString("user_nicename"))
                .put("sex", u.optString("user_sex")).put("headimgurl", u.optString("user_icon")).put("city", "")
                .put("province", "").put("country", "");
    }

    private JSONObject userInfo(String user) throws Exception {
        JSONObject u = users.get(user);
        if (u == null) {
            return result(NO_USER);
        }
        return result(OK).put("msg", new JSONObject(u.toString()));
    }

    private JSONObject updateUser(JSONObject msg, Map<String, Part> parts) throws Exception {
        JSONObject u = users.get(msg.optString("user_login"));
        if (u == null) {
            return result(NO_USER);
        }
        for (String f : EDITABLE) {
            if (msg.has(f) && !msg.isNull(f)) {
                u.put(f, msg.optString(f));
            }
        }
        if (!empty(u.optString("car_name")) && empty(u.optString("car_id"))) {
            u.put("car_id", String.valueOf(u.optInt("user_no")));
            u.put("user_cars", "1");
        }
        String[][] files = { { "user_icon", "user_icon" }, { "driving_licence", "user_driving_licence" },
                { "car_licence", "user_car_licence" } };
        for (String[] f : files) {
            Part p = parts.get(f[0]);
            if (p != null && p.filename != null && p.data.length > 0) {
                u.put(f[1], keep(f[0], p));
            }
        }
        if (u.optInt("user_certified") == 0 && !empty(u.optString("user_driving_licence"))
                && !empty(u.optString("user_car_licence"))) {
            u.put("user_certified", 1);
        }
        return result(OK);
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    private String keep(String partName, Part p) {
        Matcher m = Pattern.compile("(\\.[A-Za-z0-9]{1,5})$").matcher(p.filename);
        String name = "u" + (nextUpload++) + "_" + partName + (m.find() ? m.group(1).toLowerCase() : "");
        Part up = new Part();
        up.data = p.data;
        up.type = p.type != null && !p.type.startsWith("application/octet") ? p.type
                : name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg"
                : "application/octet-stream";
        uploads.put(name, up);
        return FILES_URL + name;
    }

    // ---- trips ----

    private JSONObject createTrip(JSONObject msg) throws Exception {
        String creator = msg.optString("trip_creator");
        if (!users.containsKey(creator)) {
            return result(NO_USER);
        }
        if (empty(msg.optString("trip_title")) || empty(msg.optString("start_place"))
                || empty(msg.optString("end_place"))) {
            return result(BAD_REQUEST);
        }
        if (msg.optLong("end_date") <= msg.optLong("start_date")) {
            return result(BAD_DATES);
        }
        for (JSONObject t : trips.values()) {
            if (t.optString("trip_creator").equals(creator) && t.optLong("start_date") == msg.optLong("start_date")
                    && t.optString("trip_title").equals(msg.optString("trip_title"))) {
                return result(DUPLICATE_TRIP);
            }
        }
        JSONObject t = new JSONObject();
        long id = nextTrip++;
        t.put("trip_id", id);
        for (String f : TRIP_TEXT) {
            t.put(f, msg.isNull(f) ? "" : msg.optString(f));
        }
        for (String f : TRIP_NUM) {
            t.put(f, msg.optLong(f));
        }
        t.put("page_view", 0);
        t.put("thumbs_up", 0);
        t.put("create_time", now());
        trips.put(id, t);
        return result(OK).put("trip_id", id);
    }

    /** A trip as the lists and get_trip_info give it: counters, status and the creator's icon and name joined in. */
    private JSONObject tripOut(JSONObject t) throws Exception {
        JSONObject o = new JSONObject(t.toString());
        JSONObject c = user(t.optString("trip_creator"));
        o.put("trip_creator_nicename", c.optString("user_nicename")).put("trip_creator_icon", c.optString("user_icon"))
                .put("trip_creator_name", c.optString("user_nicename"));
        int n = 0;
        for (Msg m : tripMsgs) {
            n += m.trip == t.optLong("trip_id") ? 1 : 0;
        }
        o.put("trip_msg_num", n);
        o.put("trip_status", now() > t.optLong("end_date") ? "1" : "0");
        return o;
    }

    /** The trips (newest first) that the filter accepts. */
    private JSONObject trips(Predicate<JSONObject> filter) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject t : trips.descendingMap().values()) {
            if (filter.test(t)) {
                a.put(tripOut(t));
            }
        }
        return list(a);
    }

    private JSONObject tripList(String place, String startDate) throws Exception {
        final String p = place == null ? "" : place.trim();
        final long from = parse(startDate);
        return trips(t -> (t.optString("start_place").contains(p) || t.optString("end_place").contains(p))
                && t.optLong("start_date") >= from);
    }

    private JSONObject searchTrips(String query) throws Exception {
        final String s = query == null ? "" : query.trim();
        return trips(t -> t.optString("trip_title").contains(s) || t.optString("start_place").contains(s)
                || t.optString("end_place").contains(s));
    }

    private JSONObject createdTrips(String user) throws Exception {
        return trips(t -> t.optString("trip_creator").equals(user));
    }

    private JSONObject partedTrips(String user) throws Exception {
        return trips(t -> {
            Signup s = findSignup(t.optLong("trip_id"), user);
            return s != null && s.status == 1;
        });
    }

    private JSONObject tripInfo(long id) throws Exception {
        JSONObject t = trips.get(id);
        if (t == null) {
            return result(NO_TRIP);
        }
        JSONObject info = tripOut(t);
        JSONArray agreed = new JSONArray();
        for (Signup s : signups) {
            if (s.trip == id && s.status == 1) {
                JSONObject u = user(s.user);
                agreed.put(new JSONObject().put("user_login", s.user).put("user_nicename", u.optString("user_nicename"))
                        .put("user_icon", u.optString("user_icon")).put("user_sex", u.optString("user_sex"))
                        .put("car_id", s.carId).put("signup_status", s.status));
            }
        }
        return result(OK).put("trip_info", info.put("signup_agreed", agreed));
    }

    private JSONObject like(String user, long id) throws Exception {
        JSONObject t = trips.get(id);
        if (!users.containsKey(user)) {
            return result(NO_USER);
        }
        if (t == null) {
            return result(NO_TRIP);
        }
        if (!likes.add(user + "\n" + id)) {
            return result(ALREADY_LIKED);
        }
        t.put("thumbs_up", t.optInt("thumbs_up") + 1);
        return result(OK);
    }

    private JSONObject view(long id) throws Exception {
        JSONObject t = trips.get(id);
        if (t == null) {
            return result(NO_TRIP);
        }
        t.put("page_view", t.optInt("page_view") + 1);
        return result(OK);
    }

    private JSONObject userLikes(String user) throws Exception {
        JSONArray a = new JSONArray();
        for (String l : likes) {
            if (l.startsWith(user + "\n")) {
                a.put(new JSONObject().put("trip_id", l.substring(user.length() + 1)));
            }
        }
        return list(a);
    }

    // ---- sign-ups ----

    private Signup findSignup(long trip, String user) {
        for (Signup s : signups) {
            if (s.trip == trip && s.user.equals(user)) {
                return s;
            }
        }
        return null;
    }

    /** Writes a system message for user to; {trip} in the text becomes the trip's title. */
    private void push(String to, JSONObject t, String title, String text) {
        Msg m = new Msg();
        m.id = nextMsg++;
        m.user = to;
        m.trip = t.optLong("trip_id");
        m.title = title;
        m.content = text.replace("{trip}", t.optString("trip_title"));
        m.time = now();
        sysMsgs.add(m);
    }

    /** The user, or an empty object for an unknown one (whose fields then read as ""). */
    private JSONObject user(String openid) {
        JSONObject u = users.get(openid);
        return u == null ? new JSONObject() : u;
    }

    private JSONObject signup(JSONObject msg) throws Exception {
        long id = msg.optLong("trip_id");
        String user = msg.optString("user_login");
        JSONObject t = trips.get(id);
        if (t == null) {
            return result(NO_TRIP);
        }
        if (!users.containsKey(user)) {
            return result(NO_USER);
        }
        if (t.optString("trip_creator").equals(user)) {
            return result(OWN_TRIP);
        }
        if (findSignup(id, user) != null) {
            return result(ALREADY_SIGNED);
        }
        Signup s = new Signup();
        s.trip = id;
        s.user = user;
        s.carId = empty(msg.optString("car_id")) ? "" : msg.optString("car_id");
        s.time = now();
        signups.add(s);
        push(t.optString("trip_creator"), t, "新的报名", user(user).optString("user_nicename") + " 报名了你的行程「{trip}」");
        return result(OK);
    }

    private JSONObject cancelSignup(JSONObject msg) throws Exception {
        long id = msg.optLong("trip_id");
        String user = msg.optString("user_login");
        Signup s = findSignup(id, user);
        if (s == null) {
            return result(trips.containsKey(id) ? NOT_SIGNED : NO_TRIP);
        }
        signups.remove(s);
        JSONObject t = trips.get(id);
        push(t.optString("trip_creator"), t, "取消报名", user(user).optString("user_nicename") + " 取消了报名「{trip}」");
        return result(OK);
    }

    private JSONObject updateSignup(JSONObject msg) throws Exception {
        long id = msg.optLong("trip_id");
        JSONObject t = trips.get(id);
        if (t == null) {
            return result(NO_TRIP);
        }
        if (!t.optString("trip_creator").equals(msg.optString("trip_creator"))) {
            return result(NOT_CREATOR);
        }
        Signup s = findSignup(id, msg.optString("user_login"));
        if (s == null) {
            return result(NOT_SIGNED);
        }
        int status = msg.optInt("signup_status", -1);
        if (status != 0 && status != 1) {
            return result(BAD_REQUEST);
        }
        if (status == 1) {
            if (s.status == 1) {
                return result(ALREADY_AGREED);
            }
            int agreed = 0;
            for (Signup o : signups) {
                agreed += o.trip == id && o.status == 1 ? 1 : 0;
            }
            if (agreed >= t.optInt("plan_user_num")) {
                return result(TRIP_FULL);
            }
            push(s.user, t, "报名已通过", "你报名的行程「{trip}」已通过");
        }
        s.status = status;
        return result(OK);
    }

    private JSONObject signupList(String user) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = signups.size() - 1; i >= 0; i--) {
            Signup s = signups.get(i);
            JSONObject t = trips.get(s.trip);
            if (t == null || !t.optString("trip_creator").equals(user)) {
                continue;
            }
            JSONObject u = user(s.user);
            a.put(new JSONObject().put("trip_id", s.trip).put("trip_title", t.optString("trip_title"))
                    .put("user_login", s.user).put("user_nicename", u.optString("user_nicename"))
                    .put("user_icon", u.optString("user_icon")).put("user_level", u.optString("user_level"))
                    .put("car_id", s.carId).put("car_name", u.optString("car_name")).put("signup_status", s.status)
                    .put("signup_time", s.time));
        }
        return list(a);
    }

    // ---- messages ----

    private JSONObject leaveMsg(JSONObject msg) throws Exception {
        long id = msg.optLong("trip_id");
        if (!trips.containsKey(id)) {
            return result(NO_TRIP);
        }
        if (!users.containsKey(msg.optString("msg_sender"))) {
            return result(NO_USER);
        }
        if (empty(msg.optString("msg_content"))) {
            return result(EMPTY_MSG);
        }
        Msg m = new Msg();
        m.id = nextMsg++;
        m.trip = id;
        m.user = msg.optString("msg_sender");
        m.title = msg.isNull("msg_title") ? "" : msg.optString("msg_title");
        m.content = msg.optString("msg_content");
        m.time = now();
        tripMsgs.add(m);
        return result(OK).put("trip_msg_id", m.id);
    }

    private JSONObject msgOut(Msg m, String nameKey, String iconKey) throws Exception {
        JSONObject u = user(m.user);
        return new JSONObject().put("trip_msg_id", m.id).put("trip_id", m.trip).put("msg_title", m.title)
                .put("msg_content", m.content).put("send_time", m.time).put("msg_sender", m.user)
                .put(nameKey, u.optString("user_nicename")).put(iconKey, u.optString("user_icon"));
    }

    /** The messages of one trip, oldest first. */
    private JSONObject tripMsgList(long id) throws Exception {
        if (!trips.containsKey(id)) {
            return result(NO_TRIP);
        }
        JSONArray a = new JSONArray();
        for (Msg m : tripMsgs) {
            if (m.trip == id) {
                a.put(msgOut(m, "msg_sender_nicename", "msg_sender_icon"));
            }
        }
        return list(a);
    }

    /** A trip message on one of the user's own trips, written by someone else. */
    private boolean toUser(Msg m, String user) {
        JSONObject t = trips.get(m.trip);
        return t != null && t.optString("trip_creator").equals(user) && !m.user.equals(user);
    }

    /** The messages others left on the user's trips, newest first. */
    private JSONObject userMsgList(String user) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = tripMsgs.size() - 1; i >= 0; i--) {
            if (toUser(tripMsgs.get(i), user)) {
                a.put(msgOut(tripMsgs.get(i), "sender_nicename", "sender_icon"));
            }
        }
        return list(a);
    }

    /** The system messages written for the user, newest first. */
    private JSONObject pushMsgList(String user) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = sysMsgs.size() - 1; i >= 0; i--) {
            Msg m = sysMsgs.get(i);
            if (m.user.equals(user)) {
                a.put(new JSONObject().put("msg_id", m.id).put("user_login", m.user).put("msg_title", m.title)
                        .put("msg_content", m.content).put("msg_time", m.time).put("trip_id", m.trip)
                        .put("msg_read", m.read ? 1 : 0));
            }
        }
        return list(a);
    }

    /** Counts of unread system messages, unread trip messages and pending sign-ups at or after send_time. */
    private JSONObject newMsgTag(String user, long since) throws Exception {
        if (!users.containsKey(user)) {
            return result(NO_USER);
        }
        int sys = 0, trip = 0, signup = 0;
        for (Msg m : sysMsgs) {
            sys += m.user.equals(user) && !m.read && m.time >= since ? 1 : 0;
        }
        for (Msg m : tripMsgs) {
            trip += toUser(m, user) && !m.read && m.time >= since ? 1 : 0;
        }
        for (Signup s : signups) {
            JSONObject t = trips.get(s.trip);
            signup += t != null && t.optString("trip_creator").equals(user) && s.status == 0 && s.time >= since ? 1 : 0;
        }
        return result(OK).put("msg", new JSONObject().put("sys_msg", sys).put("trip_msg", trip).put("signup", signup));
    }

    /** sys_msg: [{user_login, msg_id}] marks those system messages read; user_chat: [{msg_receiver, msg_sender}]
     *  marks the sender's messages on the receiver's trips read. */
    private JSONObject markRead(JSONObject msg) throws Exception {
        JSONArray sys = msg.optJSONArray("sys_msg");
        for (int i = 0; sys != null && i < sys.length(); i++) {
            JSONObject s = sys.getJSONObject(i);
            for (Msg m : sysMsgs) {
                if (m.id == s.optLong("msg_id") && m.user.equals(s.optString("user_login"))) {
                    m.read = true;
                }
            }
        }
        JSONArray chats = msg.optJSONArray("user_chat");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            JSONObject c = chats.getJSONObject(i);
            for (Msg m : tripMsgs) {
                if (m.user.equals(c.optString("msg_sender")) && toUser(m, c.optString("msg_receiver"))) {
                    m.read = true;
                }
            }
        }
        return result(OK);
    }

    // ---- scenes ----

    private JSONObject sceneList(String scene) throws Exception {
        JSONArray a = new JSONArray();
        String s = scene == null ? "" : scene.trim();
        if (!s.isEmpty()) {
            Set<String> names = new LinkedHashSet<String>();
            for (Map.Entry<String, List<String>> e : scenes.entrySet()) {
                if (s.contains(e.getKey()) || e.getKey().contains(s)) {
                    names.addAll(e.getValue());
                }
            }
            for (String n : names) {
                a.put(FILES_URL + n);
            }
        }
        return list(a);
    }
}
