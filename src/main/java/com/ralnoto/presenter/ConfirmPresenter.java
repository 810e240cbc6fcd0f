/*
 * Runs the confirm step of a send: refreshes balances, uploads them, then starts the transaction
 * and relays each stage to ConfirmView. A successful GET_BALANCE stores and uploads totals. A
 * successful UPDATE_BALANCE builds a Transaction from the coin type and the key ids of the chosen
 * source addresses and calls doTx. Later events move the view through card-press, submit, result,
 * cancel and timeout states. There is no gating flag, so every RNEvent delivered is handled.
 */
package com.ralnoto.presenter;

import android.util.Log;

import com.ralnoto.MainApplication;
import com.ralnoto.attribute.CommonAttribute;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.Transaction;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.ble.BleManager;
import com.ralnoto.entity.Wallet;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.PaymentModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.view.ConfirmView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ConfirmPresenter {

    private ReactContext reactContext;
    private ConfirmView confirmView;
    private WalletModel walletModel;
    private String coinType;
    private BleManager bleManager;
    /**
     * Holds the source addresses chosen for this send, used to look up key ids when the
     * transaction is built.
     */
    private List<String> fromAddresses;

    public ConfirmPresenter(ConfirmView confirmView, ReactContext context, String coinType,List<String> fromAddresses) {
        this.confirmView = confirmView;
        this.coinType = coinType;
        reactContext = context;
        this.fromAddresses = fromAddresses;
        walletModel = new WalletModel(reactContext);
        // Shares the application-wide BleManager, creating and registering one if none exists yet.
        bleManager = ((MainApplication) context.getApplicationContext()).getBleManager();
        if(bleManager == null) {
            bleManager = new BleManager(context);
            ((MainApplication) context.getApplicationContext()).setBleManager(bleManager);
        }
    }

    /**
     * Uses the same per-coin address grouping as ChangeCardPresenter, but sends it through the
     * ReactContext this presenter holds.
     */
    public void getAddressesBalance() {
        List<AddressBalance> addressesBalanceList = new LinkedList<>();
        Map<String,List<Wallet>> wallets = walletModel.getWalletsMap();
        if (!wallets.isEmpty()) {
            for (String key : wallets.keySet()) {
                List<String> addresses = new LinkedList<>();
                List<Wallet> walletList = wallets.get(key);
                if(walletList != null && !walletList.isEmpty()) {
                    for (Wallet item : walletList) {
                        addresses.add(item.getAddress());
                    }
                }
                AddressBalance addressesBalance = new AddressBalance();
                addressesBalance.setCoinType(key);
                addressesBalance.setAddresses(addresses);
                addressesBalanceList.add(addressesBalance);
            }
        }

        reactContext.getNativeModule(WalletModule.class)
                .getAddressesBalance(addressesBalanceList);
    }

    /**
     * Emits the totals to JS as Map.toString text, for example "{BTC=1.5}", then hands the bean
     * list to WalletModule.
     */
    public void updateBalance(Map<String,Double> balances) {
        List<UpdateBalance> list = new LinkedList<>();
        for (String coinType : balances.keySet()) {
            Double balance = balances.get(coinType);
            UpdateBalance updateBalance = new UpdateBalance();
            updateBalance.setCoinType(coinType);
            updateBalance.setBalance(balance);
            list.add(updateBalance);
            Log.w("ConfirmPresenter","onUpdateBalance" + updateBalance.getCoinType() + updateBalance.getBalance());
        }
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onUpdateBalance", balances.toString());
        reactContext.getNativeModule(WalletModule.class)
                .updateBalance(list, reactContext);

    }

    /**
     * The onGetCardAuthorization event, with an empty payload, is emitted to JS before the native
     * transaction call.
     */
    public void doTx(Transaction transaction) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onGetCardAuthorization", "");

        reactContext.getNativeModule(PaymentModule.class)
                .doTransaction(transaction);
    }

    @Subscribe
    public void handleRnEvent(RNEvent rnEvent) {
        ReadableMap resultMap = rnEvent.getResult();
        String event = resultMap.getString("event");
        String status = resultMap.getString("status");
        switch (event) {
            // A failed fetch is reported through showTxResult with the data string instead of the
            // retry view.
            case "GET_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    walletModel.updateWalletCurrency(resultMap);
                    // 上传余额
                    updateBalance(walletModel.getTotalCurrencyMap());
                } else {
                    confirmView.showTxResult(status,resultMap.getString("data"));
                }
                break;
            case "UPDATE_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Key ids for fromAddresses come from WalletModel, while the coin type comes
                    // from the constructor.
                    Map<String,String> keyIds = walletModel.getKeyIdMap(fromAddresses);
                    Transaction transaction = new Transaction();
                    transaction.setCoinType(coinType);
                    transaction.setKeyId(keyIds);
                    doTx(transaction);
                } else {
                    confirmView.showReTryView();
                }
                break;
            case "TX_PREP_COMPLETE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    confirmView.showPressCardDialog();
                } else {
                    confirmView.showReTryView();
                }
                break;
            case "TX_AUTHORIZE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    confirmView.showTxSubmit();
                } else {
                    confirmView.showReTryView();
                }
                break;
            // A cancelled status returns without touching the view; otherwise the data map's text
            // is shown, so "data" must be a map here.
            case "DO_TRANSACTION":
                Log.w("ConfirmPresenter", "[DO_TRANSACTION]" + resultMap);
                if (CommonAttribute.DO_CANCELED.equals(status)) {
                    return;
                }
                confirmView.showTxResult(status,resultMap.getMap("data").toString());
                break;
            // Cancel and timeout pass the raw status to the view, whatever its value.
            case "CANCEL_APDU":
                confirmView.onTxCancel(status);
                break;
            case "TIMEOUT_CANCEL":
                confirmView.onTimeCancel(status);
                break;
        }
    }
}
