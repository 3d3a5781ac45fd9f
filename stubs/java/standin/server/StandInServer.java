// Stands in for the app's outside services on localhost: the weather proxy (api.php: the forecast.io forecast and time
// machine, Google geocoding and the IP-lookup key), the IP lookup (ipfind.co /me), the country-code lookup (/pep/gcc)
// and, through SdkEndpoints, the SDK's endpoints. Place data comes from the gazetteer file (stubs/data/gazetteer.csv).
// Run by itself: java -cp <classes> standin.server.StandInServer [port] (default 8123).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the gazetteer once when constructed and answers every request from that list on a cached
 * thread pool; `caller` is volatile, so `setCallerCity` can switch the answer while requests are
 * running.
 */
public final class StandInServer {

    /** One gazetteer entry. */
    static final class Place {
        final String name, region, country, countryCode, timezone;
        final double lat, lng;

        Place(String[] f) {
            name = f[0];
            region = f[1];
            country = f[2];
            countryCode = f[3];
            lat = Double.parseDouble(f[4]);
            lng = Double.parseDouble(f[5]);
            timezone = f[6];
        }

        String formatted() {
            return name.equals(region) ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Place> places = new ArrayList<>();
    private final String ipKey = UUID.randomUUID().toString().replace("-", "");
    private volatile Place caller;

    private StandInServer(int port) throws IOException {
        String file = System.getProperty("standin.gazetteer", "stubs/data/gazetteer.csv");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#") && !line.startsWith("name,")) {
                places.add(new Place(line.split(",", -1)));
            }
        }
        setCallerCity(System.getProperty("standin.city", "New York"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/api.php", this::handleProxy);
        server.createContext("/me", this::handleIpLookup);
        // The country code is always the chosen caller's, whatever address the request comes from.
        server.createContext("/pep/gcc", ex -> send(ex, 200, caller.countryCode, "text/plain"));
        SdkEndpoints.register(server, name -> placeNamed(name).countryCode);
    }

    /** Starts a server on {@code port} (0 picks a free port). */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The key the proxy hands out (type 1) and /me accepts. */
    public String getIpKey() {
        return ipKey;
    }

    /** Chooses the gazetteer entry (by name) that the IP and country-code lookups answer with. */
    public void setCallerCity(String name) {
        caller = placeNamed(name);
    }

    /** The gazetteer entry named {@code name} (ignoring case); IllegalArgumentException if there is none. */
    private Place placeNamed(String name) {
        for (Place p : places) {
            if (p.name.equalsIgnoreCase(name.trim())) {
                return p;
            }
        }
        throw new IllegalArgumentException("not in the gazetteer: " + name);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stand-in server at " + s.getBaseUrl() + " (caller: " + s.caller.formatted() + ")");
    }

    // --- the proxy: api.php?param=<URL-safe Base64 of version=1&type=N&app_id=...&request=<inner URL>> ---

    private void handleProxy(HttpExchange ex) throws IOException {
        String payload;
        try {
            String param = URLDecoder.decode(query(ex, "param"), "UTF-8").trim();
            payload = new String(Base64.getUrlDecoder().decode(param), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            send(ex, 400, "bad param", "text/plain");
            return;
        }
        int at = payload.indexOf("&request=");
        String inner = at < 0 ? "" : payload.substring(at + "&request=".length());
        String type = field(at < 0 ? payload : payload.substring(0, at), "type");
        String body;
        try {
            if ("1".equals(type)) {
                body = ipKey;
            } else if (("2".equals(type) || "5".equals(type)) && inner.contains("/forecast/")) {
                // The key segment of the path is never read, so any key gets a forecast, unlike
                // forecast.io, which rejects requests that lack a valid key.
                body = forecast(inner);
            } else if ("4".equals(type) && inner.contains("/geocode/json?")) {
                body = geocode(inner);
            } else {
                send(ex, 400, "unknown request", "text/plain");
                return;
            }
        } catch (RuntimeException e) {
            send(ex, 400, "bad request: " + e, "text/plain");
            return;
        }
        send(ex, 200, Base64.getUrlEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)), "text/plain");
    }

