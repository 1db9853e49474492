/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): the callback the stack reports its events to (the app extends it). */
package org.fenvavia.tinyWRAP;

public class SipCallback {
  public int onDialogEvent(DialogEvent e) {
    return 0;
  }

  public int handleStackEvent(StackEvent e) {
    return 0;
  }

  public int handleInviteEvent(InviteEvent e) {
    return 0;
  }

  public int onMessagingEvent(MessagingEvent e) {
    return 0;
  }

  public int onOptionsEvent(OptionsEvent e) {
    return 0;
  }

  public int onRegistrationEvent(RegistrationEvent e) {
    return 0;
  }

  public int onSubscriptionEvent(SubscriptionEvent e) {
    return 0;
  }
}
