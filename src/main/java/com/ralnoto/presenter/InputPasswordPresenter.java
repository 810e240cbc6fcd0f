/*
 * Drives the password and account-setup flow. Each do/get method sends a request to the
 * SettingModule or WalletModule native module, and handleRnEvent receives the matching RNEvent
 * result from the EventBus and picks the next step. Once UPDATE_KEYID succeeds, the results chain
 * on their own: address balances are requested, GET_BALANCE updates the stored currency and pushes
 * totals, UPDATE_BALANCE asks for card info, and GET_CARD_INFO saves card state to
 * SharedPreferences. WalletModel holds the local wallets. isSelectCardInitMode and isShowErrorMsg
 * decide what the view sees once card info arrives.
 */
package com.ralnoto.presenter;

import android.util.Log;

import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.bean.RegisterDevice;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.entity.Wallet;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.SettingModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.DeviceUtils;
import com.ralnoto.utils.MyCallBack;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.InputPasswordView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

public class InputPasswordPresenter {
    private InputPasswordView inputPasswordView;
    private ReactContext reactContext;
    private WalletModel walletModel;
    /**
     * Set through setIsSelectCardInitMode. While it is false, GET_CARD_INFO results are stored but
     * never shown to the view.
     */
    private boolean isSelectCardInitMode;
    /**
     * Recorded by doGetCardInfo and read when the GET_CARD_INFO result arrives. In init mode, true
     * reports a password error and false opens the wallet.
     */
    private boolean isShowErrorMsg;
    private String coinType;

    public InputPasswordPresenter(InputPasswordView inputPasswordView, ReactContext reactContext, String coinType) {
        this.inputPasswordView = inputPasswordView;
        this.coinType = coinType;
        this.reactContext = reactContext;
        walletModel = new WalletModel(reactContext);
    }


    /**
     * 注册
     *
     * @param pwd
     */
    public void doRegister(final String pwd) {
        // The registration is built inside the callback, so the device name is read from
        // preferences only after userDeviceNameHelper calls back. The outcome returns as a
        // REGISTER_DEVICE event.
        DeviceUtils.userDeviceNameHelper(reactContext, new MyCallBack() {
            @Override
            public void onCallback() {
                RegisterDevice registerDevice = new RegisterDevice();
                registerDevice.setDeviceName(SharedPreferencesUtils.readUserDeviceNamePref(reactContext));
                registerDevice.setPassword(pwd);
                reactContext.getNativeModule(SettingModule.class).registerDevice(registerDevice);
            }
        });
    }

    /**
     * 设置是否选卡初始化
     */
    public void setIsSelectCardInitMode(boolean isSelectCardInitMode) {
        this.isSelectCardInitMode = isSelectCardInitMode;
    }

    /**
     * 初始化账户，创建钱包
     */
    public void doSetupAccount() {
        // Completion arrives as SETUP_ACCOUNT, which replaces the local HD wallets on success.
        reactContext.getNativeModule(WalletModule.class).setupAccount();
    }

    /**
     * 检测keyId
     */
    public void updateKeyId() {
        // Sends the last key ids of the stored addresses. A successful UPDATE_KEYID reply starts
        // the balance chain through getAddressesBalance.
        List<String> list = walletModel.getAddressLastKeyIds();
        reactContext.getNativeModule(SettingModule.class).updateKeyId(list);
    }

    /**
     * 拿到全部账户
     */
    public void getAddressesBalance() {
        // Builds one AddressBalance per coin type key. For example, {A: [w1, w2], B: []} gives A
        // with two addresses and B with an empty list. A key whose list is null also gets an empty
        // list, and an empty map still sends an empty request.
        List<AddressBalance> addressBalanceList = new LinkedList<>();
        Map<String, List<Wallet>> walletsMap = walletModel.getWalletsMap();

        if (!walletsMap.isEmpty()) {
            Set<String> keySet = walletsMap.keySet();

            for (String key : keySet) {
                List<String> addresses = new LinkedList<>();
                List<Wallet> wallets = walletsMap.get(key);

                if (wallets != null && !wallets.isEmpty()) {
                    for (Wallet wallet : wallets) {
                        addresses.add(wallet.getAddress());
                    }
                }
                AddressBalance addressBalance = new AddressBalance();
                addressBalance.setCoinType(key);
                addressBalance.setAddresses(addresses);
                addressBalanceList.add(addressBalance);
            }
        }
        reactContext.getNativeModule(WalletModule.class).getAddressesBalance(addressBalanceList);
    }

    /**
     *获取本地所有货币
     * @param walletsMap
     */
    public void updateBalance(Map<String, Double> walletsMap) {
        // Creates one UpdateBalance per map entry, in the map's key order. A null value is passed
        // on as a null balance.
        List<UpdateBalance> balanceList = new LinkedList<>();
        Set<String> keySet = walletsMap.keySet();
        for (String key : keySet) {
            Double balance = walletsMap.get(key);
            UpdateBalance updateBalance = new UpdateBalance();
            updateBalance.setCoinType(key);
            updateBalance.setBalance(balance);
            balanceList.add(updateBalance);
        }
        reactContext.getNativeModule(WalletModule.class).updateBalance(balanceList, reactContext);
    }

