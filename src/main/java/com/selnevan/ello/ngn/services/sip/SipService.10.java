package com.selnevan.ello.ngn.services.sip;

import android.os.PowerManager;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.messaging.sms.outbox.MessagingService;
import com.selnevan.ello.ngn.call.StackState;
import com.selnevan.ello.ngn.call.TunnelState;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.Connection;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.rssi.services.TimerHandler;
import org.fenvavia.tinyWRAP.StackEvent;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

/*
 * The SIP service receives all SIP stack callbacks (for example: network events, ...)
 */
public class SipService implements AccountInfo, tinyWRAPConstants {
    public static boolean enabled = true;

    /**
     * Holds the result of the last request to set the registration retry timer.
     */
    public static boolean regRetryScheduled = false;

    public static boolean simReady;
    private static PowerManager.WakeLock registrationWakeLock;
    private static int configPullErrorCount;
    private static int configPull403Count;
    private static int ipsecRetriesLeft;
    private static int retryCount;
    private static int g403Count;
    private static int backoffCount;

    public static boolean registered = false;
    public static boolean deregistering = false;
    public static String defaultRoute;
    public static boolean cellularRegistered;
    public static boolean registered2;
    public static boolean mwiEnabled;


    private final AlarmHandler handler = new AlarmHandler(this);
    private final Preferences configStore = Engine.getInstance().getPreferences();
    private final WakeLockManager connectionManager = Engine.getInstance().getWakeLockManager();

    public static class AlarmHandler {

        private final static LruCache2<Integer, String> cache = new LruCache2<Integer, String>(true);
        private final SipService service;
        private static boolean initialized = false;


        /**
         * Handles each stack callback by its event code. It updates the stack and tunnel state,
         * tears down and retries registration, and re-arms timers. It always returns 0, whatever
         * the code. Codes without a case are only logged.
         */
        public int handleStackEvent(StackEvent event) {
            short code = event.getCode();
            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent: code = " + code);
            // Runs for every event code before the switch, so it sees codes that the switch itself
            // ignores.
            onConfigPullErrorCode(code);


            switch (code) {
                // Starting the stack succeeded
                case 951:
                    Engine.getInstance().getStackService().getConfig().setState(StackState.STARTED);
                    Logger2.debug("SmartChat:NgnSipService", "Stack started");
                    notifyStateChanged();
                    onStackStarted();

                    // Runs on its own thread so this callback returns without waiting for the
                    // registration rules.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRules.onSipStackStarted();
                        }
                    }).start();
                    break;
                // Stack stopped
                case 953:

                    Engine.getInstance().getStackService().getConfig().setState(StackState.STOPPED);
                    registered2 = false;
                    Logger2.debug("SmartChat:NgnSipService", "Stack stopped");
                    if (AppLibBridge.getAppLib().isSmsEnabled()) {
                        MessagingService.markOutboxSmsAsFailed();
                        if (!Engine.getInstance().getSmsStorage().isMultiPartSmsTableEmpty()) {
                            Engine.getInstance().getSmsStorage().concatenateAndUpdateMultiPartSMSRecords(true);
                            Logger2.debug("SmartChat:NgnSipService", "Emptied multipart sms table");
                        }
                    }
                    if (RegistrationRules.getIntfType() == RegistrationRules.NetworkType.TYPE_WLAN) {
                        ConnectivityState.handleWlanStackStopped();
                    }
                    // While the tunnel is still up, only the tunnel is torn down and no
                    // registration retry is scheduled here. The retry is scheduled only when the
                    // stack stops with the tunnel already down.
                    if (SipStack2.getTunnelState() == TunnelState.TUNNEL_UP) {
                        SipStack2.stopIpsecTunnel();
                    } else {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent SIM Status==> " + simReady);
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isRSSIHysterisisTimerRunning ==> " + RegistrationRules.hysteresisTimerRunning);
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent Engine.getInstance().isStarted() ==> " + Engine.getInstance().isStarted());
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent RegistrationRulesUtil.isSocTimerRunning() ==> " + RegistrationRules.isSocTimerRunning());

                        // A retry is scheduled only with the SIM ready, the engine started, and
                        // neither the hysteresis timer nor the SOC timer running. Otherwise
                        // nothing restarts registration from this event.
                        if (simReady && !RegistrationRules.hysteresisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRules.isSocTimerRunning()) {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady true ");
                            regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                        }else {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_stack_stopped simReady false ");
                        }
                    }
                    // Runs on both branches, after the tunnel or retry decision.
                    handleStackStopped();
                    break;
                // Starting the stack failed
                case 954:
                    Logger2.debug("SmartChat:NgnSipService", String.format("Failed to start the stack. \nAdditional info:\n%s", event.getPhrase()));
                    Engine.getInstance().getStackService().getConfig().setState(StackState.STOPPED);

