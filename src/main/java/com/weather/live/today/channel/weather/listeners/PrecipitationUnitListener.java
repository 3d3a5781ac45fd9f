package com.weather.live.today.channel.weather.listeners;

/**
 * Told by PrecipitationUnitNotifier after the precipitation unit is stored.
 */
public interface PrecipitationUnitListener {
	/**
	 * Runs after storing, so the unit read here is new.
	 */
	void onPrecipUnitChanged();
}
