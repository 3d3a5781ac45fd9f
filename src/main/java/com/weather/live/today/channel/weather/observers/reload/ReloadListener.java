/*
 * Single no-argument callback for a reload event.
 */
package com.weather.live.today.channel.weather.observers.reload;

public interface ReloadListener {
	void onReload();
}
