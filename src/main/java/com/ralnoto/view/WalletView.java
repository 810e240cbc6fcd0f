/*
 * Wallet-overview callbacks built on card switching: the total exchange rate, per-wallet totals, a
 * no-change notice and a data-loading flag.
 */
package com.ralnoto.view;

import com.ralnoto.bean.TotalWallet;

import java.util.List;

public interface WalletView extends ChangeCardView {

    void onTotalExchangeRate(String totalExchangeRate);

    void onInitTotalWallet(List<TotalWallet> totalWallets);

    void onNothingChange();

    void onGettingData(boolean isGettingData);

}
