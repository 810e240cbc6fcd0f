// Stand-in for React Native's ReactContextBaseJavaModule: base class of native modules, built with their context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
