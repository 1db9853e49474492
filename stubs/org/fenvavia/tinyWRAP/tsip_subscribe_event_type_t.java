/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tsip_subscribe_event_type_t {
  tsip_i_subscribe,
  tsip_ao_subscribe,
  tsip_i_unsubscribe,
  tsip_ao_unsubscribe,
  tsip_i_notify,
  tsip_ao_notify;

  public static tsip_subscribe_event_type_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
