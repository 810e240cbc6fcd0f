/*
 * Callbacks for a verification screen: a verify error, wallet display, loading progress that ends
 * with a wallet list, and retry.
 */
package com.ralnoto.view;

import com.ralnoto.entity.Wallet;

import java.util.List;

public interface VerificationView {
    void onShowVerifyError();
    void onShowWallet();
    void onUpdateProgress(int progress);
    void onUpdateProgressFinish(List<Wallet> walletList);
    void onShowReTryView();
}
