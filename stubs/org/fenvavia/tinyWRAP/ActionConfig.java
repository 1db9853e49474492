/* Stand-in for the tinyWRAP binding of the native SIP stack: headers, payload and media options for one action. */
package org.fenvavia.tinyWRAP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps headers, payload, active media and response line in fields, but setMediaInt and
 * setMediaString ignore their arguments and only return this, whereas the tinyWRAP binding hands
 * such media settings to the native stack.
 */
public class ActionConfig extends SafeObject {
  final List<String[]> headers = new ArrayList<>();
  byte[] payload;
  twrap_media_type_t activeMedia;
  short responseCode;
  String responsePhrase;

  public boolean addHeader(String name, String value) {
    headers.add(new String[]{name, value});
    return true;
  }

  public boolean addPayload(java.nio.ByteBuffer payload, long size) {
    byte[] bytes = new byte[(int) size];
    java.nio.ByteBuffer copy = payload.duplicate();
    copy.rewind();
    copy.get(bytes);
    this.payload = bytes;
    return true;
  }

  public boolean addPayload(String payload) {
    this.payload = payload.getBytes(StandardCharsets.UTF_8);
    return true;
  }

  public ActionConfig setActiveMedia(twrap_media_type_t type) {
    activeMedia = type;
    return this;
  }

  public ActionConfig setResponseLine(short code, String phrase) {
    responseCode = code;
    responsePhrase = phrase;
    return this;
  }

  public ActionConfig setMediaInt(twrap_media_type_t type, String key, int value) {
    return this;
  }

  public ActionConfig setMediaString(twrap_media_type_t type, String key, String value) {
    return this;
  }
}
