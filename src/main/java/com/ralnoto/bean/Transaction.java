package com.ralnoto.bean;

import java.util.Map;

/**
 * DO_TRANSACTION request: the coin type and the key id of each sending address.
 */
public class Transaction {

  private String coinType;
  /**
   * Sending address to its key id. PaymentModule sends the key ids in this map's iteration
   * order.
   */
  private Map<String, String> keyId;

  public String getCoinType() {
    return coinType;
  }

  public void setCoinType(String coinType) {
    this.coinType = coinType;
  }

  public Map<String, String> getKeyId() {
    return keyId;
  }

  public void setKeyId(Map<String, String> keyId) {
    this.keyId = keyId;
  }
}
