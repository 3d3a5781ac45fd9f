package com.weather.live.today.channel.weather.listeners;

/**
 * Told by WeatherUpdateRegistry after the time format or the date format is stored. The date
 * label is redrawn by onTimezoneChanged.
 */
public interface WeatherUpdateListener {
	void onTimeFormatChanged();

	/**
	 * Also called on a date format change; the date label is redrawn here.
	 */
	void onTimezoneChanged();
}
