/*
 * Callback for one request: a success flag plus a payload that callers read with String.valueOf.
 */
package com.weather.live.today.channel.network;

public interface ResponseCallback {

    void onResponse(boolean isSuccess, Object response);
}
