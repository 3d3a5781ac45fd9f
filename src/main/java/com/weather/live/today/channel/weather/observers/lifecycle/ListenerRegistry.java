package com.weather.live.today.channel.weather.observers.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are notified in the order they were added. A duplicate is notified twice, and one
 * remove call drops only one copy.
 */
public class ListenerRegistry {
	private List<BatteryListener> listeners = new ArrayList<>();

	/**
	 * Add listener to the list
	 */
	public void addListener(BatteryListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove listener from list
	 */
	public void removeListener(BatteryListener listener) {
		listeners.remove(listener);
	}

	public void notifyResume() {
		// The first exception ends the loop, so later listeners miss that event.
		try {
			for (BatteryListener listener : listeners)
				listener.onResume();
		} catch (Exception ignored) {}
	}

	public void notifyDestroy() {
		try {
			for (BatteryListener listener : listeners)
				listener.onDestroy();
		} catch (Exception ignored) {}
	}

	public void notifyPause() {
		try {
			for (BatteryListener listener : listeners)
				listener.onPause();
		} catch (Exception ignored) {}
	}
}
