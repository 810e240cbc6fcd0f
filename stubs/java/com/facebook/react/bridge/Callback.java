// Stand-in for React Native's Callback: a JS function handed to a native method, invoked with its arguments.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
