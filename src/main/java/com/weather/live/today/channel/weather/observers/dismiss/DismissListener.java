/*
 * Single no-argument callback for a dismiss event.
 */
package com.weather.live.today.channel.weather.observers.dismiss;

public interface DismissListener {
	void onDismiss();
}
