/*
 * Callback contract that a screen implements so card-switching logic can drive it through device
 * search, connection, wallet display, progress reporting and completion. The interface itself
 * fixes no order of calls.
 */
package com.ralnoto.view;

import com.ralnoto.bean.CardInfo;

public interface ChangeCardView {

    void onShowSearchDeviceView();
    void onShowReTryView();
    void onShowChangeCardView(String accountDigest);
    void onShowChangeCardViewByEmptyWallet();
    void onBleServicesDiscovered();
    void onConnectResult(int connectResult);
    void onGetLastConnectDevice(CardInfo cardInfo);
    void onIsBleConnect();
    void onExecAction();

    void onUpdateProgress(int progress);
    void onUpdateProgressFinish();
    void onChangeCardFinished();

    void onRequestBluetoothEnable();
}
