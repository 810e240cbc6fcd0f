package com.ralnoto.bean;

import java.util.List;

/**
 * One coin type and the addresses whose transactions GET_TX_HISTORY asks for.
 */
public class TxHistoryData {

  private String coinType;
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
