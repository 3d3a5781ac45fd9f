package com.weather.live.today.channel.weather;

import com.weather.live.today.channel.weather.observers.load.WeatherLoadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners told when weather has loaded.
 * Listeners are told in the order they registered; each must unregister when it goes away.
 */
public class WeatherLoadRegistry {
	private static final List<WeatherLoadListener> listeners = new ArrayList<>();

	public static void register(WeatherLoadListener listener) {
		// Duplicates are not checked; a listener added twice is told twice.
		listeners.add(listener);
	}

	public static void unregister(WeatherLoadListener listener) {
		listeners.remove(listener);
	}

	public static void notifyLoaded() {
		// Walks a copy, so a listener may unregister from inside onWeatherLoaded without breaking
		// the loop.
		for (WeatherLoadListener listener : new ArrayList<>(listeners))
			listener.onWeatherLoaded();
	}
}
