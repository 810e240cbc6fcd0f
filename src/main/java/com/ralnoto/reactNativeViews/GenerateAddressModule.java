/*
 * Lets JavaScript request a new receive address for a currency through a ReceivePresenter.
 * initModule builds an anonymous ReceiveView, creates the presenter with it and registers the
 * presenter on the default EventBus; destroy unregisters it. generateNewAddress stores the
 * JavaScript callbacks, sets the coin type, and asks the presenter for transaction history and
 * then a new address. The result returns through onShowNewAddressResult, which answers with a
 * wallet map or an error. A successful address sync makes the view ask the presenter to initialize
 * receive addresses; most other view callbacks do nothing or only log.
 */
package com.ralnoto.reactNativeViews;

import android.util.Log;

import com.ralnoto.bean.CardInfo;
import com.ralnoto.entity.Wallet;
import com.ralnoto.presenter.ReceivePresenter;
import com.ralnoto.view.ReceiveView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GenerateAddressModule extends ReactContextBaseJavaModule {
    private static final String TAG = "GenerateAddressModule";

    private ReactContext mContext;
    private ReceivePresenter mReceivePresenter;

    /**
     * Set by initReceiveView; it must be assigned before the presenter is built in initModule.
     */
    private ReceiveView mReceiveView;

    public GenerateAddressModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "GenerateAddressModule";
    }

    @ReactMethod
    public void initModule() {
        // The order matters: mReceiveView must be non-null before it is passed to the
        // ReceivePresenter constructor.
        initReceiveView();
        mReceivePresenter = new ReceivePresenter(mReceiveView, mContext);
        EventBus.getDefault().register(mReceivePresenter);
    }

    @ReactMethod
    public void destroy() {
        // This needs initModule to have run, so that there is a presenter to unregister.
        EventBus.getDefault().unregister(mReceivePresenter);
    }


    /**
     * Set by generateNewAddress and read by onShowNewAddressResult. A later request replaces them.
     */
    private Callback mGenerateNewAddressSuccessCallback;
    private Callback mGenerateNewAddressErrorCallback;

    @ReactMethod
    public void generateNewAddress(String currency, Callback successCallback, Callback errorCallback) {
        mGenerateNewAddressSuccessCallback = successCallback;
        mGenerateNewAddressErrorCallback = errorCallback;

        // The coin type is set first so that both the history request and the address request use
        // the given currency. mReceivePresenter must exist, so initModule must have run.
        mReceivePresenter.setCoinType(currency);
        mReceivePresenter.getTxHistory();
        mReceivePresenter.generateNewAddress();
    }

    private void initReceiveView() {
        mReceiveView = new ReceiveView() {

            @Override
            public void onIsBleConnect() {
            }

            @Override
            public void onRequestBluetoothEnable() {
            }

            @Override
            public void onBleServicesDiscovered() {
            }

            @Override
            public void onExecAction() {
            }

            @Override
            public void onShowSearchDeviceView() {
            }

            @Override
            public void onShowReTryView() {
            }

            @Override
            public void onCancelProgress() {
            }

            @Override
            public void onShowChangeCardViewByEmptyWallet() {
            }

            @Override
            public void onShowChangeCardView(String type) {
            }

            @Override
            public void onUpdateProgress(int progress) {
            }

            @Override
            public void onShowNewAddressResult(Wallet wallet) {
                // A null wallet means failure: the error callback is invoked with no arguments.
                if (null == wallet) {
                    mGenerateNewAddressErrorCallback.invoke();
                } else {
                    // The map carries the same five fields that the other modules send for each
                    // wallet.
                    WritableMap walletMap = Arguments.createMap();

                    walletMap.putString("keyId", wallet.getKeyId());
                    walletMap.putString("address", wallet.getAddress());
                    walletMap.putString("coinType", wallet.getCoinType());
                    walletMap.putString("currency", wallet.getCurrency());
                    walletMap.putString("label", wallet.getLabel());

                    // On success, the wallet map is the callback's only argument.
                    mGenerateNewAddressSuccessCallback.invoke(walletMap);
                }
            }

            @Override
            public void onSyncAddressResult(boolean isSync) {
                Log.w(TAG, "Sync: " + isSync);

                // A false result is only logged; nothing further is requested.
                if (isSync) {
                    mReceivePresenter.initReceiveAddress();
                }
            }

            @Override
            public void onUpdateProgressFinish() {
            }

            @Override
            public void onInitReceiveAddress(List<Wallet> walletList) {

            }

            @Override
            public void onGetLastConnectDevice(CardInfo cardInfo) {
                // cardInfo must be non-null, because getName() is called on it.
                Log.w(TAG, "Status: " + cardInfo.getName());
            }

            @Override
            public void onShowNotAllowNewAddressView() {
            }

            @Override
            public void onChangeCardFinished() {
            }

            @Override
            public void onConnectResult(int status) {

            }

            @Override
            public void onSyncBalanceResult(String status) {
                // The balance sync status is only logged and is not forwarded to JavaScript.
                Log.w(TAG, "Status: " + status);
            }
        };
    }


}
