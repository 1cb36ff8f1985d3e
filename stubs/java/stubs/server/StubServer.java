// Replacement for the servers the code names and that can't be had here (not part of the product):
// the feedback API (https://api.vendor.example/v2: /auth, /feedback), the feedback CDN
// (https://cdn.vendor.example/apps/<appId>/...) and the cloud rule config hosts
// (https://cdn.config-host.example/..., https://test.config-host.example/...).
// One HTTPS server on <stub.ip, default 127.0.0.1>:443 serves GET <host>/<path> from the data folder
// (-Dstub.data, a folder per host name), checks app id and secret against <data>/apps.properties and
// keeps the posted feedback. The JVM reaches it under the code's names through -Djdk.net.hosts.file and
// trusts its certificate (-Dstub.keystore) through -Djavax.net.ssl.trustStore; see pom.xml and README.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTPS requests for tests from one server per JVM. start binds it once. handle logs each
 * request, sends POST /v2/auth and /v2/feedback to the app and token checks, and sends every GET
 * to a put override or to a file under the host's data folder. The other statics read or clear the
 * shared state.
 */
public final class StubServer {
    private static final String PASSWORD = "changeit";

    private StubServer() {
    }

    /**
     * The server's state is kept in the JVM's system properties, as plain java.util objects, so that
     * every class loader of the test run (Robolectric has its own) sees the one running server.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties()
                .computeIfAbsent("stubs.server.state", k -> new ConcurrentHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static <T> T slot(String name, java.util.function.Supplier<T> create) {
        return (T) state().computeIfAbsent(name, k -> create.get());
    }

    /** Bodies posted to /v2/feedback with a valid token, oldest first. */
    public static List<String> feedbacks() {
        return slot("feedbacks", CopyOnWriteArrayList::new);
    }

    /** Every request as "METHOD host/path", oldest first. */
    public static List<String> requests() {
        return slot("requests", CopyOnWriteArrayList::new);
    }

    /** Serves bytes at https://host/path instead of the data folder; null content answers 404. */
    public static void put(String host, String path, byte[] content) {
        Map<String, byte[]> overrides = slot("overrides", ConcurrentHashMap::new);
        // Null is kept as an empty array and flagged in missing, so file answers 404 for it
        // instead of reading the data folder.
        overrides.put(host + path, content == null ? new byte[0] : content);
        Map<String, Boolean> missing = slot("missing", ConcurrentHashMap::new);
        if (content == null) missing.put(host + path, true); else missing.remove(host + path);
    }

    /** Drops what put, the requests and the feedback lists hold. */
    public static void reset() {
        ((Map<?, ?>) slot("overrides", ConcurrentHashMap::new)).clear();
        ((Map<?, ?>) slot("missing", ConcurrentHashMap::new)).clear();
        requests().clear();
        feedbacks().clear();
    }

    /** Starts the server once for the JVM; later calls do nothing. */
    public static synchronized void start() {
        if (state().containsKey("server")) return;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            String ip = System.getProperty("stub.ip", "127.0.0.1");
            HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            state().put("server", server);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            // Strips a trailing port, so a Host header of host:443 matches the data folder named
            // host.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            requests().add(method + " " + host + path);
            byte[] body = readAll(exchange.getRequestBody());
            if ("POST".equals(method) && path.equals("/v2/auth")) {
                auth(exchange, new String(body, StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && path.equals("/v2/feedback")) {
                feedback(exchange, new String(body, StandardCharsets.UTF_8));
            } else if ("GET".equals(method)) {
                file(exchange, host, path);
            } else {
                send(exchange, 405, "{\"error\":{\"status\":405,\"message\":\"method not allowed\"}}");
            }
        } finally {
            exchange.close();
        }
    }

    private static void auth(HttpExchange exchange, String body) throws IOException {
        String appId = field(body, "app_id");
        String secret = field(body, "app_secret");
        Properties apps = new Properties();
        Path file = Paths.get(System.getProperty("stub.data"), "apps.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                apps.load(in);
            }
        }
        // An unknown id or an absent apps.properties file gives null from getProperty, so the
        // request is refused.
        if (appId == null || secret == null || !secret.equals(apps.getProperty(appId))) {
            send(exchange, 401, "{\"error\":{\"status\":401,\"message\":\"invalid app id or secret\"}}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens never expire, and reset leaves them, so one token keeps working across resets.
        Map<String, String> tokens = slot("tokens", ConcurrentHashMap::new);
        tokens.put(token, appId);
        send(exchange, 200, "{\"data\":{\"access_token\":\"" + token + "\"}}");
    }

    private static void feedback(HttpExchange exchange, String body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> tokens = slot("tokens", ConcurrentHashMap::new);
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.containsKey(authorization.substring("Bearer ".length()))) {
            send(exchange, 401, "{\"error\":{\"status\":401,\"message\":\"invalid token\"}}");
            return;
        }
        feedbacks().add(body);
        send(exchange, 200, "{\"data\":{\"id\":" + feedbacks().size() + "}}");
    }

    private static void file(HttpExchange exchange, String host, String path) throws IOException {
        Map<String, Boolean> missing = slot("missing", ConcurrentHashMap::new);
        Map<String, byte[]> overrides = slot("overrides", ConcurrentHashMap::new);
        byte[] content = missing.containsKey(host + path) ? null : overrides.get(host + path);
        if (content == null && !missing.containsKey(host + path)) {
            Path root = Paths.get(System.getProperty("stub.data"), host).normalize();
            // After normalize, startsWith keeps paths with .. segments inside the host folder; any
            // others answer 404.
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) content = Files.readAllBytes(file);
        }
        if (content == null) {
            send(exchange, 404, "{\"error\":{\"status\":404,\"message\":\"not found\"}}");
            return;
        }
        // A length of -1 tells HttpExchange that no body follows, which an empty override needs; 0
        // would mean chunked.
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server by hand: see README. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on " + System.getProperty("stub.ip", "127.0.0.1") + ":443");
        Thread.currentThread().join();
    }
}
