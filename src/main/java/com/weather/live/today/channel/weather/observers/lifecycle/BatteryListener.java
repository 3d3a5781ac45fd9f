/*
 * Three lifecycle callbacks; ListenerRegistry calls each one on every registered listener.
 */
package com.weather.live.today.channel.weather.observers.lifecycle;

public interface BatteryListener {
	void onPause();
	void onResume();
	void onDestroy();
}
