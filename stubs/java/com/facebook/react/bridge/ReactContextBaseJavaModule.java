// Stand-in for React Native's ReactContextBaseJavaModule: base class of native modules, built with their context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    /** Called when the React context that holds this module is torn down. */
    public void onCatalystInstanceDestroy() {
    }
}
