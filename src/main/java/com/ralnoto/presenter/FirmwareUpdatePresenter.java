/*
 * Bridges the firmware-update screen to the React Native side. Requests go out to the native
 * FirmwareUpdateModule, and results come back as RNEvent objects through the EventBus @Subscribe
 * handlers, which turn them into FirmwareUpdateView callbacks. The constructor gives the view the
 * last connected device and gets the BleManager held by MainApplication, creating and registering
 * one when none exists. The disconnect and Bluetooth-check methods both use that instance.
 * Versions reported by a finished update are written to SharedPreferences before the view is told.
 */
package com.ralnoto.presenter;

import com.ralnoto.MainApplication;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.ble.BleManager;
import com.ralnoto.event.BleConnectStateEvent;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.FirmwareUpdateModel;
import com.ralnoto.rn.FirmwareUpdateModule;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.FirmwareUpdateView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.greenrobot.eventbus.Subscribe;

/**
 * 固件升级 type presenter
 */
public class FirmwareUpdatePresenter extends ChangeCardPresenter {
    private FirmwareUpdateView firmwareUpdateView;
    private FirmwareUpdateModel firmwareUpdateModel;
    private BleManager bleManager;
    private ReactContext context;

    public FirmwareUpdatePresenter(FirmwareUpdateView view, ReactContext reactContext) {
        super(view, reactContext);
        this.firmwareUpdateView = view;
        this.context = reactContext;
        //搜索设备时使用
        CardInfo device = SharedPreferencesUtils.readConnectDevicePref(context);
        view.onGetLastConnectDevice(device);

        firmwareUpdateModel = new FirmwareUpdateModel(reactContext);
        bleManager = ((MainApplication) context.getApplicationContext()).getBleManager();
        // The BleManager stored on the application object is reused. A new one is built and
        // registered there only when it is null, so the disconnect calls below act on that shared
        // instance.
        if (bleManager == null) {
            bleManager = new BleManager(reactContext);
            ((MainApplication) context.getApplicationContext()).setBleManager(bleManager);
        }
    }

    /**
     * SE固件升级
     */
    public void doSeFirmwareUpdate(String cardId, String seVersion, String otaCode) {
        // Only forwards the three values to the native module. No result is returned here.
        context.getNativeModule(FirmwareUpdateModule.class).seFirmwareUpdate(cardId, seVersion, otaCode);
    }

    /**
     * 移除账户
     * 1、情况本地所有的钱包
     * 2、跳转选择设备界面
     */
    @Override
    public void doRemoveAccount() {
        // Local wallet data is cleared before the view is sent to device search.
        firmwareUpdateModel.clearData();
        firmwareUpdateView.onShowSearchDeviceView();
    }

    /**
     * 断开蓝牙
     */
    @Override
    public void disConnectBle() {
        // The GATT connection is closed only after the disconnect request has been issued to the
        // same shared BleManager.
        bleManager.disConnectBle();
        bleManager.closeGatt();
    }

    /**
     * 请求打开蓝牙
     */
    @Override
    public void requestOpenBluetooth() {
        // When Bluetooth is off, the view is asked to request enabling it. When it is already on,
        // the view goes straight to its connection check through onIsBleConnect.
        if (!bleManager.isOpen()) {
            firmwareUpdateView.onRequestBluetoothEnable();
        } else {
            firmwareUpdateView.onIsBleConnect();
        }
    }

    /**
     * RN 操作事件
     *
     * @param event
     */
    @Override
    @Subscribe
    public void handleRnEvent(RNEvent event) {
        ReadableMap map = event.getResult();
        String requestEvent = map.getString("event");
        String status = map.getString("status");
        // A String switch throws NullPointerException when the event key is missing or null.
        // Events for other screens fall to the default branch and are ignored.
        switch (requestEvent) {
            case "PROGRESS":
                // On success, data holds an integer progress value. Any other status shows the
                // retry view instead.
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    int progress = map.getInt("data");
                    firmwareUpdateView.onUpdateProgress(progress);
                } else {
                    firmwareUpdateView.onShowReTryView();
                }
                break;
            case "FIRMWARE_UPDATE":
                // The data map is read whatever the status is. SEVersion must be a decimal integer
                // string or Integer.valueOf throws NumberFormatException; for example "12" is
                // stored as 12, while MCUVersion is stored as text.
                ReadableMap dataMap = map.getMap("data");
                String SEVersion = dataMap.getString("SEVersion");
                String MCUVersion = dataMap.getString("MCUVersion");
                boolean isUpdate = dataMap.getBoolean("ContinueToUpdate");
                SharedPreferencesUtils.restoreMcuVersionPref(context, MCUVersion);
                SharedPreferencesUtils.restoreSeVersionPref(context, Integer.valueOf(SEVersion));
                firmwareUpdateView.onShowSeUpdateResult(status, SEVersion, MCUVersion, isUpdate);
                break;
            case "FIRMWARE_UPDATE_CANCEL":
                firmwareUpdateView.onTimeCancel(status);
                break;
            case "IS_NEED_FIRMWARE_UPDATE":
                // A non-success status is dropped here without any view callback.
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    ReadableMap dataMap1 = map.getMap("data");
                    boolean isNeedUpdate = dataMap1.getBoolean("isNeedUpdate");
                    String OTACode = dataMap1.getString("OTACode");
                    firmwareUpdateView.onCheckNeedSeUpdateResult(isNeedUpdate, OTACode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes each BLE connection state change straight to the view.
     */
    @Subscribe
    public void handleBleConnectStateEvent(BleConnectStateEvent event) {
        firmwareUpdateView.onConnectResult(event.getBleState());
    }
}
