package com.weather.live.today.channel.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.utils.WeatherUtils;

/**
 * All methods enqueue a GET on the application-wide Volley queue and return at once; results come
 * back through the callback.
 */
public class WeatherRequestSender {
    /**
     * send request to server with callback
     *
     * @param url           : server url
     * @param tag           : unique request tag
     * @param cancelPending : whether to cancel pending requests with the same tag first
     * @param callback      : callback to get response
     */
    public void sendRequest(String url, String tag, boolean cancelPending, final ResponseCallback callback) {
        StringRequest request = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Responses from the proxy are decoded before delivery; null becomes "" so the
                // callback never receives null here.
                s = WeatherUtils.decode(s);
                DebugLog.logd("response: " + s);
                if (callback != null) {
                    callback.onResponse(true, s == null ? "" : s);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    // Errors are reported with false and the error as the second argument.
                    callback.onResponse(false, volleyError);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Bodies are always read as UTF-8, whatever charset the response headers name.
                try {
                    String jsonString = new String(response.data,
                            "UTF-8");
                    return Response.success(jsonString,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    // Returning null from parseNetworkResponse gives the listeners no result for
                    // this response.
                    return null;
                }

            }
        };
        // 5-second timeout, no retries and no backoff, so a slow reply fails once with a
        // TimeoutError.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
        request.setShouldCache(false);
        try {
            // Passing true drops any pending requests already queued under the same tag, so only
            // the newest answer arrives.
            if (cancelPending) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);

        } catch (Exception e) {
        }
    }

    /**
     * send request to server with typed callback
     *
     * @param url           : server url
     * @param tag           : unique request tag
     * @param cancelPending : whether to cancel pending requests with the same tag first
     * @param callback      : callback to get response
     * @param requestType   : type of request
     */
    public void sendTypedRequest(String url, String tag, boolean cancelPending, final WeatherCallback callback, final RequestType requestType) {
        StringRequest request = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                s = WeatherUtils.decode(s);
                DebugLog.logd("response: " + s);
                if (callback != null) {
                    callback.onResponse(requestType, s, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if (callback != null) {
                    // Maps Volley errors to codes: 408 timeout, 201 no connection, 401 auth, 100
                    // server, 102 other network, 103 parse or any other error. NoConnectionError is
                    // tested before NetworkError because it is a subclass; swapping them would
                    // report 102.
                    if (volleyError instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (volleyError instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (volleyError instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else {
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            "UTF-8");
                    return Response.success(jsonString,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }

            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0));
        request.setShouldCache(false);
        try {
            if (cancelPending) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(request, tag);

        } catch (Exception e) {
        }
    }

    /**
     * send request to server with extra parameter and typed callback
     *
     * @param url           : server url
     * @param tag           : unique request tag
     * @param cancelPending : whether to cancel pending requests with the same tag first
     * @param callback      : callback to get response
     * @param requestType   : type of request
     * @param extra         : extra parameters
     */
    public void sendTypedRequestWithExtra(String url, String tag, boolean cancelPending, final WeatherCallback callback, final RequestType requestType, final String extra) {

        // Like sendTypedRequest, but extra is passed back to onResponse unchanged, so callers can
        // match a reply to its request.
        StringRequest request = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                DebugLog.logd("response: " + WeatherUtils.decode(s));
                if (callback != null) {
                    // decode runs twice for the same body, once for the log and once for the
                    // callback.
                    callback.onResponse(requestType, WeatherUtils.decode(s), extra);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if (callback != null) {
                    if (volleyError instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (volleyError instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (volleyError instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else {
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            "UTF-8");
                    return Response.success(jsonString,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }

            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0, 0));
        request.setShouldCache(false);
        try {
            if (cancelPending) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }

            BaseApplication.getInstance().addToRequestQueue(request, tag);

        } catch (Exception e) {
        }
    }


    /**
     * send request to server with Context and callback
     *
     * @param context       : context of activity
     * @param url           : server url
     * @param tag           : unique request tag
     * @param cancelPending : whether to cancel pending requests with the same tag first
     * @param callback      : callback to get response
     */
    public void sendRequestWithContext(Context context, String url, String tag, boolean cancelPending, final ResponseCallback callback) {
        // Unlike the other senders, the body is not decoded and may be passed on as null. Errors
        // report false with the error's string form, and the context parameter is never used.
        StringRequest request = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (callback != null) {
                    callback.onResponse(true, s);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onResponse(false, String.valueOf(volleyError));
                }
            }

        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,"UTF-8");
                    return Response.success(jsonString,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        // No retry policy is set here, so Volley's default timeout and retries apply instead of
        // the 5-second no-retry rule used above.
        request.setShouldCache(false);
        try {
            if (cancelPending) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(request, tag);

        } catch (Exception e) {
        }

    }
}
