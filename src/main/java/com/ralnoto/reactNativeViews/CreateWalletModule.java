/*
 * Exposes wallet creation to JavaScript. generateMnemonic asks a CreateWalletPresenter for a
 * mnemonic, and createWallet passes a mnemonic into a VerificationPresenter's recovery flow;
 * results return through anonymous view callbacks. initModule must run first, because it builds
 * both presenters and registers them on the default EventBus. destroy disconnects and clears the
 * application's BLE manager and unregisters the presenters. The request methods store JavaScript
 * callbacks in fields that the view callbacks read later. Progress updates and newly created
 * wallets are pushed to JavaScript as device events.
 */
package com.ralnoto.reactNativeViews;

import android.util.Log;

import com.ralnoto.MainApplication;
import com.ralnoto.bean.CreateWallet;
import com.ralnoto.bean.RecoverWallet;
import com.ralnoto.entity.Wallet;
import com.ralnoto.presenter.CreateWalletPresenter;
import com.ralnoto.presenter.VerificationPresenter;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.CreateWalletView;
import com.ralnoto.view.VerificationView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import it.innove.BundleJSONConverter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateWalletModule extends ReactContextBaseJavaModule {

    private static final String TAG = "CreateWalletModule";

    private ReactContext context;
    private VerificationPresenter mVerificationPresenter;
    private CreateWalletPresenter mCreateWalletPresenter;

    public CreateWalletModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "CreateWalletModule";
    }

    @ReactMethod
    public void initModule() {
        CreateWalletView view = new CreateWalletView() {

            @Override
            public void onDoCreateWallet(String result, String message) {
                // The result reaches JavaScript as a map of {status: result, data: message}, built
                // by converting a JSONObject to a Bundle.
                JSONObject jObj = new JSONObject();
                WritableMap map = null;
                try {
                    jObj.put("status", result);
                    jObj.put("data", message);
                    map = Arguments.fromBundle(new BundleJSONConverter().convertToBundle(jObj));
                } catch (JSONException e) {
                    // If the conversion fails, map stays null and the callback is still invoked,
                    // with null as its argument.
                    e.printStackTrace();
                }

                // The callback is cleared after one use, so a second result that arrives without a
                // new generateMnemonic call is dropped.
                if (mMnemonicCallback != null) {
                    mMnemonicCallback.invoke(map);
                    mMnemonicCallback = null;
                }
            }
        };
        mCreateWalletPresenter = new CreateWalletPresenter(view, context);

        VerificationView verificationView = new VerificationView() {
            @Override
            public void onShowReTryView() {
                // Each stored callback is invoked at most once and then set to null, because a
                // React Native callback may be invoked only once.
                if (mErrorCallback != null) {
                    mErrorCallback.invoke();
                    mErrorCallback = null;
                }
                Log.w(TAG, "showRetry");
            }

            @Override
            public void onShowWallet() {
                Log.w(TAG, "showWallet");
                if (mSuccessCallback != null) {
                    mSuccessCallback.invoke();
                    mSuccessCallback = null;
                    // The initial-setup flag is cleared only when a success callback was pending.
                    SharedPreferencesUtils.setIsInitialSetup(context, false);
                }
                // These two steps run on every onShowWallet, even with no pending callback. They
                // drop the BLE link and set the exist-wallet preference to true.
                mVerificationPresenter.disConnectBle();
                SharedPreferencesUtils.restoreExistWalletPref(context, true);
            }

            @Override
            public void onShowVerifyError() {
                Log.w(TAG, "showVerifyError");
                // An error is reported only while a success callback is still pending. Only
                // mErrorCallback is cleared; mSuccessCallback stays set.
                if (mErrorCallback != null && mSuccessCallback != null) {
                    mErrorCallback.invoke();
                    mErrorCallback = null;
                }
            }

            @Override
            public void onUpdateProgress(int progress) {
                Log.w(TAG, "onUpdateProgress" + progress);

                // Progress is sent as a string; for example, 45 becomes "45".
                context
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onUpdateProgress", String.valueOf(progress));
            }

            @Override
            public void onUpdateProgressFinish(List<Wallet> wallets) {
                Log.w(TAG, "onUpdateProgressFinish" + wallets.size());

                // Each Wallet becomes a map of keyId, address, coinType, currency and label. An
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

                context
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onNewWalletCreated", walletArray);

                // The presenter is asked to update the key id only after the wallets have been
                // emitted to JavaScript.
                mVerificationPresenter.updateKeyId();
            }
        };
        mVerificationPresenter = new VerificationPresenter(verificationView, context);

        EventBus.getDefault().register(mCreateWalletPresenter);
        EventBus.getDefault().register(mVerificationPresenter);
    }

    @ReactMethod
    public void destroy() {
        ((MainApplication) context.getApplicationContext()).getBleManager().disConnectBle();
        ((MainApplication) context.getApplicationContext()).setBleManager(null);

        // These null checks let destroy run even if initModule was never called.
        if (null != mCreateWalletPresenter) {
            EventBus.getDefault().unregister(mCreateWalletPresenter);
        }
        if (null != mVerificationPresenter) {
            EventBus.getDefault().unregister(mVerificationPresenter);
        }
    }

    private Callback mSuccessCallback;
    private Callback mErrorCallback;

    @ReactMethod
    void createWallet(String mnemonic, Callback successCallback, Callback errorCallback) {
        Log.w(TAG, "createWallet");
        // The new callbacks overwrite any pending ones, so only the latest request gets a result.
        mSuccessCallback = successCallback;
        mErrorCallback = errorCallback;

        RecoverWallet recover = new RecoverWallet();
        // The RecoverWallet is marked as a creation, not a recovery; the mnemonic type "03" is
        // passed on as is.
        recover.setMnemonicType("03");
        recover.setMnemonic(mnemonic);
        recover.setIsCreateWallet(true);

        // If initModule has not run, the request does nothing and no callback ever fires.
        if (null != mVerificationPresenter) {
            mVerificationPresenter.doRecoveryWallet(recover);
        }
    }

    private Callback mMnemonicCallback;

    @ReactMethod
    public void generateMnemonic(int strength, Callback mnemonicCallback, Callback errorCallback) {
        // Only the mnemonic callback is stored. mCreateWalletPresenter must already exist, which
        // means initModule must have run.
        mMnemonicCallback = mnemonicCallback;

        CreateWallet w = new CreateWallet();
        // The strength from JavaScript is passed to the presenter unchanged.
        w.setStrength(strength);
        mCreateWalletPresenter.createWallet(w);
    }
}
