/*
 * Mutable holder for a fee calculation input: a read type, a fee rate and amount kept as strings,
 * a max flag and a list of unspent outputs.
 */
package com.ralnoto.bean;

import java.util.LinkedList;
import java.util.List;

public class CalcTxFee {

  private String readType;
  private String feeRate;
  private String amount;
  /**
   * A Boolean wrapper, so it is null until set.
   */
  private Boolean isMax;
  /**
   * Starts as an empty list, so getUtxoses is non-null unless setUtxoses is given null; the getter
   * returns the live list, and callers that add to it change this object.
   */
  private List<Utxos> utxoses = new LinkedList<Utxos>();

  public String getReadType() {
    return readType;
  }

  public void setReadType(String readType) {
    this.readType = readType;
  }

  public String getFeeRate() {
    return feeRate;
  }

  public void setFeeRate(String feeRate) {
    this.feeRate = feeRate;
  }

  public String getAmount() {
    return amount;
  }

  public void setAmount(String amount) {
    this.amount = amount;
  }

  public Boolean getIsMax() {
    return isMax;
  }

  public void setIsMax(Boolean isMax) {
    this.isMax = isMax;
  }

  public List<Utxos> getUtxoses() {
    return utxoses;
  }

  public void setUtxoses(List<Utxos> utxoses) {
    this.utxoses = utxoses;
  }
}
