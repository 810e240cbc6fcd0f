/*
 * Callbacks for a password-entry screen: an error with the remaining pair attempts, wallet
 * display, loading progress and device registration.
 */
package com.ralnoto.view;

import com.ralnoto.entity.Wallet;

import java.util.List;

public interface InputPasswordView {
    void onShowInputPasswordError(int pairRemainTimes);
    void onShowWallet();
    void onUpdateProgress(int progress);
    void onUpdateProgressFinish(List<Wallet> walletList);
    void onRegisterDevice(String status);
    void onShowReTryView();
}
