/*
 * Holds a mnemonic string, its type and a create-wallet flag, each with a getter and setter.
 */
package com.ralnoto.bean;

public class RecoverWallet {

  private String mnemonic;
  private String mnemonicType;
  /**
   * A primitive, so it reads false until set.
   */
  private boolean isCreateWallet;

  public String getMnemonicType() {
    return this.mnemonicType;
  }

  public void setMnemonicType(String mnemonicType) {
    this.mnemonicType = mnemonicType;
  }

  public String getMnemonic() {
    return this.mnemonic;
  }

  public void setMnemonic(String mnemonic) {
    this.mnemonic = mnemonic;
  }

  public boolean getIsCreateWallet() {
    return this.isCreateWallet;
  }

  public void setIsCreateWallet(boolean isCreateWallet) {
    this.isCreateWallet = isCreateWallet;
  }
}
