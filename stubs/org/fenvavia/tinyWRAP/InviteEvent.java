/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): an INVITE dialog event. */
package org.fenvavia.tinyWRAP;

/**
 * Derives the media type and error code from the session and message it holds;
 * takeCallSessionOwnership returns null for a session that is not a CallSession.
 */
public class InviteEvent extends SipEvent {
  private final tsip_invite_event_type_t type;

  InviteEvent(tsip_invite_event_type_t type, short code, String phrase, InviteSession session, SipMessage message) {
    super(code, phrase, session, message);
    this.type = type;
  }

  public tsip_invite_event_type_t getType() {
    return type;
  }

  public twrap_media_type_t getMediaType() {
    return session == null ? twrap_media_type_t.twrap_media_none : ((InviteSession) session).mediaType;
  }

  public InviteSession getSession() {
    return (InviteSession) session;
  }

  public CallSession takeCallSessionOwnership() {
    return session instanceof CallSession ? (CallSession) session : null;
  }

  public int getErrorVal() {
    return message != null && message.response && message.code >= 300 ? message.code : 0;
  }
}
