package com.weather.live.today.channel.weather.observers.reload;

/**
 * WeatherConstants holds one instance. Nothing registers with it or calls it, so it has no members.
 */
public class ReloadNotifier {
}
