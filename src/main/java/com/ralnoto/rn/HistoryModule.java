/*
 * Sends the coin types and addresses needed for transaction-history lookups to JavaScript in one
 * GET_TX_HISTORY event. getTxHistory turns a list of TxHistoryData into an array of maps, each
 * with a coinType and an addresses array, and emits that array under the "data" key.
 */
package com.ralnoto.rn;

import com.ralnoto.bean.TxHistoryData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class HistoryModule extends ReactContextBaseJavaModule {

    private final static String TAG = "HistoryModule";

    private ReactContext reactContext;

    public HistoryModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * [被动] 获取 TX History 所需要的参数
     *
     * @param txHistoryData
     */
    public void getTxHistory(List<TxHistoryData> txHistoryData) {

        // A new array is built on each call. An empty input list still emits the event, with an
        // empty data array. The list itself must not be null, since the loop reads it directly.
        WritableArray dataArray = new WritableNativeArray();

        for (TxHistoryData data : txHistoryData) {

            WritableArray array = new WritableNativeArray();
            List<String> addresses = data.getAddresses();

            // A null or empty address list becomes an empty array, so every entry JavaScript
            // receives has an addresses array it can iterate.
            if (addresses != null && !addresses.isEmpty()) {

                for (String address : addresses) {
                    array.pushString(address);
                }
            }

            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("coinType", data.getCoinType());
            writableMap.putArray("addresses", array);
            dataArray.pushMap(writableMap);
        }

        WritableMap params = Arguments.createMap();
        params.putArray("data", dataArray);
        sendEvent(reactContext, "GET_TX_HISTORY", params);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // Same one-way device-event emit used by the other modules.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return "HistoryModule";
    }

}
