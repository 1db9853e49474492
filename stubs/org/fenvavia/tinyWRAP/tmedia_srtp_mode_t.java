/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tmedia_srtp_mode_t {
  tmedia_srtp_mode_none,
  tmedia_srtp_mode_optional,
  tmedia_srtp_mode_mandatory;

  public static tmedia_srtp_mode_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
