/*
 * Sets up a connected call through TelephoneService's call model, then changes the audio route,
 * either through CallMuteManager or through headset broadcasts. After each change it checks
 * AudioManager's speaker and SCO flags and the mode that AudioModeProvider reports. Every change
 * is followed by idling the main looper, because routing and broadcast handling run as posted
 * work, and an assertion made before that would still see the old route. setUp builds the service
 * before a test runs. tearDown disconnects and releases the session that connectCall stored, so
 * each test must call connectCall.
 */
package com.ixvolia.ello.audio.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallMuteManager;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.ello.incallui.CallModeler;
import com.ixvolia.ello.incallui.TelephoneService;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.media.MediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;

/**
 * Call audio routing as the in-call screen asks for it (CallMuteManager to TelephoneService's call
 * model), and as the headsets' broadcasts change it, during a connected Wi-Fi call.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingManagerTest {

    private Application app;
    private AudioManager audio;
    private ServiceController<TelephoneService> service;
    private AvSession session;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        // Both Bluetooth permissions are granted up front, so the Bluetooth test can use the
        // adapter and the headset proxy.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT);
        audio = app.getSystemService(AudioManager.class);
        // create() runs only the service's creation step; the call modeler is then reached
        // statically through TelephoneService.
        service = Robolectric.buildService(TelephoneService.class).create();
    }

    @After
    public void tearDown() {
        // Ending the call takes down its notification, which holds a receiver across tests.
        TelephoneService.getCallModeler().disconnectCall("5551234", session.getId());
        // The disconnect is processed on the main looper, and idling before the release lets it
        // complete while the session still exists.
        idle();
        AvSession.releaseSession(session);
        service.destroy();
    }

    private void connectCall() {
        // The stack gets no context and a fixed test domain and identity; it serves only to create
        // an audio session.
        NgnSipStack stack = new NgnSipStack(null, "ims.test", "+15551230001@ims.test", "sip:+15551230001@ims.test");
        // The session id ties the call-model entries below to this session, and tearDown
        // disconnects and releases by that same id.
        session = AvSession.createInProgressSession(stack, MediaType.Audio, 0);
        CallModeler calls = TelephoneService.getCallModeler();
        // The call is made outgoing first and then connected, with an idle after each step, the
        // order a dialled call moves through.
        calls.createOutgoingCall("5551234", session.getId());
        idle();
        calls.createConnectedCall("5551234", session.getId());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wiredHeadset(boolean plugged) {
        // Sent sticky, as the platform's headset-plug broadcast is, so a receiver that registers
        // later still gets the last state; the "state" extra is 1 for plugged and 0 for unplugged.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle();
    }

    private void scoAudioState(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        idle();
    }

    /**
     * Reads the route the in-call UI reports, which can differ from the route last requested.
     */
    private static int mode() {
        return AudioModeProvider.getInstance().getAudioMode();
    }

    @Test
    public void speakerEarpieceAndWiredHeadset() {
        connectCall();
        CallMuteManager.getInstance().setAudioMode(AudioMode.SPEAKER);
        idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioMode.SPEAKER, mode());

        CallMuteManager.getInstance().setAudioMode(AudioMode.EARPIECE);
        idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioMode.EARPIECE, mode());

        // Plugging a headset in takes the audio off the speaker; unplugging goes back to the earpiece.
        CallMuteManager.getInstance().setAudioMode(AudioMode.SPEAKER);
        idle();
        wiredHeadset(true);
        // Plugging in while on speaker both turns the speaker off and switches the reported mode
        // to the wired headset.
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioMode.WIRED_HEADSET, mode());
        // The earpiece is not offered while the headset is in.
        CallMuteManager.getInstance().setAudioMode(AudioMode.EARPIECE);
        idle();
        assertEquals(AudioMode.WIRED_HEADSET, mode());
        wiredHeadset(false);
        assertEquals(AudioMode.EARPIECE, mode());
    }

    @Test
    public void bluetoothHeadsetTakesTheCallAndComesBackAfterTheSpeaker() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothHeadset has no public constructor, so Shadow.newInstanceOf builds one, and its
        // shadow is given one connected device with a fixed address.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // The adapter is turned on and set to answer a headset profile request with this proxy,
        // all before connectCall, so the call starts with a headset present.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        connectCall();
        CallMuteManager.getInstance().setAudioMode(AudioMode.BLUETOOTH);
        idle();
        assertEquals(AudioMode.BLUETOOTH, mode());
        // Choosing BLUETOOTH must both be reported as the mode and turn SCO on in AudioManager.
        assertTrue(audio.isBluetoothScoOn());

        // The speaker is picked while the headset's audio link is still connecting; the link's
        // end that follows is no failure to retry.
        scoAudioState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        CallMuteManager.getInstance().setAudioMode(AudioMode.SPEAKER);
        idle();
        // When the disconnected state arrives after the speaker was chosen, the expected result is
        // SCO off and the speaker on, with no new SCO attempt.
        scoAudioState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
        // Mute is set while on the speaker; the checks that follow show that mute does not change
        // where the route returns.
        CallMuteManager.getInstance().setMute(true);
        idle();

        // Leaving the speaker returns to the headset it was taken from, muted on the speaker or not.
        CallMuteManager.getInstance().setAudioMode(AudioMode.EARPIECE);
        idle();
        assertEquals(AudioMode.BLUETOOTH, mode());
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
