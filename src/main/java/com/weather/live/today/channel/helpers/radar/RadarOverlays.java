/*
 * Drives a web-view weather map. It lists the eight overlay layers a user can pick and turns a
 * picked layer's enum name into the map's short overlay name. It reads the saved unit preferences
 * to choose a display unit, then injects JavaScript calls into the WebView to switch the layer and
 * then its unit. It also checks outside links and opens them, rewriting a store web link to a
 * market URI and falling back to the web link. The kind string passed around is the OverlayType
 * constant name that getRadarTypes stores.
 */
package com.weather.live.today.channel.helpers.radar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.Precipitation;
import com.weather.live.today.channel.models.Pressure;
import com.weather.live.today.channel.models.WindSpeed;
import com.weather.live.today.channel.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarOverlays {
    /**
     * The declaration order matches the order of the entries built by getRadarTypes.
     */
    public enum OverlayType {
        WIND,
        RAIN,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS;
    }

    /**
     * Holds the constant name "WIND", not the map's short name "wind".
     */
    public static String DEFAULT_OVERLAY = OverlayType.WIND.toString();

    /**
     * Maps a kind to the short name the map script uses, e.g. "HUMIDITY" gives "rh" and
     * "TEMPERATURE" gives "temp"; null gives "".
     */
    public static String getOverlayName(String kind) {
        if (kind == null) return "";
        // Only WIND is matched case-sensitively, so "wind" falls through every branch. Any
        // unmatched kind returns DEFAULT_OVERLAY, the text "WIND".
        if (kind.equals(OverlayType.WIND.toString()))
            return "wind";
        else if (kind.equalsIgnoreCase(OverlayType.RAIN.toString()))
            return "rain";
        else if (kind.equalsIgnoreCase(OverlayType.TEMPERATURE.toString()))
            return "temp";
        else if (kind.equalsIgnoreCase(OverlayType.CLOUDS.toString()))
            return "clouds";
        else if (kind.equalsIgnoreCase(OverlayType.HUMIDITY.toString()))
            return "rh";
        else if (kind.equalsIgnoreCase(OverlayType.PRESSURE.toString()))
            return "pressure";
        else if (kind.equalsIgnoreCase(OverlayType.WAVES.toString()))
            return "waves";
        else if (kind.equalsIgnoreCase(OverlayType.CURRENTS.toString()))
            return "currents";
        else return DEFAULT_OVERLAY;
    }

    /**
     * Picks the unit text for a kind from saved preferences. HUMIDITY and unknown kinds get "",
     * which makes applyMetric send nothing.
     */
    private static String getUnit(Context context, String kind) {
        if (context == null || kind == null) return "";

        if (kind.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            if (WeatherUtils.isFahrenheit(context)) {
                return "°F";
            }
            return "°C";

        } else if (kind.equalsIgnoreCase(OverlayType.WIND.toString())
                || kind.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            // WIND_SPEED_UNIT defaults to the Kmh name, and any stored value other than the Mph or
            // Ms names also gives "km/h".
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "mph";
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString())) {
                return "m/s";
            } else {
                return "km/h";
            }

        } else if (kind.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            // PRESSURE_UNIT defaults to the mmHg name; a stored value matching none of inHg, mmHg
            // or mbar falls through to "hPa".
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.inHg.toString())) {
                return "inHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mmHg.toString())) {
                return "mmHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mbar.toString())) {
                return "mbar";
            } else {
                return "hPa";
            }

        } else if (kind.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            // Cloud units follow the wind speed preference, not the precipitation one: Mph gives
            // inches, anything else gives millimetres.
            String mWindUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (mWindUnit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "in";
            }
            return "mm";

        } else if (kind.equalsIgnoreCase(OverlayType.RAIN.toString())) {
            String mPrecipUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            if (mPrecipUnit.equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            }
            return "mm";

        } else if (kind.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            // Wave height also follows the wind preference: Mph gives feet, otherwise metres.
            String mWindUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (mWindUnit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "ft";
            }
            return "m";

        }
        return "";
    }

    /**
     * Builds a query fragment that starts with "&" and holds the kind's unit. For example,
     * TEMPERATURE with Fahrenheit set gives "&metric=F", and PRESSURE with mbar stored gives
     * "&metricPressure=mBar". HUMIDITY or an unknown kind gives just "&". Unlike getUnit, the unit
     * tokens here have no symbols.
     */
    public static String getMetricQuery(Context context, String kind) {
        if (context == null || kind == null) return "";

        final StringBuilder mBuilder = new StringBuilder();
        mBuilder.append("&");
        if (kind.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            mBuilder.append("metric=");
            if (WeatherUtils.isFahrenheit(context)) {
                mBuilder.append("F");
            } else {
                mBuilder.append("C");
            }

        }
        // These checks are separate ifs, but a kind matches at most one of them, so at most one
        // key=value pair is added.
        if (kind.equalsIgnoreCase(OverlayType.WIND.toString())
                || kind.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            mBuilder.append("metricWind=");
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString())) {
                mBuilder.append("mph");
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString())) {
                mBuilder.append("ms");
            } else {
                mBuilder.append("kmh");
            }
        }
        if (kind.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            mBuilder.append("metricPressure=");
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.inHg.toString())) {
                mBuilder.append("inHg");
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mmHg.toString())) {
                mBuilder.append("mmHg");
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mbar.toString())) {
                mBuilder.append("mBar");
            } else {
                mBuilder.append("hPa");
            }
        }
        if (kind.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            mBuilder.append("metricClouds=");
            String mWindUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (mWindUnit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
                mBuilder.append("in");
            } else {
                mBuilder.append("mm");
            }
        }
        if (kind.equalsIgnoreCase(OverlayType.RAIN.toString())) {
            mBuilder.append("metricRain=");
            String mPrecipUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            if (mPrecipUnit.equalsIgnoreCase(Precipitation.in.toString())) {
                mBuilder.append("in");
            } else {
                mBuilder.append("mm");
            }
        }
        if (kind.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            mBuilder.append("metricWaves=");
            String mWindUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (mWindUnit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
                mBuilder.append("ft");
            } else {
                mBuilder.append("m");
            }
        }
        return mBuilder.toString().trim();
    }

    /**
     * Builds the eight overlay choices, one per OverlayType in declaration order, with the same
     * labels that getOverlayLabel returns. The context must be non-null.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""), OverlayType.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow), OverlayType.RAIN.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.settings_temperature), OverlayType.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds), OverlayType.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), OverlayType.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure), OverlayType.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_waves), OverlayType.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_currents), OverlayType.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));
        return radarTypes;
    }

    /**
     * Returns the label that getRadarTypes gives the matching entry, or "" for null input or an
     * unknown kind. WIND is matched case-sensitively here too.
     */
    public static String getOverlayLabel(Context context, String kind) {
        if (context == null || kind == null) return "";
        if (kind.equals(OverlayType.WIND.toString()))
            return context.getString(R.string.wind).replaceAll("\\:", "");
        else if (kind.equalsIgnoreCase(OverlayType.RAIN.toString()))
            return context.getString(R.string.lbl_rain_snow);
        else if (kind.equalsIgnoreCase(OverlayType.TEMPERATURE.toString()))
            return context.getString(R.string.settings_temperature);
        else if (kind.equalsIgnoreCase(OverlayType.CLOUDS.toString()))
            return context.getString(R.string.lbl_clouds);
        else if (kind.equalsIgnoreCase(OverlayType.HUMIDITY.toString()))
            return context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        else if (kind.equalsIgnoreCase(OverlayType.PRESSURE.toString()))
            return context.getString(R.string.lbl_pressure);
        else if (kind.equalsIgnoreCase(OverlayType.WAVES.toString()))
            return context.getString(R.string.lbl_waves);
        else if (kind.equalsIgnoreCase(OverlayType.CURRENTS.toString()))
            return context.getString(R.string.lbl_currents);
        else
            return "";
    }

    /**
     * Sets the map layer first and the unit second, each as a javascript: URL run against the
     * page's W object. For example, overlay "RAIN" sends "W.store.set('overlay', 'rain')" and then
     * the rain unit.
     */
    public static void applyOverlay(Context context, WebView mWebView, String overlay) {
        if (context == null || mWebView == null || overlay == null) return;

        String mOverlay = getOverlayName(overlay);
        final String overlayCommand = "javascript:" + "W.store.set('overlay', '" + mOverlay + "')";
        mWebView.loadUrl(overlayCommand);
        applyMetric(context, mWebView, overlay);
    }

    public static void applyMetric(Context context, WebView mWebView, String overlay) {
        if (context == null || mWebView == null || overlay == null) return;
        String mUnit = getUnit(context, overlay);
        // With no unit, no metric call is made, so HUMIDITY sends only the overlay command.
        if (mUnit.isEmpty()) return;
        String overlayName = getOverlayName(overlay);
        // For CURRENTS with m/s stored, this becomes
        // "javascript:W.overlays.currents.setMetric('m/s')".
        final String metricCommand = "javascript:" + "W.overlays." + overlayName + ".setMetric('" + mUnit + "')";
        mWebView.loadUrl(metricCommand);
    }

    /**
     * Passes only URLs that begin with one of the two https prefixes and rejects null. It matches
     * prefixes only and does not parse the host.
     */
    public static boolean isAllowedUrl(String url) {
        return url != null && (url
                .startsWith("https://play.google.com")
                || url.startsWith("https://www.windy.com")
        );
    }

    /**
     * Returns false for a null activity, a URL that is not allowed or when no app opens the web
     * URL either; otherwise returns true.
     */
    public static boolean openStoreOrUrl(Context activity, String url) {
        if (activity == null || !isAllowedUrl(url)) return false;
        // Prefer the Play Store app; fall back to the original web URL
        String target = url;
        if (url.contains("https://play.google.com/store/apps/details?id=")) {
            target = url.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The context may not be an Activity, and Android requires a new task to start an activity
        // from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse(target));
            activity.startActivity(intent);
        } catch (Exception e) {
            // If no app handles the market URI, startActivity throws and the same intent is
            // retried with the web URL; a second failure returns false.
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }
}
