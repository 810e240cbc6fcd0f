/*
 * Single mutable read-type string with a getter and setter; it is null until set.
 */
package com.ralnoto.bean;

public class TransactionFee {

  private String readType;

  public String getReadType() {
    return readType;
  }

  public void setReadType(String readType) {
    this.readType = readType;
  }
}
