/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tmedia_bandwidth_level_t {
  tmedia_bl_low,
  tmedia_bl_medium,
  tmedia_bl_hight,
  tmedia_bl_unrestricted;

  public static tmedia_bandwidth_level_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
