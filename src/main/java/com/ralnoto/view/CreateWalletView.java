package com.ralnoto.view;

public interface CreateWalletView {
    /**
     * Takes the mnemonic generation status and the generated mnemonic, both as strings.
     */
    void onDoCreateWallet(String status, String mnemonic);
}
