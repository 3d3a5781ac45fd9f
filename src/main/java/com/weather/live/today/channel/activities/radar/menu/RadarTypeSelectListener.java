/*
 * Receives the radar type chosen from a row in the menu.
 */
package com.weather.live.today.channel.activities.radar.menu;

import com.weather.live.today.channel.models.radar.RadarType;

public interface RadarTypeSelectListener {

    void onTypeSelected(RadarType radarType);

}
