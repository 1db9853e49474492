/*
 * Plays call-progress tones and the incoming-call ringtone for the call layer. Each start method
 * locks on its generator and starts one tone, which runs until the paired stop method stops it.
 * Stopping a tone keeps the generator for reuse. startRingTone fetches the default ringtone once,
 * sets the ringing flag, plays it and adds a repeating vibration in vibrate mode, and stopRingTone
 * stops both only while that flag is set. stop() releases the ringback, busy and call-waiting
 * generators and drops the ringtone, so the next start call builds new ones.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Controller;

/**
 * Each tone has its own lazily created ToneGenerator on the voice-call stream at full volume.
 * Calls pair up as follows: playCallEndTone/stopCallEndTone for the drop tone, startRingBackTone/
 * stopRingBackTone for ringback, startCallWaitingTone/stopCallWaitingTone for call waiting,
 * startBusyTone/stopBusyTone for busy, and startRingTone/stopRingTone for the ringtone.
 */
public class SoundService implements Controller {

    /**
     * Created once from the default ringtone URI and used as the lock for ringing and vibrator
     * changes; stop() nulls it so the next startRingTone fetches it again.
     */
    protected Ringtone ringtone;
    /**
     * Set by startRingTone and cleared only by stop(), so stopRingTone leaves it true and repeats
     * its work if called again.
     */
    private boolean ringing;
    /**
     * Assigned only when vibrate() runs, so stopRingTone and stop() skip cancelling when vibration
     * never started.
     */
    private Vibrator vibrator;
    private ToneGenerator ringBackToneGen;

    private ToneGenerator sipInfoToneGen;
    private ToneGenerator callWaitingToneGen;
    private ToneGenerator busyToneGen;
    private ToneGenerator busyToneGenAlt;
    private ToneGenerator spareToneGen;
    private ToneGenerator callDropToneGen;

    private void vibrate() {
        vibrator = (Vibrator) AppContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // time is in milisec
        long[] pattern = new long[] {
                0, 800, 500
        };
        vibrator.vibrate(pattern, 0);
    }

