/*
 * Connects a React Native screen to the native send flow for a cryptocurrency transfer. JavaScript
 * calls initModule once, then initSendProcess for each send, then confirmSend, and finally
 * destroy. SendPresenter and ConfirmPresenter do the work and report back through the anonymous
 * SendView and ConfirmView built here. Those views write the module's fields, emit device events
 * to JavaScript and settle the callbacks that JavaScript passed in. The fields hold the state of
 * one send at a time and are overwritten by the next initSendProcess.
 */
package com.ralnoto.reactNativeViews;

import android.util.Log;

import com.ralnoto.R;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.bean.Utxos;
import com.ralnoto.config.CurrencyConfig;
import com.ralnoto.entity.Wallet;
import com.ralnoto.presenter.ChangeCardPresenter;
import com.ralnoto.presenter.ConfirmPresenter;
import com.ralnoto.presenter.SendPresenter;
import com.ralnoto.utils.HttpUtils;
import com.ralnoto.view.ConfirmView;
import com.ralnoto.view.SendView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Native module holding the state of the current send; fields are set by initSendProcess and by
 * the view callbacks, then read by later callbacks.
 */
public class TransactionModule extends ReactContextBaseJavaModule {

    private static final String TAG = TransactionModule.class.getSimpleName();
    ReactContext mContext;
    private String mCurrencyCode;
    private String mDestinationTag;
    private String mToAddress;
    private String mBalanceCurrency;
    private String mCurrencyTotal;
    /**
     * Set by onGetUxto and passed on to getCalcTxFee; it stays null until the presenter delivers
     * UTXOs.
     */
    private List<Utxos> mUtxosesData;
    /**
     * Set by onGetFeeValue and read by onDoCalculatingFee.
     */
    private String mFeeRate;
    private String mAmount;
    private String mFee;
    private boolean mIsEtherFamily;
    private boolean mIsXrpFamily;
    private SendView sendView;
    private String mChangeAddress;
    private String mCoinType;
    private boolean isTransactionConfirmed = false;
    private ArrayList<String> mSelectedFromAddress;
    SendPresenter mSendPresenter;
    ConfirmPresenter mConfirmPresenter;
    /**
     * Pair passed to confirmSend; each is nulled after it is invoked, so a confirm settles at most
     * once.
     */
    Callback mConfirmSendSuccess;
    Callback mConfirmSendError;

    /**
     * Pair passed to initSendProcess; success is invoked by onShowConfirmView and error by the
     * retry views or a total-currency error, each at most once.
     */
    Callback mInitSendSuccess;
    Callback mInitSendError;


