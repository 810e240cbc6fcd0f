// Stand-in for React Native's Arguments: makes the maps and arrays handed between native code and JS.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            map.put(key, toJS(bundle.get(key)));
        }
        return map;
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        if (objects != null) {
            for (Map.Entry<String, Object> entry : objects.entrySet()) {
                map.put(entry.getKey(), toJS(entry.getValue()));
            }
        }
        return map;
    }

    // Converts a Java value to what JS receives: Integer stays, other numbers become Double,
    // Bundles and Maps become maps, Lists and arrays become arrays (copied deeply).
    static Object toJS(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Bundle) {
            return fromBundle((Bundle) value);
        }
        // A Map inside a Bundle is converted here; React Native's fromBundle accepts only null,
        // strings, numbers, booleans, Bundles, Lists and arrays, and throws on a Map.
        if (value instanceof Map) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), toJS(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Iterable) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : (Iterable<?>) value) {
                array.add(toJS(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            WritableNativeArray array = new WritableNativeArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.add(toJS(Array.get(value, i)));
            }
            return array;
        }
        throw new IllegalArgumentException("Could not convert " + value.getClass());
    }
}
