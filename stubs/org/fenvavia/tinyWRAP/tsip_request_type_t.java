/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tsip_request_type_t {
  tsip_NONE,
  tsip_ACK,
  tsip_BYE,
  tsip_CANCEL,
  tsip_INVITE,
  tsip_OPTIONS,
  tsip_REGISTER,
  tsip_SUBSCRIBE,
  tsip_NOTIFY,
  tsip_REFER,
  tsip_INFO,
  tsip_UPDATE,
  tsip_MESSAGE,
  tsip_PUBLISH,
  tsip_PRACK;

  public static tsip_request_type_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
