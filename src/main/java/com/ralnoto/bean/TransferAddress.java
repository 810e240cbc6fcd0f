/*
 * Read-only holder of a params string with no setter, so it is null unless filled without calling
 * a method here.
 */
package com.ralnoto.bean;

public class TransferAddress {

  private String params;

  public String getParams() {
    return this.params;
  }
}
