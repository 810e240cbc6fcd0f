/*
 * Status and authorization strings shared as mutable public statics.
 */
package com.ralnoto.attribute;

public class RNAttribute {

  public static String STATUS_INSUFFICIENT = "insufficient";
  public static String STATUS_SUCCESS      = "success";
  public static String STATUS_FAILED       = "failed";

  public static String NOT_AUTH       = "Not Authorized";

}
