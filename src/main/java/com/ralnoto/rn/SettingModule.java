/*
 * Turns native calls about the card's settings and pairing into named events for the JavaScript
 * side, sent through React Native's device event emitter. Each public method builds an optional
 * payload, usually wrapped under a "data" key, and hands it to the private sendEvent, which logs
 * and emits it. None of the methods carry @ReactMethod, so native code calls them rather than
 * JavaScript. registerDevice is the only method that can defer: it emits only after DeviceUtils
 * has made sure a user device name is stored.
 */
package com.ralnoto.rn;

import android.util.Log;

import com.ralnoto.bean.RegisterDevice;
import com.ralnoto.utils.DeviceUtils;
import com.ralnoto.utils.MyCallBack;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class SettingModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SettingModule";

    /**
     * Application context from the constructor; every event goes out through it.
     */
    private ReactContext reactContext;

    public SettingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // The module registers with React Native under its log tag, "SettingModule".
        return TAG;
    }

    public void getCardInfo() {
        Log.e(TAG, "GET_CARD_INFO");
        sendEvent(this.reactContext, "GET_CARD_INFO", null);
    }

    public void registerDevice(RegisterDevice registerDevice) {
        // The callback may run at once, when a name is already stored, or later when the user
        // confirms the name dialog. The event is built only then, so the name read below is the
        // one just saved; apply() updates the in-memory preferences right away.
        DeviceUtils.userDeviceNameHelper(this.reactContext, new MyCallBack() {
            @Override
            public void onCallback() {
                WritableMap map = Arguments.createMap();
                WritableMap dataMap = Arguments.createMap();
                // The password is taken from the bean captured by the anonymous callback, not read
                // when registerDevice returns.
                dataMap.putString("password", registerDevice.getPassword());
                dataMap.putString("deviceName",
                        SharedPreferencesUtils.readUserDeviceNamePref(
                                SettingModule.this.reactContext));
                map.putMap("data", dataMap);

                sendEvent(SettingModule.this.reactContext, "REGISTER_DEVICE", map);
            }
        });
    }

    public void resetPair() {
        sendEvent(this.reactContext, "RESET_PAIR", null);
    }

    public void cancelAPDU() {
        sendEvent(this.reactContext, "CANCEL_APDU", null);
    }

    public void updateKeyId(List<String> keyId) {
        WritableMap map = Arguments.createMap();
        WritableArray array = new WritableNativeArray();

        // There is no null check here, unlike removePairedDevices, so keyId must be non-null.
        for (String str : keyId)
            array.pushString(str);

        // The payload is {data: [keyId, ...]}, with the array placed directly under "data".
        map.putArray("data", array);
        sendEvent(this.reactContext, "UPDATE_KEYID", map);
    }

    public void getPairingPassword() {
        sendEvent(this.reactContext, "GET_PAIR_PWD", null);
    }

    public void getPairedDevices() {
        sendEvent(this.reactContext, "GET_PAIRED_DEVICES", null);
    }

    public void removePairedDevices(List<String> removeAppId) {
        WritableMap map = Arguments.createMap();
        WritableArray array = new WritableNativeArray();

        // A null or empty list still sends REMOVE_DEVICE, carrying an empty removeAppId array.
        if (removeAppId != null && !removeAppId.isEmpty()) {
            for (String str : removeAppId)
                array.pushString(str);
        }

        // The payload is {data: {removeAppId: [...]}}.
        WritableMap dataMap = Arguments.createMap();
        dataMap.putArray("removeAppId", array);

        map.putMap("data", dataMap);
        sendEvent(this.reactContext, "REMOVE_DEVICE", map);
    }

    public void freezePairing() {
        sendEvent(this.reactContext, "FREEZE_PAIR", null);
    }

    public void unfreezePairing() {
        sendEvent(this.reactContext, "UNFREEZE_PAIR", null);
    }

    public void showFullAddress(boolean showFullAddress) {

        WritableMap map = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();

        dataMap.putBoolean("showFullAddress", showFullAddress);
        map.putMap("data", dataMap);

        sendEvent(this.reactContext, "SHOW_FULL_ADDRESS", map);
    }

    /**
     * A null params value emits the event with no payload. REGISTER_DEVICE's payload holds the
     * pairing password, so it is not logged.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if (eventName != null)
            Log.i(TAG, "Event" + eventName);
        if (params != null && !"REGISTER_DEVICE".equals(eventName))
            Log.i(TAG, params.toString());
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
