/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum twrap_media_type_t {
  twrap_media_none,
  twrap_media_audio,
  twrap_media_video,
  twrap_media_audio_video,
  twrap_media_audiovideo,
  twrap_media_msrp,
  twrap_media_t140,
  twrap_media_audio_t140,
  twrap_media_video_t140,
  twrap_media_audio_video_t140;

  public static twrap_media_type_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
