/*
 * Stand-in for the tinyWRAP binding of the native SIP stack: the REGISTER dialog. Registers,
 * answers the digest challenge, refreshes before expiry and deregisters.
 */
package org.fenvavia.tinyWRAP;

import java.util.Timer;
import java.util.TimerTask;

public class RegistrationSession extends SipSession {
  private Timer refresh;
  private boolean connected;

  public RegistrationSession(SipStack stack) {
    super(stack);
    toUri = stack.impu;
  }

  public boolean register_() {
    return register_(null);
  }

  public boolean register_(ActionConfig config) {
    if (!connected) dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
    send(expires, config);
    return true;
  }

  public boolean unRegister() {
    cancelRefresh();
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", null);
    send(0, null);
    return true;
  }

  private void send(long seconds, ActionConfig config) {
    SipMessage m = newRequest("REGISTER", null, config);
    m.uri = stack.realm;
    m.setHeader("Expires", String.valueOf(seconds));
    sendRequest(m);
  }

  public boolean setUseOfAVPFInSDP(boolean use) {
    return true;
  }

  public boolean setCodecSettings(boolean enabled) {
    return true;
  }

  public boolean setPaniPlani(String pani, String plani) {
    if (pani != null) addHeader("P-Access-Network-Info", pani);
    return true;
  }

  public boolean reject() {
    return true;
  }

  @Override
  void handleResponse(SipMessage r) {
    // A late answer to a REGISTER that a newer one (e.g. the deregistration) has replaced. Whether it
    // answers a deregistration is read off the REGISTER it answers (Expires 0): an answer to a refresh
    // may come in while unRegister is still on its way to sending.
    SipMessage request = lastRequest;
    if (request != null && r.cseqNumber() < request.cseqNumber()) return;
    boolean unregistering = request != null && "0".equals(request.header("expires"));
    if (stack.callback != null) {
      stack.callback.onRegistrationEvent(new RegistrationEvent(unregistering ? tsip_register_event_type_t.tsip_ao_unregister
          : tsip_register_event_type_t.tsip_ao_register, r.code, r.reason, this, r));
    }
    if (r.code < 200) return;
    if (r.code < 300 && !unregistering) {
      long granted = r.getRefreshValue();
      if (granted <= 0) granted = expires;
      scheduleRefresh(granted);
      if (!connected) {
        connected = true;
        dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", r);
      } else {
        dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Periodic SIP Register", r);
      }
    } else {
      cancelRefresh();
      connected = false;
      end();
      dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, r.code < 300 ? "Dialog terminated" : r.reason, r);
    }
  }

  private synchronized void scheduleRefresh(long seconds) {
    cancelRefresh();
    refresh = new Timer("register-refresh", true);
    // Refreshes when about nine tenths of the granted time have passed.
    refresh.schedule(new TimerTask() {
      @Override
      public void run() {
        if (stack.isValid()) send(expires, null);
      }
    }, Math.max(500, seconds * 900));
  }

  private synchronized void cancelRefresh() {
    if (refresh != null) refresh.cancel();
    refresh = null;
  }
}
