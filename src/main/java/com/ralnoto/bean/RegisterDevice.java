package com.ralnoto.bean;

/**
 * Pairing request for REGISTER_DEVICE.
 */
public class RegisterDevice {

  private String password;
  /**
   * Setter only: SettingModule sends the name read back from preferences, not this field.
   */
  private String deviceName;

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }
}
