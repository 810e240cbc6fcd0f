/*
 * Forwards Bluetooth connection state from a WalletPresenter to React Native JavaScript as
 * "onBleConnectionStateUpdated" events. The constructor builds the presenter around an anonymous
 * WalletView, and only that view's onConnectResult does any work; every other callback is empty.
 * The presenter is registered on the default EventBus at construction and unregistered when the
 * catalyst instance is destroyed. The currentStatus field is shared with that callback so that a
 * status equal to the previous one emits nothing.
 */
package com.ralnoto.reactNativeViews;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.ralnoto.bean.CardInfo;
import com.ralnoto.bean.TotalWallet;
import com.ralnoto.presenter.WalletPresenter;
import com.ralnoto.view.WalletView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BleStateModule extends ReactContextBaseJavaModule {
    private final WalletPresenter mWalletPresenter;

    public BleStateModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        // Looper.prepare gives the thread that constructs this module a Looper; Android allows
        // only one Looper per thread.
        Looper.prepare();
        // The presenter receives the React context as well as the view; everything it reports
        // other than connection status is ignored here.
        mWalletPresenter = new WalletPresenter(new WalletView() {
            @Override
            public void onShowSearchDeviceView() {
            }

            @Override
            public void onShowReTryView() {
            }

            @Override
            public void onIsBleConnect() {
            }

            @Override
            public void onUpdateProgress(int progress) {
            }

            @Override
            public void onUpdateProgressFinish() {
            }

            @Override
            public void onTotalExchangeRate(String totalExchangeRate) {
            }

            @Override
            public void onExecAction() {
            }

            @Override
            public void onBleServicesDiscovered() {
            }

            @Override
            public void onConnectResult(int status) {
                // Only changes of state reach JavaScript. The first call always passes, because
                // currentStatus starts at -1 and no BluetoothProfile state has that value.
                if (status == currentStatus) {
                    return;
                }

                // Connected, connecting and disconnected map to CONNECTED, CONNECTING and
                // DISCONNECTED. Any other value emits nothing.
                if (status == BluetoothProfile.STATE_CONNECTED) {
                    reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onBleConnectionStateUpdated", "CONNECTED");
                } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onBleConnectionStateUpdated", "DISCONNECTED");
                } else if (status == BluetoothProfile.STATE_CONNECTING) {
                    reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onBleConnectionStateUpdated", "CONNECTING");
                }
                // The status is recorded even when it maps to no event, such as
                // STATE_DISCONNECTING. For example, the inputs 2, 3, 3 emit CONNECTED once and
                // then nothing for either 3.
                currentStatus = status;
            }

            @Override
            public void onGetLastConnectDevice(CardInfo cardInfo) {
            }

            @Override
            public void onRequestBluetoothEnable() {
            }

            @Override
            public void onNothingChange() {
            }

            @Override
            public void onInitTotalWallet(List<TotalWallet> totalWallets) {
            }

            @Override
            public void onShowChangeCardViewByEmptyWallet() {
            }

            @Override
            public void onChangeCardFinished() {
            }

            @Override
            public void onGettingData(boolean isGettingData) {
            }

            @Override
            public void onShowChangeCardView(String text) {
            }
        }, reactContext);
        // The presenter listens until the React context that holds this module is torn down.
        EventBus.getDefault().register(mWalletPresenter);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // This pairs with the register call in the constructor, so the presenter stops receiving
        // events once the instance is gone.
        EventBus.getDefault().unregister(mWalletPresenter);
    }

    @Override
    public String getName() {
        return "BleStateModule";
    }

    /**
     * Holds the last status seen by onConnectResult; -1 means none has been seen yet.
     */
    int currentStatus = -1;
}
