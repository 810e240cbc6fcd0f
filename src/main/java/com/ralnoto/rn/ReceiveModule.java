/*
 * Lets JavaScript push data to native code. receiveRN wraps the received map in an RNEvent and
 * posts it on the default EventBus, where native subscribers handle it. JavaScript gets no return
 * value or promise back.
 */
package com.ralnoto.rn;

import android.util.Log;

import com.ralnoto.event.RNEvent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.greenrobot.eventbus.EventBus;

public class ReceiveModule extends ReactContextBaseJavaModule {

    private final static String TAG = "ReceiveModule";

    private ReactContext reactContext;

    public ReceiveModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * [主动] 接收数据
     */
    @ReactMethod
    public void receiveRN(ReadableMap receiveData) {
        Log.w(TAG, "receiveRN(): " + receiveData.toString());
        // The post is not sticky, so subscribers that register later do not receive this event.
        EventBus.getDefault().post(new RNEvent(receiveData));
    }

    @Override
    public String getName() {
        return "ReceiveModule";
    }
}
