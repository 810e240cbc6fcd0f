/*
 * Registers a native module named "InitRnModule" with React Native. It exposes no methods and
 * sends no events; it holds only its name and the stored context.
 */
package com.ralnoto.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class InitRnModule extends ReactContextBaseJavaModule {

    private final static String TAG = "InitRnModule";

    private ReactContext reactContext;

    public InitRnModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "InitRnModule";
    }
}
