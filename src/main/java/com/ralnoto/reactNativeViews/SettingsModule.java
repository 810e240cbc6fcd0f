/*
 * React Native bridge module that lets the JavaScript side run settings actions on a connected
 * card device: removing the account, reading the pairing password, checking for a firmware update
 * and applying one. Each JS request stores its Callback pair in fields and starts work on a
 * presenter. The presenter answers later through an anonymous view object, whose handler invokes
 * the stored callback and then nulls it. initModule builds the setting and change-card presenters
 * and registers them on the default EventBus; removeAccount calls the setting presenter directly,
 * while the other requests skip it when it is null. Firmware progress reaches JS as
 * "onFirmwareUpdateProgress" device events, not through callbacks.
 */
package com.ralnoto.reactNativeViews;

import android.util.Log;

import com.ralnoto.MainActivity;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.presenter.ChangeCardPresenter;
import com.ralnoto.presenter.FirmwareUpdatePresenter;
import com.ralnoto.presenter.SettingPresenter;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.ChangeCardView;
import com.ralnoto.view.FirmwareUpdateView;
import com.ralnoto.view.SettingView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.greenrobot.eventbus.EventBus;

public class SettingsModule extends ReactContextBaseJavaModule {
    private static final String TAG = SettingsModule.class.getSimpleName();
    private SettingPresenter mSettingPresenter;
    private SettingView mSettingView;
    private ChangeCardView mChangeCardView;
    private ChangeCardPresenter mChangeCardPresenter;
    /**
     * Used to find the current activity, to emit JS events, to read shared preferences and to
     * build every presenter.
     */
    private ReactContext mContext;
    /**
     * Each callback pair is set by a request method and nulled by the view handler that answers
     * it, so each stored callback fires at most once, as React Native requires of a Callback.
     */
    private Callback mPairingPasswordErrorCallback;
    private Callback mPairingPasswordSuccessCallback;
    private Callback mFirmwareUpdateSuccessCallback;
    private Callback mFirmwareUpdateErrorCallback;
    /**
     * Holds the latest OTA code, set by updateFirmware or by an update-check answer; "03" is only
     * its value before either has run.
     */
    private String mOTACode = "03";
    private FirmwareUpdatePresenter mFirmwareUpdatePresenter;
    private Callback mIsFirmwareUpdateAvailableSuccessCallback;
    private Callback mIsFirmwareUpdateAvailableErrorCallback;

    public SettingsModule(ReactApplicationContext context) {
        super(context);
        this.mContext = context;
    }

    @ReactMethod
    public void initModule() {
        // Presenters of an earlier initModule stop listening before new ones are made.
        destroy();
        // The views must exist before the presenters, because each presenter takes its view in its
        // constructor.
        initSettingView();
        initChangeCardView();
        mSettingPresenter = new SettingPresenter(mSettingView, mContext);
        mChangeCardPresenter = new ChangeCardPresenter(mChangeCardView, mContext);
        // Registration lets the presenters receive EventBus events; they keep receiving them until
        // destroy unregisters them.
        EventBus.getDefault().register(mChangeCardPresenter);
        EventBus.getDefault().register(mSettingPresenter);
    }

    @ReactMethod
    public void removeAccount() {
        // The pairing and update-check requests need the presenters built here, so initModule must
        // have run first.
        mSettingPresenter.doRemoveAccount();
    }

    @ReactMethod
    public void destroy() {
        // The null checks let destroy run before the first initModule, as initModule itself does,
        // without touching the EventBus.
        if (mSettingPresenter != null) {
            EventBus.getDefault().unregister(mSettingPresenter);
        }
        if (mChangeCardPresenter != null) {
            EventBus.getDefault().unregister(mChangeCardPresenter);
        }
    }

