package com.weather.live.today.channel.weather;

import com.weather.live.today.channel.weather.listeners.WindSpeedUnitListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the listeners told when the wind speed or pressure unit changes. UnitSettingsDialog sends it
 * after storing both.
 * Listeners are told in the order they registered; each must unregister when it goes away.
 */
public class WindSpeedUnitNotifier {
	private static final List<WindSpeedUnitListener> listeners = new ArrayList<>();

	public static void register(WindSpeedUnitListener listener) {
		listeners.add(listener);
	}

	public static void unregister(WindSpeedUnitListener listener) {
		listeners.remove(listener);
	}

	public static void notifyChanged() {
		// Each listener gets both calls, wind first, before the next listener is told; one notice
		// covers both units.
		for (WindSpeedUnitListener listener : new ArrayList<>(listeners)) {
			listener.onWindUnitChanged();
			listener.onPressureUnitChanged();
		}
	}
}
