/*
 * Packages wallet operations as named events for the JavaScript side: creating, backing up and
 * recovering a wallet, account setup, balances, addresses and mnemonic generation. Each method
 * copies bean fields into a WritableMap, usually under "data", and emits it through sendEvent,
 * which does no logging. updateBalance is the only method that reads local state: a stored
 * preference can replace one coin's balance with a total computed by WalletModel, and every
 * balance is sent as a plain decimal string. None of the methods carry @ReactMethod, so native
 * code calls them.
 */
package com.ralnoto.rn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.CreateWallet;
import com.ralnoto.bean.FinishBackup;
import com.ralnoto.bean.NewAddress;
import com.ralnoto.bean.RecoverWallet;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.model.WalletModel;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.math.BigDecimal;
import java.util.List;

public class WalletModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WalletModule";

    private ReactContext reactContext;

    public WalletModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Sends the same {data: {strength}} shape as genMnemonic; only the event name differs.
     */
    public void createWallet(CreateWallet createWallet) {

        WritableMap map = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();

        dataMap.putInt("strength", createWallet.getStrength());
        map.putMap("data", dataMap);

        sendEvent(this.reactContext, "CREATE_WALLET", map);
    }

    public void finishBackup(FinishBackup finishBackup) {

        WritableMap map = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();

        dataMap.putInt("checksum", finishBackup.getChecksum());
        map.putMap("data", dataMap);

        sendEvent(this.reactContext, "FINISH_BACKUP", map);
    }

    public void recoverWallet(RecoverWallet recoverWallet) {
        WritableMap map = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();

        // The mnemonic, its type and the create flag are passed to JavaScript as-is.
        dataMap.putString("mnemonicType", recoverWallet.getMnemonicType());
        dataMap.putString("mnemonic", recoverWallet.getMnemonic());
        dataMap.putBoolean("isCreate", recoverWallet.getIsCreateWallet());
        map.putMap("data", dataMap);

        sendEvent(this.reactContext, "RECOVER_WALLET", map);
    }

    /**
     * Emits SETUP_ACCOUNT with no payload, the same event the list overload falls back to.
     */
    public void setupAccount() {
        Log.e(TAG, "call core : setupAccount: ");
        sendEvent(this.reactContext, "SETUP_ACCOUNT", null);
    }

    public void setupAccount(List<String> coinCodes) {

        // A null or empty list sends the no-payload form.
        if (null == coinCodes || 0 == coinCodes.size()) {
            sendEvent(this.reactContext, "SETUP_ACCOUNT", null);
            return;
        }

        WritableMap map = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();
        WritableArray array = new WritableNativeArray();

        for (String str : coinCodes) {
            // TextUtils.isEmpty covers both null and "", so those entries are dropped. For example
            // ["", "0"] becomes ["0"], while [""] leaves the array empty and reaches the fallback
            // below.
            if (!TextUtils.isEmpty(str))
                array.pushString(str);
        }

        // When every code was blank, no empty coinCode array is sent; the event goes out with no
        // payload.
        if (0 == array.size()) {
            sendEvent(this.reactContext, "SETUP_ACCOUNT", null);
            return;
        }

        dataMap.putArray("coinCode", array);
        map.putMap("data", dataMap);

        sendEvent(this.reactContext, "SETUP_ACCOUNT", map);
    }

    /**
     * balances must be non-null. Each entry becomes {coinType, addresses: [...]}, and a null or
     * empty address list gives an empty array.
     */
    public void getAddressesBalance(List<AddressBalance> balances) {
        WritableMap map = Arguments.createMap();
        WritableArray array = new WritableNativeArray();

        for (AddressBalance model : balances) {

            WritableArray addressArray = new WritableNativeArray();
            List<String> addresses = model.getAddresses();

            if (addresses != null && !addresses.isEmpty()) {
                for (String addr : addresses)
                    addressArray.pushString(addr);
            }

            WritableMap mapBalance = Arguments.createMap();
            mapBalance.putString("coinType", model.getCoinType());
            mapBalance.putArray("addresses", addressArray);
            array.pushMap(mapBalance);
        }

        map.putArray("data", array);

        sendEvent(this.reactContext, "GET_BALANCE", map);
    }

    public void updateBalance(List<UpdateBalance> balances, Context context) {

        WritableMap map = Arguments.createMap();
        WritableArray array = new WritableNativeArray();

        // balances must be non-null; the output array keeps the input order.
        for (UpdateBalance model : balances) {
            WritableMap dataMap = Arguments.createMap();
            dataMap.putString("coinType", model.getCoinType());
            double balanceDou;

            // Only when the stored flag is true and the coin type equals "00" is the bean's
            // balance replaced by WalletModel's total for "91". The flag is checked first, so
            // getCoinType() is called only when the flag is true and must then be non-null.
            if (SharedPreferencesUtils.readBchBalancePref(context).booleanValue()
                    && model.getCoinType().equals("00"))
                balanceDou = new WalletModel(context).calcTotalCurrencyByCoinType("91");
            else
                balanceDou = model.getBalance();

            // Going through String.valueOf and BigDecimal.toPlainString avoids scientific
            // notation. For example 0.00001 becomes "1.0E-5", then BigDecimal gives "0.000010";
            // 12.5 stays "12.5".
            String balanceStr = new BigDecimal(String.valueOf(balanceDou)).toPlainString();

            dataMap.putString("balance", balanceStr);
            Log.e(TAG, "Balance" + balanceStr);
            array.pushMap(dataMap);
        }

        Log.e(TAG, String.valueOf(balances.size()));
        Log.e(TAG, array.toString());

        map.putArray("data", array);

        sendEvent(this.reactContext, "UPDATE_BALANCE", map);
    }

    public void newAddress(NewAddress newAddress) {

        WritableMap map = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();

        dataMap.putString("keyId", newAddress.getKeyId());
        map.putMap("data", dataMap);

        Log.e(TAG, "newAddress: data =" + map.toString());
        sendEvent(this.reactContext, "NEW_ADDRESS", map);
    }

    /**
     * keyIds must be non-null; the payload is {data: [keyId, ...]}.
     */
    public void syncAddress(List<String> keyIds) {
        WritableMap map = Arguments.createMap();
        WritableArray array = new WritableNativeArray();

        for (String id : keyIds)
            array.pushString(id);

        map.putArray("data", array);

        sendEvent(this.reactContext, "SYNC_KEYID", map);
    }

    public void genMnemonic(CreateWallet createWallet) {
        WritableMap map = Arguments.createMap();
        WritableMap dataMap = Arguments.createMap();

        dataMap.putInt("strength", createWallet.getStrength());
        map.putMap("data", dataMap);

        sendEvent(this.reactContext, "GEN_MNEMONIC", map);
    }

    /**
     * Emits with no logging, unlike the SettingModule version.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
