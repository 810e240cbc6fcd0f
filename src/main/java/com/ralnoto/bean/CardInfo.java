/*
 * Mutable snapshot of a card's state: name, address, flags for freeze, pairing, empty wallet,
 * recognition and full-address display, an account digest, remaining pair attempts and two version
 * values. Several fields have setters but no getters, so within this class they are only written.
 * The Boolean fields start null until set, while the two int fields start at zero.
 */
package com.ralnoto.bean;

public class CardInfo {
  private String name;
  private String address;
  private Boolean isFreeze;
  private Boolean isPair;
  private Boolean isEmptyWallet;
  private Boolean isCardRecognized;
  private Boolean isShowFullAddress;
  private String accountDigest;
  /**
   * Zero until set; setPairRemainTimes stores any int with no range check.
   */
  private int pairRemainTimes;
  private int seVersion;
  private String mcuVersion;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public Boolean getIsFreeze() {
    return isFreeze;
  }

  public void setIsFreeze(Boolean isFreeze) {
    this.isFreeze = isFreeze;
  }

  public Boolean getIsPair() {
    return isPair;
  }

  public void setIsPair(Boolean isPair) {
    this.isPair = isPair;
  }

  public Boolean getIsEmptyWallet() {
    return isEmptyWallet;
  }

  public void setIsEmptyWallet(Boolean isEmptyWallet) {
    this.isEmptyWallet = isEmptyWallet;
  }

  public Boolean getIsCardRecognized() {
    return isCardRecognized;
  }

  public void setIsCardRecognized(Boolean isCardRecognized) {
    this.isCardRecognized = isCardRecognized;
  }

  public void setIsShowFullAddress(Boolean isShowFullAddress) {
    this.isShowFullAddress = isShowFullAddress;
  }

  public void setAccountDigest(String accountDigest) {
    this.accountDigest = accountDigest;
  }

  public void setPairRemainTimes(int times) {
    this.pairRemainTimes = times;
  }

  public void setSeVersion(int seVersion) {
    this.seVersion = seVersion;
  }

  public void setMcuVersion(String mcuVersion) {
    this.mcuVersion = mcuVersion;
  }
}
