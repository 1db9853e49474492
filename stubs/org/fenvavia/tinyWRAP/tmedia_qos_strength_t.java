/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_strength_t {
  tmedia_qos_strength_none,
  tmedia_qos_strength_mandatory,
  tmedia_qos_strength_optional;

  public static tmedia_qos_strength_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
