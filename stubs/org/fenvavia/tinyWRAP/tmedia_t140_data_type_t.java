/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tmedia_t140_data_type_t {
  tmedia_t140_data_type_utf8,
  tmedia_t140_data_type_zero_width_space,
  tmedia_t140_data_type_backspace;

  public static tmedia_t140_data_type_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
