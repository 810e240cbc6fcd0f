package com.ralnoto.bean;

/**
 * One coin type's total balance, as UPDATE_BALANCE reports it.
 */
public class UpdateBalance {

  private String coinType;
  /**
   * Boxed, because callers pass map values through as they are; a null stays null here and
   * throws only where it is unboxed.
   */
  private Double balance;

  public String getCoinType() {
    return coinType;
  }

  public void setCoinType(String coinType) {
    this.coinType = coinType;
  }

  public Double getBalance() {
    return balance;
  }

  public void setBalance(Double balance) {
    this.balance = balance;
  }
}
