/*
 * One handler is shared by an HTTP and an HTTPS listener, each with four daemon threads. handle
 * merges the query and body form parameters and logs a Request before anything else. It may then
 * block on the holdAnswers latch before routing. Paths ending in .png go to generated solid-colour
 * images, and /mobile/app goes by its prop parameter to trending, search, profile or reviews. The
 * suggestion, location and tracking paths have their own answers, and anything unmatched gets a
 * 404 with an empty body. All answers come from apps.json, which the constructor loads once. A
 * RuntimeException in handle becomes a 500.
 */
package com.yahoo.mobile.client.android.appspot.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the servers the app talks to, which cannot be reached here: the app backend
 * (trending, search, profile, reviews), the suggestion service, the icon and screenshot host, the
 * geo lookup and the tracking endpoint. Every answer is computed from the request and the data
 * file backend/apps.json. It listens on 127.0.0.1:80, and on 127.0.0.1:443 with the certificate
 * in backend/tls.p12, which surefire's argLine makes the one trusted; the hosts file stubs/hosts
 * points the app's host names here. Tests and the start call start() and read received().
 */
public final class BackendServer {

    public static final String IMAGE_HOST = "http://appsearch.zenfs.com/";

    /** One request as it arrived: method, path, its query and form parameters, and if over TLS. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final boolean secure;

        Request(String method, String path, Map<String, String> params, boolean secure) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.secure = secure;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static HttpServer sServer;
    private static final List<Request> sReceived = Collections.synchronizedList(new ArrayList<Request>());
    private static final Pattern SHOT = Pattern.compile("/shots/\\w+/screenshot\\d+_(\\d+)x(\\d+)\\.png");
    private static volatile boolean sUndecodableImages;
    private static volatile CountDownLatch sHeld;

    private final List<JSONObject> mApps = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> mById = new HashMap<String, JSONObject>();
    private final JSONArray mPlaces;

    private BackendServer() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/apps.json");
        JSONObject data = (JSONObject) JSONValue.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        in.close();
        for (Object app : (JSONArray) data.get("apps")) {
            mApps.add((JSONObject) app);
            mById.put((String) ((JSONObject) app).get("id"), (JSONObject) app);
        }
        mPlaces = (JSONArray) data.get("places");
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        final BackendServer backend = new BackendServer();
        HttpHandler handler = exchange -> {
            try {
                backend.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", new byte[0]);
            }
        };
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 16);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer listener : new HttpServer[] {server, secure}) {
            listener.createContext("/", handler);
            listener.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "backend");
                thread.setDaemon(true);
                return thread;
            }));
            listener.start();
        }
        sServer = server;
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/tls.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "backend".toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "backend".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** While on, every image is answered with bytes that are no image, as a broken image host does. */
    public static void serveUndecodableImages(boolean on) {
        sUndecodableImages = on;
    }

    /** Holds every answer back until releaseAnswers(), as a slow network does. */
    public static void holdAnswers() {
        sHeld = new CountDownLatch(1);
    }

    public static void releaseAnswers() {
        CountDownLatch held = sHeld;
        sHeld = null;
        if (held != null) {
            held.countDown();
        }
    }

    /** @return a copy of every request received so far, oldest first */
    public static List<Request> received() {
        synchronized (sReceived) {
            return new ArrayList<Request>(sReceived);
        }
    }

