package com.ralnoto.view;

import com.ralnoto.bean.CardInfo;

/**
 * Extends ChangeCardView; the overrides below only redeclare inherited methods.
 */
public interface SettingView extends ChangeCardView {

    void onShowPairingPassword(String status, String pairingPassword);

    void onCheckAppletExistResult(boolean isExist);
    void onShowGetCardInfoResult(CardInfo cardInfo);
    /**
     * The second argument is the OTA code that came with the check result.
     */
    void onCheckNeedSeUpdateResult(boolean isNeedSeUpdate, String otaCode);
    void onCheckNeedSeUpdateError();
    void onShowResetResult(String status);
    void onResetCancel(String errorMsg);

    @Override
    void onShowReTryView();

    @Override
    void onShowSearchDeviceView();

    void onShowPairedDevices();
}
