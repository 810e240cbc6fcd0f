/*
 * Pushes each step of the payment flow from native code to JavaScript as a device event, with
 * every payload wrapped under a "data" key. The steps are exchange rates, transfer info, fee
 * lookup, unspent outputs, fee calculation, gas estimate, building sign data per coin family, and
 * completing or cancelling a transaction. Each method turns its bean into bridge maps and arrays
 * and emits them. No method is callable from JavaScript, and none waits for a reply. All five
 * sign-data builders share the PREPARE_SIGN_DATA event, so the event name alone does not tell them
 * apart.
 */
package com.ralnoto.rn;

import com.ralnoto.bean.CalcTxFee;
import com.ralnoto.bean.PrepSignData;
import com.ralnoto.bean.Transaction;
import com.ralnoto.bean.TransactionFee;
import com.ralnoto.bean.TransferAddress;
import com.ralnoto.bean.Unspent;
import com.ralnoto.bean.Utxos;
import com.ralnoto.config.CurrencyConfig;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaymentModule extends ReactContextBaseJavaModule {

    private final static String TAG = "PaymentModule";

    private ReactContext reactContext;

    public PaymentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * [被动] 获取需要更新的币种的汇率
     *
     * @param cryptoCurrency
     */
    public void getExchangeRate(List<String> cryptoCurrency) {

        WritableMap params = Arguments.createMap();
        WritableArray cryptoCurrencyArray = new WritableNativeArray();

        // Coin types are pushed in the order given. The list must not be null.
        for (String coinType : cryptoCurrency) {
            cryptoCurrencyArray.pushString(coinType);
        }

        params.putArray("data", cryptoCurrencyArray);
        sendEvent(reactContext, "GET_EXCHANGE_RATE", params);
    }

    /**
     * [被动] 获取转账信息
     *
     * @param transferAddress
     */
    public void getTransferInfo(TransferAddress transferAddress) {

        WritableMap params = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        // The transfer parameters pass through as one opaque string; nothing here parses them.
        data.putString("params", transferAddress.getParams());
        params.putMap("data", data);
        sendEvent(reactContext, "GET_TRANSFER_INFO", params);
    }

    /**
     * [被动] 获取交易费
     *
     * @param transactionFee
     */
    public void getTransactionFee(TransactionFee transactionFee) {

        // There are two overloads named getTransactionFee. This one, taking TransactionFee, sends
        // only a readType as GET_TX_FEE; the CalcTxFee one below sends GET_CALCULATING_FEE. Java
        // picks by argument type, so a bare null argument is ambiguous and needs a cast.
        WritableMap params = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        data.putString("readType", transactionFee.getReadType());
        params.putMap("data", data);
        sendEvent(reactContext, "GET_TX_FEE", params);
    }

    /**
     * [被动] 获取UTXO信息
     *
     * @param unspent
     */
    public void getUnspent(Unspent unspent) {

        WritableMap params = Arguments.createMap();
        WritableArray fromAddress = new WritableNativeArray();
        List<String> fromAddresses = unspent.getFromAddress();
        // The address list must not be null; addresses keep their list order.
        for (String address : fromAddresses) {
            fromAddress.pushString(address);
        }

        WritableMap data = Arguments.createMap();
        data.putString("readType", unspent.getReadType());
        data.putArray("fromAddress", fromAddress);
        params.putMap("data", data);
        sendEvent(reactContext, "GET_UTXO", params);
    }

    /**
     * [被动] 计算交易费
     *
     * @param calcTxFee
     */
    public void getTransactionFee(CalcTxFee calcTxFee) {

        WritableMap params = Arguments.createMap();
        WritableArray utxoses = new WritableNativeArray();
        List<Utxos> list = calcTxFee.getUtxoses();

        // The UTXO list must not be null; each entry becomes one map, in list order.
        for (Utxos utxos : list) {
            WritableMap utxosMap = Arguments.createMap();
            utxosMap.putString("address", utxos.getAddress());
            utxosMap.putString("txId", utxos.getTxId());
            // The keys "output_no" and "script_hex" are snake_case while the rest are camelCase.
            // JavaScript reads these exact names, so renaming any of them breaks the payload.
            utxosMap.putString("output_no", utxos.getOutputNo());
            utxosMap.putString("value", utxos.getValue());
            utxosMap.putString("script_hex", utxos.getScriptHex());
            utxoses.pushMap(utxosMap);
        }

        WritableMap data = Arguments.createMap();
        data.putString("readType", calcTxFee.getReadType());
        data.putString("amount", calcTxFee.getAmount());
        data.putString("feeRate", calcTxFee.getFeeRate());
        // isMax goes as a boolean, while amount and feeRate stay strings, so no numeric conversion
        // or rounding happens here.
        data.putBoolean("isMax", calcTxFee.getIsMax());
        data.putArray("utxos", utxoses);
        params.putMap("data", data);
        sendEvent(reactContext, "GET_CALCULATING_FEE", params);
    }

    /**
     * [被动] 获取预估 gas
     *
     * @param address
     */
    public void getEstGas(String address) {

        WritableMap params = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        data.putString("address", address);
        params.putMap("data", data);
        sendEvent(reactContext, "GET_EST_GAS", params);
    }

    /**
     * [被动] 构造待签名数据(BTC)
     *
     * @param prepSignData
     */
    public void prepSignDataByBtc(PrepSignData prepSignData) {

        WritableMap params = Arguments.createMap();
        WritableArray inputsInfo = new WritableNativeArray();

        Map<String, String> fromAddress = prepSignData.getFromAddress();
        String address = "";
        String keyId = "";

        // Each map entry becomes one {address, keyId} input, in the map's iteration order. An
        // empty map gives an empty input array.
        for (Iterator<String> it = fromAddress.keySet().iterator(); it.hasNext(); ) {

            address = it.next();
            keyId = fromAddress.get(address);
            WritableMap inputInfo = Arguments.createMap();
            inputInfo.putString("address", address);
            inputInfo.putString("keyId", keyId);
            inputsInfo.pushMap(inputInfo);
        }

        WritableMap data = Arguments.createMap();
        data.putString("readType", prepSignData.getReadType());
        data.putString("txFee", prepSignData.getTxFee());
        // Here fromAddress is an array of input maps. The ETH and XRP builders send it as a single
        // string instead.
        data.putArray("fromAddress", inputsInfo);
        data.putString("toAddress", prepSignData.getToAddress());
        data.putString("changeAddress", prepSignData.getChangeAddress());
        data.putString("amount", prepSignData.getAmount());
        params.putMap("data", data);
        sendEvent(reactContext, "PREPARE_SIGN_DATA", params);
    }

    /**
     * [被动] 构造待签名数据(ETH)
     *
     * @param prepSignData
     */
    public void prepSignDataByEth(PrepSignData prepSignData) {

        String address = "";
        String keyId = "";

        Map<String, String> fromAddress = prepSignData.getFromAddress();
        // Only the last entry the iterator returns is kept, so several entries collapse to one.
        // With an empty map, address and keyId stay empty strings.
        for (Iterator<String> it = fromAddress.keySet().iterator(); it.hasNext(); ) {

            address = it.next();
            keyId = fromAddress.get(address);
        }

        // Only a keyId longer than 10 characters is shortened, to "3C" plus its last 8 characters.
        // For example, the 12-character "0123456789AB" becomes "3C456789AB"; a keyId of 10
        // characters or fewer passes through unchanged.
        if (keyId.length() > 10) {
            keyId = "3C" + keyId.substring(keyId.length() - 8);
        }

        WritableMap params = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        data.putString("readType", prepSignData.getReadType());
        data.putString("txFee", prepSignData.getTxFee());
        // Both addresses are trimmed and lowercased, so " 0xAbC " becomes "0xabc". The to-address
        // must not be null.
        data.putString("fromAddress", address.trim().toLowerCase());
        data.putString("toAddress", prepSignData.getToAddress().trim().toLowerCase());
        data.putString("amount", prepSignData.getAmount());
        data.putString("keyId", keyId);
        params.putMap("data", data);
        sendEvent(reactContext, "PREPARE_SIGN_DATA", params);
    }

    /**
     * [被动] 构造待签名数据(LTC)
     *
     * @param prepSignData
     */
    public void prepSignDataByLtc(PrepSignData prepSignData) {

        WritableMap params = Arguments.createMap();
        WritableArray inputsInfo = new WritableNativeArray();

        Map<String, String> fromAddress = prepSignData.getFromAddress();
        String address = "";
        String keyId = "";

        // Builds the same input array, fields and event as the BTC builder.
        for (Iterator<String> it = fromAddress.keySet().iterator(); it.hasNext(); ) {

            address = it.next();
            keyId = fromAddress.get(address);
            WritableMap inputInfo = Arguments.createMap();
            inputInfo.putString("address", address);
            inputInfo.putString("keyId", keyId);
            inputsInfo.pushMap(inputInfo);
        }

        WritableMap data = Arguments.createMap();
        data.putString("readType", prepSignData.getReadType());
        data.putString("txFee", prepSignData.getTxFee());
        data.putArray("fromAddress", inputsInfo);
        data.putString("toAddress", prepSignData.getToAddress());
        data.putString("changeAddress", prepSignData.getChangeAddress());
        data.putString("amount", prepSignData.getAmount());
        params.putMap("data", data);
        sendEvent(reactContext, "PREPARE_SIGN_DATA", params);
    }


    /**
     * [被动] 构造待签名数据(XRP)
     *
     * @param prepSignData
     */
    public void prepSignDataByXrp(PrepSignData prepSignData) {

        String address = "";
        String keyId = "";
        Map<String, String> fromAddress = prepSignData.getFromAddress();
        // Keeps only the last map entry, like the ETH builder, but does not shorten keyId or trim
        // or lowercase the addresses.
        for (Iterator<String> it = fromAddress.keySet().iterator(); it.hasNext(); ) {
            address = it.next();
            keyId = fromAddress.get(address);
        }

        WritableMap params = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        data.putString("readType", prepSignData.getReadType());
        data.putString("txFee", prepSignData.getTxFee());
        data.putString("fromAddress", address);
        data.putString("toAddress", prepSignData.getToAddress());
        data.putString("amount", prepSignData.getAmount());
        data.putString("keyId", keyId);
        // The destination tag goes as a number, unlike the string fields around it.
        data.putInt("destinationTag", prepSignData.getDestinationTag());
        params.putMap("data", data);
        sendEvent(reactContext, "PREPARE_SIGN_DATA", params);
    }

    /**
     * [被动] 构造待签名数据(BCH)
     *
     * @param prepSignData
     */
    public void prepSignDataByBch(PrepSignData prepSignData) {

        WritableMap params = Arguments.createMap();
        WritableArray inputsInfo = new WritableNativeArray();

        Map<String, String> fromAddress = prepSignData.getFromAddress();
        String address = "";
        String keyId = "";

        // Builds the same input array, fields and event as the BTC and LTC builders.
        for (Iterator<String> it = fromAddress.keySet().iterator(); it.hasNext(); ) {

            address = it.next();
            keyId = fromAddress.get(address);
            WritableMap inputInfo = Arguments.createMap();
            inputInfo.putString("address", address);
            inputInfo.putString("keyId", keyId);
            inputsInfo.pushMap(inputInfo);
        }

        WritableMap data = Arguments.createMap();
        data.putString("readType", prepSignData.getReadType());
        data.putString("txFee", prepSignData.getTxFee());
        data.putArray("fromAddress", inputsInfo);
        data.putString("toAddress", prepSignData.getToAddress());
        data.putString("changeAddress", prepSignData.getChangeAddress());
        data.putString("amount", prepSignData.getAmount());
        params.putMap("data", data);
        sendEvent(reactContext, "PREPARE_SIGN_DATA", params);
    }

    /**
     * [被动] 完成交易
     *
     * @param transaction
     */
    public void doTransaction(Transaction transaction) {

        WritableMap params = Arguments.createMap();
        WritableArray inputsInfo = new WritableNativeArray();

        Map<String, String> keyIdsByAddress = transaction.getKeyId();
        String address = "";
        String keyId = "";

        // Each map entry contributes only its keyId, in iteration order; the addresses themselves
        // are not sent.
        for (Iterator<String> it = keyIdsByAddress.keySet().iterator(); it.hasNext(); ) {

            address = it.next();
            keyId = keyIdsByAddress.get(address);

            // Ether-family coins get the same shortening as prepSignDataByEth: a 12-character
            // keyId keeps its last 8 characters behind "3C". Keys for other coins are sent in
            // full.
            if (keyId.length() > 10 && CurrencyConfig.isEtherFamily(transaction.getCoinType())) {
                keyId = "3C" + keyId.substring(keyId.length() - 8);
            }

            inputsInfo.pushString(keyId);
        }

        WritableMap dataMap = Arguments.createMap();
        dataMap.putString("coinType", transaction.getCoinType());
        dataMap.putArray("inputsInfo", inputsInfo);
        params.putMap("data", dataMap);
        sendEvent(reactContext, "DO_TRANSACTION", params);
    }

    /**
     * [被动] 取消交易
     */
    public void cancelTransaction() {
        // This event carries no payload, so JavaScript receives null.
        sendEvent(reactContext, "CANCEL_TX", null);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // Same one-way device-event emit used by the other modules.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return "PaymentModule";
    }

}
