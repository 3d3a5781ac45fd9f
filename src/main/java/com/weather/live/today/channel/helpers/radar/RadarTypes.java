/*
 * Chooses between the overlay list and the default radar list using the static flag
 * useOverlayRadar, which starts as true.
 */
package com.weather.live.today.channel.helpers.radar;

import android.content.Context;

import com.weather.live.today.channel.models.radar.RadarType;

import java.util.List;

public class RadarTypes {
    public static boolean useOverlayRadar = true;

    public static List<RadarType> getRadarTypes(Context context) {
        if (useOverlayRadar)
            return RadarOverlays.getRadarTypes(context);
        else return DefaultRadarTypes.getRadarTypes(context);
    }
}
