/*
 * Drives a settings screen by sending card-info, pairing-password and firmware-check requests to
 * the SettingModule and FirmwareUpdateModule native modules, and handling their replies in
 * handleRnEvent, which switches on event name and status. A successful card-info reply is copied
 * into a CardInfo for the view and into SharedPreferences. If mCheckIsFirmwareUpdateAvailable is
 * set, that reply also starts a firmware check, and the check clears the flag again. Replies are
 * dropped while the inherited isExecChangeCardEvent flag is true.
 */
package com.ralnoto.presenter;

import android.util.Log;

import com.ralnoto.attribute.CommonAttribute;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.event.BleConnectStateEvent;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.SettingModel;
import com.ralnoto.rn.FirmwareUpdateModule;
import com.ralnoto.rn.SettingModule;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.SettingView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.greenrobot.eventbus.Subscribe;

public class SettingPresenter extends ChangeCardPresenter {
    private SettingModel settingModel;

    private SettingView settingView;
    private ReactContext reactContext;

    /**
     * One-shot trigger: when true, the next successful GET_CARD_INFO calls checkFirmwareUpdate,
     * which sets it back to false. For example, after setCheckIsFirmwareUpdateAvailable(true), two
     * card-info replies in a row start only one check.
     */
    private boolean mCheckIsFirmwareUpdateAvailable;

    public SettingPresenter(SettingView settingView, ReactContext reactContext) {
        super(settingView, reactContext);
        this.settingView = settingView;
        this.reactContext = reactContext;
        settingModel = new SettingModel(reactContext);
    }

    public void setCheckIsFirmwareUpdateAvailable(boolean checkIsFirmwareUpdateAvailable) {
        this.mCheckIsFirmwareUpdateAvailable = checkIsFirmwareUpdateAvailable;
    }

    @Override
    public void doGetCardInfo() {
        reactContext.getNativeModule(SettingModule.class).getCardInfo();
    }

    public void showPairingPassword() {
        // Clears the card-change flag first; otherwise handleRnEvent would drop the GET_PAIR_PWD
        // reply.
        isExecChangeCardEvent = false;
        reactContext.getNativeModule(SettingModule.class).getPairingPassword();
    }

    @Override
    public void doRemoveAccount() {
        // Local data is cleared before the view switches to device search.
        settingModel.clearData();
        settingView.onShowSearchDeviceView();
    }

    public void checkFirmwareUpdate(String seVersion) {
        // Disarms the flag before sending, so a later card-info reply does not start a second
        // check.
        mCheckIsFirmwareUpdateAvailable = false;
        reactContext.getNativeModule(FirmwareUpdateModule.class).checkSeUpdate(seVersion);
    }

    @Subscribe
    public void handleBleConnectStateEvent(BleConnectStateEvent bleConnectStateEvent) {
        settingView.onConnectResult(bleConnectStateEvent.getBleState());
    }

    @Subscribe
    @Override
    public void handleRnEvent(RNEvent rnEvent) {
        if (isExecChangeCardEvent)
            return;

        ReadableMap result = rnEvent.getResult();
        String event = result.getString("event");
        String status = result.getString("status");


        Log.e("SettingPresenter", event + ":" + status);
        switch (event) {
            case "GET_PAIR_PWD":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    String data = result.getString("data");
                    settingView.onShowPairingPassword(status, data);
                } else {
                    settingView.onShowReTryView();
                }
                break;
            case "GET_PAIRED_DEVICES":
                // The stored list is deleted whatever the status, so a failed reply leaves it
                // empty. The view is then refreshed in both cases.
                settingModel.deletePairedDevices();
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    settingModel.addPairedDevices(result);
                }
                settingView.onShowPairedDevices();
                break;
            case "GET_CARD_INFO":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    ReadableMap data = result.getMap("data");
                    boolean isPair = data.getBoolean("pairStatus");
                    boolean isFreeze = data.getBoolean("freezeStatus");
                    // The card reports walletStatus, which is stored inverted as isEmptyWallet and
                    // inverted back when written as the exist-wallet preference.
                    boolean isEmptyWallet = !data.getBoolean("walletStatus");
                    boolean isCardRecognized = data.getBoolean("isCardRecognized");
                    boolean isShowFullAddress = data.getBoolean("showFullAddress");
                    String accountDigest = data.getString("accountDigest");
                    int pairRemainTimes = data.getInt("pairRemainTimes");
                    int seVersion = data.getInt("SEVersion");
                    String mcuVersion = data.getString("MCUVersion");

                    Log.w("SettingPresenter", "isPair: " + isPair);
                    Log.w("SettingPresenter", "isFreeze: " + isFreeze);
                    Log.w("SettingPresenter", "isEmptyWallet: " + isEmptyWallet);
                    Log.w("SettingPresenter", "isCardRecognized: " + isCardRecognized);
                    Log.w("SettingPresenter", "isShowFullAddress: " + isShowFullAddress);
                    Log.w("SettingPresenter", "accountDigest: " + accountDigest);
                    Log.w("SettingPresenter", "pairRemainTimes: " + pairRemainTimes);
                    Log.w("SettingPresenter", "seVersion: " + seVersion);
                    Log.w("SettingPresenter", "mcuVersion: " + mcuVersion);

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

                    // Preferences are written before the firmware check and before the view
                    // update, so both already see the new card state.
                    SharedPreferencesUtils.restoreCardRecognizedPref(reactContext, isCardRecognized);
                    SharedPreferencesUtils.restoreCardPairedPref(reactContext, isPair);
                    SharedPreferencesUtils.restoreExistWalletPref(reactContext, !isEmptyWallet);
                    SharedPreferencesUtils.restoreAccountDigestPref(reactContext, accountDigest);
                    SharedPreferencesUtils.restoreSeVersionPref(reactContext, seVersion);
                    SharedPreferencesUtils.restoreMcuVersionPref(reactContext, mcuVersion);

                    if (mCheckIsFirmwareUpdateAvailable) {
                        // The int SE version is sent as its decimal string.
                        checkFirmwareUpdate(String.valueOf(seVersion));
                    }

                    settingView.onShowGetCardInfoResult(cardInfo);

                } else {
                    settingView.onShowReTryView();
                }
                break;

            case "RESET_PAIR":
                // A cancelled status returns without notifying the view; every other status is
                // passed to onShowResetResult.
                if (CommonAttribute.DO_CANCELED.equals(status))
                    return;
                settingView.onShowResetResult(status);
                break;
            case "CANCEL_APDU":
                // Passes every status through to the view, with no success check.
                settingView.onResetCancel(status);
                break;
            case "IS_NEED_FIRMWARE_UPDATE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    ReadableMap data = result.getMap("data");
                    boolean isNeedUpdate = data.getBoolean("isNeedUpdate");
                    data.getString("SEVersion");
                    String OTACode = data.getString("OTACode");

                    // The view gets the update decision and the OTA code; a non-success reply goes
                    // to the separate error callback.
                    settingView.onCheckNeedSeUpdateResult(isNeedUpdate, OTACode);
                } else {
                    settingView.onCheckNeedSeUpdateError();
                }
                break;
            case "IS_APPLET_EXIST":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // Here the boolean is read straight from data, not from a nested map. A
                    // non-success reply is ignored and the view is not called.
                    boolean isAppletExist = result.getBoolean("data");
                    settingView.onCheckAppletExistResult(isAppletExist);
                }
                break;

        }
    }
}
