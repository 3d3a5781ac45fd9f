/*
 * Single no-argument callback for a weather loaded event.
 */
package com.weather.live.today.channel.weather.observers.load;

public interface WeatherLoadListener {
	void onWeatherLoaded();
}
