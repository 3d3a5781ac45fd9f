/*
 * Empty interface with no methods; implementing it requires nothing.
 */
package com.weather.live.today.channel.weather.listeners;

public interface DayClickListener {
}
