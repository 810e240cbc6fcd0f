/*
 * Pushes firmware-related events from native code to JavaScript. None of its methods carries
 * @ReactMethod, so JavaScript cannot call them. Native code calls checkAppletExist, checkSeUpdate
 * or seFirmwareUpdate. Each wraps its arguments in a map under a "data" key and emits a named
 * device event for JavaScript listeners.
 */
package com.ralnoto.rn;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class FirmwareUpdateModule extends ReactContextBaseJavaModule {

    private final static String TAG = "FirmwareUpdateModule";

    private ReactContext reactContext;

    public FirmwareUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * [主动] 检测applet是否存在
     */
    public void checkAppletExist() {
        // This event is sent with no payload, so the JavaScript listener receives null rather than
        // a map.
        sendEvent(reactContext, "IS_APPLET_EXIST", null);
    }

    /**
     * [被动] 判断 SE 是否需要更新
     *
     * @param cardSEVersion
     */
    public void checkSeUpdate(String cardSEVersion) {

        WritableMap params = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        data.putString("cardSEVersion", cardSEVersion);
        params.putMap("data", data);
        sendEvent(reactContext, "IS_NEED_FIRMWARE_UPDATE", params);
    }

    /**
     * [被动] 卡片 SE 升级
     *
     * @param cardId
     * @param cardSEVersion
     * @param otaCode
     */
    public void seFirmwareUpdate(String cardId, String cardSEVersion, String otaCode) {

        WritableMap params = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        data.putString("cardId", cardId);
        data.putString("cardSEVersion", cardSEVersion);
        data.putString("otaCode", otaCode);
        params.putMap("data", data);
        // All three values travel as strings in one data map.
        sendEvent(reactContext, "FIRMWARE_UPDATE", params);
    }

    /**
     * Emitting is one-way: nothing comes back here, so any answer from JavaScript must arrive
     * through some other module's method.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return "FirmwareUpdateModule";
    }

}
