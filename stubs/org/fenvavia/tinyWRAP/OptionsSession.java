/* Stand-in for the tinyWRAP binding of the native SIP stack: an incoming OPTIONS request and its answer. */
package org.fenvavia.tinyWRAP;

public class OptionsSession extends SipSession {
  public OptionsSession(SipStack stack) {
    super(stack);
  }

  public boolean accept() {
    return accept(null);
  }

  public boolean accept(ActionConfig config) {
    if (serverRequest == null || answered) return false;
    answered = true;
    respond(serverRequest, 200, "OK", config, null);
    end();
    return true;
  }

  public boolean reject() {
    if (serverRequest == null || answered) return false;
    answered = true;
    respond(serverRequest, 603, "Decline", null, null);
    end();
    return true;
  }

  /** Unless the app took the session to answer it, the stack answers 200 as the native one does. */
  void respondIfUnanswered() {
    if (!owned) accept();
  }
}
