package com.weather.live.today.channel.weather;

import com.weather.live.today.channel.weather.listeners.UnitChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners told when the temperature unit changes.
 * Listeners are told in the order they registered; each must unregister when it goes away.
 */
public class UnitChangeRegistry {
	private static final List<UnitChangeListener> listeners = new ArrayList<>();

	public static void register(UnitChangeListener listener) {
		// Duplicates are not checked; a listener added twice is told twice per change.
		listeners.add(listener);
	}

	public static void unregister(UnitChangeListener listener) {
		// ArrayList.remove drops only the first equal entry, so a listener registered twice stays
		// registered once.
		listeners.remove(listener);
	}

	public static void notifyChanged() {
		// A copy is walked, so a listener may unregister while it is being told.
		for (UnitChangeListener listener : new ArrayList<>(listeners))
			listener.onTemperatureUnitChanged();
	}
}
