/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tmedia_qos_stype_t {
  tmedia_qos_stype_none,
  tmedia_qos_stype_segmented,
  tmedia_qos_stype_e2e;

  public static tmedia_qos_stype_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
