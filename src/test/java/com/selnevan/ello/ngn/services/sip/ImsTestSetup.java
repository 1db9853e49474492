package com.selnevan.ello.ngn.services.sip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixvolia.ello.config.SharedConfig;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.registration.RegistrationRules;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.fenvavia.imscore.ImsCoreServer;
import org.fenvavia.tinyWRAP.RegistrationSession;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the IMS core stand-in on loopback, points the P-CSCF settings at it and registers through the engine's SIP service. */
public final class ImsTestSetup {
    public static final String NUMBER = "+15551230001";
    public static final String PEER = "+15551230002";
    public static final String PEER2 = "+15551230003";
    public static final String DOMAIN = "ims.test";
    public ImsCoreServer core;
    public final SipService sipService;
    public final Application app = RuntimeEnvironment.getApplication();

    public ImsTestSetup() throws Exception {
        AppContext.initialize(app);
        // A connected wired network: the app offers Wi-Fi calling on it without an access point check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        SharedConfig.getInstance().initialize(app);
        Map<String, String> users = new HashMap<String, String>();
        users.put(NUMBER, "secret");
        users.put(PEER, "secret");
        users.put(PEER2, "secret");
        core = new ImsCoreServer(0, DOMAIN, users);
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putString("configAcs_NETWORK_PCSCF_HOST", "127.0.0.1");
        preferences.putInt("configAcs_NETWORK_PCSCF_PORT", core.getPort());
        preferences.putString("configAcs_NETWORK_TRANSPORT", "UDP");
        preferences.putString("configAcs_NETWORK_REALM", DOMAIN);
        preferences.putString("configAcs_IDENTITY_IMPI", NUMBER + "@" + DOMAIN);
        preferences.putString("configAcs_IDENTITY_IMPU", uri(NUMBER));
        preferences.putString("configAcs_IDENTITY_PASSWORD", "secret");
        preferences.commit();
        SmartChatEngine.getInstance().start();
        sipService = (SipService) SmartChatEngine.getInstance().getSipService();
        register();
    }

    /** Registers for Wi-Fi calling and SMS over IP; the first call starts the stack. */
    public void register() throws Exception {
        RegistrationRules.FeatureCaps caps = new RegistrationRules.FeatureCaps();
        caps.wifiCallingEnabled = true;
        caps.deregistered = true; // the SMS over IP capability
        sipService.register(false, app, caps);
        await(() -> com.selnevan.ello.ngn.sip.SipStack2.isReady());
        int subscribes = Collections.frequency(core.received(), "SUBSCRIBE");
        sipService.register(false, app, caps);
        // The reg-event SUBSCRIBE follows once the app has taken in the 200.
        await(() -> SipService.registered && Collections.frequency(core.received(), "SUBSCRIBE") > subscribes);
    }

    /** Starts another phone on the core, registered as number, whose events go to callback. */
    public SipStack phone(String number, SipCallback callback) throws Exception {
        SipStack phone = new SipStack(callback, "sip:" + DOMAIN, number + "@" + DOMAIN, uri(number));
        phone.setPassword("secret");
        phone.setProxyCSCF("127.0.0.1", core.getPort(), "UDP", "ipv4");
        phone.start();
        new RegistrationSession(phone).register_();
        await(() -> core.isRegistered(number));
        return phone;
    }

    /** A phone on the core that keeps its calls (received and placed) by Call-ID, takes a call that replaces one of them in its place, and hands each other new call to newCall. */
    public SipStack conferencePhone(String number, final java.util.Map<String, org.fenvavia.tinyWRAP.CallSession> calls,
            final java.util.function.Consumer<org.fenvavia.tinyWRAP.CallSession> newCall) throws Exception {
        return phone(number, new SipCallback() {
            @Override
            public int handleInviteEvent(org.fenvavia.tinyWRAP.InviteEvent e) {
                if (e.getType() == org.fenvavia.tinyWRAP.tsip_invite_event_type_t.tsip_i_newcall) {
                    org.fenvavia.tinyWRAP.CallSession call = e.takeCallSessionOwnership();
                    String replaces = e.getSipMessage().getSipHeaderValue("Replaces");
                    if (replaces != null) {
                        call.accept();
                        calls.remove(replaces.split(";")[0]).hangup();
                    } else {
                        calls.put(e.getSipMessage().getSipHeaderValue("Call-ID"), call);
                        newCall.accept(call);
                    }
                } else if (e.getSession() instanceof org.fenvavia.tinyWRAP.CallSession) {
                    calls.putIfAbsent(e.getSipMessage().getSipHeaderValue("Call-ID"), (org.fenvavia.tinyWRAP.CallSession) e.getSession());
                }
                return 0;
            }
        });
    }

    public void close() {
        sipService.stopStack();
        core.close();
        SmartChatEngine.getInstance().stop();
    }

    public static String uri(String number) {
        return "sip:" + number + "@" + DOMAIN;
    }

    /** Waits for what the stack's threads bring about, running the main looper's clock along; the clock holds while the
     *  stack starts (else the app's timers, Wi-Fi readings among them, run ahead of the stack's threads and rove in twice). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Generous: the tests share a loaded machine.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (com.selnevan.ello.ngn.sip.SipStack2.getStackState() == com.selnevan.ello.ngn.call.NgnSipStack.StackState.STARTING) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
