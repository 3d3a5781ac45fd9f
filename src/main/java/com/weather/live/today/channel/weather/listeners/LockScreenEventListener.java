/*
 * Three no-argument callbacks that a lock screen implementer must provide.
 */
package com.weather.live.today.channel.weather.listeners;

public interface LockScreenEventListener {

	public void onListTouched();

	public void onUnlocked();

	public void onUnlockBarTouched();
}
