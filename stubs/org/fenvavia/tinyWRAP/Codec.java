/* Stand-in for the tinyWRAP binding of the native SIP stack (not served anywhere): the negotiated codec (plain stand-in: PCMU). */
package org.fenvavia.tinyWRAP;

public class Codec extends SafeObject {
  public int getAudioSamplingRate() {
    return 8000;
  }

  public int getAudioChannels() {
    return 1;
  }
}
