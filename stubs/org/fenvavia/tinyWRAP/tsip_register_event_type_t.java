/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tsip_register_event_type_t {
  tsip_i_newreg,
  tsip_i_register,
  tsip_ao_register,
  tsip_i_unregister,
  tsip_ao_unregister;

  public static tsip_register_event_type_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
