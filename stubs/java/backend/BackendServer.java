/*
 * Stand-in for the museum's backend (guide, panoramas, showcase, plain images, POIs of a panorama,
 * POI search and the images they name), which can't be had here. It answers the app's requests from
 * the JSON files and PNG images of a data folder (stubs/backend-data); "{base}" in the files becomes
 * this server's own address, so the URIs in the data point back at it.
 *   GET  /museum/data/1, /museum/panorama/1, /museum/showcase/1, /museum/panorama_plain/1
 *   GET  /man/panorama_poi/<nid>  the POIs that the hotspots of panorama <nid> target
 *   POST /man/poi_search          the POIs whose title or description in the asked language holds
 *                                 the query, ignoring case
 *   GET  /files/...               images/<name>.png, <name> being the last path segment up to its
 *                                 first dot (".../styles/hotspot_normal/public/gal1.jpg.png" and
 *                                 ".../gal1.jpg" both give images/gal1.png)
 *   GET  /ceres/<n>               a tiny HTML page
 * Query strings are ignored; anything else answers 404.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {

    static final Map<String, String> JSON_FILES = Map.of(
            "/museum/data/1", "guide.json",
            "/museum/panorama/1", "panoramas.json",
            "/museum/showcase/1", "showcase.json",
            "/museum/panorama_plain/1", "panorama_plain.json");

    static HttpServer server;

    /** Arguments: port, data folder. Runs until killed. */
    public static void main(String[] args) throws Exception {
        HttpServer s = create(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + s.getAddress().getPort() + " serving " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }

    /**
     * Starts the server in this JVM unless it already runs. A port already bound counts as running:
     * Robolectric loads this class once per sandbox, so another copy may hold the port.
     */
    public static synchronized void start(int port, File dataDir) throws IOException {
        if (server != null) return;
        try {
            server = create(port, dataDir);
        } catch (BindException e) {
            // already served by another instance
        }
    }

    /** Stops what start() began, so that a test can see the backend down. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static HttpServer create(int port, File dataDir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        s.createContext("/", exchange -> {
            try {
                answer(exchange, dataDir, base);
            } finally {
                exchange.close();
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon state of the thread that starts it, so that a
        // test JVM can exit.
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    static void answer(HttpExchange exchange, File dataDir, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/man/poi_search")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            sendJson(exchange, search(JsonParser.parseString(body).getAsJsonObject(), dataDir, base));
        } else if (!method.equals("GET")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (JSON_FILES.containsKey(path)) {
            sendJson(exchange, read(dataDir, JSON_FILES.get(path), base));
        } else if (path.matches("/man/panorama_poi/\\d+")) {
            sendJson(exchange, poisOfPanorama(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), dataDir, base));
        } else if (path.startsWith("/files/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.contains(".")) name = name.substring(0, name.indexOf('.'));
            File png = new File(dataDir, "images/" + name + ".png");
            if (!name.isEmpty() && png.isFile()) send(exchange, 200, "image/png", Files.readAllBytes(png.toPath()));
            else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/ceres/\\d+")) {
            String n = path.substring("/ceres/".length());
            String html = "<html><head><title>Ceres " + n + "</title></head><body><h1>Ceres " + n + "</h1></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The POIs targeted by the hotspots of panorama nid, in hotspot order; [] when none. */
    static JsonArray poisOfPanorama(int nid, File dataDir, String base) throws IOException {
        JsonArray pois = JsonParser.parseString(read(dataDir, "pois.json", base)).getAsJsonArray();
        JsonArray result = new JsonArray();
        for (JsonElement panorama : JsonParser.parseString(read(dataDir, "panoramas.json", base)).getAsJsonArray()) {
            if (panorama.getAsJsonObject().get("nid").getAsInt() != nid) continue;
            for (JsonElement hotspot : panorama.getAsJsonObject().getAsJsonArray("hotspots")) {
                int target = hotspot.getAsJsonObject().get("targetNid").getAsInt();
                for (JsonElement poi : pois) {
                    if (poi.getAsJsonObject().get("nid").getAsInt() == target) result.add(poi);
                }
            }
        }
        return result;
    }

    /** Body {"includeUnpublished":..,"language":"es"|"en","query":..}; any language but "es" reads "en". */
    static JsonArray search(JsonObject request, File dataDir, String base) throws IOException {
        String language = request.get("language").getAsString().equals("es") ? "es" : "en";
        String query = request.get("query").getAsString().toLowerCase(Locale.ROOT);
        JsonArray result = new JsonArray();
        for (JsonElement poi : JsonParser.parseString(read(dataDir, "pois.json", base)).getAsJsonArray()) {
            String title = poi.getAsJsonObject().getAsJsonObject("title").get(language).getAsString();
            String description = poi.getAsJsonObject().getAsJsonObject("description").get(language).getAsString();
            if (title.toLowerCase(Locale.ROOT).contains(query) || description.toLowerCase(Locale.ROOT).contains(query)) {
                result.add(poi);
            }
        }
        return result;
    }

    static String read(File dataDir, String name, String base) throws IOException {
        return Files.readString(new File(dataDir, name).toPath()).replace("{base}", base);
    }

    static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
