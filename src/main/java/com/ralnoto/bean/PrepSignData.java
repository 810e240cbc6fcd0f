/*
 * Mutable holder of the inputs for preparing a signature: read type, fee, source addresses,
 * destination and change addresses, amount and an optional destination tag. Fee and amount are
 * kept as strings.
 */
package com.ralnoto.bean;

import java.util.HashMap;
import java.util.Map;

public class PrepSignData {

  private String readType;
  private String txFee;
  /**
   * Starts as an empty map, so getFromAddress is non-null until it is replaced; the getter returns
   * the live map.
   */
  private Map<String, String> fromAddress = new HashMap<>();
  private String toAddress;
  private String changeAddress;
  private String amount;
  /**
   * An Integer rather than an int, so an absent tag is null instead of 0.
   */
  private Integer destinationTag;

  public String getReadType() {
    return readType;
  }

  public void setReadType(String readType) {
    this.readType = readType;
  }

  public String getTxFee() {
    return txFee;
  }

  public void setTxFee(String txFee) {
    this.txFee = txFee;
  }

  public Map<String, String> getFromAddress() {
    return fromAddress;
  }

  public void setFromAddress(Map<String, String> fromAddress) {
    this.fromAddress = fromAddress;
  }

  public String getToAddress() {
    return toAddress;
  }

  public void setToAddress(String toAddress) {
    this.toAddress = toAddress;
  }

  public String getChangeAddress() {
    return changeAddress;
  }

  public void setChangeAddress(String changeAddress) {
    this.changeAddress = changeAddress;
  }

  public String getAmount() {
    return amount;
  }

  public void setAmount(String amount) {
    this.amount = amount;
  }

  public Integer getDestinationTag() {
    return destinationTag;
  }

  public void setDestinationTag(Integer destinationTag) {
    this.destinationTag = destinationTag;
  }
}
