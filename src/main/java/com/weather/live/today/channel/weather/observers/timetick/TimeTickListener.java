/*
 * Single no-argument callback for a time tick event.
 */
package com.weather.live.today.channel.weather.observers.timetick;

public interface TimeTickListener {
	void onTimeTick();
}
