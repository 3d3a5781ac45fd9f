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
		// Each listener is called on its own, so one that throws or removes itself does not stop
		// the others.
		for (BatteryListener listener : new ArrayList<>(listeners))
			try {
				listener.onResume();
			} catch (Exception ignored) {}
	}

	public void notifyDestroy() {
		for (BatteryListener listener : new ArrayList<>(listeners))
			try {
				listener.onDestroy();
			} catch (Exception ignored) {}
	}

	public void notifyPause() {
		for (BatteryListener listener : new ArrayList<>(listeners))
			try {
				listener.onPause();
			} catch (Exception ignored) {}
	}
}
