/*
 * Drives the card-switching screen by reacting to React Native result events and telling
 * ChangeCardView what to show. A static flag gates the work: BLE service discovery sets it, and
 * handleRnEvent ignores every event until then and clears it on each finishing path. The card-info
 * result decides whether the card holds the stored account, an empty wallet or another account.
 * Account setup then rewrites the local HD wallets, and the key-id update, balance fetch and
 * balance upload results lead to onChangeCardFinished. Native modules are reached through the
 * current React context from RNManager.
 */
package com.ralnoto.presenter;

import android.content.Context;
import android.util.Log;

import com.ralnoto.MainApplication;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.ble.BleManager;
import com.ralnoto.entity.Wallet;
import com.ralnoto.event.BleServicesDiscoveredEvent;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.SettingModel;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.RNManager;
import com.ralnoto.rn.SettingModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.ChangeCardView;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ChangeCardPresenter {

    private ChangeCardView changeCardView;
    private WalletModel walletModel;
    private SettingModel settingModel;
    private BleManager bleManager;
    private Context context;
    /**
     * Static, so its value is shared by every instance; true means a card-change sequence is under
     * way and handleRnEvent should act.
     */
    public static boolean isExecChangeCardEvent;

    /**
     * Hands the view the last connected device at once, before BLE or the models are set up.
     */
    public ChangeCardPresenter(ChangeCardView changeCardView, Context context) {
        this.context=context;
        this.changeCardView = changeCardView;
        changeCardView.onGetLastConnectDevice(SharedPreferencesUtils.readConnectDevicePref(context));
        // Reuses the application-wide BleManager, creating and registering one only when none
        // exists yet, so later presenters share it.
        bleManager = ((MainApplication) context.getApplicationContext()).getBleManager();
        if(bleManager == null) {
            bleManager = new BleManager(context);
            ((MainApplication) context.getApplicationContext()).setBleManager(bleManager);
        }
        walletModel = new WalletModel(context);
        settingModel = new SettingModel(context);
    }

    /**
     * Needs a live React context, since a null current context would throw NullPointerException on
     * getNativeModule.
     */
    public void doGetCardInfo() {

        new RNManager().getReactInstanceManager()
                .getCurrentReactContext()
                .getNativeModule(SettingModule.class)
                .getCardInfo();
    }

    /**
     * Groups wallet addresses by coin type into one AddressBalance per key; keys whose list is
     * null or empty still get an entry with an empty address list.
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

        // Passes the whole list to WalletModule in one call, so an empty wallet map sends an empty
        // list.
        new RNManager().getReactInstanceManager()
                .getCurrentReactContext()
                .getNativeModule(WalletModule.class)
                .getAddressesBalance(addressesBalanceList);
    }

    /**
     * Turns the coin-to-total map into UpdateBalance beans, copying a null total as null.
     */
    public void updateBalance(Map<String,Double> balances) {
        List<UpdateBalance> list = new LinkedList<>();
        for (String coinType : balances.keySet()) {
            Double balance = balances.get(coinType);
            UpdateBalance updateBalance = new UpdateBalance();
            updateBalance.setCoinType(coinType);
            updateBalance.setBalance(balance);
            list.add(updateBalance);
        }

        // The context is passed along with the list to WalletModule.updateBalance.
        new RNManager().getReactInstanceManager()
                .getCurrentReactContext()
                .getNativeModule(WalletModule.class)
                .updateBalance(list, context);
    }

    /**
     * Asks the view to request Bluetooth enabling when the adapter is off, and otherwise calls
     * onIsBleConnect.
     */
    public void requestOpenBluetooth() {
        if (!bleManager.isOpen()) {
            changeCardView.onRequestBluetoothEnable();
        } else {
            changeCardView.onIsBleConnect();
        }
    }

    /**
     * Disconnects before closing the GATT client.
     */
    public void disConnectBle() {
        bleManager.disConnectBle();
        bleManager.closeGatt();
    }

    /**
     * Wipes all local tables and preferences through SettingModel before switching the view to
     * device search.
     */
    public void doRemoveAccount() {
        settingModel.clearData();
        changeCardView.onShowSearchDeviceView();
    }

    /**
     * EventBus delivers events here only while this instance is registered; setting the flag arms
     * handleRnEvent.
     */
    @Subscribe
    public void handleBleServicesDiscoveredEvent(BleServicesDiscoveredEvent event) {
        changeCardView.onBleServicesDiscovered();
        isExecChangeCardEvent = true;
    }

    @Subscribe
    public void handleRnEvent(RNEvent rnEvent) {
        // Every event is dropped while the flag is false, including progress and failure results.
        if (!isExecChangeCardEvent) {
            return;
        }
        ReadableMap resultMap = rnEvent.getResult();
        // A null event name would make the String switch throw NullPointerException.
        String event = resultMap.getString("event");
        String status = resultMap.getString("status");
        Log.e("ChangeCardPresenter","handleRnEvent: event = " + event);
        switch (event) {
            case "GET_CARD_INFO":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    ReadableMap readableMap = resultMap.getMap("data");
                    boolean isPair = readableMap.getBoolean("pairStatus");
                    boolean isFreeze = readableMap.getBoolean("freezeStatus");
                    boolean isEmptyWallet = !readableMap.getBoolean("walletStatus");
                    boolean isCardRecognized = readableMap.getBoolean("isCardRecognized");
                    boolean isShowFullAddress = readableMap.getBoolean("showFullAddress");
                    String accountDigest = readableMap.getString("accountDigest");
                    int pairRemainTimes = readableMap.getInt("pairRemainTimes");
                    Log.w("ChangeCardPresenter", "isPair: " + isPair);
                    Log.w("ChangeCardPresenter", "isFreeze: " + isFreeze);
                    Log.w("ChangeCardPresenter", "isEmptyWallet: " + isEmptyWallet);
                    Log.w("ChangeCardPresenter", "isCardRecognized: " + isCardRecognized);
                    Log.w("ChangeCardPresenter", "isShowFullAddress: " + isShowFullAddress);
                    Log.w("ChangeCardPresenter", "accountDigest: " + accountDigest);
                    Log.w("ChangeCardPresenter", "pairRemainTimes: " + pairRemainTimes);
                    // accountDigest must be non-null. A digest equal to the stored one means the
                    // card holds the current account, so the flag is cleared and the view's action
                    // runs.
                    if (accountDigest.equals(SharedPreferencesUtils.readAccountDigestPref(context))) {
                        isExecChangeCardEvent = false;
                        changeCardView.onExecAction();
                    } else {
                        // A different card with no wallet ends the sequence, while a different
                        // card with a wallet keeps the flag set so the setup and balance results
                        // can still be handled.
                        if (isEmptyWallet) {
                            isExecChangeCardEvent = false;
                            changeCardView.onShowChangeCardViewByEmptyWallet();
                        } else {
                            changeCardView.onShowChangeCardView(accountDigest);
                        }
                    }
                } else {
                    changeCardView.onShowReTryView();
                }
                break;
            // Deletes the local HD wallets before adding the ones in the result, then rebuilds the
            // wallet rows.
            case "SETUP_ACCOUNT":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    walletModel.deleteHdWallets();
                    walletModel.addHdWallets(resultMap);
                    walletModel.addWallets();
                    changeCardView.onUpdateProgressFinish();
                } else {
                    changeCardView.onShowReTryView();
                }
                break;
            // On success, address balances are requested, and the flag stays set for the balance
            // results.
            case "UPDATE_KEYID":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    getAddressesBalance();
                } else {
                    changeCardView.onShowReTryView();
                }
                break;
            // A failed balance fetch does nothing here, whereas the other cases show the retry
            // view on failure.
            case "GET_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    walletModel.updateWalletCurrency(resultMap);
                    // 上传余额
                    updateBalance(walletModel.getTotalCurrencyMap());
                }
                break;
            // A successful upload ends the sequence and clears the flag.
            case "UPDATE_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    isExecChangeCardEvent = false;
                    changeCardView.onChangeCardFinished();
                } else {
                    changeCardView.onShowReTryView();
                }
                break;
            case "PROGRESS":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Here "data" holds an int progress value that is forwarded to the view.
                    int progress = resultMap.getInt("data");
                    changeCardView.onUpdateProgress(progress);
                } else {
                    changeCardView.onShowReTryView();
                }
                break;
            // Finishes the same way as UPDATE_BALANCE.
            case "FIRMWARE_UPDATE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    isExecChangeCardEvent = false;
                    changeCardView.onChangeCardFinished();
                } else {
                    changeCardView.onShowReTryView();
                }
                break;
        }
    }
}
