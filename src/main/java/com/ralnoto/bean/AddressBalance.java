package com.ralnoto.bean;

import java.util.List;

/**
 * One coin type and the addresses whose balances GET_BALANCE asks for.
 */
public class AddressBalance {

  private String coinType;
  /**
   * Null until set; WalletModule then sends an empty addresses array.
   */
  private List<String> addresses;

  public String getCoinType() {
    return coinType;
  }

  public void setCoinType(String coinType) {
    this.coinType = coinType;
  }

  public List<String> getAddresses() {
    return addresses;
  }

  public void setAddresses(List<String> addresses) {
    this.addresses = addresses;
  }
}
