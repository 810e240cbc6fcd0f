/*
 * Receiving-screen callbacks built on the card-switching contract: the address list, the outcome
 * of requesting a new address, balance and address sync results, and progress cancellation.
 */
package com.ralnoto.view;

import com.ralnoto.entity.Wallet;

import java.util.List;

public interface ReceiveView extends ChangeCardView {
    void onInitReceiveAddress(List<Wallet> walletList);
    @Override
    void onShowReTryView();
    void onShowNotAllowNewAddressView();
    void onShowNewAddressResult(Wallet wallet);
    void onSyncBalanceResult(String status);
    void onSyncAddressResult(boolean syncResult);
    void onCancelProgress();
}