    /** .../forecast/KEY/lat,lng[,unixSeconds] */
    private String forecast(String inner) {
        String path = inner.split("[?#]")[0];
        String[] c = path.substring(path.lastIndexOf('/') + 1).split(",");
        double lat = Double.parseDouble(c[0].trim());
        double lng = Double.parseDouble(c[1].trim());
        long time = c.length > 2 ? Long.parseLong(c[2].trim()) : System.currentTimeMillis() / 1000;
        Place near = nearest(lat, lng);
        String tz;
        // The timezone is taken from the nearest gazetteer place or guessed from longitude, not
        // looked up in a timezone database. For example, lat 0 and lng -75 with no place within
        // 1000 km gives h = -5 and "Etc/GMT+5".
        if (near != null && distanceKm(lat, lng, near.lat, near.lng) < 1000) {
            tz = near.timezone;
        } else {
            long h = Math.round(lng / 15);
            tz = h == 0 ? "Etc/GMT" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h);
        }
        return json(new Forecast(lat, lng, tz).build(time));
    }

    /** .../geocode/json?latlng=lat,lng&key=... or ?address=<urlencoded>&key=... */
    private String geocode(String inner) {
        // The `key` field is ignored, so a missing or bad key still gets results, where Google
        // answers REQUEST_DENIED. Results come only from the gazetteer, always as locality, region
        // and country.
        String q = inner.substring(inner.indexOf('?') + 1);
        List<Place> found = new ArrayList<>();
        String latlng = field(q, "latlng");
        String address = field(q, "address");
        if (latlng != null) {
            String[] c = decode(latlng).split(",");
            Place p = nearest(Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim()));
            if (p != null) {
                found.add(p);
            }
        } else if (address != null) {
            String text = decode(address).trim().toLowerCase(Locale.ROOT);
            String first = text.split(",")[0].trim();
            // Matching is by name prefix, then by name substring, then by substring of the
            // formatted address. These ranks stand in for Google's own address parsing.
            for (int rank = 0; rank < 3 && !text.isEmpty(); rank++) {
                for (Place p : places) {
                    String name = p.name.toLowerCase(Locale.ROOT);
                    boolean match = rank == 0 ? name.startsWith(first)
                            : rank == 1 ? name.contains(first) : p.formatted().toLowerCase(Locale.ROOT).contains(text);
                    if (match && !found.contains(p)) {
                        found.add(p);
                    }
                }
            }
        }
        List<Object> results = new ArrayList<>();
        for (Place p : found) {
            List<Object> components = new ArrayList<>();
            components.add(component(p.name, p.name, "locality"));
            components.add(component(p.region, p.region, "administrative_area_level_1"));
            components.add(component(p.country, p.countryCode, "country"));
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("lat", p.lat);
            location.put("lng", p.lng);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("formatted_address", p.formatted());
            r.put("address_components", components);
            r.put("geometry", Collections.singletonMap("location", location));
            r.put("types", Collections.singletonList("locality"));
            results.add(r);
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("results", results);
        doc.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json(doc);
    }

    private static Map<String, Object> component(String longName, String shortName, String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("long_name", longName);
        m.put("short_name", shortName);
        List<Object> types = new ArrayList<>();
        types.add(type);
        types.add("political");
        m.put("types", types);
        return m;
    }

    // --- the IP lookup: /me?auth=KEY ---

    private void handleIpLookup(HttpExchange ex) throws IOException {
        String auth = query(ex, "auth");
        Map<String, Object> doc = new LinkedHashMap<>();
        if (!ipKey.equals(decode(auth))) {
            doc.put("error", "Invalid or missing auth key");
            send(ex, 401, json(doc), "application/json");
            return;
        }
        // The answer is the entry chosen by `setCallerCity`, not a location found for the remote
        // address as the real lookup does. Only `ip_address` reflects the actual request.
        Place p = caller;
        doc.put("ip_address", ex.getRemoteAddress().getAddress().getHostAddress());
        doc.put("country", p.country);
        doc.put("country_code", p.countryCode);
        doc.put("city", p.name);
        doc.put("region", p.region);
        doc.put("latitude", p.lat);
        doc.put("longitude", p.lng);
        doc.put("timezone", p.timezone);
        send(ex, 200, json(doc), "application/json");
    }

    // --- helpers ---

    private Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : places) {
            if (best == null || distanceKm(lat, lng, p.lat, p.lng) < distanceKm(lat, lng, best.lat, best.lng)) {
                best = p;
            }
        }
        return best;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The raw value of {@code name} in a query string a=b&c=d, or null. */
    private static String field(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        String v = q == null ? null : field(q, name);
        return v == null ? "" : v;
    }

    private static String decode(String s) {
        try {
            return s == null ? "" : URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object v : (List<?>) o) {
                sb.append(sep);
                write(sb, v);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(o);
        }
    }
}