    /**
     *拿到卡信息
     * @param isShowErrorMsg
     */
    public void doGetCardInfo(boolean isShowErrorMsg) {
        // The flag is stored after the request is sent. It is read later in the GET_CARD_INFO
        // branch, not here.
        reactContext.getNativeModule(SettingModule.class).getCardInfo();
        this.isShowErrorMsg = isShowErrorMsg;
    }

    /**
     * RN 操作事件
     *
     * @param event
     */
    @Subscribe
    public void handleRnEvent(RNEvent event) {
        ReadableMap map = event.getResult();
        String requestEvent = map.getString("event");
        String status = map.getString("status");
        // A String switch throws NullPointerException if the event key is missing. Events without
        // a case here are ignored.
        switch (requestEvent) {
            case "REGISTER_DEVICE":
                inputPasswordView.onRegisterDevice(status);
                break;
            case "SETUP_ACCOUNT":
                Log.e("InputPasswordPresenter", "handleRnEvent: SETUP_ACCOUNT " + status);
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Old HD wallets are deleted before the new ones from the event map are added,
                    // so a repeated setup replaces them rather than duplicating them. addWallets
                    // then returns the list handed to the view.
                    walletModel.deleteHdWallets();
                    walletModel.addHdWallets(map);
                    List<Wallet> wallets = walletModel.addWallets();
                    inputPasswordView.onUpdateProgressFinish(wallets);
                } else {
                    inputPasswordView.onShowReTryView();
                }
                break;
            case "UPDATE_KEYID":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    getAddressesBalance();
                } else {
                    inputPasswordView.onShowReTryView();
                }
                break;
            case "GET_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // A failed GET_BALANCE ends the chain here with no retry view.
                    walletModel.updateWalletCurrency(map);
                    updateBalance(walletModel.getTotalCurrencyMap());
                }
                break;
            case "UPDATE_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Passing false means that in select-card init mode the card info that follows
                    // opens the wallet instead of showing the password error.
                    doGetCardInfo(false);
                } else {
                    inputPasswordView.onShowReTryView();
                }
                break;
            case "GET_CARD_INFO":
                ReadableMap dataMap = map.getMap("data");
                boolean isPair = dataMap.getBoolean("pairStatus");
                boolean isFreeze = dataMap.getBoolean("freezeStatus");
                // walletStatus is inverted here and inverted back when stored. For example,
                // walletStatus true gives isEmptyWallet false and stores exist-wallet as true.
                boolean isEmptyWallet = !dataMap.getBoolean("walletStatus");
                boolean isCardRecognized = dataMap.getBoolean("isCardRecognized");
                boolean isShowFullAddress = dataMap.getBoolean("showFullAddress");
                String accountDigest = dataMap.getString("accountDigest");
                int pairRemainTimes = dataMap.getInt("pairRemainTimes");
                int seVersion = dataMap.getInt("SEVersion");
                String mcuVersion = dataMap.getString("MCUVersion");
                Log.w("InputPasswordPresenter", "isPair: " + isPair);
                Log.w("InputPasswordPresenter", "isFreeze: " + isFreeze);
                Log.w("InputPasswordPresenter", "isEmptyWallet: " + isEmptyWallet);
                Log.w("InputPasswordPresenter", "isCardRecognized: " + isCardRecognized);
                Log.w("InputPasswordPresenter", "isShowFullAddress: " + isShowFullAddress);
                Log.w("InputPasswordPresenter", "accountDigest: " + accountDigest);
                Log.w("InputPasswordPresenter", "pairRemainTimes: " + pairRemainTimes);
                Log.w("InputPasswordPresenter", "seVersion: " + seVersion);
                Log.w("InputPasswordPresenter", "mcuVersion: " + mcuVersion);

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

                // Card state is saved in every mode, before the init-mode check below decides
                // whether the view is told.
                SharedPreferencesUtils.restoreCardRecognizedPref(reactContext, isCardRecognized);
                SharedPreferencesUtils.restoreExistWalletPref(reactContext, !isEmptyWallet);
                SharedPreferencesUtils.restoreSeVersionPref(reactContext, seVersion);
                SharedPreferencesUtils.restoreMcuVersionPref(reactContext, mcuVersion);
                if (isSelectCardInitMode) {
                    // With the error flag set, the view gets pairRemainTimes to display. The
                    // account digest is saved only on the other path, just before the wallet view
                    // opens.
                    if (isShowErrorMsg) {
                        inputPasswordView.onShowInputPasswordError(pairRemainTimes);
                    } else {
                        SharedPreferencesUtils.restoreAccountDigestPref(reactContext, accountDigest);
                        inputPasswordView.onShowWallet();
                    }
                }
                break;
            case "PROGRESS":
                // A failed progress report shows the retry view.
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    int progress = map.getInt("data");
                    inputPasswordView.onUpdateProgress(progress);
                } else {
                    inputPasswordView.onShowReTryView();
                }
                break;
        }
    }

}
