/*
 * Drives a send-coin screen by reading wallets, balances and exchange rates from SendModel and
 * WalletModel, pushing the values to SendView, and forwarding balance, exchange-rate, fee and
 * signing-data requests to the PaymentModule and WalletModule native modules. Replies come back as
 * RNEvents to handleRnEvent, which switches on the event name and status, updates model data and
 * the minFee and feeRange fields, and calls back into the view. setCoinType should be called
 * first, because most methods read coinType and it starts out null. The isMax flag links two
 * replies for BTC-family coins: GET_BALANCE stores the balance and asks for a fee, and
 * GET_CALCULATING_FEE then shows that balance and clears the flag.
 */
package com.ralnoto.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.ralnoto.R;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.CalcTxFee;
import com.ralnoto.bean.PrepSignData;
import com.ralnoto.bean.TransactionFee;
import com.ralnoto.bean.TransferAddress;
import com.ralnoto.bean.Utxos;
import com.ralnoto.config.CurrencyConfig;
import com.ralnoto.entity.ExchangeRate;
import com.ralnoto.entity.Wallet;
import com.ralnoto.event.BleConnectStateEvent;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.SendModel;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.PaymentModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.ProgressUtils;
import com.ralnoto.utils.StringUtils;
import com.ralnoto.view.SendView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

/**
 * Inherits isExecChangeCardEvent from ChangeCardPresenter; while it is true, handleRnEvent drops
 * every reply.
 */
public class SendPresenter extends ChangeCardPresenter {

    private SendModel sendModel;

    private SendView sendView;
    private ReactContext reactContext;
    /**
     * Selected coin type, set only through setCoinType and read by nearly every request and reply
     * handler.
     */
    private String coinType;

    private WalletModel walletModel;

    /**
     * Snapshot taken once in the constructor and consulted by isFailed.
     */
    private List<String> failedCoins;

    /**
     * Overwritten by each GET_TX_FEE, GET_CALCULATING_FEE and GET_EST_GAS success from the values
     * SendModel derives from the fee string.
     */
    private double feeRange;
    private double minFee;
    private boolean isFeeTextLocked = false;
    private boolean isFeeSeekBarLocked = false;


    /* 输入金额、法币是否可被修改 */
    private boolean isAmountLocked = false;
    private boolean isAmountExchangeRateLocked = false;

    /**
     * Stays true across the GET_BALANCE and GET_CALCULATING_FEE replies for BTC-family coins, and
     * is reset to false once the max balance has been shown.
     */
    private boolean isMax = false;
    /**
     * Holds the balance from a max GET_BALANCE reply until the fee reply arrives and the amount
     * can be shown.
     */
    private double maxBalanceCurrency;

    // 输入地址
    TransferAddress scanedInputAddr;


    /**
     * Reads failedCoins once here, so isFailed answers from the list as it stood when the
     * presenter was built.
     */
    public SendPresenter(SendView sendView, ReactContext reactContext) {
        super(sendView, reactContext);
        this.sendView = sendView;
        this.reactContext = reactContext;
        sendModel = new SendModel(reactContext);
        walletModel = new WalletModel(reactContext);
        failedCoins = walletModel.getFailedCoins();
    }

    public void doShowFromAddress() {
        // The from list comes from getWalletsByMoney, while doShowChangeAddress uses getWallets,
        // so the two lists can differ.
        List<Wallet> wallets = sendModel.getWalletsByMoney(coinType );
        sendView.onShowFromAddress(wallets);
    }

    public void doShowChangeAddress() {
        List<Wallet> wallets = sendModel.getWallets(coinType );
        sendView.onShowChangeAddress(wallets);
    }

    /**
     * Shows the balance of the first wallet from getWalletsByMoney; with a null or empty list,
     * both the coin and fiat fields are set to "0" instead.
     */
    public void doShowAddressBalance() {
        List<Wallet> wallets = sendModel.getWalletsByMoney(coinType );
        if (wallets != null && !wallets.isEmpty()) {
            Wallet wallet = wallets.get(0);
            getFromAddressBalance(wallet.getAddress());
        } else {
            sendView.onShowFromAddressCurrency("0");
            sendView.onShowFromAddressExchangeRate("0");
        }
    }

