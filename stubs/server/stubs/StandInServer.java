package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stand-in for the servers the app calls, serving HTTPS on 127.0.0.1:443 for their host names.
 * Surefire starts it as a JUnit run listener, so every Maven run (the tests and the launcher) has
 * it; the JVM settings in the pom point the host names at this machine (hosts file) and trust its
 * key store, which is made here at run time with the JDK's keytool.
 * <ul>
 * <li>api.salon-academy.example: form POST with {@code action}. {@code verify} is the licence
 * check and always refuses; {@code sync} keeps the posted {@code data} under the posted
 * {@code code}; {@code download} hands back what was kept for that code, or refuses.</li>
 * <li>webapi.salon-academy.example/api/seat-time/begin|action|end: JSON POST; begin opens a
 * session, action records the actions of an open session, end closes it; unknown keys are
 * refused.</li>
 * <li>play.google.com: the store page, naming the version given by the setting
 * {@code stub.store.version} (default 2.0).</li>
 * <li>media.salon-academy.example: the files under stubs/media, with an exact Content-Length.</li>
 * </ul>
 */
public class StandInServer extends RunListener {

    static final String PASSWORD = "stand-in";
    static final String[] HOSTS = {"api.salon-academy.example", "webapi.salon-academy.example",
        "media.salon-academy.example", "play.google.com"};
    private static HttpsServer server;

    private final Gson gson = new Gson();
    private final Map<String, String> backups = new ConcurrentHashMap<>();
    private final Map<String, Integer> studentIds = new ConcurrentHashMap<>();
    /** Open sessions by key, with the number of actions each has recorded. */
    private final Map<String, Integer> openSessions = new ConcurrentHashMap<>();

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Path dir = Paths.get("target", "stubs");
        Files.createDirectories(dir);
        Files.write(dir.resolve("hosts"), ("127.0.0.1 " + String.join(" ", HOSTS) + "\n").getBytes(StandardCharsets.UTF_8));
        Path store = dir.resolve("stand-in.p12");
        if (!Files.exists(store)) {
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) {
                san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
            }
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + store);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Initialises the JDK's TLS classes now, before Robolectric puts Conscrypt first among the
        // security providers (the JDK's named groups cannot be set up through Conscrypt).
        tls.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new StandInServer()::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (System.getProperty("stub.sign.in.page") != null && host.endsWith("api.salon-academy.example")) {
            // A network's sign-in page answering in place of the app's servers (set by a test).
            answer(exchange, 200, "text/html", "<html><body>Sign in to use this network.</body></html>");
            return;
        }
        switch (host) {
            case "api.salon-academy.example":
                answer(exchange, 200, "application/json", api(form(body)));
                break;
            case "webapi.salon-academy.example":
                seatTime(exchange, path, body);
                break;
            case "play.google.com":
                String version = System.getProperty("stub.store.version", "2.0");
                answer(exchange, 200, "text/html", "<html><body><div itemprop=\"softwareVersion\"> " + version + " </div></body></html>");
                break;
            case "media.salon-academy.example":
                Path file = Paths.get("stubs", "media").resolve(path.substring(1)).normalize();
                if (file.startsWith(Paths.get("stubs", "media")) && Files.isRegularFile(file)) {
                    answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, "text/plain", "not found");
                }
                break;
            default:
                answer(exchange, 404, "text/plain", "unknown host " + host);
        }
    }

    /** The URL-encoded fields of a form body. */
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private String api(Map<String, String> fields) {
        String code = fields.getOrDefault("code", "");
        switch (fields.getOrDefault("action", "")) {
            case "verify":
                return reply(403, "message", "This licence code could not be verified.");
            case "sync":
                if (code.isEmpty() || !fields.containsKey("data")) {
                    return reply(400, "message", "A backup needs a licence code and data.");
                }
                backups.put(code, fields.get("data"));
                return reply(200, null, null);
            case "download":
                String kept = backups.get(code);
                return kept == null ? reply(404, "message", "No backup was found for this licence code.") : reply(200, "data", kept);
            default:
                return reply(400, "message", "Unknown action.");
        }
    }

    private String reply(int code, String key, String value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        if (key != null) {
            reply.put(key, value);
        }
        return gson.toJson(reply);
    }

    private void seatTime(HttpExchange exchange, String path, String body) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            answer(exchange, 400, "application/json", "{\"status\":\"invalid\",\"message\":\"The body is not JSON.\"}");
            return;
        }
        JsonObject reply = new JsonObject();
        if (path.endsWith("/begin")) {
            String appCode = request.has("appCode") ? request.get("appCode").getAsString() : "";
            if (appCode.isEmpty()) {
                reply.addProperty("status", "invalid");
                reply.addProperty("message", "A session needs an app code.");
                answer(exchange, 400, "application/json", reply.toString());
                return;
            }
            String key = UUID.randomUUID().toString();
            openSessions.put(key, 0);
            reply.addProperty("sessionKey", key);
            reply.addProperty("studentId", studentIds.computeIfAbsent(appCode, c -> studentIds.size() + 1));
            reply.addProperty("status", "active");
            answer(exchange, 200, "application/json", reply.toString());
            return;
        }
        String key = request.has("sessionKey") ? request.get("sessionKey").getAsString() : "";
        if (!openSessions.containsKey(key) || !(path.endsWith("/action") || path.endsWith("/end"))) {
            reply.addProperty("status", "invalid");
            reply.addProperty("message", "No open session has that key.");
            answer(exchange, 404, "application/json", reply.toString());
            return;
        }
        int actions = request.has("actions") ? request.getAsJsonArray("actions").size() : 0;
        if (path.endsWith("/end")) {
            openSessions.remove(key);
            reply.addProperty("status", "ended");
        } else {
            openSessions.merge(key, actions, Integer::sum);
            reply.addProperty("status", "active");
        }
        reply.addProperty("actionsRecorded", actions);
        answer(exchange, 200, "application/json", reply.toString());
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        answer(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
