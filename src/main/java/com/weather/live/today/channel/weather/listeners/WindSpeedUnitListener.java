package com.weather.live.today.channel.weather.listeners;

/**
 * Told by WindSpeedUnitNotifier, which is sent once both the wind speed and the pressure units
 * are stored.
 */
public interface WindSpeedUnitListener {
	/**
	 * Called with onPressureUnitChanged; both units are already stored when it runs.
	 */
	void onWindUnitChanged();

	void onPressureUnitChanged();
}
