package com.ralnoto.bean;

/**
 * NEW_ADDRESS request: the key id of the address to derive.
 */
public class NewAddress {

  private String keyId;

  public String getKeyId() {
    return keyId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }
}