    @ReactMethod
    public void getPairingPassword(Callback pairingPasswordSuccessCallback, Callback pairingPasswordErrorCallback) {
        // With no current activity the device counts as not connected. The cast assumes the host
        // activity is MainActivity.
        boolean connectionState = mContext.getCurrentActivity() != null && ((MainActivity) mContext.getCurrentActivity()).isConnected();
        if (!connectionState) {
            pairingPasswordErrorCallback.invoke("Device not connected");
        } else {
            // Callbacks are stored only on the connected path; the not-connected path answers at
            // once and leaves any earlier stored pair in place.
            this.mPairingPasswordErrorCallback = pairingPasswordErrorCallback;
            this.mPairingPasswordSuccessCallback = pairingPasswordSuccessCallback;
            if (mSettingPresenter != null) {
                // The answer comes back through mSettingView.onShowPairingPassword, or through
                // onShowReTryView on either the setting or the change-card view.
                mSettingPresenter.showPairingPassword();
            }
        }
    }

    @ReactMethod
    public void isFirmwareUpdateAvailable(Callback firmwareUpdateAvailableSuccessCallback, Callback firmwareUpdateAvailableErrorCallback) {
        boolean connectionState = mContext.getCurrentActivity() != null && ((MainActivity) mContext.getCurrentActivity()).isConnected();
        if (!connectionState) {
            firmwareUpdateAvailableErrorCallback.invoke("Device not connected");
        } else {
            this.mIsFirmwareUpdateAvailableErrorCallback = firmwareUpdateAvailableErrorCallback;
            this.mIsFirmwareUpdateAvailableSuccessCallback = firmwareUpdateAvailableSuccessCallback;
            if (mSettingPresenter != null) {
                // The flag is set before the card-info request; the answer returns through
                // onCheckNeedSeUpdateResult or onCheckNeedSeUpdateError of mSettingView.
                mSettingPresenter.setCheckIsFirmwareUpdateAvailable(true);
                mSettingPresenter.doGetCardInfo();
            }
        }
    }

    @ReactMethod
    public void updateFirmware(String otacode, Callback firmwareUpdateSuccessCallback, Callback firmwareUpdateErrorCallback) {
        // The OTA code from JS overrides any code stored by an earlier update check.
        this.mOTACode = otacode;
        // A static flag, so it is shared by every ChangeCardPresenter instance, including the one
        // made in initModule.
        ChangeCardPresenter.isExecChangeCardEvent = true;
        // Unlike the other requests, updateFirmware checks no connection state; it reads the last
        // connected device from shared preferences.
        CardInfo cardInfo = SharedPreferencesUtils.readConnectDevicePref(mContext);
        this.mFirmwareUpdateSuccessCallback = firmwareUpdateSuccessCallback;
        this.mFirmwareUpdateErrorCallback = firmwareUpdateErrorCallback;
        // A new presenter and view are created for each update request; only the newest one
        // listens on the EventBus.
        if (mFirmwareUpdatePresenter != null) {
            EventBus.getDefault().unregister(mFirmwareUpdatePresenter);
        }
        mFirmwareUpdatePresenter = new FirmwareUpdatePresenter(initFirmwareView(), mContext);
        EventBus.getDefault().register(mFirmwareUpdatePresenter);
        // The presenter gets the stored device name, the stored SE version turned into a string,
        // and the OTA code; results arrive through the view built by initFirmwareView.
        mFirmwareUpdatePresenter.doSeFirmwareUpdate(cardInfo.getName(), String.valueOf(SharedPreferencesUtils.readSeVersionPref(mContext)), this.mOTACode);
    }


