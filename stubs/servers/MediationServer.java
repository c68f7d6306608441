// Stand-in for the mediation server: answers the config API from registered data and records the
// tracking reports of TrackerUtil. Plain com.sun.net.httpserver on 127.0.0.1 with a free port.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MediationServer {
    public static final String CONFIG_PATH = "/mediation/config";
    public static final String TRACK_PATH = "/mediation/track";

    private final HttpServer server;
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private MediationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath();
            requests.add(path + "?" + (query == null ? "" : query));
            int status = 200;
            String body = "";
            if (path.equals(CONFIG_PATH)) {
                String data = configs.get(param(query, "aid"));
                body = data != null ? "{\"result\":0,\"data\":" + data + "}" : "{\"result\":1}";
            } else if (!path.equals(TRACK_PATH)) {
                status = 404;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    public static MediationServer start() {
        try {
            return new MediationServer();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Full URL of the config path, for Config.setConfigApiUrl. */
    public String configUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONFIG_PATH;
    }

    /** GET configUrl?aid=appId answers {"result":0,"data":data}. */
    public void register(String appId, JSONObject data) {
        configs.put(appId, data.toString());
    }

    /** Every request as "path?query", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
