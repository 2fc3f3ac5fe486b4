/*
 * Stand-in for the app's servers. One small program replaces every server address that the app
 * hard-codes (see stubs/server/hosts.txt): the ZaltatoMe JSON-RPC batches of sign-in and cabinet
 * (api.zaltato.me, api.example, api-cabinet.zaltato.me, api-cabinet.example), the TV billing
 * cabinet (api-billing.zaltato.tv/cabinet.php), the OTT key update and device info
 * (auth./user.tvservice.example), the devices API, reactions, votes, achievements, app versions,
 * the OTT data files (data/ott, written separately), favourites, images, the web socket
 * wss://socket.tvservice.example/{key}, and the Facebook SDK's device login (graph.facebook.com).
 * It does the real work on the small data files in stubs/server/data: logins check credentials,
 * changes are kept in memory and read back, errors come back in the envelope the client parses.
 * Billing answers unpaid: no payment succeeds by itself. Google/Facebook tokens are checked like
 * any other credential (data/accounts.json).
 *
 * The app's code keeps its hosts; a JVM is pointed here by settings only (stubs/server/setup.sh):
 * -Djdk.net.hosts.file maps every host to 127.0.0.1 and -Djavax.net.ssl.trustStore trusts the
 * stub's certificate. Routing is by the Host header.
 *
 * Start:      java stubs/server/StubServer.java [httpsPort=443] [httpPort=0]     (JDK 17, no libraries)
 * In-process: stubs.server.StubServer.start(443); ... StubServer.stop();
 * Settings:   -Dstub.data=<dir> (default stubs/server/data), -Dstub.keystore=<p12> (default
 *             target/stub/stub-keystore.p12, password "stubpass"), -Dstub.quiet=true (no request log),
 *             -Dstub.release=<version code> (app_versions offers that release instead of the data's),
 *             -Dstub.facebook.token=<token> (who confirms Facebook device-login codes).
 *
 * TLS is terminated by a small front (SSLServerSocket); it answers web socket upgrades itself and
 * passes every other connection to a com.sun.net.httpserver.HttpServer on 127.0.0.1 (on httpPort
 * when one is given, which then also serves the app's few plain http:// addresses).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Stands in for the app's remote services on 127.0.0.1. A TLS front serves web socket upgrades
 * itself and pipes every other connection to an internal HttpServer, whose handler parses the
 * request, routes it by its Host header and writes back the Resp. Every handler works on one
 * State, which is loaded from the JSON files in the data directory and replaced whole by reset;
 * the handlers that route calls are synchronized on it. A ZMSESS cookie carries the sign-in
 * session. switchToAccount issues the TV token that the key update trades for an OTT key, and that
 * key unlocks channel lists, streams, favourites, votes, devices and the web socket.
 */
public final class StubServer {

    // ------------------------------------------------------------------------------------------
    // Public API (command line and in-process)
    // ------------------------------------------------------------------------------------------

    private static StubServer running;

    /*
     * The running server is also recorded in String system properties, so that a copy of this
     * class loaded by another class loader of the same JVM (Robolectric sandboxes) finds it, and
     * stops or resets it through the control host "stub.control" on the plain http port.
     */
    static final String PROP_HTTPS = "stubs.server.https.port", PROP_HTTP = "stubs.server.http.port";

    /*
     * The lock of start/stop/reset: a string literal is one object in the whole JVM, whatever the
     * class loader. Not the system properties' own lock: opening the key store takes other JDK
     * locks (TimeZone) that another thread may hold while it reads a system property.
     */
    private static final String LOCK = "stubs.server.lock";

    /** Starts the stub on 127.0.0.1:httpsPort (0 = any free port); returns the https port. */
    public static int start(int httpsPort) throws IOException {
        return start(httpsPort, 0);
    }

    /**
     * Starts the stub on 127.0.0.1:httpsPort and, when httpPort > 0, plain http on
     * 127.0.0.1:httpPort (0 = plain http only on an internal port). Returns the https port. A
     * second call while a stub runs in this JVM returns the running one's port.
     */
    public static int start(int httpsPort, int httpPort) throws IOException {
        synchronized (LOCK) {
            String other = System.getProperty(PROP_HTTPS);
            if (other != null) return Integer.parseInt(other);
            StubServer s = new StubServer(Paths.get(System.getProperty("stub.data", "stubs/server/data")));
            s.open(httpsPort, httpPort);
            running = s;
            System.setProperty(PROP_HTTPS, String.valueOf(s.tlsPort));
            System.setProperty(PROP_HTTP, String.valueOf(s.http.getAddress().getPort()));
            return s.tlsPort;
        }
    }

    /** Stops the stub running in this JVM (if any). */
    public static void stop() {
        synchronized (LOCK) {
            if (System.getProperty(PROP_HTTPS) == null) {
                running = null;
                return;
            }
            if (running != null && running.tlsPort == httpsPort()) running.close();
            else control("stop");
            running = null;
            System.clearProperty(PROP_HTTPS);
            System.clearProperty(PROP_HTTP);
        }
    }

    /** Drops every change, session, token and key and reloads the data files. */
    public static void reset() throws IOException {
        synchronized (LOCK) {
            if (running != null && running.tlsPort == httpsPort()) running.state = new State(running.dataDir);
            else if (isRunning()) control("reset");
        }
    }

    public static boolean isRunning() { return System.getProperty(PROP_HTTPS) != null; }

    public static int httpsPort() { return Integer.parseInt(System.getProperty(PROP_HTTPS, "-1")); }

    /** Port of the plain http server (the internal one when no httpPort was given). */
    public static int httpPort() { return Integer.parseInt(System.getProperty(PROP_HTTP, "-1")); }