    /**
     * Only the retry, change-card-finished and progress handlers do anything; the rest of the
     * interface is left empty.
     */
    private void initChangeCardView() {
        mChangeCardView = new ChangeCardView() {
            @Override
            public void onExecAction() {

            }

            @Override
            public void onBleServicesDiscovered() {

            }

            @Override
            public void onGetLastConnectDevice(CardInfo cardInfo) {

            }
            @Override
            public void onRequestBluetoothEnable() {

            }

            @Override
            public void onIsBleConnect() {

            }

            @Override
            public void onShowSearchDeviceView() {

            }

            @Override
            public void onShowChangeCardView(String reason) {

            }

            @Override
            public void onShowChangeCardViewByEmptyWallet() {

            }

            @Override
            public void onShowReTryView() {
                // A retry shown on the change-card path fails a pending pairing-password request,
                // invoking the error callback with no arguments.
                if (mPairingPasswordErrorCallback != null) {
                    mPairingPasswordErrorCallback.invoke();
                    mPairingPasswordErrorCallback = null;
                }
            }

            @Override
            public void onConnectResult(int status) {

            }

            @Override
            public void onChangeCardFinished() {
                // Both this handler and onUpdateProgressFinish settle the firmware success
                // callback; whichever runs first invokes it, and the null check makes the other a
                // no-op.
                if (mFirmwareUpdateSuccessCallback != null) {
                    mFirmwareUpdateSuccessCallback.invoke();
                    mFirmwareUpdateSuccessCallback = null;
                }
            }

            @Override
            public void onUpdateProgress(int progress) {
                // Progress is sent as a string, so a progress of 42 reaches JS listeners as "42".
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onFirmwareUpdateProgress", String.valueOf(progress));
            }

            @Override
            public void onUpdateProgressFinish() {
                if (mFirmwareUpdateSuccessCallback != null) {
                    mFirmwareUpdateSuccessCallback.invoke();
                    mFirmwareUpdateSuccessCallback = null;
                }
            }
        };
    }

