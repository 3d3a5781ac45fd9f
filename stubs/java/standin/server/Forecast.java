// Stands in for the Dark Sky forecast API (api.forecast.io, default US units) behind the weather proxy: the forecast
// document is computed from the coordinates and the time (seasonal and daily cycles, sun position, smooth hash-based
// weather variation), so each place and each time has its own weather.
package standin.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Forecast {

    private static final double YEAR = 365.2422;
    private static final long NEW_MOON = 947182440L; // 2000-01-06 18:14 UTC
    private static final double LUNATION = 29.530588853;

    private final double lat;
    private final double lng;
    private final ZoneId zone;
    private final long seed;

    Forecast(double lat, double lng, String timezone) {
        this.lat = lat;
        this.lng = lng;
        this.zone = ZoneId.of(timezone);
        this.seed = Math.round(lat * 100) * 1000003L + Math.round(lng * 100);
    }

    /** The forecast document as seen at unix time {@code now}: currently, 48 hours and 8 days. */
    Map<String, Object> build(long now) {
        ZonedDateTime at = Instant.ofEpochSecond(now).atZone(zone);
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("latitude", lat);
        doc.put("longitude", lng);
        doc.put("timezone", zone.getId());
        int offsetSeconds = at.getOffset().getTotalSeconds();
        doc.put("offset", offsetSeconds % 3600 == 0 ? (Object) (long) (offsetSeconds / 3600) : (Object) (offsetSeconds / 3600.0));
        doc.put("currently", point(at(now)));

        List<Object> hours = new ArrayList<>();
        ZonedDateTime hour = at.truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < 48; i++) {
            hours.add(point(at(hour.plusHours(i).toEpochSecond())));
        }
        List<Object> days = new ArrayList<>();
        LocalDate date = at.toLocalDate();
        for (int i = 0; i < 8; i++) {
            days.add(day(date.plusDays(i), i == 0 ? now : -1));
        }
        // The hourly and daily blocks here hold only their data list, and the document has no
        // flags block; the real service also gives each block its own summary and icon, and adds a
        // flags block with the units and sources used.
        doc.put("hourly", container(hours));
        doc.put("daily", container(days));
        return doc;
    }

    private static Map<String, Object> container(List<Object> data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        return m;
    }

    /** The weather at one instant. */
    private static final class W {
        long time;
        double tempF, apparentF, intensity, probability, dewF, humidity, pressure, wind, cloud, ozone, sinElevation;
        int bearing, uv;
        String type;
    }

    private W at(long t) {
        W w = new W();
        w.time = t;
        double doy = ((t / 86400.0) % YEAR + YEAR) % YEAR;
        double solarHour = ((t / 3600.0 + lng / 15) % 24 + 24) % 24;
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (doy - 80) / YEAR);
        double phi = Math.toRadians(lat);
        w.sinElevation = Math.sin(phi) * Math.sin(decl)
                + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        w.cloud = clamp(0.45 + 0.65 * noise(1, t / 43200.0) + 0.15 * noise(2, t / 10800.0), 0, 1);
        double season = Math.cos(2 * Math.PI * (doy - 200) / YEAR) * Math.signum(lat);
        double tempC = 26 - 0.005 * lat * lat + Math.min(0.18 * Math.abs(lat), 12) * season
                + (2.5 + 2.5 * (1 - w.cloud)) * Math.cos(2 * Math.PI * (solarHour - 15) / 24)
                + 4 * noise(3, t / 129600.0) + 0.6 * noise(4, t / 3600.0);
        w.tempF = tempC * 9 / 5 + 32;
        w.humidity = clamp(0.4 + 0.5 * w.cloud + 0.1 * noise(5, t / 21600.0), 0.08, 1);
        double gamma = Math.log(w.humidity) + 17.62 * tempC / (243.12 + tempC);
        w.dewF = 243.12 * gamma / (17.62 - gamma) * 9 / 5 + 32;
        double wet = w.cloud - 0.8 + 0.2 * noise(6, t / 7200.0);
        w.intensity = wet > 0 ? wet * 0.3 : 0;
        w.probability = clamp((w.cloud - 0.5) * 2.5, 0, 1);
        w.type = w.tempF > 35 ? "rain" : w.tempF < 30 ? "snow" : "sleet";
        w.pressure = 1013 + 12 * noise(7, t / 86400.0) - 8 * (w.cloud - 0.5);
        w.wind = Math.max(0.5, 7 + 10 * noise(8, t / 28800.0) + 5 * w.cloud);
        w.bearing = (int) ((noise(9, t / 86400.0) + 1) * 180) % 360;
        w.uv = (int) Math.round(12.5 * Math.pow(Math.max(0, w.sinElevation), 1.5) * (1 - 0.75 * w.cloud));
        w.ozone = 300 + 30 * noise(10, t / 172800.0);
        if (w.tempF <= 50 && w.wind > 3) {
            double v = Math.pow(w.wind, 0.16);
            w.apparentF = 35.74 + 0.6215 * w.tempF - 35.75 * v + 0.4275 * w.tempF * v;
        } else if (w.tempF >= 80) {
            double t1 = w.tempF, rh = w.humidity * 100;
            w.apparentF = -42.379 + 2.04901523 * t1 + 10.14333127 * rh - 0.22475541 * t1 * rh - 0.00683783 * t1 * t1
                    - 0.05481717 * rh * rh + 0.00122874 * t1 * t1 * rh + 0.00085282 * t1 * rh * rh
                    - 0.00000199 * t1 * t1 * rh * rh;
        } else {
            w.apparentF = w.tempF;
        }
        return w;
    }

    private static String icon(W w, boolean day) {
        if (w.intensity >= 0.01) {
            return w.type;
        }
        if (w.humidity > 0.95 && w.wind < 4) {
            return "fog";
        }
        if (w.wind > 20) {
            return "wind";
        }
        if (w.cloud > 0.85) {
            return "cloudy";
        }
        if (w.cloud > 0.35) {
            return day ? "partly-cloudy-day" : "partly-cloudy-night";
        }
        return day ? "clear-day" : "clear-night";
    }

    private static String summary(W w) {
        if (w.intensity >= 0.01) {
            String kind = w.type.equals("rain") ? "Rain" : w.type.equals("snow") ? "Snow" : "Sleet";
            return w.intensity < 0.04 ? "Light " + kind : w.intensity < 0.12 ? kind : "Heavy " + kind;
        }
        if (w.humidity > 0.95 && w.wind < 4) {
            return "Foggy";
        }
        if (w.wind > 20) {
            return "Windy";
        }
        return w.cloud > 0.85 ? "Overcast" : w.cloud > 0.6 ? "Mostly Cloudy" : w.cloud > 0.35 ? "Partly Cloudy" : "Clear";
    }

    private Map<String, Object> point(W w) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", w.time);
        m.put("summary", summary(w));
        m.put("icon", icon(w, w.sinElevation > 0));
        m.put("precipIntensity", r(w.intensity, 4));
        m.put("precipProbability", r(w.probability, 2));
        // precipType is set on every point, even when precipIntensity is zero; the real service
        // leaves precipType out of a point with no precipitation.
        m.put("precipType", w.type);
        m.put("temperature", r(w.tempF, 2));
        m.put("apparentTemperature", r(w.apparentF, 2));
        // Points get only these shared fields; the real service also reports fields such as
        // windGust and visibility, which no point or day here ever has.
        common(m, w.dewF, w.humidity, w.pressure, w.wind, w.bearing, w.cloud, w.uv, w.ozone);
        return m;
    }

    private static void common(Map<String, Object> m, double dew, double humidity, double pressure, double wind,
                               int bearing, double cloud, int uv, double ozone) {
        m.put("dewPoint", r(dew, 2));
        m.put("humidity", r(humidity, 2));
        m.put("pressure", r(pressure, 2));
        m.put("windSpeed", r(wind, 2));
        m.put("windBearing", bearing);
        m.put("cloudCover", r(cloud, 2));
        m.put("uvIndex", uv);
        m.put("ozone", r(ozone, 2));
    }

    /** One local day, from the values of its hours (and of {@code extra}, the current time, when given). */
    private Map<String, Object> day(LocalDate date, long extra) {
        long start = date.atStartOfDay(zone).toEpochSecond();
        long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<W> ws = new ArrayList<>();
        for (long t = start; t < end; t += 3600) {
            ws.add(at(t));
        }
        if (extra >= 0) {
            ws.add(at(extra));
        }
        W min = ws.get(0), max = ws.get(0), amin = ws.get(0), amax = ws.get(0), wettest = ws.get(0);
        double intensity = 0, probability = 0, dew = 0, humidity = 0, pressure = 0, wind = 0, cloud = 0, ozone = 0;
        int uv = 0;
        for (W w : ws) {
            min = w.tempF < min.tempF ? w : min;
            max = w.tempF > max.tempF ? w : max;
            amin = w.apparentF < amin.apparentF ? w : amin;
            amax = w.apparentF > amax.apparentF ? w : amax;
            wettest = w.intensity > wettest.intensity ? w : wettest;
            intensity += w.intensity / ws.size();
            probability = Math.max(probability, w.probability);
            dew += w.dewF / ws.size();
            humidity += w.humidity / ws.size();
            pressure += w.pressure / ws.size();
            wind += w.wind / ws.size();
            cloud += w.cloud / ws.size();
            ozone += w.ozone / ws.size();
            uv = Math.max(uv, w.uv);
        }
        W mean = new W();
        mean.intensity = intensity >= 0.005 ? Math.max(0.01, intensity * 3) : 0;
        mean.type = wettest.type;
        mean.humidity = humidity;
        mean.wind = wind;
        mean.cloud = cloud;

        // Sunrise and sunset from the solar declination at the day's solar noon.
        long noon = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + Math.round((12 - lng / 15) * 3600);
        double doy = ((noon / 86400.0) % YEAR + YEAR) % YEAR;
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (doy - 80) / YEAR);
        double phi = Math.toRadians(lat);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        long half = cosH <= -1 ? 43199 : cosH >= 1 ? 0 : Math.round(Math.toDegrees(Math.acos(cosH)) / 15 * 3600);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", start);
        String text = summary(mean);
        m.put("summary", text.charAt(0) + text.substring(1).toLowerCase(Locale.ROOT) + " throughout the day.");
        m.put("icon", icon(mean, true));
        m.put("sunriseTime", noon - half);
        m.put("sunsetTime", noon + half);
        m.put("moonPhase", r((((noon - NEW_MOON) / 86400.0 / LUNATION) % 1 + 1) % 1, 2));
        m.put("precipIntensity", r(intensity, 4));
        m.put("precipIntensityMax", r(wettest.intensity, 4));
        m.put("precipIntensityMaxTime", wettest.time);
        m.put("precipProbability", r(probability, 2));
        // The day's precipType is always written, taken from its wettest hour even on a dry day;
        // the real service leaves it out when the day has no precipitation.
        m.put("precipType", wettest.type);
        m.put("temperatureMin", r(min.tempF, 2));
        m.put("temperatureMinTime", min.time);
        m.put("temperatureMax", r(max.tempF, 2));
        m.put("temperatureMaxTime", max.time);
        m.put("apparentTemperatureMin", r(amin.apparentF, 2));
        m.put("apparentTemperatureMinTime", amin.time);
        m.put("apparentTemperatureMax", r(amax.apparentF, 2));
        m.put("apparentTemperatureMaxTime", amax.time);
        common(m, dew, humidity, pressure, wind, at(start + 43200).bearing, cloud, uv, ozone);
        return m;
    }

    private double hash(long salt, long i) {
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL + i * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    /** Smooth value noise in [-1, 1] along x. */
    private double noise(long salt, double x) {
        long i = (long) Math.floor(x);
        double f = x - i;
        f = f * f * (3 - 2 * f);
        return hash(salt, i) * (1 - f) + hash(salt, i + 1) * f;
    }

    private static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    private static double r(double x, int places) {
        double p = Math.pow(10, places);
        return Math.round(x * p) / p;
    }
}
