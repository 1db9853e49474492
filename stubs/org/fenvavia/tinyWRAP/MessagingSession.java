/* Stand-in for the tinyWRAP binding of the native SIP stack: MESSAGE out and in (pager mode). */
package org.fenvavia.tinyWRAP;

/**
 * Sends MESSAGE requests without a Contact header and with text/plain as the default Content-Type,
 * and ends the session on any final response.
 */
public class MessagingSession extends SipSession {
  public MessagingSession(SipStack stack) {
    super(stack);
  }

  public boolean send(java.nio.ByteBuffer payload, long len) {
    return send(payload, len, null);
  }

  public boolean send(java.nio.ByteBuffer payload, long len, ActionConfig config) {
    byte[] body = new byte[(int) len];
    java.nio.ByteBuffer copy = payload.duplicate();
    copy.rewind();
    copy.get(body);
    if (!stack.isValid()) return false;
    SipMessage m = newRequest("MESSAGE", body, config);
    m.headers.removeIf(h -> SipMessage.canonical(h[0]).equals("contact"));
    if (m.header("content-type") == null) m.setHeader("Content-Type", "text/plain");
    sendRequest(m);
    return true;
  }

  public boolean accept() {
    return accept(null);
  }

  public boolean accept(ActionConfig config) {
    if (serverRequest == null || answered) return false;
    answered = true;
    respond(serverRequest, 200, "OK", config, null);
    return true;
  }

  public boolean reject() {
    return reject(null);
  }

  public boolean reject(ActionConfig config) {
    if (serverRequest == null || answered) return false;
    answered = true;
    short code = config != null && config.responseCode >= 300 ? config.responseCode : 603;
    respond(serverRequest, code, config != null && config.responsePhrase != null ? config.responsePhrase : "Decline", config, null);
    return true;
  }

  void respondIfUnanswered() {
    // A session the app did not take is answered 200 here so the sender's transaction ends.
    if (!owned) accept();
    end();
  }

  @Override
  void handleResponse(SipMessage r) {
    if (r.code >= 200) end();
    if (stack.callback != null) {
      stack.callback.onMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_ao_message, r.code, r.reason, this, r));
    }
  }
}
