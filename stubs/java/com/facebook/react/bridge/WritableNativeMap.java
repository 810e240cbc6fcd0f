// Stand-in for React Native's WritableNativeMap: here a plain HashMap of JS values (String, Boolean, Integer, Double, maps, arrays, null).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
    /**
     * A missing key throws NoSuchElementException and a value of the wrong type
     * ClassCastException, where React Native's map throws its own NoSuchKeyException and
     * UnexpectedNativeTypeException.
     */
    private Object value(String name) {
        if (!containsKey(name)) {
            throw new NoSuchElementException("No such key: " + name);
        }
        return get(name);
    }

    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) value(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) value(name)).intValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) value(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) value(name);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