    /** Sends POST http://127.0.0.1:httpPort/{what} with Host stub.control (reset, stop). */
    static void control(String what) {
        try (Socket c = new Socket(LOOPBACK, httpPort())) {
            c.getOutputStream().write(("POST /" + what + " HTTP/1.1\r\nHost: stub.control\r\nContent-Length: 0\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            c.getInputStream().readAllBytes();
        } catch (IOException e) {
            System.err.println("[stub] control " + what + " failed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int p = start(httpsPort, httpPort);
        System.err.println("[stub] serving https on 127.0.0.1:" + p
                + (httpPort > 0 ? " and http on 127.0.0.1:" + httpPort : "")
                + ", data " + Paths.get(System.getProperty("stub.data", "stubs/server/data")).toAbsolutePath().normalize()
                + " (Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------
    // Server plumbing: TLS front + web socket, internal HttpServer
    // ------------------------------------------------------------------------------------------

    static final InetAddress LOOPBACK = loopback();
    static final boolean QUIET = Boolean.getBoolean("stub.quiet");

    final Path dataDir;
    volatile State state;
    int tlsPort;
    SSLServerSocket tls;
    HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.state = new State(dataDir);
    }

    private static InetAddress loopback() {
        try { return InetAddress.getByAddress(new byte[] {127, 0, 0, 1}); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    void open(int httpsPort, int httpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, Math.max(httpPort, 0)), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        // Started from a daemon thread, so its dispatcher thread is a daemon too: a test that
        // forgets stop() does not keep the JVM alive.
        Thread starter = new Thread(http::start, "stub-http-start");
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        try {
            Path ks = Paths.get(System.getProperty("stub.keystore", "target/stub/stub-keystore.p12"));
            if (!Files.exists(ks))
                throw new IOException("no key store " + ks.toAbsolutePath() + ": run stubs/server/setup.sh first");
            char[] pw = System.getProperty("stub.keystore.password", "stubpass").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) { store.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            tls = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(httpsPort, 100, LOOPBACK);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        } catch (Exception e) {
            http.stop(0);
            throw new IOException("TLS setup failed: " + e, e);
        }
        tlsPort = tls.getLocalPort();
        Thread acceptor = new Thread(this::acceptLoop, "stub-tls-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void close() {
        try { tls.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) closeQuietly(s);
        http.stop(0);
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!tls.isClosed()) {
            try {
                Socket s = tls.accept();
                sockets.add(s);
                pool.execute(() -> front((SSLSocket) s));
            } catch (IOException e) {
                if (tls.isClosed()) return;
            }
        }
    }

    /** One TLS connection: a web socket upgrade is served here, anything else goes to HttpServer. */
    private void front(SSLSocket s) {
        Socket inner = null;
        try {
            s.setSoTimeout(60_000);
            s.startHandshake();
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            byte[] head = readHead(in);
            if (head == null) return;
            String headText = new String(head, StandardCharsets.ISO_8859_1);
            if (headText.toLowerCase(Locale.ROOT).contains("\nupgrade: websocket")) {
                s.setSoTimeout(0);
                WebSocket.serve(this, s, in, headText);
                return;
            }
            s.setSoTimeout(0);
            inner = new Socket(LOOPBACK, http.getAddress().getPort());
            sockets.add(inner);
            inner.getOutputStream().write(head);
            final Socket innerF = inner;
            pool.execute(() -> pump(in, innerF, s, innerF));
            pump(inner.getInputStream(), s, s, inner);
        } catch (IOException ignored) {
        } finally {
            closeQuietly(s);
            if (inner != null) closeQuietly(inner);
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, state = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) ? state + 1
                    : (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) return b.toByteArray();
            if (b.size() > 65536) return null;
        }
        return null;
    }

    private void pump(InputStream from, Socket to, Socket a, Socket b) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(a);
            closeQuietly(b);
        }
    }

    void closeQuietly(Socket s) {
        sockets.remove(s);
        try { s.close(); } catch (IOException ignored) { }
    }

    /** Minimal RFC 6455 server side: handshake, text/ping/close frames; the key decides who may stay. */
    static final class WebSocket {
        final Socket socket;
        final OutputStream out;

        WebSocket(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        static void serve(StubServer srv, Socket s, InputStream in, String head) throws IOException {
            String[] lines = head.split("\r\n");
            String path = lines[0].split(" ")[1];
            String host = "", wsKey = null;
            for (String l : lines) {
                int i = l.indexOf(':');
                if (i < 0) continue;
                String name = l.substring(0, i).trim().toLowerCase(Locale.ROOT), value = l.substring(i + 1).trim();
                if (name.equals("host")) host = value.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
                if (name.equals("sec-websocket-key")) wsKey = value;
            }
            OutputStream out = s.getOutputStream();
            // Only the host and the presence of Sec-WebSocket-Key are checked here; the request
            // method and Sec-WebSocket-Version are not. RFC 6455 has a server refuse a handshake
            // that is not a GET with version 13.
            if (!host.equals("socket.tvservice.example") || wsKey == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                log("WS " + host + path, 404);
                return;
            }
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            } catch (Exception e) { throw new IOException(e); }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String key = path.substring(1).split("\\?")[0];
            WebSocket ws = new WebSocket(s);
            State st = srv.state;
            synchronized (st) {
                if (!st.keys.containsKey(key)) {
                    log("WS " + host + path + " (unknown key)", 101);
                    ws.sendClose(4001, "key expired or unknown");
                    return;
                }
                st.sockets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(ws);
            }
            log("WS " + host + path, 101);
            try {
                ws.sendText(Json.write(Json.map("type", "hello", "key", key, "time", now())));
                while (true) {
                    int b0 = in.read(), b1 = in.read();
                    if (b0 < 0 || b1 < 0) return;
                    // Only the opcode is taken from the first byte. The FIN bit is ignored, and
                    // continuation frames (opcode 0) are read and dropped, so a text message split
                    // over several frames is not reassembled as RFC 6455 requires.
                    int op = b0 & 0x0f;
                    long len = b1 & 0x7f;
                    if (len == 126) len = (in.read() << 8) | in.read();
                    else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                    // A frame without the mask bit is read as plain payload here. RFC 6455
                    // requires a server to fail the connection on any unmasked client frame.
                    byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                    if (len > 1 << 20) return;
                    byte[] data = in.readNBytes((int) len);
                    if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                    if (op == 8) { ws.frame(8, data); return; }
                    if (op == 9) ws.frame(10, data);
                    if (op == 1) {
                        String text = new String(data, StandardCharsets.UTF_8);
                        if (text.trim().equalsIgnoreCase("ping")) ws.sendText("pong");
                    }
                }
            } finally {
                synchronized (st) {
                    Set<WebSocket> set = st.sockets.get(key);
                    if (set != null) set.remove(ws);
                }
            }
        }

        synchronized void frame(int op, byte[] data) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0x80 | op);
            if (data.length < 126) b.write(data.length);
            else if (data.length < 65536) { b.write(126); b.write(data.length >> 8); b.write(data.length & 0xff); }
            else { b.write(127); for (int i = 7; i >= 0; i--) b.write((int) ((long) data.length >> (8 * i)) & 0xff); }
            b.write(data);
            out.write(b.toByteArray());
            out.flush();
        }

        void sendText(String text) throws IOException { frame(1, text.getBytes(StandardCharsets.UTF_8)); }

        void sendClose(int code, String reason) {
            byte[] r = reason.getBytes(StandardCharsets.UTF_8);
            byte[] d = new byte[2 + r.length];
            d[0] = (byte) (code >> 8);
            d[1] = (byte) code;
            System.arraycopy(r, 0, d, 2, r.length);
            try { frame(8, d); } catch (IOException ignored) { }
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP dispatch by Host header
    // ------------------------------------------------------------------------------------------

    static final class Req {
        String method, host, path, ip;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        HttpExchange ex;

        String q(String name) { return query.get(name); }
        String bodyText() { return new String(body, StandardCharsets.UTF_8); }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
    }

    static final class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Resp json(Object o) { return json(200, o); }
        static Resp json(int status, Object o) {
            Resp r = new Resp();
            r.status = status;
            r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }
        static Resp bytes(String type, byte[] body) {
            Resp r = new Resp();
            r.type = type;
            r.body = body;
            return r;
        }
        static Resp html(int status, String html) {
            Resp r = bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            r.status = status;
            return r;
        }
        static Resp notFound(String why) { return json(404, Json.map("status", false, "error", "stub: " + why)); }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.ex = ex;
        q.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        q.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        q.path = ex.getRequestURI().getRawPath();
        q.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.query.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        Resp r;
        try (InputStream in = ex.getRequestBody()) {
            q.body = in.readAllBytes();
            r = route(q);
        } catch (Exception e) {
            e.printStackTrace();
            r = Resp.json(500, Json.map("status", false, "error", "stub: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        boolean head = q.method.equals("HEAD");
        ex.sendResponseHeaders(r.status, head ? -1 : (r.body.length == 0 ? -1 : r.body.length));
        if (!head && r.body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
        ex.close();
        log(q.method + " " + q.host + q.path + (raw == null ? "" : "?" + raw), r.status);
    }

    static void log(String what, int status) {
        if (!QUIET) System.err.println("[stub] " + what + " -> " + status);
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Resp route(Req q) throws IOException {
        State st = state;
        String h = q.host, p = q.path;
        switch (h) {
            case "api.zaltato.me": case "api.example":
                if (p.equals("/") || p.isEmpty()) return st.rpc(q, "me");
                break;
            case "api-cabinet.zaltato.me": case "api-cabinet.example":
                if (p.equals("/avatar.php")) return st.avatarUpload(q);
                if (p.equals("/") || p.isEmpty()) return st.rpc(q, "cabinet");
                break;
            case "api-billing.zaltato.tv":
                if (p.equals("/cabinet.php")) return st.rpc(q, "billing");
                break;
            case "auth.tvservice.example":
                if (p.equals("/app")) return st.keyUpdate(q);
                break;
            case "user.tvservice.example": case "user.example":
                switch (p) {
                    case "/deviceInfo": return st.deviceInfo(q);
                    case "/api/devices": return st.devicesApi(q);
                    case "/getReaction": return st.getReaction(q);
                    case "/action": return st.reaction(q);
                    case "/setAchieve": return st.setAchieve(q);
                }
                break;
            case "user.tvportal.example":
                if (p.equals("/fav")) return st.fav(q);
                break;
            case "cache.tvportal.example": case "get.tvportal.example":
            case "play.tvportal.example": case "play.streamtv.example":
                return st.ott(q);
            case "get.tvapp.example":
                if (p.equals("/app_versions")) return st.appVersions();
                break;
            case "live-cdn.tvapp.example":
                if (p.startsWith("/apk/")) return st.apk(q);
                break;
            case "vote-service.example":
                if (p.startsWith("/api/vote/")) return st.votes(q);
                break;
            case "get.streamhub.example":
                if (p.equals("/channels")) return st.channelsCatalog();
                break;
            case "get.example":
                if (p.equals("/channel_meta")) return st.channelMeta(q);
                break;
            case "get.streamtv.example":
                if (p.equals("/trendsByFormat")) return st.trendsByFormat();
                break;
            case "get.tvprovider.example":
                if (p.equals("/trendList")) return st.trendList();
                break;
            case "events.example":
                if (p.equals("/event")) return Resp.json(Json.map("status", true));
                break;
            case "user.provider.example":
                // the app (ZaltatoFirebaseMessagingService) counts the token as sent only on "ok"
                if (p.equals("/appRegID")) return Resp.json(Json.map("status", "ok"));
                break;
            case "static.isp.example":
                return st.ipayPage(q);
            case "stream.tvportal.example":
                return st.stream(q);
            case "stub.control":
                if (!q.ip.equals("127.0.0.1")) break;
                if (p.equals("/reset")) { state = new State(dataDir); return Resp.json(Json.map("status", true)); }
                if (p.equals("/stop")) {
                    new Thread(() -> {
                        try { Thread.sleep(200); } catch (InterruptedException ignored) { }
                        close();
                    }, "stub-stop").start();
                    return Resp.json(Json.map("status", true));
                }
                break;
            case "graph.facebook.com":
                return st.facebook(q);
            case "socket.tvservice.example":
                return Resp.json(426, Json.map("status", false, "error", "stub: web socket only (wss://)"));
            default:
        }
        if (p.endsWith("/avatar.php")) return st.avatar(q);
        String lp = p.toLowerCase(Locale.ROOT);
        if (lp.endsWith(".png") || lp.endsWith(".jpg") || lp.startsWith("/avatar/")) return Resp.bytes("image/png", Images.png(h + p));
        if (lp.endsWith(".svg")) return Resp.bytes("image/svg+xml", Images.svg(h + p));
        return Resp.notFound("no such address " + h + p);
    }

    // ------------------------------------------------------------------------------------------
    // Errors, sessions, records
    // ------------------------------------------------------------------------------------------

    /** A failed call: the client reads {code, type, message} from the call's result. */
    static final class RpcError extends RuntimeException {
        final int code;
        final String type;

        RpcError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    static final class Session {
        final String id;
        String userId;
        String challenge;
        Map<String, Object> pendingSocial;
        String pendingPhone;

        Session(String id) { this.id = id; }
    }

    static final class Token {
        final String userId, app, accountId;
        final long expires;

        Token(String userId, String app, String accountId, long ttl) {
            this.userId = userId;
            this.app = app;
            this.accountId = accountId;
            this.expires = now() + ttl;
        }
    }

    /** An OTT key issued by the key update; favourites, reactions and votes are kept per key. */
    static final class Key {
        final String key, userId, accountId, appDeviceId;
        final long deviceId;
        final Set<Long> favs = new LinkedHashSet<>();
        final Map<Long, Long> reactions = new HashMap<>();
        final Map<String, Set<Long>> votes = new HashMap<>();
        final Map<String, Long> voteExpire = new HashMap<>();

        Key(String key, String userId, String accountId, long deviceId, String appDeviceId) {
            this.key = key;
            this.userId = userId;
            this.accountId = accountId;
            this.deviceId = deviceId;
            this.appDeviceId = appDeviceId;
        }
    }

    static final class Ctx {
        Session s;
        String kind;
        Req req;
    }

    interface Rpc { Object call(Ctx c, List<Object> p); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static final SecureRandom RANDOM = new SecureRandom();

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // State: the data files, in memory, and every change made to them
    // ------------------------------------------------------------------------------------------

    static final class State {
        static final long TOKEN_TTL = 3600;

        final Path dir;
        final List<Object> users, socialIds, tvAccounts, promos, votes, achievements, progressive;
        final Map<String, Object> catalog, devices, appVersions;
        final String smsCode;
        final Map<String, Session> sessions = new HashMap<>();
        final Map<String, Token> appTokens = new HashMap<>();
        final Map<String, Token> tvTokens = new HashMap<>();
        final Map<String, Key> keys = new HashMap<>();
        final Map<String, PublicKey> publicKeys = new HashMap<>();
        final Map<String, String> selectedAccount = new HashMap<>();
        final Map<String, byte[]> avatars = new HashMap<>();
        final Map<String, Set<WebSocket>> sockets = new HashMap<>();
        final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
        final Map<String, Object> deviceInfos = new HashMap<>();
        final Map<String, Long> deviceCodes = new HashMap<>();
        final Set<String> facebookTokens = new HashSet<>();
        long nextUserId = 2001, nextDeviceId = 8001, nextPayment = 1;

        State(Path dir) throws IOException {
            this.dir = dir;
            long now = now();
            Map<String, Object> acc = Json.o(load("accounts.json", now));
            users = Json.a(acc.get("users"));
            socialIds = Json.a(acc.get("social_identities"));
            smsCode = Json.s(acc.get("sms_code"));
            tvAccounts = Json.a(Json.o(load("billing.json", now)).get("accounts"));
            catalog = Json.o(load("catalog.json", now));
            devices = Json.o(Json.o(load("devices.json", now)).get("accounts"));
            for (Object list : devices.values())
                for (Object d : Json.a(list)) {
                    Map<String, Object> dev = Json.o(d);
                    Map<String, Object> stt = Json.o(dev.get("state"));
                    if (stt != null && stt.containsKey("minutes_ago"))
                        stt.put("time", now - Json.l(stt.remove("minutes_ago")) * 60);
                }
            promos = Json.a(Json.o(load("promo.json", now)).get("codes"));
            Map<String, Object> social = Json.o(load("social.json", now));
            votes = Json.a(social.get("votes"));
            achievements = Json.a(social.get("achievements"));
            progressive = Json.a(social.get("progressive_achievements"));
            appVersions = Json.o(load("app_versions.json", now));
        }

        private Object load(String name, long now) throws IOException {
            return days(Json.parse(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)), now);
        }

        /** Keys "x@days": n become "x": now + n days (unix seconds). */
        static Object days(Object v, long now) {
            if (v instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : Json.o(v).entrySet()) {
                    String k = e.getKey();
                    if (k.endsWith("@days") && e.getValue() instanceof Number)
                        m.put(k.substring(0, k.length() - 5), now + Math.round(((Number) e.getValue()).doubleValue() * 86400));
                    else m.put(k, days(e.getValue(), now));
                }
                return m;
            }
            if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object x : Json.a(v)) l.add(days(x, now));
                return l;
            }
            return v;
        }

        // ---------------------------------------------------------------- JSON-RPC batches

        final Map<String, Rpc> rpcs = buildRpcs();

        synchronized Resp rpc(Req q, String kind) {
            if (!q.method.equals("POST")) return Resp.json(405, Json.map("status", false, "error", "POST a JSON-RPC batch"));
            Ctx c = new Ctx();
            c.kind = kind;
            c.req = q;
            Resp r = new Resp();
            String cookie = cookie(q, "ZMSESS");
            c.s = cookie == null ? null : sessions.get(cookie);
            if (c.s == null) {
                c.s = new Session(randomHex(16));
                sessions.put(c.s.id, c.s);
                r.headers.put("Set-Cookie", "ZMSESS=" + c.s.id + "; Path=/; HttpOnly; Secure");
            }
            List<Object> calls;
            try {
                calls = Json.a(Json.o(Json.parse(q.bodyText())).get("calls"));
                if (calls == null) throw new IllegalArgumentException("no \"calls\" array");
            } catch (RuntimeException e) {
                Resp bad = Resp.json(Json.map("status", false, "error", "bad batch: " + e.getMessage()));
                bad.headers.putAll(r.headers);
                return bad;
            }
            List<Object> results = new ArrayList<>();
            for (Object o : calls) {
                Map<String, Object> call = Json.o(o);
                String service = Json.s(call.get("service")), method = Json.s(call.get("method"));
                List<Object> params = call.get("parameters") == null ? List.of() : Json.a(call.get("parameters"));
                Map<String, Object> out = Json.map("service", service, "method", method);
                try {
                    Rpc fn = rpcs.get(service + "." + method);
                    if (fn == null) throw new RpcError(9001, "MethodNotFound", "No method " + service + "." + method + " on the stub");
                    Object res = fn.call(c, params);
                    out.put("status", true);
                    out.put("result", res);
                } catch (RpcError e) {
                    out.put("status", false);
                    out.put("result", Json.map("code", e.code, "type", e.type, "message", e.getMessage()));
                } catch (RuntimeException e) {
                    out.put("status", false);
                    out.put("result", Json.map("code", 9002, "type", "BadParameters",
                            "message", service + "." + method + ": " + e));
                }
                if (!QUIET) System.err.println("[stub]   " + kind + " " + service + "." + method
                        + " -> " + (Boolean.TRUE.equals(out.get("status")) ? "ok" : Json.write(out.get("result"))));
                results.add(out);
            }
            r.body = Json.write(Json.map("status", true, "result", results)).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static String cookie(Req q, String name) {
            List<String> all = q.ex.getRequestHeaders().get("Cookie");
            if (all == null) return null;
            for (String h : all)
                for (String part : h.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            return null;
        }

        private Map<String, Rpc> buildRpcs() {
            Map<String, Rpc> m = new HashMap<>();
            // --- sign-in (api.zaltato.me / api.example)
            m.put("loginService.logoff", (c, p) -> { c.s.userId = null; return true; });
            m.put("loginService.loginByCredentials", (c, p) -> loginByCredentials(c, str(p, 0), str(p, 1)));
            m.put("loginService.loginByGoogleToken", (c, p) -> loginBySocial(c, "google", str(p, 0)));
            m.put("loginService.loginByFacebookToken", (c, p) -> loginBySocial(c, "facebook", str(p, 0)));
            m.put("loginService.loginByAuthorizedIp", (c, p) -> {
                Map<String, Object> u = ipUser(c.req.ip);
                if (u == null) throw new RpcError(1102, "UserNotFound", "No user allows sign-in from " + c.req.ip);
                return signedIn(c, u);
            });
            m.put("loginService.generateKeyChallenge", (c, p) -> c.s.challenge = "challenge-" + randomHex(16));
            m.put("loginService.loginBySignedKeyChallenge", (c, p) -> loginByKey(c, str(p, 0), str(p, 1), str(p, 2), str(p, 3)));
            m.put("loginService.sendEmailAuthentication", (c, p) -> {
                Map<String, Object> u = findUser(str(p, 0));
                if (u == null) throw new RpcError(1102, "UserNotFound", "No user with the e-mail '" + str(p, 0) + "'");
                System.err.println("[stub] password-reset mail for user " + u.get("id") + " would go to " + u.get("email"));
                return true;
            });
            Rpc byToken = (c, p) -> {
                Token t = appTokens.get(str(p, 0));
                if (t == null) throw new RpcError(1006, "InvalidAuthToken", "The auth token is unknown");
                if (t.expires < now()) throw new RpcError(1007, "AuthenticationExpired", "The auth token has expired");
                c.s.userId = t.userId;
                return true;
            };
            m.put("loginService.loginByAuthToken", byToken);
            m.put("LoginService.loginByAuthToken", byToken);
            m.put("registrationService.registerByAuthorizedGoogleAccount", (c, p) -> register(c, "google"));
            m.put("registrationService.registerByAuthorizedFacebookAccount", (c, p) -> register(c, "facebook"));
            m.put("registrationService.registerByAuthorizedVkAccount", (c, p) -> register(c, "vk"));
            m.put("authTokenService.getAuthTokenForApplication", (c, p) -> {
                Map<String, Object> u = me(c);
                String token = "app-" + randomHex(16);
                appTokens.put(token, new Token(Json.s(u.get("id")), str(p, 0), null, TOKEN_TTL));
                return token;
            });
            m.put("informationService.getIpInfo", (c, p) -> {
                Map<String, Object> u = ipUser(c.req.ip);
                return Json.map("ip", c.req.ip, "enter_enabled", u != null, "user", u == null ? null : brief(u));
            });
            m.put("informationService.getSessionInfo", (c, p) ->
                    Json.map("session_id", c.s.id, "device", null, "user", brief(me(c))));
            // --- profile (api-cabinet.zaltato.me)
            m.put("myProfileManager.registerPublicKey", (c, p) -> {
                Map<String, Object> u = me(c);
                try {
                    String pem = str(p, 1).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                    PublicKey k = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
                    publicKeys.put(u.get("id") + "/" + str(p, 0), k);
                } catch (Exception e) {
                    throw new RpcError(1012, "InvalidPublicKey", "The public key can't be read: " + e.getMessage());
                }
                return true;
            });
            m.put("userInfo.getMyProfile", (c, p) -> profile(me(c)));
            m.put("userInfo.isUniqueNameAvailable", (c, p) -> { me(c); return uniqueFree(str(p, 0), null); });
            m.put("myProfileManager.changeMyName", (c, p) -> set(me(c), "name", nonEmpty(str(p, 0), "name")));
            m.put("myProfileManager.changeMyRealName", (c, p) -> set(me(c), "real_name",
                    Json.map("last_name", str(p, 0), "first_name", str(p, 1), "middle_name", str(p, 2))));
            m.put("myProfileManager.setMyUniqueName", (c, p) -> {
                Map<String, Object> u = me(c);
                String name = nonEmpty(str(p, 0), "unique name");
                if (!uniqueFree(name, u)) throw new RpcError(2002, "UniqueNameTaken", "The name '" + name + "' is taken");
                return set(u, "unique_name", name);
            });
            m.put("myProfileManager.setMyLocation", (c, p) -> set(me(c), "location", str(p, 0)));
            m.put("myProfileManager.setMyBirthday", (c, p) -> {
                Map<String, Object> b = Json.o(p.get(0));
                long d = Json.l(b.get("day")), mo = Json.l(b.get("month")), y = Json.l(b.get("year"));
                if (d < 1 || d > 31 || mo < 1 || mo > 12 || y < 1900 || y > 2100)
                    throw new RpcError(2001, "InvalidValue", "Not a birthday: " + Json.write(b));
                return set(me(c), "birthday", Json.map("day", d, "month", mo, "year", y));
            });
            m.put("myProfileManager.setMyGenderCode1", (c, p) -> {
                long g = Json.l(p.get(0));
                Map<String, Object> u = me(c);
                u.put("gender", g == 0 ? "male" : g == 1 ? "female" : "other");
                return set(u, "gender_code_1", g);
            });
            m.put("myProfileManager.setMyCoordinates", (c, p) -> set(me(c), "coordinates", Json.o(p.get(0))));
            m.put("myProfileManager.enableIpEnter", (c, p) -> {
                Map<String, Object> u = me(c);
                List<Object> ips = Json.a(u.get("authorized_ip"));
                if (!ips.contains(c.req.ip)) ips.add(c.req.ip);
                return set(u, "ip_enter", true);
            });
            m.put("myProfileManager.disableIpEnter", (c, p) -> set(me(c), "ip_enter", false));
            m.put("myProfileManager.changeMyPassword", (c, p) -> set(me(c), "password", nonEmpty(str(p, 0), "password")));
            m.put("myProfileManager.linkGoogleAccount", (c, p) -> link(me(c), "google", str(p, 0)));
            m.put("myProfileManager.linkFacebookAccount", (c, p) -> link(me(c), "facebook", str(p, 0)));
            m.put("myProfileManager.unlinkGoogleAccount", (c, p) -> set(me(c), "google_account", null));
            m.put("myProfileManager.unlinkFacebookAccount", (c, p) -> set(me(c), "facebook_account", null));
            m.put("verificationService.sendEmailConfirmationRequest", (c, p) -> {
                Map<String, Object> u = me(c);
                String mail = nonEmpty(str(p, 0), "e-mail");
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new RpcError(2001, "InvalidValue", "Not an e-mail: " + mail);
                System.err.println("[stub] confirmation mail for user " + u.get("id") + " would go to " + mail + " (taken as confirmed)");
                return set(u, "email", mail);
            });
            m.put("phoneManager.sendSmsWithConfirmationCode", (c, p) -> {
                me(c);
                c.s.pendingPhone = str(p, 0).replaceAll("\\D", "");
                System.err.println("[stub] SMS to +" + c.s.pendingPhone + ": code " + smsCode);
                return true;
            });
            m.put("phoneManager.confirmPhoneNumberChange", (c, p) -> {
                Map<String, Object> u = me(c);
                String number = str(p, 0).replaceAll("\\D", "");
                if (!number.equals(c.s.pendingPhone)) throw new RpcError(2004, "NoCodeSent", "No code was sent to +" + number);
                if (!smsCode.equals(str(p, 1))) throw new RpcError(2003, "WrongCode", "Wrong confirmation code");
                c.s.pendingPhone = null;
                return set(u, "phone", number);
            });
            // --- TV billing cabinet (api-billing.zaltato.tv/cabinet.php)
            m.put("Account/AccountSwitch.getAvailableAccounts", (c, p) -> {
                List<Object> out = new ArrayList<>();
                for (Object id : Json.a(me(c).get("tv_accounts"))) {
                    Map<String, Object> a = tvAccount(Json.s(id));
                    out.add(Json.map("account_id", a.get("account_id"), "account_description", a.get("account_description"),
                            "provider_logo", a.get("provider_logo"), "partner_driven", a.get("partner_driven")));
                }
                return out;
            });
            m.put("Account/AccountSwitch.switchToAccount", (c, p) -> {
                Map<String, Object> u = me(c);
                String id = str(p, 0);
                if (!Json.a(u.get("tv_accounts")).contains(id)) throw new RpcError(4001, "UnknownAccount", "No account '" + id + "' for this user");
                selectedAccount.put(Json.s(u.get("id")), id);
                reach(tvAccount(id), "FirstLogin");
                String token = "tv-" + randomHex(16);
                tvTokens.put(token, new Token(Json.s(u.get("id")), "tv", id, TOKEN_TTL));
                return token;
            });
            m.put("Account/SubscriptionCatalog.getPrimaryPackets", (c, p) -> {
                me(c);
                List<Object> out = new ArrayList<>();
                for (Object o : Json.a(catalog.get("primary_packets"))) out.add(packetJson(Json.o(o)));
                return out;
            });
            m.put("Account/SubscriptionCatalog.getMiniPackets", (c, p) -> {
                me(c);
                List<Object> out = new ArrayList<>();
                for (Object o : Json.a(catalog.get("mini_packets"))) out.add(packetJson(Json.o(o)));
                return out;
            });
            m.put("Account/SubscriptionCatalog.getAdditionalServices", (c, p) -> { me(c); return catalog.get("additional_services"); });
            m.put("Service/ServiceInfo.getCurrentServiceMode", (c, p) -> modeJson(Json.o(acct(c).get("current"))));
            m.put("Account/AccountModeManager.getCurrentMode", (c, p) -> modeJson(Json.o(acct(c).get("next"))));
            m.put("Service/ServiceInfo.getCurrentServiceAbortionPrediction", (c, p) -> prediction(acct(c)));
            m.put("Account/AccountModeManager.assignSubscriptionBundle", (c, p) ->
                    assignBundle(acct(c), Json.o(p.get(0)), p.size() > 1 && Boolean.TRUE.equals(p.get(1))));
            m.put("Service/SuspenseManager.suspend", (c, p) -> suspend(acct(c)));
            m.put("Service/SuspenseManager.abortCurrentSuspense", (c, p) -> abortSuspense(acct(c)));
            m.put("Purse/PurseViewer.getPurseStatus", (c, p) -> purseStatus(acct(c)));
            m.put("Purse/IPayCardManager.getUserStatus", (c, p) -> Json.o(acct(c).get("ipay")));
            m.put("Purse/IPayCardManager.getRegisterUrl", (c, p) -> ipayUrl(acct(c), "register", p));
            m.put("Purse/IPayCardManager.getInviteUrl", (c, p) -> ipayUrl(acct(c), "invite", p));
            m.put("Purse/IPayCardManager.getAddCardUrl", (c, p) -> ipayUrl(acct(c), "add-card", p));
            m.put("Purse/IPayCardManager.deleteCard", (c, p) -> {
                Map<String, Object> a = acct(c);
                card(a, str(p, 0));
                Json.a(Json.o(a.get("ipay")).get("cards")).removeIf(x -> str(p, 0).equals(Json.o(x).get("card_alias")));
                Map<String, Object> auto = Json.o(a.get("automation"));
                if (str(p, 0).equals(auto.get("preferred_card"))) { auto.put("preferred_card", ""); auto.put("auto_payments", false); }
                if (Json.a(Json.o(a.get("ipay")).get("cards")).isEmpty()) Json.o(a.get("ipay")).put("status", "not_registered");
                return true;
            });
            m.put("Purse/IPayPaymentManager.pay", (c, p) -> pay(acct(c), Json.l(p.get(0)), str(p, 1)));
            m.put("Purse/IPayPaymentManager.getPaymentStatus", (c, p) -> {
                acct(c);
                Map<String, Object> pay = payments.get(str(p, 0));
                if (pay == null) throw new RpcError(5502, "UnknownPayment", "No payment '" + str(p, 0) + "'");
                return pay;
            });
            m.put("Purse/IPayAutomationManager.getAutomationStatus", (c, p) -> Json.o(acct(c).get("automation")));
            m.put("Purse/IPayAutomationManager.preferCard", (c, p) -> {
                Map<String, Object> a = acct(c);
                card(a, str(p, 0));
                Json.o(a.get("automation")).put("preferred_card", str(p, 0));
                return true;
            });
            m.put("Purse/IPayAutomationManager.enableAutomaticPayments", (c, p) -> {
                Map<String, Object> a = acct(c), auto = Json.o(a.get("automation"));
                if (!Boolean.TRUE.equals(auto.get("available")))
                    throw new RpcError(5503, "AutoPaymentsUnavailable", "Automatic payments need a registered card");
                card(a, Json.s(auto.get("preferred_card")));
                auto.put("auto_payments", true);
                reach(a, "AutoPayOn");
                return true;
            });
            m.put("Purse/IPayAutomationManager.disableAutomaticPayments", (c, p) -> {
                Json.o(acct(c).get("automation")).put("auto_payments", false);
                return true;
            });
            m.put("Purse/BonusManager.getSubscriptionBonusSpending", (c, p) -> Boolean.TRUE.equals(acct(c).get("bonus_spending")));
            m.put("Purse/BonusManager.setSubscriptionBonusSpending", (c, p) -> {
                acct(c).put("bonus_spending", Boolean.TRUE.equals(p.get(0)));
                return true;
            });
            m.put("Purse/TransferLog.getTransferRecords", (c, p) -> {
                List<Object> all = new ArrayList<>(Json.a(acct(c).get("transfers")));
                all.sort((x, y) -> Long.compare(Json.l(Json.o(y).get("date")), Json.l(Json.o(x).get("date"))));
                int from = p.size() > 0 ? (int) Json.l(p.get(0)) : 0, count = p.size() > 1 ? (int) Json.l(p.get(1)) : all.size();
                return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + count)));
            });
            m.put("Purse/TransferLog.getTransferSummary", (c, p) -> {
                long[] s = new long[4];
                for (Object o : Json.a(acct(c).get("transfers"))) {
                    Map<String, Object> t = Json.o(o);
                    int i = (Json.l(t.get("unit_type")) == 2 ? 2 : 0) + (Json.l(t.get("direction")) == 1 ? 0 : 1);
                    s[i] += Json.l(t.get("amount"));
                }
                return Json.map("money_in", s[0], "money_out", s[1], "bonus_in", s[2], "bonus_out", s[3]);
            });
            m.put("Purse/PromoGiftActivator.findGiftInfo", (c, p) -> {
                acct(c);
                Map<String, Object> promo = promo(str(p, 0));
                if (promo == null) return null;
                if (Json.l(promo.get("expires")) < now()) throw new RpcError(5309, "PromoExpired", "The promo code " + promo.get("code") + " has expired");
                return Json.map("code", promo.get("code"), "money_amount", promo.get("money_amount"),
                        "bonus_amount", promo.get("bonus_amount"), "expires", promo.get("expires"));
            });
            m.put("Purse/PromoGiftActivator.activateGift", (c, p) -> activateGift(acct(c), str(p, 0)));
            m.put("Achievement/AchievementViewer.getAchievementList", (c, p) -> {
                Map<String, Object> reached = Json.o(acct(c).get("achievements_reached"));
                List<Object> out = new ArrayList<>();
                for (Object o : achievements) {
                    Map<String, Object> a = Json.copy(Json.o(o));
                    a.put("reached", reached.get(Json.s(a.get("code"))));
                    out.add(a);
                }
                return out;
            });
            m.put("Achievement/AchievementViewer.getProgressiveAchievementList", (c, p) -> {
                Map<String, Object> progress = Json.o(acct(c).get("progress"));
                List<Object> out = new ArrayList<>();
                for (Object o : progressive) {
                    Map<String, Object> a = Json.copy(Json.o(o));
                    Map<String, Object> got = Json.o(progress.get(Json.s(a.get("code"))));
                    for (Object l : Json.a(a.get("levels"))) {
                        Map<String, Object> level = Json.o(l);
                        level.put("reached", got == null ? null : got.get(String.valueOf(Json.l(level.get("number")))));
                    }
                    out.add(a);
                }
                return out;
            });
            return m;
        }

        // ---------------------------------------------------------------- users and sign-in

        static String str(List<Object> p, int i) {
            Object o = i < p.size() ? p.get(i) : null;
            return o == null ? null : o instanceof String ? (String) o : Json.write(o);
        }

        static String nonEmpty(String v, String what) {
            if (v == null || v.trim().isEmpty()) throw new RpcError(2001, "InvalidValue", "The " + what + " must not be empty");
            return v.trim();
        }

        static Object set(Map<String, Object> u, String key, Object value) {
            u.put(key, value);
            return true;
        }

        Map<String, Object> user(String id) {
            for (Object o : users) if (Json.o(o).get("id").equals(id)) return Json.o(o);
            return null;
        }

        /** The signed-in user of this session; 1001 on the sign-in host, 3001 on the cabinets. */
        Map<String, Object> me(Ctx c) {
            Map<String, Object> u = c.s.userId == null ? null : user(c.s.userId);
            if (u == null) {
                if (c.kind.equals("me")) throw new RpcError(1001, "AuthenticationRequired", "Not signed in");
                throw new RpcError(3001, "NotAuthenticated", "Not signed in to the cabinet; log in by auth token");
            }
            return u;
        }

        /** Finds a user by login, e-mail, unique name or phone (digits; the last 9 digits suffice). */
        Map<String, Object> findUser(String login) {
            if (login == null) return null;
            String l = login.trim().toLowerCase(Locale.ROOT), digits = l.replaceAll("\\D", "");
            boolean phone = !digits.isEmpty() && l.replaceAll("[\\d\\s+()-]", "").isEmpty() && digits.length() >= 9;
            for (Object o : users) {
                Map<String, Object> u = Json.o(o);
                for (String f : new String[] {"login", "email", "unique_name"})
                    if (u.get(f) != null && Json.s(u.get(f)).toLowerCase(Locale.ROOT).equals(l)) return u;
                String ph = u.get("phone") == null ? "" : Json.s(u.get("phone"));
                if (phone && !ph.isEmpty() && (ph.equals(digits) || ph.endsWith(digits) || digits.endsWith(ph))) return u;
            }
            return null;
        }

        Object loginByCredentials(Ctx c, String login, String password) {
            Map<String, Object> u = findUser(login);
            if (u == null) throw new RpcError(1102, "UserNotFound", "No user with the login '" + login + "'");
            if (u.get("password") == null || !u.get("password").equals(password))
                throw new RpcError(1004, "InvalidCredentials", "Wrong password for '" + login + "'");
            return signedIn(c, u);
        }

        Object signedIn(Ctx c, Map<String, Object> u) {
            c.s.userId = Json.s(u.get("id"));
            c.s.pendingSocial = null;
            return brief(u);
        }

        Object loginBySocial(Ctx c, String provider, String token) {
            Map<String, Object> id = null;
            for (Object o : socialIds) {
                Map<String, Object> s = Json.o(o);
                if (provider.equals(s.get("provider")) && s.get("token").equals(token)) id = s;
            }
            String name = provider.substring(0, 1).toUpperCase(Locale.ROOT) + provider.substring(1);
            if (id == null) throw new RpcError(1005, "InvalidSocialToken", "The " + name + " token is not valid");
            for (Object o : users) {
                Map<String, Object> linked = Json.o(Json.o(o).get(provider + "_account"));
                if (linked != null && id.get("id").equals(linked.get("id"))) return signedIn(c, Json.o(o));
            }
            c.s.userId = null;
            c.s.pendingSocial = id;
            throw new RpcError(1102, "UserNotFound", "No user is linked to the " + name + " account " + id.get("name"));
        }

        Object loginByKey(Ctx c, String userId, String deviceId, String challenge, String sign) {
            if (challenge == null || !challenge.equals(c.s.challenge))
                throw new RpcError(1010, "ChallengeMismatch", "This challenge was not issued to this session");
            c.s.challenge = null;
            PublicKey k = publicKeys.get(userId + "/" + deviceId);
            if (k == null || user(userId) == null)
                throw new RpcError(1009, "UnknownKey", "No public key is registered for user " + userId + " on device " + deviceId);
            try {
                Signature v = Signature.getInstance("SHA256withRSA");
                v.initVerify(k);
                v.update(challenge.getBytes(StandardCharsets.UTF_8));
                if (!v.verify(Base64.getMimeDecoder().decode(sign))) throw new IllegalArgumentException("mismatch");
            } catch (Exception e) {
                throw new RpcError(1011, "BadSignature", "The challenge signature does not verify");
            }
            c.s.userId = userId;
            return true;
        }

        Object register(Ctx c, String provider) {
            Map<String, Object> id = c.s.pendingSocial;
            if (id == null || !provider.equals(id.get("provider")))
                throw new RpcError(1103, "NothingToRegister", "No authorized " + provider + " account in this session");
            String uid = String.valueOf(nextUserId++), accId = "acc-" + uid;
            Map<String, Object> u = Json.map("id", uid, "name", id.get("name"), "login", id.get("email"), "password", null,
                    "phone", null, "email", id.get("email"), "real_name", null, "unique_name", null, "gender", null,
                    "gender_code_1", null, "birthday", null, "location", null, "facebook_account", null,
                    "vk_account", null, "google_account", null, "ip_enter", false, "authorized_ip", new ArrayList<>(),
                    "avatar_id", "av-" + uid, "tv_accounts", new ArrayList<>(List.of(accId)));
            u.put(provider + "_account", Json.map("id", id.get("id"), "name", id.get("name"),
                    "image_url", "https://api.profile-service.example/avatar.php?avatar_id=av-" + uid));
            users.add(u);
            Map<String, Object> trial = Json.o(catalog.get("trial"));
            long t = now(), days = Json.l(trial.get("days"));
            tvAccounts.add(Json.map("account_id", accId, "user_id", uid, "account_description", "My TV", "provider_logo", null,
                    "partner_driven", false, "purse", Json.map("money", 0L, "bonus", 0L), "bonus_spending", false,
                    "ipay", Json.map("status", "not_registered", "cards", new ArrayList<>()),
                    "automation", Json.map("available", false, "auto_payments", false, "preferred_card", ""),
                    "current", Json.map("mode", "SubscriptionPeriod", "packet", trial.get("packet"), "minis", new ArrayList<>(),
                            "streams", 0L, "days", days, "started", t, "actual_to", t + days * 86400, "suspense", null),
                    "next", Json.map("mode", "Subscription", "packet", trial.get("packet"), "minis", new ArrayList<>(),
                            "streams", 0L, "days", 30L),
                    "transfers", new ArrayList<>(), "achievements_reached", new LinkedHashMap<>(), "progress", new LinkedHashMap<>()));
            devices.put(accId, new ArrayList<>());
            System.err.println("[stub] registered user " + uid + " from " + provider + " account " + id.get("name"));
            return signedIn(c, u);
        }

        Map<String, Object> ipUser(String ip) {
            for (Object o : users) {
                Map<String, Object> u = Json.o(o);
                if (Boolean.TRUE.equals(u.get("ip_enter")) && Json.a(u.get("authorized_ip")).contains(ip)) return u;
            }
            return null;
        }

        static Map<String, Object> brief(Map<String, Object> u) {
            Map<String, Object> rn = Json.o(u.get("real_name"));
            return Json.map("user_id", u.get("id"), "user_name", u.get("name"),
                    "user_real_name", rn == null ? Json.map("first_name", null, "middle_name", null, "last_name", null) : rn,
                    "avatar_id", u.get("avatar_id"));
        }

        static Map<String, Object> profile(Map<String, Object> u) {
            Map<String, Object> p = new LinkedHashMap<>();
            for (String k : new String[] {"id", "name", "real_name", "unique_name", "gender", "gender_code_1", "birthday",
                    "location", "login", "phone", "email", "facebook_account", "vk_account", "google_account", "ip_enter",
                    "authorized_ip", "avatar_id"})
                p.put(k, Json.copy(u.get(k)));
            return p;
        }

        boolean uniqueFree(String name, Map<String, Object> self) {
            for (Object o : users)
                if (o != self && name != null && name.equalsIgnoreCase(Json.s(Json.o(o).get("unique_name")))) return false;
            return true;
        }

        Object link(Map<String, Object> u, String provider, String token) {
            for (Object o : socialIds) {
                Map<String, Object> s = Json.o(o);
                if (provider.equals(s.get("provider")) && s.get("token").equals(token)) {
                    for (Object other : users) {
                        Map<String, Object> l = Json.o(Json.o(other).get(provider + "_account"));
                        if (other != u && l != null && s.get("id").equals(l.get("id")))
                            throw new RpcError(2005, "AlreadyLinked", "This " + provider + " account is linked to another user");
                    }
                    u.put(provider + "_account", Json.map("id", s.get("id"), "name", s.get("name"),
                            "image_url", "https://api.profile-service.example/avatar.php?avatar_id=" + u.get("avatar_id")));
                    return true;
                }
            }
            throw new RpcError(1005, "InvalidSocialToken", "The " + provider + " token is not valid");
        }

        // ---------------------------------------------------------------- Facebook device login

        /**
         * Facebook's device login (graph.facebook.com, any API version): device/login issues a code
         * and the user code the device shows; the user confirms it on another device, which stands
         * here as the setting stub.facebook.token (the access token of that user's Facebook account,
         * a social token of accounts.json); until then device/login_status answers "pending". me
         * answers the account of a token this login issued; the app's settings and gatekeepers are
         * Facebook's defaults. Other graph addresses are unknown.
         */
        synchronized Resp facebook(Req q) throws IOException {
            Map<String, String> f = form(q);
            switch (q.path.replaceFirst("^/v[0-9.]+/", "/")) {
                case "/device/login": {
                    String code = randomHex(16), userCode = randomHex(4).toUpperCase(Locale.ROOT);
                    deviceCodes.put(code, now() + 420);
                    return Resp.json(Json.map("code", code, "user_code", userCode,
                            "verification_uri", "https://www.facebook.com/device", "expires_in", 420, "interval", 5));
                }
                case "/device/login_status": {
                    Long expires = deviceCodes.get(f.get("code"));
                    String token = System.getProperty("stub.facebook.token");
                    if (expires == null) return graphError(100, 0, "Invalid device code");
                    if (expires < now()) return graphError(31, 1349152, "The code has expired");
                    if (token == null) return graphError(31, 1349174, "User has not yet authorized your application");
                    deviceCodes.remove(f.get("code"));
                    facebookTokens.add(token);
                    return Resp.json(Json.map("access_token", token, "expires_in", 5184000));
                }
                case "/me": {
                    String token = f.get("access_token");
                    if (!facebookTokens.contains(token)) return graphError(190, 0, "Invalid OAuth access token");
                    Map<String, Object> id = Json.map("id", token, "name", token);
                    for (Object o : socialIds)
                        if ("facebook".equals(Json.o(o).get("provider")) && token.equals(Json.o(o).get("token"))) id = Json.o(o);
                    List<Object> granted = new ArrayList<>();
                    for (String perm : "public_profile,email,user_friends".split(","))
                        granted.add(Json.map("permission", perm, "status", "granted"));
                    // The fields parameter is ignored: id, name and permissions always come back,
                    // and the three permissions are always reported as granted. The Graph API
                    // returns only the fields that are asked for (id and name by default) and only
                    // the permissions that the user actually granted.
                    return Resp.json(Json.map("id", id.get("id"), "name", id.get("name"), "permissions", Json.map("data", granted)));
                }
                default:
                    String p = q.path.replaceFirst("^/v[0-9.]+/", "/");
                    // the app's settings and gatekeepers at Facebook: all defaults, none
                    if (q.method.equals("GET") && p.matches("/[^/]+")) return Resp.json(Json.map("id", p.substring(1)));
                    if (p.endsWith("/mobile_sdk_gk")) return Resp.json(Json.map("data", List.of(Json.map("gatekeepers", List.of()))));
                    return graphError(100, 0, "Unsupported " + q.method + " request");
            }
        }

        static Resp graphError(int code, int subcode, String message) {
            return Resp.json(400, Json.map("error", Json.map("message", message, "type", "OAuthException",
                    "code", code, "error_subcode", subcode)));
        }

        /** A request's parameters: the query and the body (url-encoded or multipart, may be gzipped). */
        static Map<String, String> form(Req q) throws IOException {
            Map<String, String> f = new LinkedHashMap<>(q.query);
            byte[] body = q.body;
            if (body.length > 0 && "gzip".equalsIgnoreCase(q.header("Content-Encoding")))
                body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8), type = q.header("Content-Type");
            int bi = type == null ? -1 : type.indexOf("boundary=");
            if (bi >= 0) {
                for (String part : text.split(java.util.regex.Pattern.quote("--" + type.substring(bi + 9).split(";")[0].trim()))) {
                    int n = part.indexOf("name=\""), h = part.indexOf("\r\n\r\n");
                    if (n < 0 || h < 0) continue;
                    String value = part.substring(h + 4);
                    f.put(part.substring(n + 6, part.indexOf('"', n + 6)), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
                }
            } else if (!text.isEmpty()) {
                for (String kv : text.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) f.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
                }
            }
            return f;
        }

        // ---------------------------------------------------------------- billing

        Map<String, Object> tvAccount(String id) {
            for (Object o : tvAccounts) if (Json.o(o).get("account_id").equals(id)) return Json.o(o);
            throw new RpcError(4001, "UnknownAccount", "No account '" + id + "'");
        }

        /** The TV account the signed-in user switched to last (the first one before any switch). */
        Map<String, Object> acct(Ctx c) {
            Map<String, Object> u = me(c);
            String id = selectedAccount.get(Json.s(u.get("id")));
            List<Object> mine = Json.a(u.get("tv_accounts"));
            if (id == null || !mine.contains(id)) {
                if (mine.isEmpty()) throw new RpcError(4002, "NoAccount", "This user has no TV account");
                id = Json.s(mine.get(0));
            }
            return tvAccount(id);
        }

        Map<String, Object> packet(String id) {
            for (String list : new String[] {"primary_packets", "partner_packets", "mini_packets"})
                for (Object o : Json.a(catalog.get(list))) if (Json.o(o).get("id").equals(id)) return Json.o(o);
            return null;
        }

        static Map<String, Object> packetJson(Map<String, Object> p) {
            Map<String, Object> c = Json.copy(p);
            c.remove("channel_ids");
            return c;
        }

        Map<String, Object> modeJson(Map<String, Object> m) {
            String mode = Json.s(m.get("mode"));
            Map<String, Object> pk = packetJson(packet(Json.s(m.get("packet"))));
            switch (mode) {
                case "SubscriptionPeriod": {
                    Map<String, Object> sus = Json.o(m.get("suspense"));
                    return Json.map("mode_name", mode, "mode_details", Json.map("bundle", bundleJson(m, pk),
                            "started", m.get("started"), "actual_to", m.get("actual_to"),
                            "suspense", sus == null ? null : Json.map("packet", pk, "from", sus.get("from"), "to", sus.get("to"))));
                }
                case "Subscription":
                    return Json.map("mode_name", mode, "mode_details", bundleJson(m, pk));
                case "PartnerDriven":
                    return Json.map("mode_name", mode, "mode_details", Json.map("partner_info", m.get("partner"),
                            "partner_bundle", Json.map("partner_packet", pk)));
                case "PartnerPeriod":
                    return Json.map("mode_name", mode, "mode_details", Json.map("bundle", Json.map("partner_packet", pk),
                            "started", m.get("started"), "actual_to", m.get("actual_to")));
                default:
                    return Json.map("mode_name", mode, "mode_details", Json.map("primary_packet_id", m.get("packet")));
            }
        }

        Map<String, Object> bundleJson(Map<String, Object> m, Map<String, Object> pk) {
            List<Object> minis = new ArrayList<>();
            for (Object id : Json.a(m.get("minis"))) minis.add(packetJson(packet(Json.s(id))));
            return Json.map("primary_packet", pk, "mini_packets", minis,
                    "additional", Json.map("additional_streams", m.get("streams")), "days", m.get("days"));
        }

        static long priceFor(Map<String, Object> p, long days, String what) {
            if (p.get("price_list") != null)
                for (Object o : Json.a(p.get("price_list")))
                    if (Json.l(Json.o(o).get("days")) == days) return Json.l(Json.o(o).get("price"));
            throw new RpcError(5102, "NoPrice", what + " can't be bought for " + days + " days");
        }

        /** Price of a bundle {packet, minis, streams, days} in kopecks. */
        long price(Map<String, Object> m) {
            long days = Json.l(m.get("days"));
            Map<String, Object> pk = packet(Json.s(m.get("packet")));
            long sum = priceFor(pk, days, "The packet");
            for (Object id : Json.a(m.get("minis"))) sum += priceFor(packet(Json.s(id)), days, "The mini packet");
            long streams = Json.l(m.get("streams"));
            if (streams > 0)
                sum += streams * priceFor(Json.o(Json.o(catalog.get("additional_services")).get("additional_stream")), days, "An additional stream");
            return sum;
        }

        Map<String, Object> purseStatus(Map<String, Object> a) {
            Map<String, Object> purse = Json.o(a.get("purse")), next = Json.o(a.get("next"));
            long money = Json.l(purse.get("money")), bonus = Json.l(purse.get("bonus"));
            long threshold = "Subscription".equals(next.get("mode")) ? price(next) : 0;
            long have = money + (Boolean.TRUE.equals(a.get("bonus_spending")) ? bonus : 0);
            return Json.map("balance", Json.map("money", money, "bonus", bonus), "threshold", threshold,
                    "money_lack", Math.max(0, threshold - have));
        }

        void transfer(Map<String, Object> a, int direction, String src, String dst, int unit, long amount, String color) {
            if (amount <= 0) return;
            Json.a(a.get("transfers")).add(Json.map("direction", (long) direction, "src_code", src, "dst_code", dst,
                    "unit_type", (long) unit, "amount", amount, "date", now(), "color", color));
        }

        void credit(Map<String, Object> a, long money, long bonus, String src) {
            Map<String, Object> purse = Json.o(a.get("purse"));
            purse.put("money", Json.l(purse.get("money")) + money);
            purse.put("bonus", Json.l(purse.get("bonus")) + bonus);
            transfer(a, 1, src, "purse", 1, money, null);
            transfer(a, 1, src, "bonus", 2, bonus, null);
        }

        void reach(Map<String, Object> a, String code) {
            Map<String, Object> reached = Json.o(a.get("achievements_reached"));
            if (reached.containsKey(code)) return;
            for (Object o : achievements) {
                Map<String, Object> def = Json.o(o);
                if (def.get("code").equals(code)) {
                    reached.put(code, now());
                    Map<String, Object> r = Json.o(def.get("reward_amount"));
                    credit(a, Json.l(r.get("money")), Json.l(r.get("bonus")), "achievement");
                    return;
                }
            }
            throw new RpcError(6001, "UnknownAchievement", "No achievement '" + code + "'");
        }

        Map<String, Object> prediction(Map<String, Object> a) {
            Map<String, Object> cur = Json.o(a.get("current"));
            if (!"SubscriptionPeriod".equals(cur.get("mode")) || cur.get("suspense") != null)
                return Json.map("can_start_next", false, "full_weeks_left", 0L, "recovery_amount", Json.map("money", 0L, "bonus", 0L));
            long weeks = Math.max(0, (Json.l(cur.get("actual_to")) - now()) / (7 * 86400));
            long perWeek = price(cur) * 7 / Math.max(7, Json.l(cur.get("days")));
            return Json.map("can_start_next", true, "full_weeks_left", weeks,
                    "recovery_amount", Json.map("money", weeks * perWeek, "bonus", 0L));
        }

        Object assignBundle(Map<String, Object> a, Map<String, Object> b, boolean startNow) {
            if (Boolean.TRUE.equals(a.get("partner_driven")))
                throw new RpcError(5110, "PartnerDriven", "This account's service is managed by its partner");
            String pid = Json.s(b.get("primary_packet_id"));
            Map<String, Object> pk = null;
            for (Object o : Json.a(catalog.get("primary_packets"))) if (Json.o(o).get("id").equals(pid)) pk = Json.o(o);
            if (pk == null) throw new RpcError(5101, "UnknownPacket", "No primary packet '" + pid + "'");
            List<Object> minis = new ArrayList<>();
            for (Object id : b.get("mini_packets") == null ? List.of() : Json.a(b.get("mini_packets"))) {
                if (!Json.a(pk.get("mini_filter")).contains(Json.s(id)))
                    throw new RpcError(5103, "MiniPacketNotAllowed", "Mini packet " + id + " can't go with packet " + pid);
                minis.add(Json.s(id));
            }
            Map<String, Object> add = Json.o(b.get("additional"));
            long streams = add == null ? 0 : Json.l(add.get("additional_streams"));
            long max = Json.l(Json.o(Json.o(catalog.get("additional_services")).get("additional_stream")).get("max_streams"));
            if (streams < 0 || streams > max) throw new RpcError(5104, "TooManyStreams", "At most " + max + " additional streams");
            Map<String, Object> bundle = Json.map("mode", "Subscription", "packet", pid, "minis", minis, "streams", streams,
                    "days", Json.l(b.get("days")));
            long price = price(bundle);
            if (!startNow) {
                a.put("next", bundle);
                return true;
            }
            long refund = Json.l(Json.o(prediction(a).get("recovery_amount")).get("money"));
            Map<String, Object> purse = Json.o(a.get("purse"));
            long money = Json.l(purse.get("money")) + refund, bonus = Json.l(purse.get("bonus"));
            long useBonus = Boolean.TRUE.equals(a.get("bonus_spending")) ? Math.min(bonus, price) : 0;
            if (money + useBonus < price)
                throw new RpcError(5201, "NotEnoughMoney", "The bundle costs " + price / 100.0 + ", the purse holds "
                        + (money + useBonus) / 100.0 + " (refund included)");
            transfer(a, 1, "subscription", "purse", 1, refund, null);
            purse.put("bonus", bonus - useBonus);
            purse.put("money", money - (price - useBonus));
            transfer(a, 2, "bonus", "subscription", 2, useBonus, null);
            transfer(a, 2, "purse", "subscription", 1, price - useBonus, null);
            long t = now(), days = Json.l(bundle.get("days"));
            Map<String, Object> cur = Json.copy(bundle);
            cur.put("mode", "SubscriptionPeriod");
            cur.put("started", t);
            cur.put("actual_to", t + days * 86400);
            cur.put("suspense", null);
            a.put("current", cur);
            a.put("next", bundle);
            return true;
        }

        Object suspend(Map<String, Object> a) {
            Map<String, Object> cur = Json.o(a.get("current"));
            if (!"SubscriptionPeriod".equals(cur.get("mode")))
                throw new RpcError(5401, "SuspenseUnavailable", "Only a paid period can be suspended");
            if (cur.get("suspense") != null) throw new RpcError(5402, "AlreadySuspended", "The service is suspended already");
            long t = now(), len = 14 * 86400;
            cur.put("suspense", Json.map("from", t, "to", t + len));
            cur.put("actual_to", Json.l(cur.get("actual_to")) + len);
            return true;
        }

        Object abortSuspense(Map<String, Object> a) {
            Map<String, Object> cur = Json.o(a.get("current")), sus = Json.o(cur.get("suspense"));
            if (sus == null) throw new RpcError(5403, "NotSuspended", "The service is not suspended");
            long left = Math.max(0, Json.l(sus.get("to")) - Math.max(now(), Json.l(sus.get("from"))));
            cur.put("actual_to", Json.l(cur.get("actual_to")) - left);
            cur.put("suspense", null);
            return true;
        }

        Map<String, Object> card(Map<String, Object> a, String alias) {
            for (Object o : Json.a(Json.o(a.get("ipay")).get("cards")))
                if (Json.o(o).get("card_alias").equals(alias)) return Json.o(o);
            throw new RpcError(5501, "UnknownCard", "No card '" + alias + "' on this account");
        }

        Object ipayUrl(Map<String, Object> a, String what, List<Object> p) {
            String url = "https://static.isp.example/ipay/" + what + "?account=" + enc(Json.s(a.get("account_id")))
                    + "&success=" + enc(str(p, 0)) + "&error=" + enc(str(p, 1)) + "&lang=" + enc(str(p, 2));
            return Json.map("url", url);
        }

        static String enc(String s) { return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8); }

        Object pay(Map<String, Object> a, long amount, String cardAlias) {
            if (amount <= 0) throw new RpcError(2001, "InvalidValue", "The amount must be positive");
            if (!"exists".equals(Json.o(a.get("ipay")).get("status")))
                throw new RpcError(5504, "NoCard", "Register a card first");
            card(a, cardAlias);
            String id = "pay-" + nextPayment++;
            payments.put(id, Json.map("id", id, "account_id", a.get("account_id"), "amount", amount, "card", cardAlias,
                    "status", "unpaid", "created", now()));
            System.err.println("[stub] payment " + id + " of " + amount / 100.0 + " by card " + cardAlias + ": unpaid (the stub has no bank)");
            return id;
        }

        Map<String, Object> promo(String code) {
            if (code == null) return null;
            for (Object o : promos) if (Json.s(Json.o(o).get("code")).equalsIgnoreCase(code.trim())) return Json.o(o);
            return null;
        }

        Object activateGift(Map<String, Object> a, String code) {
            Map<String, Object> promo = promo(code);
            if (promo == null) throw new RpcError(5301, "PromoNotFound", "No promo code '" + code + "'");
            if (Json.l(promo.get("expires")) < now()) throw new RpcError(5309, "PromoExpired", "The promo code has expired");
            if (Boolean.TRUE.equals(a.get("partner_driven")) && !Boolean.TRUE.equals(promo.get("partner_allowed")))
                throw new RpcError(5304, "PromoNotForPartnerAccounts", "This promo code can't be used on a partner account");
            List<Object> used = Json.a(promo.computeIfAbsent("used_by", k -> new ArrayList<>()));
            if (used.contains(a.get("account_id"))) throw new RpcError(5208, "PromoAlreadyActivated", "This account has used the code already");
            if (promo.get("uses_left") != null && Json.l(promo.get("uses_left")) <= 0)
                throw new RpcError(5208, "PromoExhausted", "The promo code has no uses left");
            if (promo.get("uses_left") != null) promo.put("uses_left", Json.l(promo.get("uses_left")) - 1);
            used.add(a.get("account_id"));
            credit(a, Json.l(promo.get("money_amount")), Json.l(promo.get("bonus_amount")), "promo");
            return true;
        }

        synchronized Resp ipayPage(Req q) {
            if (q.path.startsWith("/ipay/")) {
                String back = q.q("error") == null ? "http://error_android_app" : q.q("error");
                return Resp.html(200, "<!doctype html><html><head><meta charset=utf-8><title>Card registration</title></head><body>"
                        + "<h3>Card registration (stub)</h3><p>The stub server has no bank: cards can't be registered and "
                        + "payments stay unpaid.</p><p><a id=back href=\"" + esc(back) + "\">Back to the app</a></p></body></html>");
            }
            if (q.path.startsWith("/ipay_public_offer"))
                return Resp.html(200, "<!doctype html><html><head><meta charset=utf-8><title>Public offer</title></head><body>"
                        + "<h3>Public offer (stub)</h3><p>Placeholder text of the payment service's public offer.</p></body></html>");
            return Resp.notFound("no such page");
        }

        static String esc(String s) { return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }

        // ---------------------------------------------------------------- avatars

        synchronized Resp avatarUpload(Req q) {
            Session s = sessions.get(cookie(q, "ZMSESS"));
            Map<String, Object> u = s == null || s.userId == null ? null : user(s.userId);
            if (u == null) return Resp.bytes("text/plain", new byte[0]);
            String type = q.header("Content-Type");
            int bi = type == null ? -1 : type.indexOf("boundary=");
            if (bi < 0) return Resp.bytes("text/plain", new byte[0]);
            String boundary = "--" + type.substring(bi + 9).replace("\"", "").split(";")[0].trim();
            String body = new String(q.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || !part.substring(0, h).contains("filename=")) continue;
                String data = part.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                String id = "av-" + u.get("id") + "-" + randomHex(4);
                avatars.put(id, data.getBytes(StandardCharsets.ISO_8859_1));
                u.put("avatar_id", id);
                return Resp.bytes("text/plain; charset=utf-8", id.getBytes(StandardCharsets.UTF_8));
            }
            return Resp.bytes("text/plain", new byte[0]);
        }

        synchronized Resp avatar(Req q) {
            String id = q.q("avatar_id");
            if (id == null && q.q("user_id") != null) {
                Map<String, Object> u = user(q.q("user_id"));
                id = u == null ? null : Json.s(u.get("avatar_id"));
            }
            if (id != null && avatars.containsKey(id)) return Resp.bytes("application/octet-stream", avatars.get(id));
            return Resp.bytes("image/png", Images.png("avatar/" + id));
        }

        // ---------------------------------------------------------------- OTT key, devices

        synchronized Resp keyUpdate(Req q) throws IOException {
            Map<String, Object> b;
            try { b = Json.o(Json.parse(q.bodyText())); }
            catch (RuntimeException e) { return Resp.json(Json.map("status", false, "error", "bad request: " + e.getMessage())); }
            Token t = tvTokens.get(Json.s(b.get("auth_token")));
            if (t == null) return Resp.json(Json.map("status", false, "error", "invalid auth_token"));
            if (t.expires < now()) return Resp.json(Json.map("status", false, "error", "auth_token expired"));
            String appDevice = Json.s(b.get("device_id"));
            if (appDevice == null || appDevice.isEmpty()) return Resp.json(Json.map("status", false, "error", "no device_id"));
            List<Object> devs = Json.a(devices.computeIfAbsent(t.accountId, k -> new ArrayList<>()));
            Map<String, Object> dev = null;
            for (Object o : devs) if (appDevice.equals(Json.o(o).get("app_device_id"))) dev = Json.o(o);
            if (dev == null) {
                String name = (Json.s(b.get("device_brand")) + " " + Json.s(b.get("device_model"))).replace("null", "").trim();
                dev = Json.map("device_id", nextDeviceId++, "app_device_id", appDevice, "ipaddr", q.ip, "create_time", now(),
                        "type", "android", "pinned", false, "has_pincode", false, "pincode", null, "child_ctrl", false,
                        "name", name.isEmpty() ? "Android device" : name, "time_block", null, "state", null);
                devs.add(dev);
            }
            Key old = keys.get(Json.s(b.get("key")));
            long devId = Json.l(dev.get("device_id"));
            if (old != null && old.accountId.equals(t.accountId) && old.deviceId == devId)
                return Resp.json(Json.map("status", true, "result", Json.map("key", old.key)));
            Key k = new Key("k" + randomHex(16), t.userId, t.accountId, devId, appDevice);
            if (old != null && old.accountId.equals(t.accountId)) k.favs.addAll(old.favs);
            else for (Object c : channels().values())   // a new key starts with the data file's "fav" flags
                if (Boolean.TRUE.equals(Json.o(c).get("fav"))) k.favs.add(Json.l(Json.o(c).get("id")));
            keys.put(k.key, k);
            return Resp.json(Json.map("status", true, "result", Json.map("key", k.key)));
        }

        synchronized Resp deviceInfo(Req q) {
            Map<String, Object> b = Json.o(Json.parse(q.bodyText()));
            Key k = keys.get(Json.s(b.get("key")));
            if (k == null) return Resp.json(Json.map("status", false, "error", "invalid key", "refresh_fcm", false));
            deviceInfos.put(k.key, b);
            return Resp.json(Json.map("status", true, "refresh_fcm", false));
        }

        Map<String, Object> device(Key k, long id) {
            for (Object o : Json.a(devices.get(k.accountId))) if (Json.l(Json.o(o).get("device_id")) == id) return Json.o(o);
            return null;
        }

        static Map<String, Object> deviceJson(Map<String, Object> d, boolean current) {
            return Json.map("device_id", d.get("device_id"), "current_device", current, "ipaddr", d.get("ipaddr"),
                    "create_time", d.get("create_time"), "type", d.get("type"), "pinned", d.get("pinned"),
                    "has_pincode", d.get("has_pincode"), "child_ctrl", d.get("child_ctrl"), "name", d.get("name"),
                    "time_block", Json.copy(d.get("time_block")));
        }

        synchronized Resp devicesApi(Req q) throws IOException {
            Map<String, Object> b = Json.o(Json.parse(q.bodyText()));
            String method = Json.s(b.get("method"));
            Map<String, Object> data = b.get("data") == null ? Map.of() : Json.o(b.get("data"));
            Key k = keys.get(Json.s(data.get("key")));
            if (k == null) return Resp.json(Json.map("ok", false, "error", "invalid key"));
            List<Object> devs = Json.a(devices.get(k.accountId));
            if ("GetList".equals(method) || "GetDevices".equals(method)) {
                List<Object> out = new ArrayList<>();
                for (Object o : devs) out.add(deviceJson(Json.o(o), Json.l(Json.o(o).get("device_id")) == k.deviceId));
                return Resp.json(out);
            }
            if ("GetDeviceState".equals(method)) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Object o : devs) {
                    Map<String, Object> d = Json.o(o), s = Json.o(d.get("state"));
                    if (s == null) continue;
                    long ch = Json.l(s.get("channel_id"));
                    out.put(String.valueOf(d.get("device_id")), Json.map("time", s.get("time"), "channel_id", ch,
                            "name", channelTitle(ch), "title", programmeTitle(ch, Json.l(s.get("time")))));
                }
                return Resp.json(out);
            }
            Map<String, Object> d = data.get("device_id") == null ? null : device(k, Json.l(data.get("device_id")));
            if (d == null) return Resp.json(Json.map("ok", false, "error", "unknown device"));
            long id = Json.l(d.get("device_id"));
            switch (method == null ? "" : method) {
                case "GetDeviceViews": return Resp.json(views(k, id));
                case "CheckPinCode": {
                    boolean valid = Boolean.TRUE.equals(d.get("has_pincode")) && Json.s(data.get("pincode")) != null
                            && Json.s(data.get("pincode")).equals(d.get("pincode"));
                    return Resp.json(Json.map("valid", valid));
                }
                case "SetPinCode": {
                    String pin = Json.s(data.get("pincode"));
                    if (pin == null || !pin.matches("\\d{4}")) return Resp.json(Json.map("ok", false, "error", "the PIN must be 4 digits"));
                    d.put("pincode", pin);
                    d.put("has_pincode", true);
                    return Resp.json(Json.map("ok", true));
                }
                case "Rename": {
                    String name = Json.s(data.get("name"));
                    if (name == null || name.trim().isEmpty()) return Resp.json(Json.map("ok", false, "error", "empty name"));
                    d.put("name", name.trim());
                    return Resp.json(Json.map("ok", true));
                }
                case "SetPin": d.put("pinned", true); return Resp.json(Json.map("ok", true));
                case "UnPin": d.put("pinned", false); return Resp.json(Json.map("ok", true));
                case "SetChildControl": d.put("child_ctrl", Boolean.TRUE.equals(data.get("state"))); return Resp.json(Json.map("ok", true));
                case "SetTimeBlock":
                    d.put("time_block", Json.map("days", Json.l(data.get("days")), "from", data.get("from"), "to", data.get("to")));
                    return Resp.json(Json.map("ok", true));
                case "Delete": {
                    if (id == k.deviceId) return Resp.json(Json.map("ok", false, "error", "the current device can't be deleted"));
                    devs.remove(d);
                    for (Key other : new ArrayList<>(keys.values()))
                        if (other.accountId.equals(k.accountId) && other.deviceId == id) {
                            keys.remove(other.key);
                            for (WebSocket ws : sockets.getOrDefault(other.key, Set.of())) ws.sendClose(4002, "device deleted");
                        }
                    return Resp.json(Json.map("ok", true));
                }
                default:
                    return Resp.json(Json.map("ok", false, "error", "unknown method " + method));
            }
        }

