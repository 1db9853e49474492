/*
 * Stand-in for the tinyWRAP binding of the native SIP stack: the INVITE dialog (calls). Offers a
 * plain SDP; the media itself is not carried (see MediaSessionMgr).
 */
package org.fenvavia.tinyWRAP;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the INVITE dialog in Java on top of SipSession: the app's actions build SIP requests or
 * responses, and handleResponse and onRequest turn what comes back into InviteEvent and dialog
 * events for stack.callback. The connected, answered, outgoing and terminated flags decide what
 * hangup sends: a BYE once connected, a BYE held until the ACK after answering, a CANCEL while an
 * outgoing call is pending, and a reject otherwise.
 */
public class InviteSession extends SipSession {
  twrap_media_type_t mediaType = twrap_media_type_t.twrap_media_audio;
  boolean connected;
  boolean terminated;
  boolean outgoing;
  private boolean holding;
  private boolean ringing;
  private ActionConfig byeOnAck;
  private final MediaSessionMgr mediaMgr = new MediaSessionMgr();

  public InviteSession(SipStack stack) {
    super(stack);
  }

  /**
   * The offer is fixed: PCMU and telephone-event on audio port localPort + 2, plus an H264 line
   * with port 0 when the media type includes video.
   */
  byte[] sdp(String direction) {
    String video = mediaType == twrap_media_type_t.twrap_media_audio_video || mediaType == twrap_media_type_t.twrap_media_audiovideo
        ? "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : "";
    return ("v=0\r\no=- " + id + " " + cseq + " IN IP4 " + stack.localIp + "\r\ns=-\r\nc=IN IP4 " + stack.localIp
        + "\r\nt=0 0\r\nm=audio " + (stack.localPort + 2) + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n"
        + "a=rtpmap:101 telephone-event/8000\r\na=" + direction + "\r\n" + video).getBytes(StandardCharsets.ISO_8859_1);
  }

