package com.ralnoto.bean;

/**
 * Mnemonic strength for CREATE_WALLET and GEN_MNEMONIC; 0 until set.
 */
public class CreateWallet {

  private int strength;

  public int getStrength() {
    return strength;
  }

  public void setStrength(int strength) {
    this.strength = strength;
  }
}
