/*
 * Callbacks for a Bluetooth device-discovery and setup screen, covering scanning, pairing,
 * connection, applet and firmware checks, progress, wallet display and reset. It declares many of
 * the same method names as ChangeCardView but does not extend it, so implementing one interface
 * does not satisfy the other.
 */
package com.ralnoto.view;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface SearchDeviceView {
    void onShowSearchDeviceView();
    void onInitSearchDevice(List<BluetoothDevice> bleDeviceList);
    void onScanDevice();
    void onScanDeviceResult(BluetoothDevice device);
    void onRequestBluetoothEnable();

    void onPairingPasswordRequired();
    void handleBleScanEvent(String txt);
    void onShowResetResult(String status);
    void onResetCancel(String errorMsg);
    void onTimeCancel(String errorMsg);
    void onBleServicesDiscovered();
    void onConnectResult(int bleState);
    void onCheckAppletExistResult(boolean isExist);
    void onSetupAccount();
    void onCheckNeedSeUpdateResult(boolean isNeedSeUpdate, String otaCode);
    void onUpdateProgress(int progress);
    void onUpdateProgressFinish();
    void onShowEmptyWalletView();
    void onShowWallet();
    void onShowInputPasswordView();

    void onRegisterDevice(String status);

    void onShowReTryView();
    void onShowFirstPairView();

    void onShowCwLockView();
}
