/*
 * Forwards card and MCU command requests from JavaScript to the app's BleManager and returns each
 * result through a promise. JavaScript calls receiveData with a map that holds an event name and a
 * status. On success it also holds a data map with hex-encoded command and payload strings. These
 * are decoded into a CmdPacket and handed to BleManager.excuteCmd. The BLE_CMD and MCU_CMD paths
 * differ only in the packet's isMCU flag. When the command finishes, its callback resolves the
 * promise with the result status and the output bytes as hex.
 */
package com.ralnoto.rn;

import android.util.Log;

import com.ralnoto.MainApplication;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.ble.BleManager;
import com.ralnoto.cmd.CmdPacket;
import com.ralnoto.cmd.CmdResult;
import com.ralnoto.cmd.CmdResultCallback;
import com.ralnoto.utils.ByteUtils;
import com.ralnoto.utils.StringUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class BleModule extends ReactContextBaseJavaModule {

    private final static String TAG = "BleModule";

    /**
     * Kept so each call can reach the application object, which holds the shared BleManager.
     */
    private ReactContext reactContext;

    public BleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void receiveData(ReadableMap receiveData, final Promise promise) {

        Log.w(TAG, "receiveData(): " + receiveData.toString());
        // Only "event" and "status" are read up front. The "data" map is read only on a success
        // status, so a failed request may leave it out.
        String event = receiveData.getString("event");
        String status = receiveData.getString("status");
        Log.w(TAG, "event: " + event);
        Log.w(TAG, "status: " + status);

        if ("BLE_CMD".equals(event)) {

            // The manager is looked up again on every call rather than cached here, so each call
            // uses whatever manager the application holds at that moment. The cast requires the
            // application class to be MainApplication.
            BleManager bleManager = ((MainApplication) reactContext.getApplicationContext()).getBleManager();

            // Any status other than success, or no BleManager, resolves the promise to false
            // instead of a result map, so JS must handle both shapes.
            if (RNAttribute.STATUS_SUCCESS.equals(status)) {

                ReadableMap data = receiveData.getMap("data");
                String command = data.getString("command");
                String packets = data.getString("packets");
                Log.w(TAG, "command: " + command);
                Log.w(TAG, "packets: " + packets);

                // A new packet is built for every request; its command and data fields are the JS
                // hex strings decoded to bytes.
                CmdPacket packet = new CmdPacket();
                packet.setCurrentPid(1);
                packet.setInputCmdPacket(ByteUtils.hexStringToByteArray(command));
                packet.setInputDataPacket(ByteUtils.hexStringToByteArray(packets));
                // False here is the only field that differs from the MCU_CMD path below.
                packet.setIsMCU(false);

                if (bleManager != null) {
                    // The manager gets this same promise before the command starts but never reads
                    // it; the callback below resolves it, for a card error too.
                    bleManager.setPromise(promise);
                    bleManager.excuteCmd(packet, new CmdResultCallback() {
                        @Override
                        public void getCmdResult(CmdResult result) {
                            String status = result.getStatus();
                            // The output bytes go to JavaScript as a hex string because bridge
                            // maps have no byte-array type.
                            String outputData = StringUtils.byte2HexStringNotEmpty(result.getOutputData());
                            Log.w(TAG, "status: " + status);
                            Log.w(TAG, "outputData: " + outputData);

                            WritableMap cmdResult = Arguments.createMap();
                            // The resolved map always has exactly two string keys, status and
                            // outputData, whatever status the command reports.
                            cmdResult.putString("status", status);
                            cmdResult.putString("outputData", outputData);

                            promise.resolve(cmdResult);
                        }
                    });
                } else {
                    // No card link to run it on: answered as a failed status is.
                    promise.resolve(false);
                }
            } else {
                promise.resolve(false);
            }
        }

        // This is a separate if, not an else-if, but the two event names differ, so at most one
        // branch runs per call.
        if ("MCU_CMD".equals(event)) {

            BleManager bleManager = ((MainApplication) reactContext.getApplicationContext()).getBleManager();

            if (RNAttribute.STATUS_SUCCESS.equals(status)) {

                ReadableMap data = receiveData.getMap("data");
                String command = data.getString("command");
                String packets = data.getString("packets");
                Log.w(TAG, "command: " + command);
                Log.w(TAG, "packets: " + packets);

                CmdPacket packet = new CmdPacket();
                packet.setCurrentPid(1);
                packet.setInputCmdPacket(ByteUtils.hexStringToByteArray(command));
                packet.setInputDataPacket(ByteUtils.hexStringToByteArray(packets));
                // True marks the packet as an MCU command; everything else matches the BLE_CMD
                // path.
                packet.setIsMCU(true);

                if (bleManager != null) {
                    // This hands off the promise the same way as the BLE_CMD path; the callback
                    // below resolves it.
                    bleManager.setPromise(promise);
                    bleManager.excuteCmd(packet, new CmdResultCallback() {
                        @Override
                        public void getCmdResult(CmdResult result) {
                            String status = result.getStatus();
                            String outputData = StringUtils.byte2HexStringNotEmpty(result.getOutputData());
                            Log.w(TAG, "status: " + status);
                            Log.w(TAG, "outputData: " + outputData);

                            WritableMap cmdResult = Arguments.createMap();
                            cmdResult.putString("status", status);
                            cmdResult.putString("outputData", outputData);

                            promise.resolve(cmdResult);
                        }
                    });
                } else {
                    // No card link to run it on: answered as a failed status is.
                    promise.resolve(false);
                }
            } else {
                promise.resolve(false);
            }
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name.
        return "BleModule";
    }
}