    /**
     * Answers the pairing-password and update-check requests, and also settles firmware-update
     * callbacks with the same handlers as the other two views.
     */
    private void initSettingView() {
        mSettingView = new SettingView() {

            @Override
            public void onCheckAppletExistResult(boolean isExist) {

            }

            @Override
            public void onShowPairingPassword(String status, String pairingPassword) {
                // A status other than success only logs; the error callback is not invoked here
                // and stays stored until a retry view fires it.
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    if (mPairingPasswordSuccessCallback != null) {
                        mPairingPasswordSuccessCallback.invoke(pairingPassword);
                        mPairingPasswordSuccessCallback = null;
                    }
                }
                // Logged for every status, successful or not.
                Log.w(TAG, "Pairing Password Status: " + status);
            }

            @Override
            public void onShowPairedDevices() {

            }

            @Override
            public void onShowReTryView() {
                if (mPairingPasswordErrorCallback != null) {
                    mPairingPasswordErrorCallback.invoke();
                    mPairingPasswordErrorCallback = null;
                }
            }

            @Override
            public void onExecAction() {

            }

            @Override
            public void onBleServicesDiscovered() {

            }

            @Override
            public void onGetLastConnectDevice(CardInfo cardInfo) {

            }

            @Override
            public void onRequestBluetoothEnable() {

            }

            @Override
            public void onIsBleConnect() {

            }

            @Override
            public void onShowSearchDeviceView() {

            }

            @Override
            public void onShowChangeCardView(String reason) {

            }

            @Override
            public void onConnectResult(int status) {

            }

            @Override
            public void onShowChangeCardViewByEmptyWallet() {

            }

            @Override
            public void onShowGetCardInfoResult(CardInfo cardInfo) {

            }

            @Override
            public void onShowResetResult(String result) {

            }

            @Override
            public void onResetCancel(String reason) {

            }

            @Override
            public void onCheckNeedSeUpdateResult(boolean checkResult, String otaCode) {
                // The code is stored even when no check request is waiting for an answer.
                mOTACode = otaCode;
                // Requires both check callbacks to be set, but clears only the success one, so a
                // later error answer also does nothing. For checkResult true and otaCode "05" JS
                // gets {isNeedUpdate: "true", otaCode: "05"}; a null otaCode is sent as the string
                // "null".
                if (mIsFirmwareUpdateAvailableSuccessCallback != null && mIsFirmwareUpdateAvailableErrorCallback != null) {
                    WritableMap map = Arguments.createMap();
                    map.putString("isNeedUpdate", String.valueOf(checkResult));
                    map.putString("otaCode", String.valueOf(otaCode));
                    mIsFirmwareUpdateAvailableSuccessCallback.invoke(map);
                    mIsFirmwareUpdateAvailableSuccessCallback = null;
                }
            }

            @Override
            public void onCheckNeedSeUpdateError() {
                // The error callback is invoked only while both callbacks from
                // isFirmwareUpdateAvailable are still set. It is then cleared, as a result clears
                // the success callback, so a later answer invokes neither.
                if (mIsFirmwareUpdateAvailableSuccessCallback != null && mIsFirmwareUpdateAvailableErrorCallback != null) {
                    mIsFirmwareUpdateAvailableErrorCallback.invoke();
                    mIsFirmwareUpdateAvailableErrorCallback = null;
                }
            }

            // Shared with the change-card and firmware views; whichever presenter reports first
            // settles the firmware success callback.
            @Override
            public void onChangeCardFinished() {
                if (mFirmwareUpdateSuccessCallback != null) {
                    mFirmwareUpdateSuccessCallback.invoke();
                    mFirmwareUpdateSuccessCallback = null;
                }
            }

            @Override
            public void onUpdateProgress(int progress) {
                // Same progress event as the other two views, so JS sees one stream regardless of
                // which presenter reports.
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onFirmwareUpdateProgress", String.valueOf(progress));
            }

            @Override
            public void onUpdateProgressFinish() {
                // Another path to the firmware success callback; the null check keeps it to a
                // single invocation.
                if (mFirmwareUpdateSuccessCallback != null) {
                    mFirmwareUpdateSuccessCallback.invoke();
                    mFirmwareUpdateSuccessCallback = null;
                }
            }
        };
    }

    /**
     * A fresh view for each update request, yet every instance writes to the same module fields,
     * so only the latest request's callbacks can be answered. Its onCheckNeedSeUpdateResult is
     * empty; update checks are answered only through mSettingView.
     */
    private FirmwareUpdateView initFirmwareView() {
        return new FirmwareUpdateView() {
            @Override
            public void onExecAction() {

            }

            @Override
            public void onBleServicesDiscovered() {

            }

            @Override
            public void onGetLastConnectDevice(CardInfo cardInfo) {

            }

            @Override
            public void onRequestBluetoothEnable() {

            }

            @Override
            public void onIsBleConnect() {

            }

            @Override
            public void onShowSearchDeviceView() {

            }

            @Override
            public void onShowChangeCardView(String reason) {

            }

            @Override
            public void onTimeCancel(String reason) {

            }

            @Override
            public void onConnectResult(int status) {

            }

            @Override
            public void onCheckNeedSeUpdateResult(boolean checkResult, String otaCode) {

            }

            @Override
            public void onShowReTryView() {

            }

            @Override
            public void onShowChangeCardViewByEmptyWallet() {

            }

            @Override
            public void onShowSeUpdateResult(String status, String seUpdateStats, String seUpdateMessage, boolean isReceipt) {
                // Receipt notifications are ignored, so only the final result settles the update.
                // Success goes to the success callback and any other status goes to the error
                // callback. Each is invoked at most once; a finish event may have used the success
                // callback already.
                if (!isReceipt) {
                    if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                        if (mFirmwareUpdateSuccessCallback != null) {
                            mFirmwareUpdateSuccessCallback.invoke();
                            mFirmwareUpdateSuccessCallback = null;
                        }
                    } else if (mFirmwareUpdateErrorCallback != null) {
                        mFirmwareUpdateErrorCallback.invoke();
                        mFirmwareUpdateErrorCallback = null;
                    }
                }
            }

            @Override
            public void onChangeCardFinished() {
                // A change-card finish also counts as firmware success here, as in the other two
                // views.
                if (mFirmwareUpdateSuccessCallback != null) {
                    mFirmwareUpdateSuccessCallback.invoke();
                    mFirmwareUpdateSuccessCallback = null;
                }
            }

            @Override
            public void onUpdateProgress(int progress) {
                // Progress from the firmware presenter is emitted exactly like that of the other
                // presenters.
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onFirmwareUpdateProgress", String.valueOf(progress));
            }

            @Override
            public void onUpdateProgressFinish() {
                // If this arrives before the final result, that result finds the success callback
                // already null and does nothing on success.
                if (mFirmwareUpdateSuccessCallback != null) {
                    mFirmwareUpdateSuccessCallback.invoke();
                    mFirmwareUpdateSuccessCallback = null;
                }
            }
        };
    }

    /**
     * React Native registers the module under this string, so JS reaches it as
     * NativeModules.SettingsModule.
     */
    @Override
    public String getName() {
        return "SettingsModule";
    }
}
