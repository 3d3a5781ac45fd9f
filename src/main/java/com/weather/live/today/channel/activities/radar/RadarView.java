package com.weather.live.today.channel.activities.radar;

import com.weather.live.today.channel.base.MvpView;
import com.weather.live.today.channel.models.location.Address;

/**
 * What AddressPickerPresenter tells the radar screen.
 */
public interface RadarView extends MvpView {

    /** Shown only when there is more than one saved address to step through. */
    void setNavigationArrowsVisible(boolean visible);

    /**
     * Called with the address the radar screen should now show.
     */
    void onAddressChanged(Address address);
}
