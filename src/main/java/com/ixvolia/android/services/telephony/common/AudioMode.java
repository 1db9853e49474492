package com.ixvolia.android.services.telephony.common;

/**
 * Audio route bits of the in-call UI (the same values as android.telecom.CallAudioState).
 */
public class AudioMode {
    public static final int EARPIECE = 0x00000001;
    public static final int BLUETOOTH = 0x00000002;
    public static final int WIRED_HEADSET = 0x00000004;
    public static final int HEADSET = WIRED_HEADSET;
    public static final int SPEAKER = 0x00000008;
    public static final int WIRED_OR_EARPIECE = EARPIECE | WIRED_HEADSET;
    public static final int DEFAULT = EARPIECE;
    public static final int ALL_MODES = EARPIECE | BLUETOOTH | WIRED_HEADSET | SPEAKER;

    /** Names every route bit that is set, e.g. 9 gives "EARPIECE|SPEAKER". */
    public static String name(int mode) {
        StringBuilder buffer = new StringBuilder();
        if ((mode & EARPIECE) != 0) buffer.append("EARPIECE|");
        if ((mode & BLUETOOTH) != 0) buffer.append("BLUETOOTH|");
        if ((mode & WIRED_HEADSET) != 0) buffer.append("WIRED_HEADSET|");
        if ((mode & SPEAKER) != 0) buffer.append("SPEAKER|");
        if (buffer.length() == 0) return "UNKNOWN";
        return buffer.substring(0, buffer.length() - 1);
    }
}
