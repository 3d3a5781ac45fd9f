/*
 * Builds the fixed list of eleven radar layer choices used when the overlay radar is off. Each
 * entry pairs a localized label with a kind key, which is the nested enum's constant name, and
 * with an inactive and an active icon. The list is built fresh on every call, in the enum's
 * declaration order.
 */
package com.weather.live.today.channel.helpers.radar;

import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class DefaultRadarTypes {
    /**
     * Each constant's name, through toString, is the key stored in its RadarType, so renaming a
     * constant changes the stored key.
     */
    enum RadarKind {
        TEMPERATURE,
        APPARENT_TEMPERATURE,
        RADAR,
        PRECIPITATION_RATE,
        WIND_SPEED,
        WIND_GUST,
        DEW_POINT,
        UV_INDEX,
        SEA_LEVEL_PRESSURE,
        OZONE,
        EMOJI;
    }

    /**
     * Needs a non-null context to resolve the string resources, and returns a new mutable list on
     * each call.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(new RadarType(context.getString(R.string.lbl_temperature), RadarKind.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_fell_live), RadarKind.APPARENT_TEMPERATURE.toString(), R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_radar), RadarKind.RADAR.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        // PRECIPITATION_RATE reuses the rain icons of RADAR, so only the label tells these two
        // entries apart.
        radarTypes.add(new RadarType(context.getString(R.string.lbl_forecast), RadarKind.PRECIPITATION_RATE.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_speed), RadarKind.WIND_SPEED.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_gust), RadarKind.WIND_GUST.toString(), R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_dew_point), RadarKind.DEW_POINT.toString(), R.drawable.ic_swell, R.drawable.ic_swell_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_index_uv), RadarKind.UV_INDEX.toString(), R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_msl_pressure), RadarKind.SEA_LEVEL_PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // The regex removes every colon from the ozone label, so a resource text such as "Ozone:"
        // shows as "Ozone".
        radarTypes.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""), RadarKind.OZONE.toString(), R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_emoji), RadarKind.EMOJI.toString(), R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));
        return radarTypes;
    }
}
