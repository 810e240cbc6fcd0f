package com.ralnoto.view;

import com.ralnoto.bean.CardInfo;

/**
 * The overrides below add nothing beyond ChangeCardView; only their parameter names differ.
 */
public interface FirmwareUpdateView extends ChangeCardView {

    @Override
    void onShowSearchDeviceView();
    @Override
    void onConnectResult(int mode);
    @Override
    void onGetLastConnectDevice(CardInfo cardInfo);
    @Override
    void onUpdateProgress(int result);
    @Override
    void onShowReTryView();

    void onShowSeUpdateResult(String title, String content, String version, boolean isShowSkip);
    void onCheckNeedSeUpdateResult(boolean isNeedSeUpdate, String version);

    /**
     * Not inherited from ChangeCardView, so implementers must add it separately.
     */
    void onTimeCancel(String errorMsg);
}
