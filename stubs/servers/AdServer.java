// Stand-in for the SDK's ad server: GET /ad/?<params> answers an AdResult built from the request,
// images, trackers and landing pages are served here too and every request is recorded. Plain
// com.sun.net.httpserver on 127.0.0.1 with a free port.
package servers;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AdServer {
    private final HttpServer server;
    private final Map<String, Map<String, Object>> units = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath();
            requests.add(path + "?" + (query == null ? "" : query));
            int status = 200;
            String type = "text/html";
            byte[] body = new byte[0];
            if (path.equals("/ad/")) {
                Map<String, List<String>> params = params(query);
                Map<String, Object> overrides = units.get(first(params, "unitId"));
                if (overrides == null) {
                    status = 204;
                } else {
                    type = "application/json";
                    body = ad(params, overrides).getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                String[] size = path.substring(5, path.length() - 4).split("x");
                type = "image/png";
                body = png(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            } else if (path.equals("/landing")) {
                body = "<html><body>landing</body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (!path.equals("/imp") && !path.equals("/click") && !path.equals("/optout")) {
                status = 404;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private String ad(Map<String, List<String>> params, Map<String, Object> overrides) {
        String base = baseUrl();
        String unit = URLEncoder.encode(first(params, "unitId"), StandardCharsets.UTF_8);
        String adType = first(params, "adType");
        Map<String, Object> data = new LinkedHashMap<>();
        if ("NATIVE".equals(adType)) {
            List<String> assets = params.getOrDefault("assetTypes", new ArrayList<>());
            Map<String, Object> nativeAd = new LinkedHashMap<>();
            nativeAd.put("assetTypes", assets);
            if (assets.contains("TITLE")) nativeAd.put("title", "Title " + unit);
            if (assets.contains("DESC")) nativeAd.put("desc", "Description " + unit);
            if (assets.contains("CTA")) nativeAd.put("cta", "Install");
            if (assets.contains("SPONSORED")) nativeAd.put("sponsored", "Sponsored");
            if (assets.contains("ICON_IMAGE")) nativeAd.put("img_icon", base + "/img/64x64.png");
            if (assets.contains("MAIN_IMAGE")) nativeAd.put("img_main", base + "/img/320x180.png");
            nativeAd.put("optoutimg", base + "/img/16x16.png");
            nativeAd.put("optouturl", base + "/optout?unit=" + unit);
            nativeAd.put("link", base + "/landing?unit=" + unit);
            data.put("nativeAd", nativeAd);
        } else {
            data.put("adm", "<html><head></head><body><a href=\"" + base + "/landing?unit=" + unit
                    + "&restart=__RESTART__\">Ad " + unit + "</a></body></html>");
        }
        boolean banner = "BANNER".equals(adType);
        data.put("adSizeW", banner ? 320 : -1);
        data.put("adSizeH", banner ? 50 : -1);
        data.put("autoRefreshTimeSec", 0);
        data.put("video", false);
        if (params.getOrDefault("supportedApis", new ArrayList<>()).contains("OM")) data.put("api", "OM");
        data.put("itrackers", List.of(base + "/imp?unit=" + unit));
        data.put("ctrackers", List.of(base + "/click?unit=" + unit));
        synchronized (overrides) {
            data.putAll(overrides);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 0);
        result.put("data", data);
        return new Gson().toJson(result);
    }

    private static byte[] png(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) image.setRGB(x, y, 0x3366cc);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, List<String>> params(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? "" : values.get(0);
    }

    public static AdServer start() {
        try {
            return new AdServer();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** "http://127.0.0.1:<port>", for the SDK's Config.setAPIBaseURL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers inventory for the unit id and returns the AdResponse JSON fields to override
     * (a null value drops the field).
     */
    public Map<String, Object> unit(String unitId) {
        return units.computeIfAbsent(unitId, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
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
