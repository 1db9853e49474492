/* Stand-in for the tinyWRAP binding of the native SIP stack: an audio/video call on the INVITE dialog. */
package org.fenvavia.tinyWRAP;

/**
 * Places calls through the INVITE logic of InviteSession, with P-Preferred-Identity, 100rel and
 * Session-Expires sent as plain headers; unlike the native binding, the QoS, RTP threshold, RSSI,
 * camera resolution and T.140 calls do nothing and return true, and jitter, packet loss and call
 * stats always read 0.
 */
public class CallSession extends InviteSession {
  private final java.util.List<Object> stats = new java.util.ArrayList<>();

  public CallSession(SipStack stack) {
    super(stack);
  }

  public boolean call(twrap_media_type_t media, String uri) {
    return call(media, uri, null);
  }

  public boolean call(twrap_media_type_t media, String uri, ActionConfig config) {
    mediaType = media;
    invite(uri, config);
    return true;
  }

  /** Calls uri from the given identity; selfUri, when set, is asserted as the caller. */
  public boolean call(String uri, String from, twrap_media_type_t media, ActionConfig config, String selfUri) {
    if (from != null) setFromUri(from);
    if (selfUri != null) addHeader("P-Preferred-Identity", "<" + selfUri + ">");
    return call(media, uri, config);
  }

  public boolean callAudio(String uri) {
    return callAudio(uri, null);
  }

  public boolean callAudio(String uri, ActionConfig config) {
    return call(twrap_media_type_t.twrap_media_audio, uri, config);
  }

  public boolean callAudioVideo(String uri) {
    return callAudioVideo(uri, null);
  }

  public boolean callAudioVideo(String uri, ActionConfig config) {
    return call(twrap_media_type_t.twrap_media_audio_video, uri, config);
  }

  public boolean set100rel(boolean enabled) {
    if (enabled) addHeader("Supported", "100rel");
    return true;
  }

  public boolean setSessionTimer(long timeout, String refresher) {
    addHeader("Session-Expires", timeout + ";refresher=" + refresher);
    return true;
  }

  public boolean setQoS(tmedia_qos_stype_t type, tmedia_qos_strength_t strength) {
    return true;
  }

  public boolean sendRTPThreshold(int packetLossThreshold, double jitterThreshold) {
    return true;
  }

  public boolean sendRSSIChanged(int rssi) {
    return true;
  }

  public boolean sendCameraResolution(int resolution) {
    return true;
  }

  public boolean sendT140Data(tmedia_t140_data_type_t type, java.nio.ByteBuffer data, long size) {
    return true;
  }

  public boolean setT140Callback(T140Callback callback) {
    return true;
  }

  public int getAvgJitter() {
    return 0;
  }

  public int getAvgPacketLoss() {
    return 0;
  }

  public int getCallStats() {
    return 0;
  }
}
