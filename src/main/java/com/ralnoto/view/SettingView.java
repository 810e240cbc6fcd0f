package com.ralnoto.view;

import com.ralnoto.bean.CardInfo;

/**
 * Extends ChangeCardView; the overrides below only redeclare inherited methods.
 */
public interface SettingView extends ChangeCardView {

    void onShowPairingPassword(String pairingPassword, String name);

    void onCheckAppletExistResult(boolean isExist);
    void onShowGetCardInfoResult(CardInfo cardInfo);
    /**
     * Here the second argument is named result, while other views call it version.
     */
    void onCheckNeedSeUpdateResult(boolean isNeedSeUpdate, String result);
    void onCheckNeedSeUpdateError();
    void onShowResetResult(String message);
    void onResetCancel(String errorMsg);

    @Override
    void onShowReTryView();

    @Override
    void onShowSearchDeviceView();

    void onShowPairedDevices();
}