    public void getFromAddressBalance(String address) {
        String currency = sendModel.getFromAddressCurrency(coinType ,address);
        // The fiat figure is derived from the coin balance just read, so the two calls must run in
        // this order.
        String exchangeRate = sendModel.getFromAddressExchangeRate(coinType,  currency);

        sendView.onShowFromAddressCurrency(currency);
        sendView.onShowFromAddressExchangeRate(exchangeRate);
    }

    /**
     * Sends one AddressBalance per coin type in the wallets map; a coin with a null or empty
     * wallet list still gets an entry with no addresses. For example, a map {A: [w1, w2], B: []}
     * yields two entries, A with two addresses and B with none.
     */
    @Override
    public void getAddressesBalance() {
        List<AddressBalance> addressBalances = new LinkedList<>();
        Map<String, List<Wallet>> walletsMap = walletModel.getWalletsMap();
        if (!walletsMap.isEmpty()) {
            Set<String> keySet = walletsMap.keySet();
            for (String coinType : keySet) {
                List<String> addresses = new LinkedList<>();
                List<Wallet> wallets = walletsMap.get(coinType);
                if (wallets != null && !wallets.isEmpty()) {
                    for (Wallet wallet : wallets) {
                        addresses.add(wallet.getAddress());
                    }
                }
                AddressBalance addressBalance = new AddressBalance();
                addressBalance.setCoinType(coinType );
                addressBalance.setAddresses(addresses);
                addressBalances.add(addressBalance);
            }
        }

        reactContext.getNativeModule(WalletModule.class).getAddressesBalance(addressBalances);
    }

    /**
     * Asks PaymentModule for rates of every coin type in the wallets map; the reply is handled
     * under GET_EXCHANGE_RATE.
     */
    public void getExchangeRate() {
        List<String> coinTypes = new LinkedList<>();
        Map<String, List<Wallet>> walletsMap = walletModel.getWalletsMap();
        if (!walletsMap.isEmpty()) {
            Set<String> keySet = walletsMap.keySet();
            for (String coinType : keySet) {
                coinTypes.add(coinType);
            }
        }

        reactContext.getNativeModule(PaymentModule.class).getExchangeRate(coinTypes);
    }

    /**
     * Only BTC-family coins are handled. An empty amount or the exact string "0" makes it return
     * without a request, but "0.0" passes. Amount and fee rate go through StringUtils.coreFormat
     * before being packed with the max flag and UTXOs.
     */
    public void getCalcTxFee(String coinAmount, String feeRate, boolean isMax, List<Utxos> utxoses) {

        if (!CurrencyConfig.isBtcFamily(coinType)) {
            return;
        }
        if (TextUtils.isEmpty(coinAmount) || coinAmount.equals("0")) {
            return;
        }
        coinAmount = StringUtils.coreFormat(coinAmount);
        feeRate = StringUtils.coreFormat(feeRate);

        CalcTxFee calcTxFee = new CalcTxFee();
        calcTxFee.setReadType(coinType);
        calcTxFee.setAmount(coinAmount);
        calcTxFee.setFeeRate(feeRate);
        calcTxFee.setIsMax(isMax);
        calcTxFee.setUtxoses(utxoses);

        reactContext.getNativeModule(PaymentModule.class).getTransactionFee(calcTxFee);
    }

    /**
     * Does nothing while the seek bar holds its lock. isFeeTextLocked is raised only for the span
     * of this view update.
     */
    public void calcFeeValue(String value) {
        if (isFeeSeekBarLocked)
            return;

        isFeeTextLocked = true;

        String fee = sendModel.calcFeeValue(value);
        sendView.onCalcFeeValue(fee);

        isFeeTextLocked = false;
    }

