/*
 * Adds firmware-update result callbacks to the card-switching contract. The overridden methods
 * only redeclare inherited signatures, so implementers must still provide every ChangeCardView
 * method.
 */
package com.ralnoto.view;

import com.ralnoto.bean.CardInfo;

public interface FirmwareUpdateView extends ChangeCardView {

    @Override
    void onShowSearchDeviceView();
    /**
     * Renaming the parameter does not change the signature, so this stays the inherited override.
     */
    @Override
    void onConnectResult(int bleState);
    @Override
    void onGetLastConnectDevice(CardInfo cardInfo);
    @Override
    void onUpdateProgress(int progress);
    @Override
    void onShowReTryView();

    void onShowSeUpdateResult(String status, String seVersion, String mcuVersion, boolean continueToUpdate);
    void onCheckNeedSeUpdateResult(boolean isNeedSeUpdate, String otaCode);

    void onTimeCancel(String errorMsg);
}
