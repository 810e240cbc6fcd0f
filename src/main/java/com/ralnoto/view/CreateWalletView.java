package com.ralnoto.view;

public interface CreateWalletView {
    /**
     * Takes the wallet name and PIN as entered, both as strings.
     */
    void onDoCreateWallet(String name, String pin);
}