        /** Viewing statistics: generated per device for the last 7 days (slot = quarter hour, [slot, channel]). */
        List<Object> views(Key k, long deviceId) throws IOException {
            List<Long> chans = new ArrayList<>(channelIds());
            if (chans.isEmpty()) chans.add(101L);
            List<Object> out = new ArrayList<>();
            long today = now() / 86400 * 86400;
            for (int day = 6; day >= 0; day--) {
                List<Object> list = new ArrayList<>();
                long seed = deviceId * 31 + (today / 86400 - day);
                int len = (int) (4 + Math.floorMod(seed, 9));
                for (int i = 0; i < len; i++)
                    list.add(List.of(76L + i, chans.get((int) Math.floorMod(seed + i / 3, chans.size()))));
                out.add(Json.map("date", today - day * 86400L, "list", list));
            }
            return out;
        }

        // ---------------------------------------------------------------- OTT data and friends

        Object ottFile(String name) throws IOException {
            Path f = dir.resolve("ott").resolve(name);
            return Files.exists(f) ? Json.parse(Files.readString(f, StandardCharsets.UTF_8)) : null;
        }

        Map<String, Object> channels() throws IOException {
            Map<String, Object> list = Json.o(ottFile("getList.json"));
            return list == null || list.get("list") == null ? new LinkedHashMap<>() : Json.o(list.get("list"));
        }

