/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): event codes of the binding. */
package org.fenvavia.tinyWRAP;

public interface tinyWRAPConstants {
  short tsip_event_code_dialog_transport_error = 702;
  short tsip_event_code_dialog_global_error = 703;
  short tsip_event_code_dialog_request_incoming = 800;
  short tsip_event_code_dialog_connecting = 900;
  short tsip_event_code_dialog_connected = 901;
  short tsip_event_code_dialog_terminating = 902;
  short tsip_event_code_dialog_terminated = 903;
  short tsip_event_code_stack_starting = 950;
  short tsip_event_code_stack_started = 951;
  short tsip_event_code_stack_stopping = 952;
  short tsip_event_code_stack_stopped = 953;
  short tsip_event_code_stack_failed_to_start = 954;
  short tsip_event_code_stack_failed_to_stop = 955;
  short tsip_event_code_stack_disconnected = 956;
  short tsip_event_code_ipsec_intf_down = 959;
}