                    notifyStateChanged();
                    // Unlike a normal stop, a failed start schedules the retry without checking
                    // the SIM, the engine or the timers.
                    regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                    handleStackStopped();
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);
                    break;
                // Stopping the stack failed
                case 955:
                    Logger2.debug("SmartChat:NgnSipService", "Failed to stop the stack");
                    // The stop failed, so the stack is recorded as still started.
                    Engine.getInstance().getStackService().getConfig().setState(StackState.STARTED);
                    regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                    break;
                // Stack disconnected
                case 956:
                    Logger2.debug("SmartChat:NgnSipService", "Stack disconnected");
                    // Registration, keepalive and sessions are cleared before the stack is
                    // stopped.
                    deregistering = false;
                    cancelRegistration();
                    resetKeepAlive();
                    releaseSessions();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            StackState state = SipStack2.getStackState();

                            Logger2.debug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + state);

                            // The state is read again on the new thread because it may have
                            // changed since the event. This avoids stopping a stack twice.
                            if (state == StackState.STOPPING || state == StackState.STOPPED) {
                                Logger2.debug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                            } else {
                                Logger2.debug("SmartChat:NgnSipService", "Stopping the stack");
                                Engine.getInstance().getStackService().stopStack();
                            }
                        }
                    }).start();

                    break;
                case 957:
                    Logger2.debug("SmartChat:NgnSipService", "Stack keepalive received");
                    resetKeepAlive();
                    break;
                // IPsec Intf Up event received
                case 958:
                    SipStack2.setTunnelState(TunnelState.TUNNEL_UP);
                    Logger2.debug("SmartChat:NgnSipService", "IPSec Tunnel is uplocal ip" + event.getPhrase());

                    notifyStateChanged();
                    // the event phrase carries the local IP of the tunnel
                    SipStack2.ipsecTunnel.setLocalIp(event.getPhrase());

                    // A working tunnel clears the config pull error count and the IPsec retry
                    // budget.
                    configPullErrorCount = 0;
                    ipsecRetriesLeft = 0;

                    //Register
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegistrationRules.handleIpSecTunnelEstablished();
                        }
                    }).start();

                    break;
                // IPsec Intf Down event received
                case 959:
                    SipStack2.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    notifyStateChanged();

                    if (simReady && !RegistrationRules.hysteresisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRules.isSocTimerRunning()) {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                    }else {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady fasle ");
                    }
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);

                    // A stack that is already stopping, stopped or never started gets no stop
                    // thread. Only the retry decision is made, and the case ends here.
                    if (SipStack2.sipStack.getState() == StackState.STOPPING || SipStack2.sipStack.getState() == StackState.STOPPED || SipStack2.sipStack.getState() == StackState.NONE) {
                        Logger2.debug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (simReady && !RegistrationRules.hysteresisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRules.socTimerRunning) {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                        } else {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                        break;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + SipStack2.sipStack.getState());

                            // The state is checked again on the thread, just before stop is
                            // called.
                            if (SipStack2.sipStack.getState() != StackState.STOPPING &&
                                    SipStack2.sipStack.getState() != StackState.STOPPED &&
                                    SipStack2.sipStack.getState() != StackState.NONE) {
                                Logger2.debug("SmartChat:NgnSipService", "Stopping the stack");
                                SipStack2.sipStack.stop();
                            }
                        }
                    }).start();
                    break;
                //IPSec intf establishment needs to be retried after some time
                case 960:
                    Logger2.debug("SmartChat:NgnSipService", "ipsec dst unreachable");
                    Logger2.debug("SmartChat:NgnSipService", "ipsec_dest_unreachableretrials left = " + event.getPhrase());

                    // The phrase holds the number of tunnel retries left. An empty or null phrase
                    // keeps the previous count. A non-numeric phrase makes parseInt throw here.
                    if (!StringUtils.isNullOrEmpty(event.getPhrase())) {
                        ipsecRetriesLeft = Integer.parseInt(event.getPhrase());
                    }

                    deregistering = false;
                    cancelRegistration();
                    resetKeepAlive();
                    releaseSessions();

                    SipStack2.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    notifyStateChanged();
                    Logger2.debug("SmartChat:NgnSipService", "StackState = " + SipStack2.sipStack.getState());
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);
                    // Once the stack is down, the tunnel is retried while retries remain. For
                    // example, a phrase of "2" retries the tunnel, and a phrase of "0" falls back
                    // to the registration retry timer.
                    if (SipStack2.sipStack.getState() == StackState.STOPPING || SipStack2.sipStack.getState() == StackState.STOPPED || SipStack2.sipStack.getState() == StackState.NONE) {
                        Logger2.debug("SmartChat:NgnSipService", "Stack is already stopped or in the stopping state");
                        if (simReady && !RegistrationRules.hysteresisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRules.socTimerRunning) {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                            if (ipsecRetriesLeft > 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SipStack2.retryIpsecTunnel();
                                    }
                                }).start();
                            } else {
                                regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                            }
                        } else {
                            Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady false ");
                        }
                        break;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("SmartChat:NgnSipService", "Inside stack stop thread: StackState = " + SipStack2.getStackState());

                            // Stops the stack only if it is still active when the thread runs.
                            if (SipStack2.isStackActive()) {
                                Logger2.debug("SmartChat:NgnSipService", "Stopping the stack");
                                Engine.getInstance().getStackService().stopStack();
                            }
                        }
                    }).start();
                    break;

                // IPsec DPD timer restarts
                case 961:
                    // Re-arms the DPD timer with a fixed 10000 ms, that is 10 seconds.
                    TimerHandler.getInstance().setIpsecDpdTimer(true, 10000L);
                    break;
                case 962:
                    int idleDpdSeconds = Engine.getInstance().getPreferences().getInt2("configAcs_IDLE_DPD", NgnConfig.DEFAULT_IDLE_DPD);
                    // The preference is in seconds and the timer takes milliseconds. For example,
                    // 30 becomes 30000.
                    TimerHandler.getInstance().setIpsecDpdTimer(true, idleDpdSeconds * 1000);
                    break;

                // IPsec auth or certificate failure
                case 963:
                // Auth and certificate failures share one path. It clears the session state and
                // marks the user not registered, but unlike a failed tunnel attempt it does not
                // stop the stack.
                case 964:
                    Logger2.debug("SmartChat:NgnSipService", "ipsec auth or cert failure");
                    deregistering = false;
                    cancelRegistration();
                    resetKeepAlive();
                    releaseSessions();

                    SipStack2.sipStack.setTunnelState(TunnelState.TUNNEL_DOWN);
                    notifyStateChanged();
                    Logger2.debug("SmartChat:NgnSipService", "StackState = " + SipStack2.sipStack.getState());
                    RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_NOT_REGISTERED);
                    if (simReady && !RegistrationRules.hysteresisTimerRunning && Engine.getInstance().isStarted() && !RegistrationRules.socTimerRunning) {
                        Logger2.debug("SmartChat:NgnSipService", "OnStackEvent tinyWRAPConstants.tsip_event_code_ipsec_intf_down simReady true ");
                        regRetryScheduled = TimerHandler.getInstance().setRegRetryTimer(true);
                    }
                    break;
                case 965:
                    // The connection is looked up by the event's id only to include it in the log
                    // line.
                    Logger2.info("SmartChat:NgnSipService", "Stack transport disconnected -> " + (Connection) service.connectionManager.getQueue().get(new Connection.ConnectionKey(event.getConnectionId())));
                    break;
                default:
                    break;
            }
            return 0;
        }
    }

}
