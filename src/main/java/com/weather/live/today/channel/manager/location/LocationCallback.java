/*
 * Callback through which location lookups deliver either a resolved address or a failure message.
 */
package com.weather.live.today.channel.manager.location;

import com.weather.live.today.channel.models.location.Address;

public interface LocationCallback {
    void onAddressFound(Address address);

    void onLocationFailed(String errorMessage);
}
