/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tmedia_profile_t {
  tmedia_profile_default,
  tmedia_profile_rtcweb;

  public static tmedia_profile_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
