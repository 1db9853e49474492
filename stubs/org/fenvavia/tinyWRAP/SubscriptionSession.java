/* Stand-in for the tinyWRAP binding of the native SIP stack: a SUBSCRIBE dialog and the NOTIFYs it receives. */
package org.fenvavia.tinyWRAP;

/**
 * Sends SUBSCRIBE with Expires of expires, or 0 to unsubscribe. Responses and NOTIFYs become
 * subscription events, and each NOTIFY is answered 200 at once. The dialog ends on any response of
 * 300 or above, on an answered unsubscribe or on a terminated Subscription-State.
 */
public class SubscriptionSession extends SipSession {
  private boolean unsubscribing;

  public SubscriptionSession(SipStack stack) {
    super(stack);
  }

  public boolean subscribe() {
    unsubscribing = false;
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
    SipMessage m = newRequest("SUBSCRIBE", null, null);
    m.setHeader("Expires", String.valueOf(expires));
    sendRequest(m);
    return true;
  }

  public boolean unSubscribe() {
    unsubscribing = true;
    SipMessage m = newRequest("SUBSCRIBE", null, null);
    m.setHeader("Expires", "0");
    sendRequest(m);
    return true;
  }

  @Override
  void handleResponse(SipMessage r) {
    fire(unsubscribing ? tsip_subscribe_event_type_t.tsip_ao_unsubscribe : tsip_subscribe_event_type_t.tsip_ao_subscribe, r.code, r.reason, r);
    if (r.code >= 300 || (unsubscribing && r.code >= 200)) {
      end();
      dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, r.reason, r);
    } else if (r.code >= 200) {
      dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", r);
    }
  }

  @Override
  void onRequest(SipMessage request) {
    if (!request.method.equals("NOTIFY")) {
      super.onRequest(request);
      return;
    }
    if (remoteTag == null) remoteTag = request.getSipTagValue("from");
    stack.send(responseTo(stack, request, 200, "OK", localTag));
    fire(tsip_subscribe_event_type_t.tsip_i_notify, (short) 0, "Incoming NOTIFY", request);
    String state = request.header("subscription-state");
    if (state != null && state.startsWith("terminated")) {
      end();
      dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Subscription terminated", request);
    }
  }

  private void fire(tsip_subscribe_event_type_t type, short code, String phrase, SipMessage m) {
    if (stack.callback != null) stack.callback.onSubscriptionEvent(new SubscriptionEvent(type, code, phrase, this, m));
  }
}
