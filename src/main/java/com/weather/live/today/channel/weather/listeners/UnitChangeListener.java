package com.weather.live.today.channel.weather.listeners;

/**
 * Told by UnitChangeRegistry after the temperature unit is stored.
 */
public interface UnitChangeListener {
	/**
	 * Runs after storing, so the temperature unit read here is new.
	 */
	void onTemperatureUnitChanged();
}