        Set<Long> channelIds() throws IOException {
            Set<Long> ids = new TreeSet<>();
            for (Object c : channels().values()) ids.add(Json.l(Json.o(c).get("id")));
            return ids;
        }

        String channelTitle(long id) throws IOException {
            Map<String, Object> c = Json.o(channels().get(String.valueOf(id)));
            return c == null ? "Channel " + id : Json.s(c.get("title"));
        }

        String programmeTitle(long channel, long time) throws IOException {
            Map<String, Object> epg = Json.o(ottFile("epg_data.json"));
            Map<String, Object> data = epg == null ? null : Json.o(epg.get("data"));
            Object progs = data == null ? null : data.get(String.valueOf(channel));
            if (progs != null)
                for (Object o : Json.a(progs)) {
                    Map<String, Object> pr = Json.o(o);
                    if (Json.l(pr.get("start")) <= time && time < Json.l(pr.get("stop"))) return Json.s(pr.get("title"));
                }
            return "";
        }

        /**
         * The OTT data hosts serve data/ott/&lt;path with '/' as '_'&gt;.json (epg/meta -> epg_meta.json,
         * getList -> getList.json, settings, sort ...). getList (and auth) need a key that the key
         * update issued; the answer then carries that key's own device.
         */
        synchronized Resp ott(Req q) throws IOException {
            String p = q.path.replaceAll("^/+|/+$", "");
            if (p.equals("auth")) p = "getList";
            if (p.isEmpty() || p.contains("..")) return Resp.notFound("no such address " + q.host + q.path);
            String name = p.replace('/', '_') + ".json";
            Path f = dir.resolve("ott").resolve(name);
            if (!Files.exists(f)) return Resp.notFound("no OTT data file data/ott/" + name + " yet");
            String text = Files.readString(f, StandardCharsets.UTF_8);
            if (!p.equals("getList")) return Resp.bytes("application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            Key k = keys.get(q.q("key"));
            if (k == null) return Resp.json(403, Json.map("status", false, "error", "invalid key"));
            Map<String, Object> list = Json.o(Json.parse(text));
            Map<String, Object> dev = device(k, k.deviceId);
            if (dev != null) list.put("device", deviceJson(dev, true));
            if (list.get("list") instanceof Map)
                for (Object c : Json.o(list.get("list")).values())
                    if (c instanceof Map) Json.o(c).put("fav", k.favs.contains(Json.l(Json.o(c).get("id"))));
            return Resp.json(list);
        }

        /**
         * A channel's stream: /{id}/index.m3u8 (with a key the key update issued) is an HLS media
         * playlist of 30 two-second segments /{id}/{n}.mp3, each the data file stream/silence.mp3
         * (MPEG audio, silence). The app loops it from the start when it ends.
         */
        synchronized Resp stream(Req q) throws IOException {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/(\\d+)/(index\\.m3u8|\\d+\\.mp3)").matcher(q.path);
            if (!m.matches()) return Resp.notFound("no such stream " + q.host + q.path);
            if (m.group(2).endsWith(".mp3")) return Resp.bytes("audio/mpeg", Files.readAllBytes(dir.resolve("stream").resolve("silence.mp3")));
            if (keys.get(q.q("key")) == null) return Resp.json(403, Json.map("status", false, "error", "invalid key"));
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 30; i++) m3u8.append("#EXTINF:2.011,\n").append(i).append(".mp3\n");
            return Resp.bytes("application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        }

        synchronized Resp fav(Req q) throws IOException {
            Key k = keys.get(q.q("key"));
            if (k == null) return Resp.json(Json.map("status", false, "error", "invalid key"));
            String action = q.q("action");
            if (action == null) return Resp.json(Json.map("status", true, "list", new ArrayList<>(k.favs)));
            long ch;
            try { ch = Long.parseLong(q.q("channel")); }
            catch (RuntimeException e) { return Resp.json(Json.map("status", false, "error", "bad channel")); }
            if (action.equals("add")) k.favs.add(ch);
            else if (action.equals("remove")) k.favs.remove(ch);
            else return Resp.json(Json.map("status", false, "error", "action must be add or remove"));
            return Resp.json(Json.map("status", true, "channel", ch, "fav", k.favs.contains(ch)));
        }

        synchronized Resp getReaction(Req q) {
            Key k = keys.get(q.q("key"));
            if (k == null) return Resp.json(Json.map("status", false, "error", "invalid key"));
            long ch = parseLong(q.q("channel"), -1);
            return Resp.json(Json.map("status", true, "channel", ch, "action", k.reactions.getOrDefault(ch, 0L)));
        }

        synchronized Resp reaction(Req q) {
            Key k = keys.get(q.q("key"));
            if (k == null) return Resp.json(Json.map("status", false, "error", "invalid key"));
            long ch = parseLong(q.q("channel"), -1), type = parseLong(q.q("type"), -1);
            if (ch < 0 || type < 0) return Resp.json(Json.map("status", false, "error", "need channel and type"));
            k.reactions.put(ch, type);
            return Resp.json(Json.map("status", true));
        }

        synchronized Resp setAchieve(Req q) {
            Key k = keys.get(q.q("key"));
            if (k == null) return Resp.json(Json.map("status", false, "error", "invalid key"));
            try {
                reach(tvAccount(k.accountId), q.q("code"));
            } catch (RpcError e) {
                return Resp.json(Json.map("status", false, "error", e.getMessage()));
            }
            return Resp.json(Json.map("status", true));
        }

        static long parseLong(String s, long dflt) {
            try { return Long.parseLong(s); } catch (RuntimeException e) { return dflt; }
        }

        synchronized Resp votes(Req q) {
            String what = q.path.substring("/api/vote/".length());
            if (what.equals("list")) {
                List<Object> out = new ArrayList<>();
                for (Object o : votes) {
                    Map<String, Object> v = Json.copy(Json.o(o));
                    v.remove("items");
                    v.remove("cooldown_seconds");
                    out.add(v);
                }
                return Resp.json(out);
            }
            Map<String, Object> vote = null;
            for (Object o : votes) if (Json.o(o).get("code").equals(q.q("code"))) vote = Json.o(o);
            if (vote == null) return Resp.json(Json.map("status", false, "error", "unknown vote"));
            Key k = keys.get(q.q("key"));
            if (k == null) return Resp.json(Json.map("status", false, "error", "invalid key"));
            Set<Long> mine = k.votes.computeIfAbsent(Json.s(vote.get("code")), c -> new LinkedHashSet<>());
            if (what.equals("items")) {
                List<Object> out = new ArrayList<>();
                for (Object o : Json.a(vote.get("items"))) {
                    Map<String, Object> it = Json.o(o);
                    long id = Json.l(it.get("id"));
                    out.add(Json.map("id", id, "title", it.get("title"), "text", it.get("text"), "vote", mine.contains(id),
                            "value", it.get("value")));
                }
                return Resp.json(Json.map("status", true, "list", out));
            }
            if (what.equals("push")) {
                long t = now();
                if (t < Json.l(vote.get("start")) || t >= Json.l(vote.get("stop")))
                    return Resp.json(Json.map("status", false, "error", "the vote is closed"));
                long until = k.voteExpire.getOrDefault(Json.s(vote.get("code")), 0L);
                if (until > t) return Resp.json(Json.map("status", false, "error", "vote again later", "expire", until - t));
                Set<Long> chosen = new LinkedHashSet<>();
                for (String s : (q.q("items") == null ? "" : q.q("items")).split(","))
                    if (!s.trim().isEmpty()) chosen.add(parseLong(s.trim(), -1));
                if (!Boolean.TRUE.equals(vote.get("multi")) && chosen.size() > 1)
                    return Resp.json(Json.map("status", false, "error", "only one item may be chosen"));
                for (Object o : Json.a(vote.get("items"))) {
                    Map<String, Object> it = Json.o(o);
                    long id = Json.l(it.get("id"));
                    boolean was = mine.contains(id), now = chosen.contains(id);
                    if (was != now) it.put("value", Json.l(it.get("value")) + (now ? 1 : -1));
                }
                mine.clear();
                mine.addAll(chosen);
                long cool = Json.l(vote.get("cooldown_seconds"));
                k.voteExpire.put(Json.s(vote.get("code")), t + cool);
                return Resp.json(Json.map("status", true, "expire", cool));
            }
            return Resp.notFound("no such vote address");
        }

        synchronized Resp appVersions() {
            Map<String, Object> v = Json.copy(appVersions);
            v.remove("_about");
            v.remove("apk_last_modified");
            // -Dstub.release=<version code>: a newer release is offered (read on each request)
            String release = System.getProperty("stub.release");
            if (release != null) v.put("production", Long.parseLong(release.trim()));
            return Resp.json(v);
        }

        synchronized Resp apk(Req q) {
            Resp r = Resp.bytes("application/vnd.android.package-archive",
                    "stub: no APK is served; only the Last-Modified date of the release is real".getBytes(StandardCharsets.UTF_8));
            r.headers.put("Last-Modified", Json.s(appVersions.get("apk_last_modified")));
            return r;
        }

        /** The channel catalogue of the services screen, from data/ott/getList.json and catalog.json. */
        synchronized Resp channelsCatalog() throws IOException {
            Map<String, Object> gl = Json.o(ottFile("getList.json"));
            if (gl == null) return Resp.notFound("no OTT data file data/ott/getList.json yet");
            Map<String, Object> chans = new LinkedHashMap<>();
            List<Object> ids = new ArrayList<>();
            Map<Long, Boolean> hd = new HashMap<>();
            for (Object o : Json.o(gl.get("list")).values()) {
                Map<String, Object> c = Json.o(o);
                long id = Json.l(c.get("id"));
                boolean isHd = "hd".equalsIgnoreCase(formatName(gl, Json.l(c.get("format"))));
                hd.put(id, isHd);
                ids.add(id);
                chans.put(String.valueOf(id), Json.map("title", c.get("title"), "format", c.get("format"), "hd", isHd));
            }
            List<Object> formats = new ArrayList<>();
            for (Object o : Json.a(gl.get("formats"))) formats.add(Json.map("id", Json.o(o).get("id"), "name", Json.o(o).get("name")));
            Map<String, Object> packs = new LinkedHashMap<>();
            for (String l : new String[] {"primary_packets", "partner_packets", "mini_packets"})
                for (Object o : Json.a(catalog.get(l))) {
                    Map<String, Object> p = Json.o(o);
                    Map<String, Object> set = Json.o(p.containsKey("packet_kit") ? Json.o(p.get("packet_kit")).get("channel_set") : p.get("channel_set"));
                    List<Object> list = new ArrayList<>();
                    long hdCount = 0;
                    for (Object id : Json.a(p.get("channel_ids"))) {
                        if (!hd.containsKey(Json.l(id))) continue;
                        boolean h = hd.get(Json.l(id));
                        if (h) hdCount++;
                        list.add(Json.map("id", Json.l(id), "hd", h));
                    }
                    packs.put(Json.s(set.get("code")), Json.map("list", list, "hd", hdCount));
                }
            return Resp.json(Json.map("list", ids, "formats", formats, "channels", chans, "packs", packs));
        }

        static String formatName(Map<String, Object> gl, long id) {
            for (Object o : Json.a(gl.get("formats"))) if (Json.l(Json.o(o).get("id")) == id) return Json.s(Json.o(o).get("name"));
            return "";
        }

        synchronized Resp channelMeta(Req q) throws IOException {
            long id = parseLong(q.q("id"), -1);
            Map<String, Object> c = Json.o(channels().get(String.valueOf(id)));
            if (c == null) return Resp.notFound("no channel " + id);
            return Resp.json(Json.map("id", id, "title", c.get("title"), "programme", programmeTitle(id, now())));
        }

        /** Trends for the Android TV home screen, from sort.json "trends" and getList.json. */
        synchronized Resp trendsByFormat() throws IOException {
            Map<String, Object> gl = Json.o(ottFile("getList.json")), sort = Json.o(ottFile("sort.json"));
            if (gl == null || sort == null) return Resp.notFound("no OTT data files yet");
            List<Object> items = new ArrayList<>();
            String live = null;
            for (Object id : Json.a(sort.get("trends"))) {
                Map<String, Object> c = Json.o(channels().get(String.valueOf(Json.l(id))));
                if (c == null) continue;
                // "live": the stream the preview input (PreviewVideoInputService) plays, the first
                // trend's, less the ".m3u8" that the app appends
                if (live == null) live = Json.s(c.get("url")).replaceFirst("\\.m3u8$", "");
                items.add(Json.map("id", c.get("id"), "title", c.get("title"),
                        "programme", programmeTitle(Json.l(id), now())));
            }
            // the app (SyncChannelJobService) reads all but the last entry of each list: both end
            // with an end marker
            items.add(Json.map());
            return Resp.json(Json.map("live", live, "images", "https://cache.tvapp.example/charts/",
                    "list", List.of(Json.map("id", 1L, "name", "trends", "list", items), Json.map())));
        }

        synchronized Resp trendList() throws IOException {
            Map<String, Object> sort = Json.o(ottFile("sort.json"));
            if (sort == null) return Resp.notFound("no OTT data file data/ott/sort.json yet");
            List<Object> out = new ArrayList<>();
            for (Object id : Json.a(sort.get("trends"))) {
                long ch = Json.l(id);
                if (!channels().containsKey(String.valueOf(ch))) continue;
                out.add(Json.map("channel_id", ch, "channel", channelTitle(ch), "title", programmeTitle(ch, now()),
                        "img", "https://cache.tvapp.example/charts/" + ch + ".png"));
            }
            return Resp.json(out);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Generated images (channel thumbnails, logos, avatars, achievement art)
    // ------------------------------------------------------------------------------------------

    static final class Images {
        static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

        static Color color(String seed) {
            int h = seed.hashCode();
            return Color.getHSBColor((h & 0xffff) / 65535f, 0.45f, 0.75f);
        }

        static byte[] png(String seed) {
            return CACHE.computeIfAbsent(seed, s -> {
                BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(color(s));
                g.fillRect(0, 0, 96, 96);
                g.setColor(new Color(255, 255, 255, 90));
                g.fillOval(24, 24, 48, 48);
                g.dispose();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try { ImageIO.write(img, "png", b); } catch (IOException e) { throw new IllegalStateException(e); }
                return b.toByteArray();
            });
        }

        static byte[] svg(String seed) {
            Color c = color(seed);
            String hex = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
            return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\" viewBox=\"0 0 64 64\">"
                    + "<rect width=\"64\" height=\"64\" rx=\"12\" fill=\"" + hex + "\"/>"
                    + "<circle cx=\"32\" cy=\"32\" r=\"16\" fill=\"#ffffff\" fill-opacity=\"0.4\"/></svg>").getBytes(StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------------------------------
    // JSON (objects are LinkedHashMap, arrays ArrayList, numbers Long or Double, null is null)
    // ------------------------------------------------------------------------------------------

    static final class Json {
        @SuppressWarnings("unchecked")
        static Map<String, Object> o(Object v) { return (Map<String, Object>) v; }

        @SuppressWarnings("unchecked")
        static List<Object> a(Object v) { return (List<Object>) v; }

        static String s(Object v) { return v == null ? null : v instanceof String ? (String) v : write(v); }

        static long l(Object v) {
            if (v == null) return 0;
            if (v instanceof Number) return ((Number) v).longValue();
            if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
            return Long.parseLong(v.toString().trim());
        }

        static Map<String, Object> map(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] instanceof Integer ? (long) (int) (Integer) kv[i + 1] : kv[i + 1]);
            return m;
        }

        @SuppressWarnings("unchecked")
        static <T> T copy(T v) {
            if (v instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                o(v).forEach((k, x) -> m.put(k, copy(x)));
                return (T) m;
            }
            if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object x : a(v)) l.add(copy(x));
                return (T) l;
            }
            return v;
        }

        static Object parse(String text) {
            P p = new P(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("trailing text");
            return v;
        }

        private static final class P {
            final String s;
            int i;

            P(String s) { this.s = s; }

            IllegalArgumentException err(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

            void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

            Object value() {
                ws();
                if (i >= s.length()) throw err("unexpected end");
                char c = s.charAt(i);
                if (c == '{') {
                    i++;
                    Map<String, Object> m = new LinkedHashMap<>();
                    ws();
                    if (s.charAt(i) == '}') { i++; return m; }
                    while (true) {
                        ws();
                        if (s.charAt(i) != '"') throw err("expected a key");
                        String k = string();
                        ws();
                        if (s.charAt(i++) != ':') throw err("expected ':'");
                        m.put(k, value());
                        ws();
                        char d = s.charAt(i++);
                        if (d == '}') return m;
                        if (d != ',') throw err("expected ',' or '}'");
                    }
                }
                if (c == '[') {
                    i++;
                    List<Object> l = new ArrayList<>();
                    ws();
                    if (s.charAt(i) == ']') { i++; return l; }
                    while (true) {
                        l.add(value());
                        ws();
                        char d = s.charAt(i++);
                        if (d == ']') return l;
                        if (d != ',') throw err("expected ',' or ']'");
                    }
                }
                if (c == '"') return string();
                if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
                if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
                if (s.startsWith("null", i)) { i += 4; return null; }
                int st = i;
                while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                String num = s.substring(st, i);
                if (num.isEmpty()) throw err("unexpected '" + c + "'");
                if (num.matches("-?\\d+") && num.length() < 19) return Long.parseLong(num);
                return Double.parseDouble(num);
            }

            String string() {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    char c = s.charAt(i++);
                    if (c == '"') return b.toString();
                    if (c != '\\') { b.append(c); continue; }
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String) quote(b, (String) v);
            else if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
                else b.append(d);
            } else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : o(v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, e.getKey());
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Iterable) {
                b.append('[');
                boolean first = true;
                for (Object x : (Iterable<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, x);
                }
                b.append(']');
            } else quote(b, v.toString());
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