    /**
     * Shows the coin total and then derives the fiat total from it; the coinType parameter is used
     * only for the coin total, while calcExchangeRateTotal uses the field.
     */
    public void calcCurrencyTotal(String amount, String fee, String coinType) {
        String currencyTotal = sendModel.calcCurrencyTotal(amount, fee, coinType);
        sendView.onCalcCurrencyTotal(currencyTotal);

        calcExchangeRateTotal(currencyTotal);
    }

    /**
     * The rate is looked up for the field coinType, not for any coin type passed to
     * calcCurrencyTotal.
     */
    public void calcExchangeRateTotal(String currencyTotal) {
        double exchangeRate = sendModel.getExchangeRate(coinType);
        String exchangeRateTotal = sendModel.calcExchangeRateTotal(currencyTotal, exchangeRate);
        sendView.onCalcExchangeRateTotal(exchangeRateTotal);
    }

    /**
     * Each field check sets or clears its own error on the view. isError is raised only by the
     * Ether-family fee check, and requestOpenBluetooth, from the base class, is called only when
     * isError stays false. Any exception is caught and printed, so the method never throws.
     */
    public void validateData(String fromAddress, String toAddress, String amount, String fee, String balanceCurrency, String currencyTotal) {
        try {
            boolean isError = false;

            if (TextUtils.isEmpty(toAddress)) {
                sendView.onIsShowToAddressError(reactContext.getString(R.string.validate_to_address_str));
            } else {
                sendView.onIsShowToAddressError(null);
            }

            if (TextUtils.isEmpty(amount) ) {
                sendView.onIsShowAmountError(
                        reactContext.getString(R.string.validate_to_address_str),
                        reactContext.getString(R.string.validate_to_address_str)
                );
            } else {
                sendView.onIsShowAmountError(null, null);
            }

            if (TextUtils.isEmpty(fee) ) {
                sendView.onIsShowFeeError(reactContext.getString(R.string.validate_to_address_str));
            } else {
                sendView.onIsShowFeeError(null);
            }

            if (CurrencyConfig.isEtherFamily(coinType)) {
                // 以太坊系：手续费不能超过来源地址的 ETH 余额
                String currency = sendModel.getFromAddressCurrency("3C", fromAddress);
                // The balance is read for a fixed coin-type code rather than the field coinType;
                // both the balance and the fee are parsed with StringUtils.parseDouble before
                // being compared.
                double fromAddrCurrency = StringUtils.parseDouble(currency);
                double feeValue = StringUtils.parseDouble(fee);
                if (feeValue > fromAddrCurrency) {
                    sendView.onIsShowTotalCurrencyError("You do not have enough ETH fee in the selected address.");
                    isError = true;
                }
            }

            if (!isError) {
                // Validate success, the next step is request data
                requestOpenBluetooth();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For a coin in failedCoins no request is sent and the progress indicator is cancelled;
     * otherwise a fee request carrying only the coin type goes to PaymentModule.
     */
    public void getTxFee() {
        if (isFailed(coinType)) {
            ProgressUtils.cancelProgress();
        } else {
            TransactionFee txFee = new TransactionFee();
            txFee.setReadType(coinType);
            reactContext.getNativeModule(PaymentModule.class).getTransactionFee(txFee);
        }
    }

    /**
     * Passes the addresses to WalletModel; the resulting map feeds the doPrepSignDataBy methods,
     * which do nothing when the map is empty.
     */
    public Map<String, String> getKeyId(List<String> addresses) {
        return walletModel.getKeyIdMap(addresses);
    }

    public void doPrepSignDataByBtc(String coinType, Map<String, String> keyIdMap, String toAddress, String changeAddress, String amount, String fee) {
        // The BTC, LTC and BCH variants do not check the change address, but they require the
        // amount and fee, as the ETH and XRP variants do.
        // keyIdMap must not be null, since isEmpty is called on it.
        if (TextUtils.isEmpty(toAddress) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(fee) || keyIdMap.isEmpty())
            return;

        PrepSignData prepSignData = sendModel.getPrepSignDataByBtc(coinType, keyIdMap, toAddress, changeAddress, amount, fee);
        reactContext.getNativeModule(PaymentModule.class).prepSignDataByBtc(prepSignData);
    }

    /**
     * Same guard as the other variants: a null or empty address, amount or fee, or an empty
     * keyIdMap, makes it return without any view feedback.
     */
    public void doPrepSignDataByEth(String coinType, Map<String, String> keyIdMap, String toAddress, String amount, String fee) {
        if (TextUtils.isEmpty(toAddress) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(fee) || keyIdMap.isEmpty())
            return;

        PrepSignData prepSignData = sendModel.getPrepSignDataByEth(coinType, keyIdMap, toAddress, amount, fee);
        reactContext.getNativeModule(PaymentModule.class).prepSignDataByEth(prepSignData);
    }

    /**
     * Has the same shape as doPrepSignDataByBtc but uses the LTC model builder and native call.
     */
    public void doPrepSignDataByLtc(String coinType, Map<String, String> keyIdMap, String toAddress, String changeAddress, String amount, String fee) {
        if (TextUtils.isEmpty(toAddress) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(fee) || keyIdMap.isEmpty())
            return;

        PrepSignData prepSignData = sendModel.getPrepSignDataByLtc(coinType, keyIdMap, toAddress, changeAddress, amount, fee);
        reactContext.getNativeModule(PaymentModule.class).prepSignDataByLtc(prepSignData);
    }

    public void doPrepSignDataByXrp(String coinType, Map<String, String> keyIdMap, String toAddress, String amount, String fee, String destinationTag) {
        if (TextUtils.isEmpty(toAddress) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(fee) || keyIdMap.isEmpty())
            return;

        // xrp Tag可能为空，给默认值为"0"
        if (TextUtils.isEmpty(destinationTag)) {
            // TextUtils.isEmpty also treats a null tag as empty, so null becomes "0" as well.
            destinationTag = "0";
        }

        PrepSignData prepSignData = sendModel.getPrepSignDataByXrp(coinType, keyIdMap, toAddress, amount, fee, destinationTag);
        reactContext.getNativeModule(PaymentModule.class).prepSignDataByXrp(prepSignData);
    }

    /**
     * Same guard and flow as the BTC and LTC variants, using the BCH builder and native call.
     */
    public void doPrepSignDataByBch(String coinType, Map<String, String> keyIdMap, String toAddress, String changeAddress, String amount, String fee) {
        if (TextUtils.isEmpty(toAddress) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(fee) || keyIdMap.isEmpty()) return;

        PrepSignData prepSignData = sendModel.getPrepSignDataByBch(coinType, keyIdMap, toAddress, changeAddress, amount, fee);
        reactContext.getNativeModule(PaymentModule.class).prepSignDataByBch(prepSignData);
    }

    /**
     * Delivered through EventBus and passes the BLE state to the view unchanged.
     */
    @Subscribe
    public void handleBleConnectStateEvent(BleConnectStateEvent bleConnectStateEvent) {
        sendView.onConnectResult(bleConnectStateEvent.getBleState());
    }

    @Subscribe
    @Override
    public void handleRnEvent(RNEvent rnEvent) {
        // Replies that arrive while a card change is running are dropped, not queued.
        if (isExecChangeCardEvent)
            return;

        ReadableMap result = rnEvent.getResult();
        String event = result.getString("event");
        String status = result.getString("status");


        switch (event) {
            case "PREPARE_SIGN_DATA":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    String data = result.getString("data");
                    // Signing data is locale-formatted before it reaches the view. An insufficient
                    // status shows the message from data, and any other status shows the retry
                    // view.
                    data = StringUtils.localeFormat(data);
                    sendView.onGetPrepSignDataResult(data);
                } else if (RNAttribute.STATUS_INSUFFICIENT.equals(status)) {
                    String msg = result.getString("data");
                    sendView.onShowInSuffcientDialog(msg);
                } else {
                    sendView.onShowReTryView();
                }
                break;
            case "GET_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Non-success GET_BALANCE replies are ignored, with no retry view.
                    if (isMax) {
                        // BTC 系需先计算手续费，见 GET_CALCULATING_FEE
                        double balance = walletModel.getAddressCurrencyByFromAddress(result);
                        // BTC-family coins need a fee before the max amount is known, so the
                        // balance is kept and a zero-amount max fee calculation is requested while
                        // isMax stays true. Other coins show the balance at once and clear isMax.
                        if (CurrencyConfig.isBtcFamily(coinType)) {
                            sendView.onClickMax(true);
                            this.maxBalanceCurrency = balance;
                            sendView.onDoCalculatingFee("0", true);
                        } else {
                            sendView.onClickMax(false);
                            sendView.onShowFromAddressByMaxBalance(String.valueOf(balance), coinType);
                            isMax = false;
                        }
                    } else {
                        // A plain balance reply updates the stored wallet currency and then
                        // redraws the from-address balance through doShowAddressBalance.
                        walletModel.updateWalletCurrency(result);
                        doShowAddressBalance();
                    }
                }
                break;
            case "GET_EXCHANGE_RATE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    Map<String, Double> coinTypeRateMap = new HashMap<>();
                    ReadableArray dataArray = result.getArray("data");
                    // Builds a coin type to rate map from the data array, locale-formatting each
                    // rate before parsing. Inside this loop the local coinType shadows the field.
                    for (int i = 0; i < dataArray.size(); i++) {
                        ReadableMap exchangeRateInfo = dataArray.getMap(i);
                        String coinType = exchangeRateInfo.getString("coinType");
                        String rate = exchangeRateInfo.getString("rate");
                        rate = StringUtils.localeFormat(rate);
                        coinTypeRateMap.put(coinType, StringUtils.parseDouble(rate));
                    }
                    walletModel.handleExchangeRate(coinTypeRateMap);

                    // After the loop, coinType again means the field. The first ExchangeRate entry
                    // for the current coin is copied into SendModel, and the fiat value of the
                    // first funded wallet is redrawn.
                    List<ExchangeRate> exchangeRates = walletModel.getExchangeRateByCoinType(coinType );
                    ExchangeRate exchangeRate = exchangeRates.get(0);
                    sendModel.updateExchangeRate(coinType , exchangeRate.getRates());

                    List<Wallet> wallets = sendModel.getWalletsByMoney(coinType );
                    if (wallets != null && !wallets.isEmpty()) {
                        Wallet wallet = wallets.get(0);

                        String currency = sendModel.getFromAddressCurrency(coinType ,wallet.getAddress());
                        String exchangeRateTotal = sendModel.getFromAddressExchangeRate(coinType, currency);

                        sendView.onShowFromAddressExchangeRate(exchangeRateTotal);
                    }
                }
                break;
            case "GET_TRANSFER_INFO":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    ReadableMap data = result.getMap("data");
                    // On success the view gets the scanned address and the options map, which
                    // carries any scanned amount and fee.
                    String resultAddress = data.getString("address");
                    // 获取 扫码的金额和小费
                    ReadableMap options = data.getMap("options");
                    sendView.onGetTransferInfo(resultAddress, options);
                } else {
                    // The failure path reads the params of scanedInputAddr. The field is cleared
                    // after every reply, success or not.
                    sendView.onGetTransferInfoFail(scanedInputAddr.getParams());
                }
                scanedInputAddr = null;
                break;
            case "GET_TX_FEE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    String txFee = result.getString("data");
                    txFee = StringUtils.localeFormat(txFee);

                    // The maximum is taken as an int and feeRange is derived from it, while minFee
                    // is read separately. The view gets the bar range first and then the fee
                    // through onGetFeeValue.
                    int maxFee = sendModel.getMaxFee(txFee);
                    minFee = sendModel.getMinFee(txFee);
                    feeRange = sendModel.getFeeRange(maxFee);
                    Log.w ("SendPresenter", "minFee: " + minFee);
                    Log.w ("SendPresenter", "maxFee: " + maxFee);
                    Log.w ("SendPresenter", "feeRange: " + feeRange);

                    sendView.onFeeBarRange(feeRange, minFee);
                    sendView.onGetFeeValue(txFee);
                } else {
                    sendView.onShowReTryView();
                }
                break;
            case "GET_CALCULATING_FEE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    String txFee = result.getString("data");
                    txFee = StringUtils.localeFormat(txFee);

