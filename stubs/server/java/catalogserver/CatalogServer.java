/*
 * Replaces the app's catalog server (catalog-app.example and its content hosts), which can't be had
 * here: a small working server, JDK only, on 127.0.0.1 ports 80 (http) and 443 (https). It serves
 * what the app calls, from its own data folder stubs/server/data:
 *   GET /front/initialize_android?uiid=           the 14 lists of data/catalog.json, and user_id:
 *                                                 the id of the user registered with that uiid, or null
 *   GET /front/user_registry_android?...          creates the user when user_id is empty, else updates
 *                                                 that user (areas, token, uiid); answers the user's id
 *   GET /front/update_device_token_android?user_id=&device_token=   stores the token
 *   GET any other path                            the file of that path under data/ (pictures, PDFs, html);
 *                                                 for the path in `broken`, half the file and then the
 *                                                 connection drops
 * The host names reach it through the hosts file stubs/server/hosts (-Djdk.net.hosts.file); https
 * uses the key pair in the store that javax.net.ssl.trustStore names (made at build time).
 */
package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogServer {

    /** A registered user, as user_registry_android stores it. */
    public static class User {
        public String id;
        public String uiid;
        public String deviceToken;
        public String area1;
        public String area2;
    }

    private static CatalogServer running;

    public final Path data;
    /** The catalog answered by initialize_android: a JSON object holding the 14 lists. */
    public volatile String catalog;
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Tokens sent to update_device_token_android, by the user_id they came with. */
    public final Map<String, String> deviceTokens = new LinkedHashMap<>();
    /** A file path whose answer breaks off halfway, or null. */
    public volatile String broken;

    private CatalogServer(Path data) throws IOException {
        this.data = data;
        reset();
    }

    /** Starts the server once per class loader and answers it; later calls answer the same one. */
    public static synchronized CatalogServer start() throws Exception {
        if (running == null) {
            CatalogServer server = new CatalogServer(Paths.get("stubs/server/data").toAbsolutePath());
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", server::handle);
            http.start();
            String store = System.getProperty("javax.net.ssl.trustStore");
            if (store != null) {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/", server::handle);
                https.start();
            }
            running = server;
        }
        return running;
    }

    /** Forgets every user, token and broken path, and reads the catalog anew from the data folder. */
    public synchronized void reset() throws IOException {
        users.clear();
        deviceTokens.clear();
        broken = null;
        catalog = new String(Files.readAllBytes(data.resolve("catalog.json")), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals(broken)) {
            byte[] body = Files.readAllBytes(data.resolve(broken.substring(1)));
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("broken off");
        }
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/front/initialize_android")) {
                send(exchange, 200, "application/json", initialize(query.get("uiid")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/front/user_registry_android")) {
                send(exchange, 200, "text/plain", register(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/front/update_device_token_android")) {
                updateDeviceToken(query.get("user_id"), query.get("device_token"));
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    send(exchange, 200, contentType(file), Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String initialize(String uiid) {
        String userId = null;
        for (User user : users.values()) {
            if (uiid != null && uiid.equals(user.uiid)) {
                userId = user.id;
            }
        }
        String lists = catalog.substring(catalog.indexOf('{') + 1);
        return "{\"user_id\": " + (userId == null ? "null" : "\"" + userId + "\"") + "," + lists;
    }

    private synchronized String register(Map<String, String> query) {
        String id = query.get("user_id");
        if (id == null || id.isEmpty()) {
            id = String.valueOf(users.size() + 1);
        }
        User user = users.get(id);
        if (user == null) {
            user = new User();
            user.id = id;
            users.put(id, user);
        }
        user.uiid = query.get("uiid");
        user.area1 = query.get("store_area_category_id1");
        user.area2 = query.get("store_area_category_id2");
        if (query.containsKey("device_token")) {
            user.deviceToken = query.get("device_token");
        }
        return id;
    }

    private synchronized void updateDeviceToken(String userId, String token) {
        deviceTokens.put(userId, token);
        User user = users.get(userId);
        if (user != null) {
            user.deviceToken = token;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".pdf")) {
            return "application/pdf";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
