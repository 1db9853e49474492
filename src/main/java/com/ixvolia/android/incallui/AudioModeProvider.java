package com.ixvolia.android.incallui;

import android.content.Context;
import android.media.AudioManager;

import app.compat.collect.ListFactory;

import com.ixvolia.android.services.telephony.common.AudioMode;

import java.util.List;

/**
 * Process-wide holder of the last audio mode and supported modes. Every change is passed on to the
 * registered listeners.
 */
public class AudioModeProvider extends InCallComponent {

    private static AudioModeProvider sInstance = new AudioModeProvider();
    private int audioMode = AudioMode.EARPIECE;
    private int supportedModes = AudioMode.ALL_MODES;
    private final List<AudioModeListener> listeners = ListFactory.newArrayList();

    public static AudioModeProvider getInstance() {
        return sInstance;
    }

    /**
     * Listeners get onAudioModeChanged only when newMode differs from the stored mode.
     * onMuteChanged fires on every call, even when the mode repeats. The force flag is only
     * logged.
     */
    public void onAudioModeChange(Context context, int newMode, boolean force) {
        InCallLogger.getInstance().debug("InCallUI:AudioModeProvider", "onAudioModeChange : " + force);
        if (audioMode != newMode) {
            audioMode = newMode;
            for (AudioModeListener listener : listeners) {
                listener.onAudioModeChanged(audioMode);
            }
        }
        for (AudioModeListener listener : listeners) {
            listener.onMuteChanged(isMicrophoneMuted(context));
        }
    }

    public void dispatchAudioMode(int inMode) {
        for (AudioModeListener listener : listeners) {
            listener.onAudioRouteChanged(inMode);
        }
    }

    public int getSupportedModes() {
        return supportedModes;
    }

    /**
     * The mask is stored as given, with no range check, and every listener is notified even if
     * the value is unchanged.
     */
    public void setSupportedModes(int modes) {
        this.supportedModes = modes;
        for (AudioModeListener listener : listeners) {
            listener.onSupportedAudioMode(this.supportedModes);
        }
    }

    /**
     * A new listener is immediately replayed the current supported modes, mode and mute state, so
     * it need not wait for the next change. Adding a listener that is already registered does
     * nothing, not even the replay.
     */
    public void addListener(Context context, AudioModeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listener.onSupportedAudioMode(supportedModes);
            listener.onAudioModeChanged(audioMode);
            listener.onMuteChanged(isMicrophoneMuted(context));
        }
    }

    public void removeListener(AudioModeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public int getAudioMode() {
        return audioMode;
    }

    /**
     * The returned state is CallButtonFragment.userMuted. The AudioManager reading is only written
     * to the log.
     */
    public boolean isMicrophoneMuted(Context context) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean muteState = audioManager.isMicrophoneMute();

        InCallLogger.getInstance().debug("InCallUI:AudioModeProvider", "muteState from audioManager.isMicrophoneMute() : " + muteState + "user event pressed for mute=>" + CallButtonFragment.userMuted);
        return CallButtonFragment.userMuted;
    }

    public interface AudioModeListener {
        void onAudioRouteChanged(int audioMode);

        void onMuteChanged(boolean muting);

        void onSupportedAudioMode(int modeMask);

        void onAudioModeChanged(int mode);
    }
}
