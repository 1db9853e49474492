/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): the media manager. Media (RTP, codecs, video) is a plain stand-in that keeps the values set. */
package org.fenvavia.tinyWRAP;

public class MediaSessionMgr extends SafeObject {
  private final java.util.Map<String, Integer> values = new java.util.HashMap<>();

  public boolean sessionSetInt32(twrap_media_type_t media, String key, int value) {
    values.put(key, value);
    return true;
  }

  public boolean producerSetInt32(twrap_media_type_t media, String key, int value) {
    values.put(key, value);
    return true;
  }

  public boolean consumerSetInt32(twrap_media_type_t media, String key, int value) {
    values.put(key, value);
    return true;
  }

  public ProxyPlugin findProxyPluginConsumer(twrap_media_type_t media) {
    return new ProxyPlugin();
  }

  public ProxyPlugin findProxyPluginProducer(twrap_media_type_t media) {
    return new ProxyPlugin();
  }

  public Codec producerGetCodec(twrap_media_type_t media) {
    return new Codec();
  }
}
