// Stand-in for React Native's ReadableArray: an array that JS passed in, read by index.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);

    ReadableMap getMap(int index);
}
