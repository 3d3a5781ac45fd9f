package com.utility;

import com.google.gson.Gson;

/**
 * Stand-in for com.utility.DataUtils from the app maker's private utility library (not served by any
 * registry). Written from its callers: parses a JSON string into the given class with Gson; returns
 * null when the text is not valid JSON for it (the callers null-check the result).
 */
public class DataUtils {

    public static <T> T parserObject(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
