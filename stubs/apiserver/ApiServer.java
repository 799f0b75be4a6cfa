package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's API server (api.example/iC/) and its image hosts (img.example,
 * img.healthapp.example): serves the catalog of trouble 101 from the app's bundled assets, other
 * files from stubs/www, and keeps the forms posted to it over HTTPS (the app's uploads). Its TLS key,
 * for api.example, is the keystore that the build makes with keytool. Paths are relative to the
 * project folder, which must be the working directory; it listens on 127.0.0.1 only.
 */
public class ApiServer {
    private static final String TROUBLE_ID = "101";
    private static final Path ASSETS = Paths.get("src", "main", "assets");
    private static final Path WWW = Paths.get("stubs", "www");
    private static final Path KEYSTORE = Paths.get("target", "apiserver.p12");
    private static final char[] KEYSTORE_PASSWORD = "apiserver".toCharArray();
    /** Catalog paths and the asset file that answers each. */
    private static final Map<String, String> CATALOG = new HashMap<String, String>();

    static {
        String trouble = "/iC/Trouble/" + TROUBLE_ID;
        CATALOG.put(trouble, "Trouble.json");
        CATALOG.put(trouble + "/Treatment", "Treatment.json");
        CATALOG.put(trouble + "/TreatmentTags", "TreatmentTags.json");
        CATALOG.put(trouble + "/Tips", "Tips.json");
        CATALOG.put(trouble + "/YaoShan", "yaoshan.json");
        CATALOG.put(trouble + "/PianFang", "pianfang.json");
        CATALOG.put(trouble + "/SosList", "Sos.json");
    }

    private final HttpServer server;
    private final HttpsServer tls;
    /** Accepted forms by request path, in the order they came. */
    private final Map<String, List<Map<String, String>>> posts =
            new HashMap<String, List<Map<String, String>>>();
    /** Paths answered to GET requests, in the order they came. */
    private final List<String> served = new ArrayList<String>();

    private ApiServer(HttpServer server, HttpsServer tls) {
        this.server = server;
        this.tls = tls;
    }

    /** Starts HTTP on the given port and HTTPS on tlsPort, on 127.0.0.1 (the app's URLs use 80 and 443). */
    public static ApiServer start(int port, int tlsPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(loopback, tlsPort), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ApiServer api = new ApiServer(server, tls);
        for (HttpServer s : new HttpServer[] {server, tls}) {
            s.createContext("/", api::handle);
            s.start();
        }
        return api;
    }

    /** A TLS context with the key in target/apiserver.p12. */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Stops both servers and frees their ports. */
    public void stop() {
        server.stop(0);
        tls.stop(0);
    }

    /** The forms accepted (answered status "1") on a path such as "/iC/UserTestInfo". */
    public synchronized List<Map<String, String>> posts(String path) {
        List<Map<String, String>> list = posts.get(path);
        return list == null ? new ArrayList<Map<String, String>>()
                : new ArrayList<Map<String, String>>(list);
    }

    /** The paths this server has answered GET requests for. */
    public synchronized List<String> served() {
        return new ArrayList<String>(served);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // Forms carry personal data and are taken over HTTPS only; a plain POST gets 404.
            if (method.equals("POST") && exchange instanceof HttpsExchange) {
                post(exchange, path);
                return;
            }
            Path file = (method.equals("GET") || method.equals("HEAD")) ? file(path) : null;
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Recorded before the answer goes out, so a caller that got it finds it listed.
                synchronized (this) {
                    served.add(path);
                }
                send(exchange, Files.readAllBytes(file));
            }
        } finally {
            exchange.close();
        }
    }

    /** The file that answers a path, or null when there is none. */
    private static Path file(String path) {
        if (path.contains("..")) {
            return null;
        }
        String asset = CATALOG.get(path);
        Path file = asset != null ? ASSETS.resolve(asset) : WWW.resolve(path.substring(1));
        return Files.isRegularFile(file) ? file : null;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        // The catalog files and AdviceInfos are JSON.
        return "application/json; charset=utf-8";
    }

    /** Keeps a complete form and answers status "1"; a form missing a required field gets "0". */
    private void post(HttpExchange exchange, String path) throws IOException {
        String[] required = requiredFields(path);
        if (required == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Map<String, String> form = parseForm(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String status = "1";
        for (String field : required) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                status = "0";
            }
        }
        if (status.equals("1")) {
            synchronized (this) {
                posts.computeIfAbsent(path, k -> new ArrayList<Map<String, String>>()).add(form);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** The fields the app always sends on a POST path (see HttpUploadUtil), or null for others. */
    private static String[] requiredFields(String path) {
        if (path.equals("/iC/User")) {
            return new String[] {"UDID", "createTime"};
        } else if (path.matches("/iC/User/[^/]+/TroubleInfo")) {
            return new String[] {"troubleID", "addTime"};
        } else if (path.equals("/iC/UserTestInfo")) {
            return new String[] {"UDID", "troubleID", "testTime", "score"};
        } else if (path.equals("/iC/UserTreatmentRecorder")) {
            return new String[] {"UDID", "troubleID", "treatmentID", "doTime"};
        }
        return null;
    }

    /** Parses an application/x-www-form-urlencoded body in UTF-8, keeping the field order. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // A length of 0 would mean chunked: an empty body is sent as -1 (none).
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server alone: {@code java -cp target/classes apiserver.ApiServer [port [tlsPort]]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int tlsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(port, tlsPort);
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/ and https://127.0.0.1:" + tlsPort
                + "/ (serving "
                + WWW.toAbsolutePath() + " and the catalog in " + ASSETS.toAbsolutePath() + ")");
    }
}
