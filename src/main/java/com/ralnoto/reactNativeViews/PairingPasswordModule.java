/*
 * Runs password-based device registration for JavaScript through an InputPasswordPresenter, then
 * either reports an empty wallet or continues to account setup. initModule creates the presenter
 * with an anonymous InputPasswordView and coin type "3C", and registers it on the default
 * EventBus. registerDevice stores the JavaScript callbacks, turns select-card init mode on and
 * calls doRegister. onRegisterDevice picks the next step, and progress, password errors and wallet
 * lists reach JavaScript as device events. destroy turns the mode off and unregisters the
 * presenter.
 */
package com.ralnoto.reactNativeViews;

import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.entity.Wallet;
import com.ralnoto.presenter.InputPasswordPresenter;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.InputPasswordView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PairingPasswordModule extends ReactContextBaseJavaModule {
    private ReactContext mContext;
    private InputPasswordPresenter mInputPasswordPresenter;

    public PairingPasswordModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "PairingPasswordModule";
    }

    @ReactMethod
    public void initModule() {
        InputPasswordView view = new InputPasswordView() {
            @Override
            public void onShowInputPasswordError(int errorCount) {
                // The error count is sent as a string; for example, 2 becomes
                // "isIncorrectPassword" with "2".
                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("isIncorrectPassword", String.valueOf(errorCount));
            }

            @Override
            public void onShowReTryView() {
                // The stored error callback is invoked with no arguments if registerDevice has
                // supplied one.
                if (null != mErrorCallback) {
                    mErrorCallback.invoke();
                }
            }

            @Override
            public void onUpdateProgress(int progress) {
                // Progress values 100 and 30 emit an extra event before the general one. For 30,
                // select-card mode is turned off, "onSetupUnderway" is emitted, and then
                // "onUpdateProgress" is emitted with "30". Any other value emits only
                // "onUpdateProgress".
                if (progress == 100) {
                    mContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onNewWalletCreated", "");
                } else if (progress == 30) {
                    mInputPasswordPresenter.setIsSelectCardInitMode(false);
                    mContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onSetupUnderway", "");
                }

                // This event is emitted for every progress value, including 30 and 100.
                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onUpdateProgress", String.valueOf(progress));
            }

            @Override
            public void onUpdateProgressFinish(List<Wallet> wallets) {
                // Each Wallet becomes a map of keyId, address, coinType, currency and label; an
                // empty list emits an empty array.
                WritableArray walletArray = Arguments.createArray();

                for (Wallet w : wallets) {
                    WritableMap walletMap = Arguments.createMap();
                    walletMap.putString("keyId", w.getKeyId());
                    walletMap.putString("address", w.getAddress());
                    walletMap.putString("coinType", w.getCoinType());
                    walletMap.putString("currency", w.getCurrency());
                    walletMap.putString("label", w.getLabel());
                    walletArray.pushMap(walletMap);
                }

                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onNewWalletCreated", walletArray);

                // The order is: emit the wallets, update the key id, then report success to
                // JavaScript.
                mInputPasswordPresenter.updateKeyId();

                if (null != mSuccessCallback) {
                    mSuccessCallback.invoke();
                }
            }

            @Override
            public void onShowWallet() {
                // Do nothing.
            }

            @Override
            public void onRegisterDevice(String status) {
                // equals is called on the constant, so a null status takes the else branch without
                // throwing.
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Registration succeeded. With no stored wallet preference, the mode is turned
                    // off and JavaScript is told the wallet is empty; otherwise account setup
                    // continues.
                    if (!SharedPreferencesUtils.readExistWalletPref(mContext)) {
                        mInputPasswordPresenter.setIsSelectCardInitMode(false);
                        mContext
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("isEmptyWallet", "");
                    } else {
                        mInputPasswordPresenter.doSetupAccount();
                    }
                } else {
                    // Any status other than success makes the presenter fetch card info, with the
                    // argument true.
                    mInputPasswordPresenter.doGetCardInfo(true);
                }

            }
        };
        // The coin type is a fixed value passed to the presenter unchanged.
        String coinType = "3C";
        mInputPasswordPresenter = new InputPasswordPresenter(view, mContext, coinType);
        EventBus.getDefault().register(mInputPasswordPresenter);
    }

    private Callback mSuccessCallback;
    private Callback mErrorCallback;

    @ReactMethod
    public void registerDevice(String password, Callback successCallback, Callback errorCallback) {
        mSuccessCallback = successCallback;
        mErrorCallback = errorCallback;

        // The mode must be on before doRegister. It is turned off by progress 30, by a successful
        // registration with an empty wallet, or by destroy.
        mInputPasswordPresenter.setIsSelectCardInitMode(true);
        mInputPasswordPresenter.doRegister(password);
    }

    @ReactMethod
    public void destroy() {
        // This null check lets destroy run safely when initModule was never called.
        if (mInputPasswordPresenter != null) {
            mInputPasswordPresenter.setIsSelectCardInitMode(false);
            EventBus.getDefault().unregister(mInputPasswordPresenter);
        }
    }
}
