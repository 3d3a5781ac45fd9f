// Stand-in for the SDK's servers (the location-data SDK com.elnezo.cuebiqsdk): coverage, disclaimer
// texts and GDPR consent, registered on the stand-in weather server. The app's SDK reaches them through
// the system property "weather.server"; paths and JSON shapes are those the SDK's requests and
// ServerResponseV2 / GDPRText.fromJson use.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class SdkEndpoints {

    /** Countries where GDPR applies: the EU, the rest of the EEA, and the United Kingdom (UK GDPR). */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    /** Mobile country codes of a few countries. */
    private static final Map<String, String> MCC_COUNTRIES = new HashMap<>();

    static {
        MCC_COUNTRIES.put("234", "GB");
        MCC_COUNTRIES.put("235", "GB");
        MCC_COUNTRIES.put("208", "FR");
        MCC_COUNTRIES.put("262", "DE");
        MCC_COUNTRIES.put("222", "IT");
        MCC_COUNTRIES.put("214", "ES");
        MCC_COUNTRIES.put("204", "NL");
        MCC_COUNTRIES.put("310", "US");
        MCC_COUNTRIES.put("311", "US");
        MCC_COUNTRIES.put("302", "CA");
        MCC_COUNTRIES.put("334", "MX");
        MCC_COUNTRIES.put("724", "BR");
        MCC_COUNTRIES.put("505", "AU");
        MCC_COUNTRIES.put("440", "JP");
        MCC_COUNTRIES.put("404", "IN");
    }

    /** Minutes the SDK waits before asking again when a country is not open. */
    private static final int RETRY_DELAY_MINUTES = 60;

    private static final int MAX_CONSENTS = 20;

    private static final LinkedList<String> CONSENTS = new LinkedList<>();

    private static final String DISCLAIMER = "This app shares location data with its data partner."
            + "<br><br>Tap Proceed, then allow the location permission, to consent. You can withdraw"
            + " this consent at any time.";

    private static final String INDEPENDENT_CONSENT = "This app shares location data with its data"
            + " partner if you tap Allow.<br><br>You can withdraw this consent at any time.";

    private static final String MORE_INFO = "The data partner uses de-identified location data for"
            + " advertising and analytics.<br><br>Turn off location for this app to withdraw consent.";

    private SdkEndpoints() {
    }

    /**
     * Registers the SDK endpoints on the server; {@code countryOfCity} gives the country code of a city
     * of the gazetteer (the stand-in server's own lookup).
     */
    public static void register(HttpServer server, Function<String, String> countryOfCity) {
        server.createContext("/sdk/coverage", exchange -> coverage(exchange, countryOfCity));
        server.createContext("/sdk/disclaimer", SdkEndpoints::disclaimer);
        server.createContext("/sdk/consent", SdkEndpoints::consent);
    }

    /** The last consent bodies received (JSON as sent), oldest first. */
    public static List<String> receivedConsents() {
        synchronized (CONSENTS) {
            return new ArrayList<>(CONSENTS);
        }
    }

    /**
     * GET /sdk/coverage?f=&id=&os=&mcc=&mnc= with header x-beintoo-auth. Answers
     * {"cs":{"d":60,"country":"GB","isGDPRCountry":true,"isCountryOpen":true}}; 401 without a token.
     */
    private static void coverage(HttpExchange exchange, Function<String, String> countryOfCity) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("x-beintoo-auth");
        if (token == null || token.isEmpty()) {
            send(exchange, 401, "{\"error\":\"missing x-beintoo-auth\"}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String country = query.get("country");
        if (country == null || country.isEmpty()) {
            country = MCC_COUNTRIES.get(query.get("mcc"));
        }
        if (country == null) {
            country = defaultCountry(countryOfCity);
        }
        country = country.toUpperCase();
        send(exchange, 200, "{\"cs\":{\"d\":" + RETRY_DELAY_MINUTES
                + ",\"country\":" + StandInServer.json(country)
                + ",\"isGDPRCountry\":" + GDPR_COUNTRIES.contains(country)
                + ",\"isCountryOpen\":true}}");
    }

    /** GET /sdk/disclaimer: {"disclaimer": html, "disclaimer_indipendent_consent": html, "more_info": html}. */
    private static void disclaimer(HttpExchange exchange) throws IOException {
        send(exchange, 200, "{\"disclaimer\":" + StandInServer.json(DISCLAIMER)
                + ",\"disclaimer_indipendent_consent\":" + StandInServer.json(INDEPENDENT_CONSENT)
                + ",\"more_info\":" + StandInServer.json(MORE_INFO) + "}");
    }

    /** POST /sdk/consent with the consent JSON: recorded, answered 200 {"status":"ok"}. */
    private static void consent(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String body = read(exchange.getRequestBody());
        synchronized (CONSENTS) {
            CONSENTS.add(body);
            while (CONSENTS.size() > MAX_CONSENTS) {
                CONSENTS.removeFirst();
            }
        }
        send(exchange, 200, "{\"status\":\"ok\"}");
    }

    /**
     * Country of the stand-in's place: that of the gazetteer city in system property standin.city
     * (read at each request); GB when the property is unset or blank.
     */
    private static String defaultCountry(Function<String, String> countryOfCity) {
        String city = System.getProperty("standin.city");
        if (city == null || city.trim().isEmpty()) {
            return "GB";
        }
        return countryOfCity.apply(city);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        StandInServer.send(exchange, status, json, "application/json");
    }
}