    /**
     * The stored context is used for string resources, the network check and getJSModule event
     * emission.
     */
    public TransactionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact name.
        return "TransactionModule";
    }

    /**
     * Must run before initSendProcess, which uses both mSendPresenter and the address list created
     * here.
     */
    @ReactMethod
    public void initModule() {
        mSendPresenter = new SendPresenter(getSendView(), mContext);
        mSelectedFromAddress = new ArrayList<>();
        EventBus.getDefault().register(mSendPresenter);
    }

    @ReactMethod
    public void destroy() {
        // Unregisters the presenters that initModule and initSendProcess registered.
        EventBus.getDefault().unregister(mSendPresenter);
        EventBus.getDefault().unregister(mConfirmPresenter);
    }

    @ReactMethod
    public void initSendProcess(String account, String amount, String address, String toAddress, String tag, String coinType, String fee, Callback onSendSuccess, Callback onSendError) {

        // Clears the static ChangeCardPresenter flag before a new send starts.
        ChangeCardPresenter.isExecChangeCardEvent = false;

        mInitSendSuccess = onSendSuccess;
        mInitSendError = onSendError;

        mAmount = amount;
        // The list is created by initModule, which must run first because it also creates
        // mSendPresenter. It holds the address of the current send only, which validateData
        // receives as index 0.
        mSelectedFromAddress.clear();
        mSelectedFromAddress.add(address);
        mToAddress = toAddress;
        // The change address is the sending address, so the BTC, BCH and LTC preparations send
        // change back to it.
        mChangeAddress = address;
        mDestinationTag = tag;
        mCoinType = coinType;
        mIsEtherFamily = CurrencyConfig.isEtherFamily(coinType);
        mFee = fee;
        mCurrencyCode = CurrencyConfig.getCurrencyCode(coinType);
        // A new presenter is built for each send and registered with EventBus so it receives
        // events; the previous send's presenter stops listening, and destroy unregisters this one.
        if (mConfirmPresenter != null) {
            EventBus.getDefault().unregister(mConfirmPresenter);
        }
        mConfirmPresenter = new ConfirmPresenter(getConfirmView(), mContext, mCoinType, mSelectedFromAddress);

        EventBus.getDefault().register(mConfirmPresenter);


        // The coin type is set on the presenter before the queries that follow; their answers
        // arrive asynchronously on the SendView methods.
        mSendPresenter.setCoinType(coinType);
        mSendPresenter.getExchangeRate();
        mSendPresenter.doShowFromAddress();
        mSendPresenter.doShowChangeAddress();
        mSendPresenter.doShowAddressBalance();
        mSendPresenter.getTxFee();
        mSendPresenter.calcFeeValue(fee);

    }

    /**
     * Precondition: initSendProcess has run, otherwise mConfirmPresenter is null. The offline case
     * fails at once; otherwise the balance query leads, through ConfirmPresenter, to showTxResult.
     */
    @ReactMethod
    public void confirmSend(Callback onConfirmSuccess, Callback onConfirmError) {

        mConfirmSendSuccess = onConfirmSuccess;
        mConfirmSendError = onConfirmError;

        // isTransactionConfirmed is set to true for each confirmSend call.
        isTransactionConfirmed = true;

        if (!HttpUtils.isNetworkAvailable(mContext)) { //Network not available

            // The error callback gets no arguments here, while showTxResult passes a message, so
            // the JavaScript handler must accept both forms.
            mConfirmSendError.invoke();
            mConfirmSendError = null;

        } else {
            mConfirmPresenter.getAddressesBalance();
        }

    }

    /**
     * Most methods only log; showTxResult and showReTryView are the ones that reach JavaScript.
     */
    private ConfirmView getConfirmView() {

        return new ConfirmView() {
            @Override
            public void showPressCardDialog() {
                Log.w(TAG, "Press button on card");
            }

            @Override
            public void showTxResult(String status, String msg) {
                // A React Native callback may only be invoked once, so it is cleared after use
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Both callbacks must still be set; once either has been invoked, one is null,
                    // so any later result for the same confirm is ignored.
                    if (mConfirmSendSuccess != null && mConfirmSendError != null) {
                        mConfirmSendSuccess.invoke();
                        mConfirmSendSuccess = null;
                    }
                } else {
                    if (mConfirmSendSuccess != null && mConfirmSendError != null) {
                        mConfirmSendError.invoke(msg);
                        mConfirmSendError = null;
                    }
                }
                Log.w(TAG, mContext.getString(R.string.dialog_confirm_tx_send_successful_str));
                Log.w(TAG, status + ":" + msg);
            }

            @Override
            public void showTxSubmit() {
                Log.w(TAG, mContext.getString(R.string.dialog_confirm_submitting_str));
            }

            @Override
            public void onTimeCancel(String msg) {
                Log.w(TAG, mContext.getString(R.string.dialog_please_wait_str));

            }

            @Override
            public void onTxCancel(String msg) {
                Log.w(TAG, mContext.getString(R.string.snackbar_confirm_tx_cancel_successful_str));
            }

            // A retry settles the pending initSendProcess callbacks with an error and no message,
            // not the confirm callbacks.
            @Override
            public void showReTryView() {
                Log.w(TAG, "RETRY");
                if (mInitSendSuccess != null && mInitSendError != null) {
                    mInitSendError.invoke();
                    mInitSendError = null;
                }
            }

        };
    }

    /**
     * Receives SendPresenter results. It caches values in the module fields for later steps and
     * forwards some values to JavaScript as device events.
     */
    private SendView getSendView() {

        return new SendView() {
            @Override
            public void onBleServicesDiscovered() {
            }

            @Override
            public void onRequestBluetoothEnable() {
            }

            @Override
            public void onGetLastConnectDevice(CardInfo info) {
            }

            @Override
            public void onConnectResult(int status) {
            }

            @Override
            public void onUpdateProgress(int per) {
            }

            @Override
            public void onUpdateProgressFinish() {
            }

            @Override
            public void onShowSearchDeviceView() {
            }

            @Override
            public void onShowChangeCardView(String msg) {
            }

            @Override
            public void onShowChangeCardViewByEmptyWallet() {

            }

            @Override
            public void onShowFromAddressCurrency(String addressCurrency) {
                // Cached so that onCalcFeeValue can pass it to validateData.
                mBalanceCurrency = addressCurrency;
                Log.w(TAG, "addressCurrency" + addressCurrency + ":" + mBalanceCurrency);
                // Delivered to JavaScript listeners subscribed to this event name on the device
                // event emitter.
                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onBalanceCurrencyUpdate", mBalanceCurrency);

            }

            @Override
            public void onShowFromAddressExchangeRate(String exchangeRate) {
                Log.w(TAG, "addressExchangeRate" + exchangeRate);
                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onAddressExchangeRateUpdate", exchangeRate);
            }

            @Override
            public void onShowFromAddress(List<Wallet> wallets) {
                Log.w(TAG, "onShowFromAddress" + wallets.size());
            }

            @Override
            public void onShowChangeAddress(List<Wallet> changeWallets) {
                Log.w(TAG, "onShowChangeAddress" + changeWallets.size());
            }

            @Override
            public void onShowFromAddressByMaxBalance(String balance, String prepBalance) {

                // Max sendable is balance minus fee; for example, balance "1.5" and fee "0.001"
                // give 1.499. Ether family coins use the whole balance instead.
                BigDecimal fee = new BigDecimal(mFee);
                BigDecimal balanceIn = new BigDecimal(balance);
                BigDecimal maxQua = balanceIn.subtract(fee);

                if (mIsEtherFamily) {
                    maxQua = new BigDecimal(balance);
                }

                // A result at or below zero becomes "0". A positive value is printed by
                // BigDecimal.toString, which can use exponent form such as 1E-7 for tiny amounts.
                String maxBalance = maxQua.doubleValue() > 0 ? String.valueOf(maxQua) : "0";

                Log.w(TAG, "onShowFromAddressByMaxBalance" + maxBalance);

            }

            @Override
            public void onDoCalculatingFee(String price, boolean isClickMax) {
                // Uses the fee rate from onGetFeeValue and the UTXOs from onGetUxto; either is
                // null if its callback has not arrived yet.
                mSendPresenter.getCalcTxFee(price, mFeeRate, isClickMax, mUtxosesData);
                Log.w(TAG, "onDoCalculatingFee" + price);
            }

            @Override
            public void onShowInSuffcientDialog(String balance) {
                Log.w(TAG, "onShowInSufficientBalance" + balance);
            }

            @Override
            public void onClickMax(boolean enabled) {
                Log.w(TAG, "onClickMax" + enabled);
            }

            @Override
            public void onFeeBarRange(double range, double minRange) {

                Log.w(TAG, "onFeeBarRange" + range + minRange);

                // For example, range 0.5 and minRange 0.1 give minFee "0.1", maxFee "50.0" and
                // feeRange "0.5"; all values are sent as strings.
                WritableMap params = Arguments.createMap();
                params.putString("minFee", String.valueOf(minRange));
                params.putString("maxFee", String.valueOf(range * 100));
                params.putString("feeRange", String.valueOf(range));
                mContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onRangeUpdate", params);

            }

            @Override
            public void onGetFeeValue(String feeValue) {
                mFeeRate = feeValue;
                Log.w(TAG, "onGetFeeValue" + mFeeRate + ":" + mSelectedFromAddress.size());
            }

            @Override
            public void onCalcFeeValue(String txFee) {
                // validateData reads mCurrencyTotal. It holds the new total only if
                // onCalcCurrencyTotal runs inside calcCurrencyTotal; otherwise it holds an earlier
                // value or null. The total uses the fee from JavaScript, while validation uses
                // txFee from the presenter.
                mSendPresenter.calcCurrencyTotal(mAmount, mFee, mCoinType);
                // Index 0 is the single sending address stored by initSendProcess.
                mSendPresenter.validateData(mSelectedFromAddress.get(0), mToAddress, mAmount, txFee, mBalanceCurrency, mCurrencyTotal);
                Log.w(TAG, "onCalcFeeValue" + txFee + ":" + mSelectedFromAddress.size());
            }

            @Override
            public void onGetTransferInfo(String balance, ReadableMap params) {
                Log.w(TAG, "onGetTransferInfo" + balance + params);
                // Only logs the scanned fields; none of them are stored.
                if (params != null) {
                    if (params.hasKey("amount")) {
                        String amount = params.getString("amount");
                        Log.w(TAG, "amount" + amount);
                    }
                    if (params.hasKey("label")) {
                        String labelValue = params.getString("label");
                        Log.w(TAG, "label" + labelValue);
                    }
                    if (params.hasKey("tag") && mIsXrpFamily) {
                        String tagValue = params.getString("tag");
                        Log.w(TAG, "tag" + tagValue);
                    }
                }
            }

            @Override
            public void onGetTransferInfoFail(String msg) {
                mToAddress = msg;
            }

            @Override
            public void onGetUxto(List<Utxos> utxos) {
                mUtxosesData = utxos;
            }

            @Override
            public void onCalcCurrencyTotal(String total) {
                Log.w(TAG, "onCalcCurrencyTotal" + total);
                mCurrencyTotal = total;
            }

            @Override
            public void onCalcExchangeRateTotal(String totalByUsd) {
                Log.w(TAG, "exchangeRateTotal" + totalByUsd + " USD");
            }

            @Override
            public void onIsShowToAddressError(String msg) {
                Log.w(TAG, "onIsShowToAddressError" + msg);
            }

            @Override
            public void onIsShowAmountError(String code, String msg) {
                Log.w(TAG, "onIsShowAmountError" + code + msg);
            }

            @Override
            public void onIsShowFeeError(String msg) {
                Log.w(TAG, "onIsShowFeeError" + msg);
            }

            @Override
            public void onIsShowTotalCurrencyError(String msg) {
                Log.w(TAG, "onIsShowTotalCurrencyError" + msg);

                // An insufficient total fails the pending initSendProcess call with the
                // presenter's message.
                if (mInitSendSuccess != null && mInitSendError != null) {
                    mInitSendError.invoke(msg);
                    mInitSendError = null;
                }
            }

            @Override
            public void onIsBleConnect() {
                // With Bluetooth connected, signing preparation starts straight away.
                onExecAction();

            }

            @Override
            public void onExecAction() {
                // Key ids are looked up for the selected addresses, then the coin type picks the
                // preparation method. A code not listed matches no case, so nothing is prepared
                // and the init callbacks stay pending. mCoinType must already be set, because
                // switching on null throws.
                Map<String, String> keyIdData = mSendPresenter.getKeyId(mSelectedFromAddress);
                switch (mCoinType) {
                    case "00":
                        // Codes "00" and "01" share the BTC preparation; the UTXO-style methods
                        // take a change address, while the Ether and XRP ones do not.
                        mSendPresenter.doPrepSignDataByBtc(mCoinType, keyIdData, mToAddress, mChangeAddress, mAmount, mFee);
                        break;
                    case "01":
                        mSendPresenter.doPrepSignDataByBtc(mCoinType, keyIdData, mToAddress, mChangeAddress, mAmount, mFee);
                        break;
                    case "91":
                        mSendPresenter.doPrepSignDataByBch(mCoinType, keyIdData, mToAddress, mChangeAddress, mAmount, mFee);
                        break;
                    case "02":
                        mSendPresenter.doPrepSignDataByLtc(mCoinType, keyIdData, mToAddress, mChangeAddress, mAmount, mFee);
                        break;
                    case "3C":
                        mSendPresenter.doPrepSignDataByEth(mCoinType, keyIdData, mToAddress, mAmount, mFee);
                        break;
                    // ERC-20 tokens are signed like Ether
                    case "C2:0x86fa049857e0209aa7d9e616f7eb3b3b78ecfdb0":
                    case "C2:0xDDe12a12A6f67156e0DA672be05c374e1B0a3e57":
                    case "C2:0x2956356cd2a2bf3202f771f50d3d14a367b48070":
                    case "C2:0xdac17f958d2ee523a2206206994597c13d831ec7":
                    case "C2:0xf7bd275f39802e7d4a9604547b6548150b63e440":
                        mSendPresenter.doPrepSignDataByEth(mCoinType, keyIdData, mToAddress, mAmount, mFee);
                        break;
                    case "90":
                        // Only this path passes the destination tag given to initSendProcess.
                        mSendPresenter.doPrepSignDataByXrp(mCoinType, keyIdData, mToAddress, mAmount, mFee, mDestinationTag);
                        break;
                }
            }

            @Override
            public void onGetPrepSignDataResult(String signRaw) {
                Log.w(TAG, "onGetPrepSignDataResult" + signRaw);
                onShowConfirmView();
            }

            // Not part of SendView; it is called only from onGetPrepSignDataResult.
            public void onShowConfirmView() {
                Log.w(TAG, "CONFIRMActivity");
                if (mInitSendSuccess != null && mInitSendError != null) {
                    mInitSendSuccess.invoke();
                    mInitSendSuccess = null;
                }
            }

            // After a card change, re-runs the address and balance queries that initSendProcess
            // started, without recalculating the fee.
            @Override
            public void onChangeCardFinished() {
                mSendPresenter.doShowFromAddress();
                mSendPresenter.doShowChangeAddress();
                mSendPresenter.doShowAddressBalance();
            }

            @Override
            public void onShowReTryView() {
                Log.w(TAG, "onShowReTryView");
                // Settles the pending initSendProcess call with an error, in the same way as the
                // confirm view's showReTryView.
                if (mInitSendSuccess != null && mInitSendError != null) {
                    mInitSendError.invoke();
                    mInitSendError = null;
                }
            }
        };
    }
}
