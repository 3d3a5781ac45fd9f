package com.weather.live.today.channel.weather.listeners;

/**
 * Three separate callbacks that implementations must all provide.
 */
public interface LockScreenEventListener {

	public void onShow();

	public void onHide();

	public void onRefreshRequested();
}