    /** @return the requests received so far with this value of the parameter */
    public static List<Request> received(String param, String value) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : received()) {
            if (value.equals(request.params.get(param))) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
        sReceived.add(new Request(exchange.getRequestMethod(), path, params, exchange instanceof HttpsExchange));
        CountDownLatch held = sHeld;
        if (held != null) {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if (path.endsWith(".png")) {
            byte[] image = image(path);
            reply(exchange, image == null ? 404 : 200, "application/octet-stream", image == null ? new byte[0] : image);
            return;
        }
        Object answer = null;
        if (path.equals("/mobile/app")) {
            String prop = String.valueOf(params.get("prop"));
            if (prop.equals("trendMob")) {
                answer = trending(params);
            } else if (prop.equals("search")) {
                answer = search(params);
            } else if (prop.equals("profile")) {
                answer = profile(params);
            } else if (prop.equals("reviews")) {
                answer = reviews(params);
            }
        } else if (path.startsWith("/gossip-us-ss")) {
            answer = suggestions(params.get("command"));
        } else if (path.equals("/FindLocation")) {
            answer = location(params.get("q"));
        } else if (path.equals("/v1/public/yql")) {
            answer = object("query", object("count", 0L, "results", null));
        }
        if (answer == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            reply(exchange, 200, "application/json; charset=utf-8",
                    JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.ISO_8859_1),
                    URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static String text(JSONObject app, String key) {
        return (String) app.get(key);
    }

    private static List<?> list(JSONObject app, String key) {
        return (List<?>) app.get(key);
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Trending apps by category, best rated first, leaving out the installed ones. */
    @SuppressWarnings("unchecked")
    private JSONObject trending(Map<String, String> params) {
        List<String> installed = Arrays.asList(String.valueOf(params.get("installed")).split(","));
        Map<String, JSONArray> byCategory = new LinkedHashMap<String, JSONArray>();
        List<JSONObject> apps = new ArrayList<JSONObject>(mApps);
        apps.sort((a, b) -> Float.compare(Float.parseFloat(text(b, "rating")), Float.parseFloat(text(a, "rating"))));
        for (JSONObject app : apps) {
            if (installed.contains(text(app, "package"))) {
                continue;
            }
            String category = text(app, "category");
            if (!byCategory.containsKey(category)) {
                byCategory.put(category, new JSONArray());
            }
            byCategory.get(category).add(object("app_id", text(app, "id"), "group_id", text(app, "group"),
                    "name", text(app, "name"), "big_icon", IMAGE_HOST + "big/" + text(app, "id") + ".png",
                    "price", text(app, "price"), "ranking", text(app, "rating")));
        }
        JSONArray data = new JSONArray();
        for (String category : categoriesInOrder()) {
            if (byCategory.containsKey(category)) {
                data.add(object("category", "apps-" + category, "application", byCategory.get(category)));
            }
        }
        return object("meta", object("model", "trendMob"), "data", data);
    }

    private List<String> categoriesInOrder() {
        List<String> categories = new ArrayList<String>();
        for (JSONObject app : mApps) {
            if (!categories.contains(text(app, "category"))) {
                categories.add(text(app, "category"));
            }
        }
        return categories;
    }

    private static boolean matches(JSONObject app, String query) {
        String all = (text(app, "name") + " " + text(app, "category") + " " + text(app, "description") + " "
                + list(app, "keywords")).toLowerCase(Locale.US);
        for (String word : query.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (!all.contains(word)) {
                return false;
            }
        }
        return !query.trim().isEmpty();
    }

    /** Keyword (p) or category (cy) results, cnt of them from the 1-based poffset. */
    @SuppressWarnings("unchecked")
    private JSONObject search(Map<String, String> params) {
        String query = params.get("p");
        String category = params.get("cy");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject app : mApps) {
            if (query != null ? matches(app, query) : text(app, "category").equalsIgnoreCase(String.valueOf(category))) {
                found.add(app);
            }
        }
        int from = Math.max(number(params.get("poffset"), 1), 1) - 1;
        int to = Math.min(found.size(), from + number(params.get("cnt"), 25));
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) {
            JSONObject app = found.get(i);
            data.add(object("app_id", text(app, "id"), "group_id", text(app, "group"),
                    "category_name", "Application;" + text(app, "category"), "rating_count", text(app, "rating_count"),
                    "appcnt", (long) (1 + list(app, "variations").size()), "icon", icon(app),
                    "name", text(app, "name"), "rating", text(app, "rating"), "price", text(app, "price")));
        }
        return object("data", data);
    }

    private static String icon(JSONObject app) {
        return IMAGE_HOST + "icons/" + text(app, "id") + ".png";
    }

    private static JSONObject ugc(JSONObject review) {
        return object("id", text(review, "id"), "author", object("id", text(review, "author"), "name", text(review, "author"), "logo", ""),
                "publish_date", "2011-05-01", "thumb_up", 1L, "thumb_down", 0L, "rating", text(review, "rating"),
                "summary", text(review, "summary"), "pros", text(review, "pros"), "cons", text(review, "cons"));
    }

    @SuppressWarnings("unchecked")
    private JSONObject profile(Map<String, String> params) {
        JSONObject app = mById.get(params.get("id"));
        if (app == null) {
            return null;
        }
        JSONArray screenshots = new JSONArray();
        for (int i = 0; i < ((Number) app.get("screenshots")).intValue(); i++) {
            screenshots.add(IMAGE_HOST + "shots/" + text(app, "id") + "/screenshot" + i + (i % 2 == 0 ? "_320x480.png" : "_480x320.png"));
        }
        JSONArray reviews = new JSONArray();
        for (Object review : list(app, "reviews")) {
            JSONObject r = (JSONObject) review;
            reviews.add(object("source", "market", "author", text(r, "author"), "content", text(r, "content"), "rating", text(r, "rating")));
        }
        JSONArray ugc = new JSONArray();
        for (Object review : list(app, "ugc").subList(0, Math.min(10, list(app, "ugc").size()))) {
            ugc.add(ugc((JSONObject) review));
        }
        JSONArray variations = new JSONArray();
        for (Object id : list(app, "variations")) {
            variations.add(related(mById.get(id), "manufacture"));
        }
        JSONArray related = new JSONArray();
        for (Object id : list(app, "related")) {
            related.add(related(mById.get(id), "provider"));
        }
        return object("meta", object("model", "mdetail"), "data", object("app_id", text(app, "id"), "group_id", text(app, "group"),
                "icon", icon(app), "name", text(app, "name"), "price", text(app, "price"), "ranking", text(app, "rating"),
                "rating_count", text(app, "rating_count"), "desc_summary", text(app, "description"),
                "category", "Application;" + text(app, "category"), "manufacture", text(app, "publisher"),
                "app_url", "https://market.android.com/details?id=" + text(app, "package"),
                "editor_review", object("quick_summary", text(app, "summary"), "pros", "", "cons", ""),
                "ugc_review", ugc, "screenshot", screenshots, "review", reviews,
                "variation_app", variations, "related_app", related));
    }

    private static JSONObject related(JSONObject app, String publisherKey) {
        return object("app_id", text(app, "id"), "group_id", text(app, "group"), "icon", icon(app),
                "name", text(app, "name"), "price", text(app, "price"),
                "app_url", "https://market.android.com/details?id=" + text(app, "package"),
                publisherKey, text(app, "publisher"), "rating", text(app, "rating"), "rating_count", text(app, "rating_count"));
    }

    /** A page of an app's user reviews, cnt of them from the 1-based poffset. */
    @SuppressWarnings("unchecked")
    private JSONObject reviews(Map<String, String> params) {
        JSONObject app = mById.get(params.get("id"));
        if (app == null) {
            return null;
        }
        List<?> all = list(app, "ugc");
        int from = Math.min(Math.max(number(params.get("poffset"), 1), 1) - 1, all.size());
        int to = Math.min(all.size(), from + number(params.get("cnt"), 10));
        JSONArray data = new JSONArray();
        for (Object review : all.subList(from, to)) {
            data.add(ugc((JSONObject) review));
        }
        return object("data", data);
    }

    /** Apps whose name holds the text, then categories and keywords that start with it. */
    @SuppressWarnings("unchecked")
    private JSONObject suggestions(String command) {
        String typed = String.valueOf(command).toLowerCase(Locale.US).trim();
        JSONArray results = new JSONArray();
        List<String> seen = new ArrayList<String>();
        for (JSONObject app : mApps) {
            if (!typed.isEmpty() && text(app, "name").toLowerCase(Locale.US).contains(typed)) {
                results.add(object("key", text(app, "name") + ";" + text(app, "rating_count") + ";title;"
                        + text(app, "group") + ";" + text(app, "id") + ";icons/" + text(app, "id") + ".png"));
            }
        }
        for (JSONObject app : mApps) {
            String category = text(app, "category");
            if (!typed.isEmpty() && category.toLowerCase(Locale.US).startsWith(typed) && !seen.contains(category)) {
                seen.add(category);
                results.add(object("key", category + ";" + count(category) + ";category;-;-;-"));
            }
            for (Object keyword : list(app, "keywords")) {
                if (!typed.isEmpty() && keyword.toString().startsWith(typed) && !seen.contains(keyword)) {
                    seen.add(keyword.toString());
                    results.add(object("key", keyword + ";" + count(keyword.toString()) + ";query;-;-;-"));
                }
            }
        }
        return object("gossip", object("results", results));
    }

    private int count(String query) {
        int count = 0;
        for (JSONObject app : mApps) {
            if (matches(app, query)) {
                count++;
            }
        }
        return count;
    }

    /** The woeid of the nearest place to "lat,lon". */
    @SuppressWarnings("unchecked")
    private JSONObject location(String q) {
        String[] latLon = String.valueOf(q).split(",");
        JSONObject nearest = null;
        try {
            double lat = Double.parseDouble(latLon[0]);
            double lon = Double.parseDouble(latLon[1]);
            double best = Double.MAX_VALUE;
            for (Object place : mPlaces) {
                JSONObject p = (JSONObject) place;
                double dLat = ((Number) p.get("lat")).doubleValue() - lat;
                double dLon = ((Number) p.get("lon")).doubleValue() - lon;
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = p;
                }
            }
        } catch (RuntimeException e) {
            return object("ResultSet", object("Error", 1L, "Found", 0L));
        }
        JSONArray results = new JSONArray();
        results.add(object("woeid", text(nearest, "woeid")));
        return object("ResultSet", object("Error", 0L, "Found", 1L, "Results", results));
    }

    /** A solid image in a colour taken from its path: icons 100x100, screenshots their W x H. */
    private byte[] image(String path) throws IOException {
        int width = 100;
        int height = 100;
        Matcher shot = SHOT.matcher(path);
        if (shot.matches()) {
            width = Integer.parseInt(shot.group(1));
            height = Integer.parseInt(shot.group(2));
        } else if (!path.matches("/(icons|big)/\\w+\\.png")) {
            return null;
        }
        if (sUndecodableImages) {
            return "<html>Service unavailable</html>".getBytes(StandardCharsets.US_ASCII);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
