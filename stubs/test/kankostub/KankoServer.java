/*
 * Stand-in for the app's backend (not the real service): a small HTTP server on 127.0.0.1:18080
 * that answers the CGIs the app calls (R.string.cgi_url + "<name>.php") from the seed data in
 * stubs/server/seed.json and from what the app registers, plus placeholder images, map tiles, the
 * social-network stand-ins and plain pages. Replies use the app's envelope
 * {"result":{"header":{"status","cgi_code","time_stamp"},"body":{...}}}. The iArea stand-in also
 * answers over https on localhost:18443 (R.string.LOCATION_EXEC), as the app posts to it only over
 * https.
 */
package kankostub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KankoServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final int TLS_PORT = 18443;
    /** Limit of registered photos, collections and tours per user. */
    volatile int mMyDataLimit = 20;
    /** The same spot can be checked in again only after this time. */
    static final long CHECK_IN_INTERVAL_MILLIS = 60 * 60 * 1000L;
    /** Spots farther than this from the given point (about 3.5 km, in ms of arc) are not offered for check-in. */
    static final int CHECK_IN_RADIUS = 120000;

    private static KankoServer sInstance;

    final JSONObject mSeed;
    private final Map<String, User> mUsers = new HashMap<String, User>();
    private final Map<String, String> mSidByOli = new HashMap<String, String>();
    private final AtomicInteger mIds = new AtomicInteger(1000);
    /** The app version the server offers; an older app is asked to update. */
    volatile int mNewestVersionCode;
    volatile java.util.concurrent.CountDownLatch mJudgeGate;
    final List<String> mProbes = new ArrayList<String>();
    final SnsStandIn mSns = new SnsStandIn();
    final IAreaStandIn mIArea = new IAreaStandIn();
    private HttpServer mServer;

    /** What one user registered, kept by sid. */
    static class User {
        final List<JSONObject> photos = new ArrayList<JSONObject>();
        final List<JSONObject> collections = new ArrayList<JSONObject>();
        final List<JSONObject> tours = new ArrayList<JSONObject>();
        final List<JSONObject> logs = new ArrayList<JSONObject>();
        String photoUpdate = "20000101000000";
        String badgeUpdate = "20000101000000";
        String tourUpdate = "20000101000000";
    }

    KankoServer(JSONObject seed) {
        mSeed = seed;
        mNewestVersionCode = seed.optInt("newest_version_code", 1);
    }

    /** Starts the server once per JVM; later calls hand back the running one. */
    public static synchronized KankoServer start() throws Exception {
        if (sInstance == null) {
            KankoServer server = new KankoServer(new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)));
            server.listen();
            sInstance = server;
        }
        return sInstance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in backend on " + BASE);
    }

    private void listen() throws Exception {
        try {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return; // Another copy (another class loader, or the start command) already serves.
        }
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::handle);
        mServer.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        https.setExecutor(Executors.newFixedThreadPool(2));
        https.createContext("/iarea/", this::handle);
        https.start();
    }

    /**
     * A key for localhost (127.0.0.1) that the JDK's keytool makes in a temporary folder. This JVM
     * then takes it as its trust store, so that the app's https request to the stand-in verifies.
     */
    private static SSLContext selfSignedContext() throws Exception {
        String store = Files.createTempDirectory("iarea").resolve("iarea.p12").toString();
        char[] password = "standin".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "iarea", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore", store,
                "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(store))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return context;
    }

    /** The posts the social-network stand-in accepted, as "service: message". */
    public List<String> snsPosts() {
        synchronized (mSns) {
            return new ArrayList<String>(mSns.mPosts);
        }
    }

    /** The position uploads (writeProbe.php) received, each as its "prb" value. */
    public List<String> probes() {
        synchronized (mProbes) {
            return new ArrayList<String>(mProbes);
        }
    }

    /** A test's own call: each user may then register this many photos, collections and tours. */
    public void setMyDataLimit(int limit) {
        mMyDataLimit = limit;
    }

    /** A test's own call: the server then offers this version as the newest. */
    public void setNewestVersionCode(int versionCode) {
        mNewestVersionCode = versionCode;
    }

    /** A test's own call: judgePosition.php answers once the gate opens (null: at once). */
    public void holdJudgements(java.util.concurrent.CountDownLatch gate) {
        mJudgeGate = gate;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> q = params(ex);
            if (path.startsWith("/kanko/sns/")) {
                String[] parts = path.split("/");
                SnsStandIn.Reply reply = mSns.handle(parts[3], parts[4], q);
                send(ex, reply.status, "application/json; charset=UTF-8", reply.body.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/kanko/")) {
                String cgi = path.substring("/kanko/".length()).replace(".php", "");
                Reply reply = answer(cgi, q, ex.getRequestHeaders().getFirst("User-Agent"));
                JSONObject header = new JSONObject(reply.header == null ? "{}" : reply.header.toString()).put("status", reply.status)
                        .put("cgi_code", cgi).put("time_stamp", now());
                JSONObject result = new JSONObject().put("header", header);
                if (reply.body != null) {
                    result.put("body", reply.body);
                }
                send(ex, 200, "application/json; charset=UTF-8",
                        new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") || path.startsWith("/map/")) {
                byte[] png = Images.forPath(path);
                if (png == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "image/png", png);
                }
            } else if (path.startsWith("/iarea/")) {
                send(ex, 200, "text/xml; charset=UTF-8", mIArea.answer().getBytes(StandardCharsets.UTF_8));
            } else {
                String html = "<html><body><h3>" + path + "</h3><p>Japan Tourism Guide</p>"
                        + "<a href=\"javascript:Android.js_dialogClose(0)\">Close</a></body></html>";
                send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        parseForm(query, q);
        if ("POST".equals(ex.getRequestMethod()) && !ex.getRequestURI().getPath().startsWith("/iarea")) {
            parseForm(new String(body(ex), StandardCharsets.UTF_8), q);
        }
        return q;
    }

    static void parseForm(String form, Map<String, String> q) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** A CGI's answer: its status and body. */
    static class Reply {
        final String status;
        final JSONObject body;
        /** Fields the reply's header carries besides status, cgi_code and time_stamp. */
        final JSONObject header;

        Reply(String status, JSONObject body) {
            this(status, body, null);
        }

        Reply(String status, JSONObject body, JSONObject header) {
            this.status = status;
            this.body = body;
            this.header = header;
        }
    }

    static Reply ok(JSONObject body) throws Exception {
        return new Reply("0000", body);
    }

    static Reply status(String status) {
        return new Reply(status, null);
    }

    String newId(String prefix) {
        return prefix + mIds.incrementAndGet();
    }

    /** The user of the request's sid; null for an unknown sid. */
    synchronized User user(Map<String, String> q) {
        return mUsers.get(q.get("sid"));
    }

    synchronized List<User> users() {
        return new ArrayList<User>(mUsers.values());
    }

    synchronized String signIn(String oli) {
        boolean anonymous = oli == null || oli.isEmpty() || "null".equals(oli);
        String sid = anonymous ? null : mSidByOli.get(oli);
        if (sid == null) {
            sid = newId("sid");
            mUsers.put(sid, new User());
            if (!anonymous) {
                mSidByOli.put(oli, sid);
            }
        }
        return sid;
    }

    Reply answer(String cgi, Map<String, String> q, String userAgent) throws Exception {
        Cgis cgis = new Cgis(this);
        if ("FirstContact".equals(cgi)) {
            return cgis.firstContact(q, userAgent);
        }
        if ("getNotice".equals(cgi)) {
            return cgis.notice();
        }
        if ("judgePosition".equals(cgi)) {
            return cgis.judgePosition(q);
        }
        Reply reply = cgis.common(cgi, q);
        if (reply != null) {
            return reply;
        }
        User user = user(q);
        if (user == null) {
            return status("0600");
        }
        synchronized (user) {
            reply = cgis.mine(cgi, q, user);
        }
        return reply != null ? reply : status("0100");
    }
}
