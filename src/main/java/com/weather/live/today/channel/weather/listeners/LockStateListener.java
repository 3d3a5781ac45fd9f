/*
 * Callback passing a lock flag and a source string to the implementer.
 */
package com.weather.live.today.channel.weather.listeners;

public interface LockStateListener {
	public void setLockIcon(boolean isLock, String from);
}
