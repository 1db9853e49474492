/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): constants of the binding. */
package org.fenvavia.tinyWRAP;

public enum tdav_codec_id_t {
  tdav_codec_id_none,
  tdav_codec_id_amr_nb_oa,
  tdav_codec_id_amr_nb_be,
  tdav_codec_id_amr_wb_oa,
  tdav_codec_id_amr_wb_be,
  tdav_codec_id_pcma,
  tdav_codec_id_pcmu,
  tdav_codec_id_g722,
  tdav_codec_id_g729ab,
  tdav_codec_id_h263,
  tdav_codec_id_h263p,
  tdav_codec_id_h264_bp,
  tdav_codec_id_vp8;

  public static tdav_codec_id_t swigToEnum(int value) {
    return values()[value];
  }

  public int swigValue() {
    return ordinal();
  }
}
