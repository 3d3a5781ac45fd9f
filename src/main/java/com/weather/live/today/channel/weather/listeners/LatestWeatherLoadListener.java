/*
 * One callback without arguments: implementers learn only that loading finished.
 */
package com.weather.live.today.channel.weather.listeners;

/**
 * Told by LatestWeatherLoadRegistry.
 */
public interface LatestWeatherLoadListener {
	void onLatestWeatherLoaded();
}
