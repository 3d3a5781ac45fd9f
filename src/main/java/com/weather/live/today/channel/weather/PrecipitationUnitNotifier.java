package com.weather.live.today.channel.weather;

import com.weather.live.today.channel.weather.listeners.PrecipitationUnitListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners told when the precipitation unit changes.
 * Listeners are told in the order they registered; each must unregister when it goes away.
 */
public class PrecipitationUnitNotifier {
	/**
	 * Static, so a listener left registered stays referenced for the life of the process.
	 */
	private static final List<PrecipitationUnitListener> listeners = new ArrayList<>();

	public static void register(PrecipitationUnitListener listener) {
		// Duplicates are kept. A listener added twice is told twice, and unregister removes one
		// entry.
		listeners.add(listener);
	}

	public static void unregister(PrecipitationUnitListener listener) {
		listeners.remove(listener);
	}

	public static void notifyChanged() {
		// The copy lets a listener unregister during its callback without a
		// ConcurrentModificationException. One added meanwhile is first told next time.
		for (PrecipitationUnitListener listener : new ArrayList<>(listeners))
			listener.onPrecipUnitChanged();
	}
}
