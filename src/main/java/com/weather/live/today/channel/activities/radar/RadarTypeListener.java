package com.weather.live.today.channel.activities.radar;

import com.weather.live.today.channel.models.radar.RadarType;

/**
 * Told by RadarDropMenuView when a layer type was picked (and stored).
 */
public interface RadarTypeListener {

    /**
     * type is the layer that was picked, with its title, type id and icons.
     */
    void onRadarTypeSelected(RadarType type);
}
