// Stand-in for React Native's WritableArray: an array built natively to hand to JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushMap(WritableMap value);
}
