/*
 * Nests the callback through which a geo-place lookup reports either a found place or an error
 * text.
 */
package com.weather.live.today.channel.manager.location;

import com.weather.live.today.channel.models.GeoPlace;

public interface GeoPlaceCallbacks {

    interface GeoPlaceCallback{
        void onGeoPlaceFound(GeoPlace place);
        void onGeoPlaceFailed(String error);
    }
}