  void invite(String uri, ActionConfig config) {
    outgoing = true;
    toUri = uri;
    remoteTarget = uri;
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
    SipMessage m = newRequest("INVITE", sdp("sendrecv"), config);
    m.setHeader("Content-Type", "application/sdp");
    if (config != null && config.payload != null) {
      // The action's payload (a USSD request, a location) goes beside the offer in a multipart/mixed body.
      String part = new String(config.payload, StandardCharsets.ISO_8859_1);
      String type = part.contains("<ussd-data") ? "application/vnd.3gpp.ussd+xml" : part.contains("<presence") ? "application/pidf+xml" : "text/plain";
      String boundary = "part" + id;
      m.body = ("--" + boundary + "\r\nContent-Type: application/sdp\r\n\r\n" + new String(m.body, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary
          + "\r\nContent-Type: " + type + "\r\n\r\n" + part + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
      m.setHeader("Content-Type", "multipart/mixed;boundary=" + boundary);
    }
    sendRequest(m);
  }

  public MediaSessionMgr getMediaMgr() {
    return mediaMgr;
  }

  public boolean accept() {
    return accept(null);
  }

  public boolean accept(ActionConfig config) {
    if (serverRequest == null || answered) return false;
    answered = true;
    respond(serverRequest, 200, "OK", config, sdp("sendrecv"));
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
    terminate(code, "Call rejected", null);
    return true;
  }

  public boolean hangup() {
    return hangup(null);
  }

  public boolean hangup(ActionConfig config) {
    if (terminated) return false;
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", null);
    if (connected) {
      sendRequest(newRequest("BYE", null, config));
    } else if (!outgoing && answered) {
      // Answered, not yet acknowledged: the BYE waits for the ACK (RFC 3261, 15).
      byeOnAck = config != null ? config : new ActionConfig();
    } else if (outgoing && lastRequest != null) {
      SipMessage cancel = new SipMessage();
      cancel.method = "CANCEL";
      cancel.uri = lastRequest.uri;
      for (String[] h : lastRequest.headers) {
        String n = SipMessage.canonical(h[0]);
        if (n.equals("via") || n.equals("from") || n.equals("to") || n.equals("call-id") || n.equals("route")) cancel.headers.add(h.clone());
      }
      // The CANCEL copies Via, From, To, Call-ID and Route from the pending INVITE and reuses its
      // CSeq number, so the peer can match it to that transaction.
      cancel.headers.add(new String[]{"CSeq", lastRequest.cseqNumber() + " CANCEL"});
      stack.send(cancel);
    } else {
      return reject(config);
    }
    return true;
  }

  public boolean hold() {
    return hold(null);
  }

  public boolean hold(ActionConfig config) {
    holding = true;
    return reinvite("sendonly", config);
  }

  public boolean resume() {
    return resume(null);
  }

  public boolean resume(ActionConfig config) {
    holding = false;
    return reinvite("sendrecv", config);
  }

  private boolean reinvite(String direction, ActionConfig config) {
    if (!connected) return false;
    SipMessage m = newRequest("INVITE", sdp(direction), config);
    m.setHeader("Content-Type", "application/sdp");
    sendRequest(m);
    return true;
  }

  public boolean sendInfo(java.nio.ByteBuffer payload, long len) {
    return sendInfo(payload, len, null);
  }

  public boolean sendInfo(java.nio.ByteBuffer payload, long len, ActionConfig config) {
    byte[] body = new byte[(int) len];
    java.nio.ByteBuffer copy = payload.duplicate();
    copy.rewind();
    copy.get(body);
    sendRequest(newRequest("INFO", body, config));
    return true;
  }

  /** DTMF is sent as SIP INFO (application/dtmf-relay) since this stand-in carries no RTP. */
  public boolean sendDTMF(int number) {
    // 10 becomes * and 11 becomes #; any other value goes out as its decimal text, so 12 would be
    // sent as Signal=12.
    String digit = number == 10 ? "*" : number == 11 ? "#" : String.valueOf(number);
    SipMessage m = newRequest("INFO", ("Signal=" + digit + "\r\nDuration=160\r\n").getBytes(StandardCharsets.ISO_8859_1), null);
    m.setHeader("Content-Type", "application/dtmf-relay");
    sendRequest(m);
    return true;
  }

  /** Subscribes, inside this dialog, to the conference event package of the focus. */
  public boolean subscribe() {
    if (!connected) return false;
    SipMessage m = newRequest("SUBSCRIBE", null, null);
    m.setHeader("Event", "conference");
    m.setHeader("Accept", "application/conference-info+xml");
    sendRequest(m);
    return true;
  }

  public boolean transfer(String uri) {
    SipMessage m = newRequest("REFER", null, null);
    m.setHeader("Refer-To", uri.startsWith("<") ? uri : "<" + uri + ">");
    m.setHeader("Referred-By", "<" + localUri() + ">");
    sendRequest(m);
    return true;
  }

  void ringIfUnanswered() {
    if (!answered && !ringing && serverRequest != null) {
      ringing = true;
      respond(serverRequest, 180, "Ringing", null, null);
    }
  }

  @Override
  void handleResponse(SipMessage r) {
    String method = r.cseqMethod();
    if ("INVITE".equals(method)) {
      if (r.code >= 200 && r.code < 300) {
        SipMessage ack = newRequest("ACK", null, null);
        ack.setHeader("CSeq", r.cseqNumber() + " ACK");
        remoteTarget = r.header("contact") != null ? SipMessage.addressUri(r.header("contact")) : remoteTarget;
        ack.uri = remoteTarget;
        stack.send(ack);
        if (connected) {
          invite(holding ? tsip_invite_event_type_t.tsip_m_local_hold_ok : tsip_invite_event_type_t.tsip_m_local_resume_ok, r);
          return;
        }
        connected = true;
      }
      // A failed re-INVITE that is not a 401 or 407 challenge leaves the call up and reports only
      // the hold or resume failure.
      if (connected && r.code >= 300 && r.code != 401 && r.code != 407) {
        invite(holding ? tsip_invite_event_type_t.tsip_m_local_hold_nok : tsip_invite_event_type_t.tsip_m_local_resume_nok, r);
        return;
      }
      invite(tsip_invite_event_type_t.tsip_ao_request, r);
      if (r.code == 183) invite(tsip_invite_event_type_t.tsip_m_early_media, r);
      if (r.code >= 200 && r.code < 300) dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", r);
      else if (r.code >= 300) terminate(r.code, r.reason, r);
    } else if ("BYE".equals(method) && r.code >= 200) {
      terminate(r.code, "Call terminated", r);
    } else if ("REFER".equals(method) && r.code >= 200 && r.code < 300) {
      invite(tsip_invite_event_type_t.tsip_o_ect_accepted, r);
    } else if (r.code >= 200) {
      invite(tsip_invite_event_type_t.tsip_ao_request, r);
    }
  }

  @Override
  void onRequest(SipMessage request) {
    switch (request.method) {
      case "ACK":
        if (!connected && answered) {
          connected = true;
          dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", request);
          if (byeOnAck != null) sendRequest(newRequest("BYE", null, byeOnAck));
        }
        return;
      case "BYE":
        stack.send(responseTo(stack, request, 200, "OK", localTag));
        terminate((short) 0, "Call terminated by the remote party", request);
        return;
      case "CANCEL":
        stack.send(responseTo(stack, request, 200, "OK", localTag));
        if (!answered && serverRequest != null) {
          answered = true;
          respond(serverRequest, 487, "Request Terminated", null, null);
        }
        terminate((short) 487, "Call cancelled", request);
        return;
      case "INVITE": {
        String sdp = new String(request.body, StandardCharsets.ISO_8859_1);
        // A remote offer marked sendonly or inactive is taken as hold and answered recvonly; any
        // other offer is answered sendrecv.
        boolean hold = sdp.contains("a=sendonly") || sdp.contains("a=inactive");
        respond(request, 200, "OK", null, sdp(hold ? "recvonly" : "sendrecv"));
        invite(hold ? tsip_invite_event_type_t.tsip_m_remote_hold : tsip_invite_event_type_t.tsip_m_remote_resume, request);
        return;
      }
      case "NOTIFY":
        stack.send(responseTo(stack, request, 200, "OK", localTag));
        if (String.valueOf(request.header("event")).startsWith("refer")) {
          // The phrase of a refer NOTIFY is the status line its sipfrag reports ("SIP/2.0 200 OK").
          String frag = new String(request.body, StandardCharsets.ISO_8859_1);
          invite(tsip_invite_event_type_t.tsip_o_ect_notify, request, frag.split("\r\n")[0]);
        } else {
          invite(tsip_invite_event_type_t.tsip_i_request, request);
        }
        return;
      default:
        // INFO, UPDATE, REFER and the rest are answered 200 and handed to the app.
        stack.send(responseTo(stack, request, "REFER".equals(request.method) ? 202 : 200, "OK", localTag));
        invite(tsip_invite_event_type_t.tsip_i_request, request);
    }
  }

  private void terminate(short code, String phrase, SipMessage m) {
    if (terminated) return;
    terminated = true;
    end();
    dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, phrase, m);
  }

  private void invite(tsip_invite_event_type_t type, SipMessage m) {
    invite(type, m, m.response ? m.reason : m.method);
  }

  private void invite(tsip_invite_event_type_t type, SipMessage m, String phrase) {
    if (stack.callback != null) {
      stack.callback.handleInviteEvent(new InviteEvent(type, m.response ? m.code : 0, phrase, this, m));
    }
  }
}