                    // Same fee-range derivation as GET_TX_FEE, but the fee is shown through
                    // onCalcFeeValue. This is also the step that ends a BTC-family max request.
                    int maxFee = sendModel.getMaxFee(txFee);
                    minFee = sendModel.getMinFee(txFee);
                    feeRange = sendModel.getFeeRange(maxFee);

                    Log.w ("SendPresenter", "minFee: " + minFee);
                    Log.w ("SendPresenter", "maxFee: " + maxFee);
                    Log.w ("SendPresenter", "feeRange: " + feeRange);

                    sendView.onFeeBarRange(feeRange, minFee);
                    sendView.onCalcFeeValue(txFee);

                    // 针对 BTC 系
                    if (isMax) {
                        // Shows the balance kept from the earlier GET_BALANCE reply, then clears
                        // isMax and passes false to onClickMax.
                        sendView.onShowFromAddressByMaxBalance(String.valueOf(maxBalanceCurrency), coinType);
                        isMax = false;
                        sendView.onClickMax(isMax);
                    }
                } else {
                    sendView.onShowReTryView();
                }
                break;
            case "GET_EST_GAS":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    String txFee = result.getString("data");
                    txFee = StringUtils.localeFormat(txFee);

                    // Handled the same way as GET_TX_FEE, including the onGetFeeValue call.
                    int maxFee = sendModel.getMaxFee(txFee);
                    minFee = sendModel.getMinFee(txFee);
                    feeRange = sendModel.getFeeRange(maxFee);
                    Log.w ("SendPresenter", "minFee: " + minFee);
                    Log.w ("SendPresenter", "maxFee: " + maxFee);
                    Log.w ("SendPresenter", "feeRange: " + feeRange);
                    sendView.onFeeBarRange(feeRange, minFee);
                    sendView.onGetFeeValue(txFee);
                } else {
                    sendView.onShowReTryView();
                }
                break;
            case "GET_UTXO":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Maps each element of the data array to a Utxos object. Note the mixed key
                    // styles: txId, but output_no and script_hex.
                    ReadableArray dataArray = result.getArray("data");
                    List<Utxos> utxoses = new LinkedList<>();
                    for (int i = 0; i < dataArray.size(); i++) {
                        ReadableMap txInfoMap = dataArray.getMap(i);
                        Utxos utxos = new Utxos();
                        utxos.setAddress(txInfoMap.getString("address"));
                        utxos.setTxId(txInfoMap.getString("txId"));
                        utxos.setOutputNo(txInfoMap.getString("output_no"));
                        utxos.setValue(txInfoMap.getString("value"));
                        utxos.setScriptHex(txInfoMap.getString("script_hex"));
                        utxoses.add(utxos);
                    }
                    sendView.onGetUxto(utxoses);
                } else {
                    sendView.onShowReTryView();
                }
                break;
        }
    }

    /**
     * Must be called before the other methods, since coinType starts null and is not set anywhere
     * else.
     */
    public void setCoinType(String coinType) {
        this.coinType = coinType;
    }

    /**
     * Returns false when the snapshot is null or empty; otherwise it returns whether the list
     * contains coinType.
     */
    public boolean isFailed(String coinType) {
        if (failedCoins == null || failedCoins.size() == 0) {
            return false;
        }
        return failedCoins.contains(coinType);
    }
}
