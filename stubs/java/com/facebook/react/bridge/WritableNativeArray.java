// Stand-in for React Native's WritableNativeArray: here a plain ArrayList of JS values (String, Boolean, Integer, Double, maps, arrays, null).
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public void pushMap(WritableMap value) {
        add(value);
    }
}
