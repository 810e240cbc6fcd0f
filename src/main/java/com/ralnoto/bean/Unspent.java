/*
 * Read-only holder of a read type and a list of source addresses. Neither has a setter and
 * fromAddress has no initial list, so both are null unless filled without calling a method here.
 */
package com.ralnoto.bean;

import java.util.List;

public class Unspent {

  private String readType;
  private List<String> fromAddress;

  public String getReadType() {
    return readType;
  }

  public List<String> getFromAddress() {
    return fromAddress;
  }
}
