/*
 * Builds request URLs for one API endpoint. Most builders wrap an outside service URL in a
 * parameter string made of version, a numeric type, the app id and request, pass it through
 * WeatherUtils.encode and append it as the param value of API_URL. buildIpFindUrl returns the
 * outside URL itself. Each result passes through resolve, so one system property can redirect
 * every request.
 */
package com.weather.live.today.channel.network;

import com.utility.DebugLog;
import com.weather.live.today.channel.utils.WeatherUtils;

import java.text.DecimalFormat;

public class UrlBuilder {
    private static final String API_URL = "https://api.weather.example/api.php";
    // placeholder that the proxy server replaces with the real key
    private static final String MOBILE_API_KEY = "TOH_KEY";

    /**
     * The auth value is appended as given, so a value holding & or # would change the query.
     */
    public static String buildIpFindUrl(String auth) {
        return resolve("https://ipfind.co/me?auth=" + auth);
    }

    /**
     * The outside addresses are read through the system property weather.server (for example
     * http://127.0.0.1:8123): when it is set, it replaces the scheme, host and port of the URL,
     * and the path and query stay. Without it the URL is returned unchanged.
     */
    public static String resolve(String url) {
        String server = System.getProperty("weather.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        // Without a scheme the scan starts at index 0, so example.com/x keeps only /x.
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        // If no /, ? or # follows the host, nothing is kept and the result is the server alone.
        int pathStart = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                pathStart = i;
                break;
            }
        }
        // One trailing slash is dropped because a kept path begins with /, which would otherwise
        // be doubled.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(pathStart);
    }

    public static String buildIpUrl() {
        // Parameters come in this order: version=1, type=1, app_id, then request= followed by the
        // outside URL, not yet encoded.
        StringBuilder builder = new StringBuilder("version=1&");
        builder.append("type=1");
        builder.append("&app_id=").append("com.weather.live.today.channel.live.forecast");
        builder.append("&request=");

        String url = "https://ipfind.co/me?auth=TOH_KEY";
        builder.append(url);

        // The whole string, inner URL included, goes through WeatherUtils.encode and becomes the
        // single param value.
        String encodeUrl = WeatherUtils.encode(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        url = resolve(API_URL) + "?param=" + encodeUrl;
        return url.trim();
    }


    public static String buildLatLngUrl(double latitude, double longitude) {
        DecimalFormat decim = new DecimalFormat("#.####");
        decim.format(latitude).replaceAll("\\,", ".");
        decim.format(longitude).replaceAll("\\,", ".");
        StringBuilder builder = new StringBuilder("version=1&");
        builder.append("type=4");
        builder.append("&app_id=").append("com.weather.live.today.channel.live.forecast");
        builder.append("&request=");

        String url = "https://maps.googleapis.com/maps/api/geocode/json?";
        // Coordinates are joined by Double.toString, so 21.0285 gives 21.0285 and 0.0001 gives
        // 1.0E-4.
        url += "latlng=" + latitude + "," + longitude;
        url = url + "&key=" + MOBILE_API_KEY;
        builder.append(url);

        String encodeUrl = WeatherUtils.encode(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        url = resolve(API_URL) + "?param=" + encodeUrl;
        return url.trim();
    }

    public static String buildAddressUrl(String address) {
        StringBuilder builder = new StringBuilder("version=1&");
        builder.append("type=4");
        builder.append("&app_id=").append("com.weather.live.today.channel.live.forecast");
        builder.append("&request=");


        String url = "https://maps.googleapis.com/maps/api/geocode/json?";
        // The address goes through WeatherUtils.urlEncode before it joins the inner query; the
        // coordinates in buildLatLngUrl get no such step.
        url = url + "address=" + WeatherUtils.urlEncode(address);
        url = url + "&key=" + MOBILE_API_KEY;
        builder.append(url);

        String encodeUrl = WeatherUtils.encode(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        url = resolve(API_URL) + "?param=" + encodeUrl;
        return url.trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        DecimalFormat decim = new DecimalFormat("#.00");
        decim.format(latitude).replaceAll("\\,", ".");
        decim.format(longitude).replaceAll("\\,", ".");
        StringBuilder builder = new StringBuilder("version=1&");
        builder.append("type=2");
        builder.append("&app_id=").append("com.weather.live.today.channel.live.forecast");
        builder.append("&request=");

        String url = "https://api.forecast.io/forecast/TOH_KEY/";
        // The coordinates form the last path segment as latitude,longitude, for example
        // 40.7,-74.0.
        url += latitude + "," + longitude;
        builder.append(url);

        String encodeUrl = WeatherUtils.encode(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        url = resolve(API_URL) + "?param=" + encodeUrl;
        return url.trim();

    }

    public static String buildForecastAtTimeUrl(double latitude, double longitude, long time) {

        StringBuilder builder = new StringBuilder("version=1&");
        // type=5 marks a forecast for a given time; the time is appended unformatted as a third
        // comma-separated part after the coordinates.
        builder.append("type=5");
        builder.append("&app_id=").append("com.weather.live.today.channel.live.forecast");
        builder.append("&request=");

        String url = "https://api.forecast.io/forecast/TOH_KEY/";
        url += latitude + "," + longitude + "," + time;
        builder.append(url);

        String encodeUrl = WeatherUtils.encode(builder.toString());

        DebugLog.logd("URL: " + builder.toString());
        url = resolve(API_URL) + "?param=" + encodeUrl;
        return url.trim();

    }
}
