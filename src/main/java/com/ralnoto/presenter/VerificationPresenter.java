/*
 * Drives the native side of wallet recovery and backup verification as a chain of React Native
 * module calls. Each step's reply comes back through handleRnEvent, an EventBus subscriber, and a
 * successful reply starts the next call. The backup path runs FINISH_BACKUP, then updateKeyId,
 * then getAddressesBalance, then updateBalance, then doGetCardInfo, and ends with the card state
 * saved to preferences and the wallet view shown. Recovery instead hands the rebuilt wallets to
 * the view. Failures route to the error or retry views. The Bluetooth manager is shared app-wide
 * through MainApplication.
 */
package com.ralnoto.presenter;

import android.util.Log;

import com.ralnoto.MainApplication;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.bean.RecoverWallet;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.ble.BleManager;
import com.ralnoto.entity.Wallet;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.SettingModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.VerificationView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class VerificationPresenter {

    private VerificationView verificationView;
    private ReactContext reactContext;
    private WalletModel walletModel;
    private BleManager bleManager;

    public VerificationPresenter(VerificationView verificationView, ReactContext reactContext) {
        this.verificationView = verificationView;
        this.reactContext = reactContext;
        walletModel = new WalletModel(reactContext);
        // The BleManager lives on the application object so all presenters share one instance; the
        // first presenter to find none creates and stores it. The application context must be a
        // MainApplication or this cast throws.
        bleManager = ((MainApplication) reactContext.getApplicationContext()).getBleManager();
        if (null == bleManager) {
            bleManager = new BleManager(reactContext);
            ((MainApplication) reactContext.getApplicationContext()).setBleManager(bleManager);
        }
    }

    //recover wallet
    public void doRecoveryWallet(RecoverWallet recoverWallet) {
        // Only starts the request; its outcome arrives later as a RECOVER_WALLET event in
        // handleRnEvent.
        reactContext.getNativeModule(WalletModule.class).recoverWallet(recoverWallet);
    }

    //after recover wallet, update keyId
    public void updateKeyId() {
        // Runs once FINISH_BACKUP succeeds and has rebuilt the wallets, so the key ids read from
        // the model are the new ones; the reply arrives as UPDATE_KEYID.
        List<String> addressLastKeyIds = walletModel.getAddressLastKeyIds();
        reactContext.getNativeModule(SettingModule.class).updateKeyId(addressLastKeyIds);
    }

    //after update keyId, get the balances
    public void getAddressesBalance() {
        List<AddressBalance> addressBalances = new LinkedList<>();
        Map<String, List<Wallet>> mapWallet = walletModel.getWalletsMap();
        if (!mapWallet.isEmpty()) {
            List<Wallet> wallets;
            // Each coin type in the wallet map becomes one AddressBalance, even when it has no
            // wallets. For example, {A: [w1, w2], B: []} yields A with two addresses and B with an
            // empty list.
            for (String key : mapWallet.keySet()) {
                List<String> addresses = new LinkedList<>();
                wallets = mapWallet.get(key);
                if (wallets != null && !wallets.isEmpty()) {
                    for (Wallet wallet : wallets) {
                        addresses.add(wallet.getAddress());
                    }
                }
                AddressBalance addressBalance = new AddressBalance();
                addressBalance.setCoinType(key);
                addressBalance.setAddresses(addresses);
                addressBalances.add(addressBalance);
            }
        }
        // An empty map still sends an empty request; the reply arrives as GET_BALANCE.
        reactContext.getNativeModule(WalletModule.class).getAddressesBalance(addressBalances);
    }

    //when get the data, final to update balance info
    public void updateBalance(Map<String, Double> map) {
        List<UpdateBalance> updateBalances = new LinkedList<>();
        // One UpdateBalance per coin type, holding the map's value as is; the reply arrives as
        // UPDATE_BALANCE.
        for (String key : map.keySet()) {
            Double balance = map.get(key);
            UpdateBalance updateBalance = new UpdateBalance();
            updateBalance.setCoinType(key);
            updateBalance.setBalance(balance);
            updateBalances.add(updateBalance);
        }
        reactContext.getNativeModule(WalletModule.class).updateBalance(updateBalances, reactContext);
    }

    public void doGetCardInfo() {
        // The reply arrives as GET_CARD_INFO, the last step of the backup chain.
        reactContext.getNativeModule(SettingModule.class).getCardInfo();
    }

    public void disConnectBle() {
        // The connection is dropped first and the GATT client closed after.
        bleManager.disConnectBle();
        bleManager.closeGatt();
    }

    //handle rn event
    @Subscribe
    public void handleRnEvent(RNEvent rnEvent) {
        // Every RN reply carries an event name and a status. A missing event makes the switch on a
        // null String throw NullPointerException.
        ReadableMap result = rnEvent.getResult();
        String event = result.getString("event");
        String status = result.getString("status");

        switch (event) {
            case "RECOVER_WALLET": {
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    Log.e("VerificationPresenter", event);
                    Log.w("VerificationPresenter", status);
                    // Both recovery paths clear the HD wallets, add the ones in the result, then
                    // call addWallets in that order. Only this path passes the wallets returned by
                    // addWallets to the view.
                    walletModel.deleteHdWallets();
                    walletModel.addHdWallets(result);
                    List<Wallet> wallets = walletModel.addWallets();
                    verificationView.onUpdateProgressFinish(wallets);
                } else {
                    verificationView.onShowVerifyError();
                }
                break;
            }
            case "FINISH_BACKUP": {
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    walletModel.deleteHdWallets();
                    walletModel.addHdWallets(result);
                    walletModel.addWallets();
                    // Continues the backup chain instead of notifying the view.
                    updateKeyId();

                } else {
                    verificationView.onShowVerifyError();
                }
                break;
            }
            case "UPDATE_KEYID": {
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // A failure here or at UPDATE_BALANCE offers a retry rather than the
                    // verification error.
                    getAddressesBalance();
                } else {
                    verificationView.onShowReTryView();
                }
                break;
            }
            case "GET_BALANCE": {
                //deal with the balance data
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // The balances are merged into the model first, so getTotalCurrencyMap already
                    // includes them. Any status other than success ends the chain with no view
                    // callback.
                    walletModel.updateWalletCurrency(result);
                    updateBalance(walletModel.getTotalCurrencyMap());
                }
                break;
            }
            case "UPDATE_BALANCE": {
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    doGetCardInfo();
                } else {
                    verificationView.onShowReTryView();
                }
                break;
            }
            case "GET_CARD_INFO": {
                //跳转到钱包
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    ReadableMap map = result.getMap("data");
                    boolean isPair = map.getBoolean("pairStatus");
                    boolean isFreeze = map.getBoolean("freezeStatus");
                    // The card reports whether a wallet exists, so the flag is inverted here; it
                    // is inverted back when saved as the existing-wallet preference below.
                    boolean isEmptyWallet = !map.getBoolean("walletStatus");
                    boolean isCardRecognized = map.getBoolean("isCardRecognized");
                    boolean isShowFullAddress = map.getBoolean("showFullAddress");
                    String accountDigest = map.getString("accountDigest");
                    int pairRemainTimes = map.getInt("pairRemainTimes");
                    int seVersion = map.getInt("SEVersion");
                    String mcuVersion = map.getString("MCUVersion");

                    Log.w("VerificationPresenter", "isPair: " + isPair);
                    Log.w("VerificationPresenter", "isFreeze: " + isFreeze);
                    Log.w("VerificationPresenter", "isEmptyWallet: " + isEmptyWallet);
                    Log.w("VerificationPresenter", "isCardRecognized: " + isCardRecognized);
                    Log.w("VerificationPresenter", "isShowFullAddress: " + isShowFullAddress);
                    Log.w("VerificationPresenter", "accountDigest: " + accountDigest);
                    Log.w("VerificationPresenter", "pairRemainTimes: " + pairRemainTimes);
                    Log.w("VerificationPresenter", "seVersion: " + seVersion);
                    Log.w("VerificationPresenter", "mcuVersion: " + mcuVersion);
                    CardInfo cardInfo = new CardInfo();
                    cardInfo.setIsPair(isPair);
                    cardInfo.setIsFreeze(isFreeze);
                    cardInfo.setIsEmptyWallet(isEmptyWallet);
                    cardInfo.setIsCardRecognized(isCardRecognized);
                    cardInfo.setIsShowFullAddress(isShowFullAddress);
                    cardInfo.setAccountDigest(accountDigest);
                    cardInfo.setPairRemainTimes(pairRemainTimes);
                    cardInfo.setSeVersion(seVersion);
                    cardInfo.setMcuVersion(mcuVersion);

                    // These saved values are what other screens read later, for example the
                    // account digest that WalletPresenter compares against to spot a different
                    // card.
                    SharedPreferencesUtils.restoreCardRecognizedPref(reactContext, isCardRecognized);
                    SharedPreferencesUtils.restoreExistWalletPref(reactContext, !isEmptyWallet);
                    SharedPreferencesUtils.restoreAccountDigestPref(reactContext, accountDigest);
                    SharedPreferencesUtils.restoreSeVersionPref(reactContext, seVersion);
                    SharedPreferencesUtils.restoreMcuVersionPref(reactContext, mcuVersion);
                    verificationView.onShowWallet();
                }
                break;
            }
            case "PROGRESS": {
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // The data field is read as an int and passed straight to the view.
                    int progress = result.getInt("data");
                    verificationView.onUpdateProgress(progress);
                } else {
                    verificationView.onShowReTryView();
                }
                break;
            }
        }
    }
}
