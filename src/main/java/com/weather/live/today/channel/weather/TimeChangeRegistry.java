package com.weather.live.today.channel.weather;

import com.weather.live.today.channel.weather.observers.timetick.TimeTickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners told when the time changes (each minute's tick).
 * Listeners are told in the order they registered; each must unregister when it goes away.
 */
public class TimeChangeRegistry {
	/**
	 * Static, so a registered listener stays reachable from here until it unregisters itself.
	 */
	private static final List<TimeTickListener> listeners = new ArrayList<>();

	public static void register(TimeTickListener listener) {
		// Duplicates are not checked; a listener added twice is told twice.
		listeners.add(listener);
	}

	public static void unregister(TimeTickListener listener) {
		listeners.remove(listener);
	}

	public static void notifyChanged() {
		// Walks a copy, so a listener may unregister from inside onTimeTick without breaking the
		// loop.
		for (TimeTickListener listener : new ArrayList<>(listeners))
			listener.onTimeTick();
	}
}