    @Override
    public void playCallEndTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "startCallDropTone");
        // A failed construction leaves the field null, so the tone is skipped this time and
        // creation is tried again on the next call.
        if (null == callDropToneGen) {
            try {
                callDropToneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log2.Logger2.error("SmartChat:NgnSoundService",
                        "Exception caught while creating local tone generator: " + e);
                callDropToneGen = null;
            }
        }
        if (callDropToneGen != null) {
            synchronized (callDropToneGen) {
                // Plays until stopCallEndTone stops it on the same generator.
                callDropToneGen.startTone(ToneGenerator.TONE_SUP_RADIO_NOTAVAIL);
            }
        }
    }

    @Override
    public void startRingBackTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "startRingBackTone");
        if (null == ringBackToneGen) {
            try {
                ringBackToneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log2.Logger2.error("SmartChat:NgnSoundService",
                        "Exception caught while creating local tone generator: " + e);
                // Returning here has the same effect as the null checks in the other start
                // methods: no tone, and a retry on the next call.
                return;
            }
        }
        if (ringBackToneGen != null)
            synchronized (ringBackToneGen) {
                ringBackToneGen.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            }
    }

    @Override
    public void stopCallWaitingTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "stopCallWaitingTone");
        if (callWaitingToneGen != null) {
            synchronized (callWaitingToneGen) {
                callWaitingToneGen.stopTone();
            }
        }
    }

    @Override
    public void stopRingTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "stopRingTone");

        if (ringtone != null) {
            synchronized (ringtone) {
                // The flag is true only after startRingTone has run since the last stop().
                if (ringing) {
                    // Interrupt ringing
                    ringtone.stop();
                    if (vibrator != null) {
                        // The vibrator is cancelled only on devices that report one, unlike
                        // stop(), which cancels unconditionally.
                        if (vibrator.hasVibrator()) {
                            Log2.Logger2.info("SmartChat:NgnSoundService", "Cancel Vibrator Mode");
                            vibrator.cancel();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleMsmlInfo() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "startSIPInfoTone");
        // Has its own generator, separate from the call tones, created on first use.
        if (null == sipInfoToneGen) {
            try {
                sipInfoToneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log2.Logger2.error("SmartChat:NgnSoundService",
                        "Exception caught while creating local tone generator: " + e);
                sipInfoToneGen = null;
            }
        }
        if (sipInfoToneGen != null) {
            synchronized (sipInfoToneGen) {
                sipInfoToneGen.startTone(93);
            }
        }
    }

    @Override
    public void stopBusyTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "stopBusyTone");
        if (busyToneGen != null) {
            synchronized (busyToneGen) {
                busyToneGen.stopTone();
            }
        }
    }

    @Override
    public void stopRingBackTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "stopRingBackTone");
        if (ringBackToneGen != null) {
            synchronized (ringBackToneGen) {
                ringBackToneGen.stopTone();
            }
        }
    }

    @Override
    public void startCallWaitingTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "startCallWaitingTone");
        if (null == callWaitingToneGen) {
            try {
                callWaitingToneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log2.Logger2.error("SmartChat:NgnSoundService",
                        "Exception caught while creating local tone generator: " + e);
                callWaitingToneGen = null;
            }
        }
        if (callWaitingToneGen != null) {
            synchronized (callWaitingToneGen) {
                callWaitingToneGen.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
            }
        }
    }

    @Override
    public void stopCallEndTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "stopCallDropTone");
        if (callDropToneGen != null) {
            synchronized (callDropToneGen) {
                callDropToneGen.stopTone();
            }
        }
    }

    @Override
    public void startBusyTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "startBusyTone");
        if (null == busyToneGen) {
            try {
                busyToneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                        ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log2.Logger2.error("SmartChat:NgnSoundService",
                        "Exception caught while creating local tone generator: " + e);
                busyToneGen = null;
            }
        }

        if (busyToneGen != null) {
            synchronized (busyToneGen) {

                busyToneGen.startTone(ToneGenerator.TONE_SUP_BUSY);
            }
        }
    }

    @Override
    public void startRingTone() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "startRingTone");

        if (ringtone == null) {
            try {
                // Any exception from getRingtone is printed and the method returns with no sound;
                // a null ringtone is also skipped by the check below.
                ringtone = RingtoneManager.getRingtone(AppContext.getContext(),
                        Settings.System.DEFAULT_RINGTONE_URI);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        if (ringtone != null) {
            synchronized (ringtone) {
                // Set inside the lock, so a concurrent stopRingTone either runs before this block
                // and does nothing or runs after it and sees the flag.
                ringing = true;
                ringtone.play();
                AudioManager am = (AudioManager) AppContext.getContext().getSystemService(
                        Context.AUDIO_SERVICE);
                // play() is called in every ringer mode; vibration is only added when the ringer
                // is set to vibrate, and it repeats until cancelled.
                if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    Log2.Logger2.info("SmartChat:NgnSoundService", "Vibrate mode");
                    vibrate();
                }
            }
        }
    }

    @Override
    public boolean start() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Log2.Logger2.info("SmartChat:NgnSoundService", "stopping...");
        if (ringBackToneGen != null) {
            synchronized (ringBackToneGen) {
                // release frees the generator, and nulling the field makes the next
                // startRingBackTone build a new one.
                ringBackToneGen.release();
                ringBackToneGen = null;
            }
        }

        if (ringtone != null) {
            synchronized (ringtone) {
                // isPlaying is checked here instead of the ringing flag, which is reset at the end
                // of this method.
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }
                // Dropped so the next startRingTone fetches a fresh default ringtone.
                ringtone = null;
            }
        }

        if (spareToneGen != null) {
            synchronized (spareToneGen) {
                spareToneGen.release();
                spareToneGen = null;
            }
        }
        // Same release-and-null pattern for the busy and call-waiting generators.
        if (busyToneGen != null) {
            synchronized (busyToneGen) {
                busyToneGen.release();
                busyToneGen = null;
            }
        }
        if (busyToneGenAlt != null) {
            synchronized (busyToneGenAlt) {
                busyToneGenAlt.release();
                busyToneGenAlt = null;
            }
        }
        if (callWaitingToneGen != null) {
            synchronized (callWaitingToneGen) {
                callWaitingToneGen.release();
                callWaitingToneGen = null;
            }
        }
        // Reset after the ringtone is dropped, so a later stopRingTone does nothing until startRingTone
        // runs again.
        ringing = false;
        return true;
    }
}
