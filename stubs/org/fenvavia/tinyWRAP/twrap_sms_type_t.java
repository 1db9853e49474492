/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum twrap_sms_type_t {
  twrap_sms_type_none,
  twrap_sms_type_submit,
  twrap_sms_type_deliver,
  twrap_sms_type_ack,
  twrap_sms_type_error,
  twrap_sms_type_rpdata;

  public static twrap_sms_type_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
