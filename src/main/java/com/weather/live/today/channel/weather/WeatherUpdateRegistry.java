package com.weather.live.today.channel.weather;

import com.weather.live.today.channel.weather.listeners.WeatherUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners told when the time format or the date format changes.
 * Listeners are told in the order they registered; each must unregister when it goes away.
 */
public class WeatherUpdateRegistry {
	private static final List<WeatherUpdateListener> listeners = new ArrayList<>();

	public static void register(WeatherUpdateListener listener) {
		listeners.add(listener);
	}

	public static void unregister(WeatherUpdateListener listener) {
		listeners.remove(listener);
	}

	public static void notifyTimeFormatChanged() {
		// Walks a copy, so a listener may unregister while it is being told.
		for (WeatherUpdateListener listener : new ArrayList<>(listeners))
			listener.onTimeFormatChanged();
	}

	public static void notifyDateFormatChanged() {
		// A date format change reaches listeners through onTimezoneChanged, where
		// WeatherUpdateListener redraws the date label.
		for (WeatherUpdateListener listener : new ArrayList<>(listeners))
			listener.onTimezoneChanged();
	}
}
