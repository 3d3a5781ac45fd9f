/*
 * Reports each typed request's result: body and extra string, or error code and message.
 */
package com.weather.live.today.channel.network;

public interface WeatherCallback {

    public void onResponse(RequestType requestType, String response, String extra);
    public void onError(RequestType requestType, int errorcode, String errormessage);
}
