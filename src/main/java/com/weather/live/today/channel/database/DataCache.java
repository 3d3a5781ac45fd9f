/*
 * Holds values in memory for the life of the process in three separate maps, keyed by class, by
 * int and by string. push stores a value, get reads it, and pop reads and removes it. Each map is
 * created on its first push.
 */
package com.weather.live.today.channel.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    private static DataCache instance;

    private Map<Class<?>, Object> dataMap;
    private Map<Integer, Object> intKeyMap;
    private Map<String, Object> stringKeyMap;

    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live map itself, so changes made through it change the cache; it is null before
     * the first string push.
     */
    public Map<String, Object> getStringKeyMap() {
        return stringKeyMap;
    }

    /**
     * Keyed by the value's runtime class, so a second value of the same class replaces the first,
     * and get or pop must pass that exact class, not a supertype.
     */
    public <T> void push(T value) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put(value.getClass(), value);
    }

    public <T> T pop(Class keyClass) {
        Object value = dataMap.get(keyClass);
        dataMap.remove(keyClass);
        return (T) value;
    }

    public <T> T get(Class pKeyClass) {
        return (T) dataMap.get(pKeyClass);
    }

    public <T> void push(int order, T value) {
        if (intKeyMap == null) {
            intKeyMap = new HashMap<>();
        }
        intKeyMap.put(order, value);
    }

    /**
     * Once the map exists, an unknown key returns null and the remove does nothing.
     */
    public <T> T pop(int order) {
        T value = (T) intKeyMap.get(order);
        intKeyMap.remove(order);
        return value;
    }

    public <T> T get(int order) {
        return (T) intKeyMap.get(order);
    }

    public <T> void push(String key, T value) {
        if (stringKeyMap == null) {
            stringKeyMap = new HashMap<>();
        }
        stringKeyMap.put(key, value);
    }

    public <T> T pop(String key) {
        T value = (T) stringKeyMap.get(key);
        stringKeyMap.remove(key);
        return value;
    }

    public <T> T get(String key) {
        return (T) stringKeyMap.get(key);
    }
}
