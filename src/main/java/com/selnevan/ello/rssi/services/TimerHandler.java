package com.selnevan.ello.rssi.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.ResendHandler;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.util.NgnConfig;

/**
 * Singleton reached through getInstance(). Its instance fields hold the HandlerThread's looper,
 * the MessageHandler bound to it, and the Messenger handed to the timer service. All alarm state
 * is static or kept in RegistrationRules and SipService, so the alarm setters need none of these
 * instance fields.
 */
public class TimerHandler {
    /**
     * Created lazily on the first getInstance() call. There is no locking around the null check.
     */
    private static TimerHandler instance = null;
    /**
     * Messenger of IxvoliaTimerService. Message 2 fills it in after start() hands the service this
     * class's messenger. Until then it is null and sendMessage drops messages.
     */
    private static Messenger serviceMessenger;

    /**
     * Absolute SystemClock.elapsedRealtime() deadline of the shared socTimerPending alarm.
     * setSmsSocAlarm, setMmiRoveoutAlarm and setMmsDownloadAlarm all read and write it. While
     * RegistrationRules.socTimerRunning is true, the deadline only moves later, never earlier. For
     * example, with 20000 ms left, a 10000 ms request is ignored and a 30000 ms request re-arms at
     * now + 30000.
     */
    private static long socTotalTime;

    /**
     * Each Intent/PendingIntent pair below uses its own action string with request code 0 and
     * flags 0. Distinct actions keep the PendingIntents apart, and cancel() matches on the same
     * intent. Static initialisers build all of them when the class loads, so
     * AppContext.getContext() must already return a Context at that point.
     */
    static Intent defaultMessageCheckIntent = new Intent(
            "com.selnevan.ello.ALARM_DEFAULT_MSG_CHK");
    private static final PendingIntent defaultMessageCheckPending = PendingIntent
            .getBroadcast(AppContext.getContext(), 0, defaultMessageCheckIntent, 0);

    static Intent keepAliveIntent = new Intent("com.selnevan.ello.ALARM_KEEP_ALIVE");
    private static final PendingIntent keepAlivePending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, keepAliveIntent, 0);

    static Intent keepAliveMissedIntent = new Intent(
            "com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED");
    private static final PendingIntent keepAliveMissedPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, keepAliveMissedIntent, 0);

    static Intent hysteresisIntent = new Intent("com.selnevan.ello.ALARM_HYSTERESIS_TIMER");
    static final PendingIntent hysteresisPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, hysteresisIntent, 0);

    static Intent registrationRetryIntent = new Intent(
            "com.selnevan.ello.ALARM_REGISTRATION_RETRY");
    private static final PendingIntent registrationRetryPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, registrationRetryIntent, 0);

    /**
     * Registration retry delay in milliseconds, starting at 5000. setRegRetryAlarm replaces it
     * with the doubled and jittered value each time it arms, so each retry builds on the previous
     * jittered delay. updateRegRetryInterval overwrites it directly.
     */
    public static long registrationRetryInterval = 5000;

    static Intent receivedRefreshIntent = new Intent(
            "com.selnevan.ello.ALARM_RECEIVED_REFRESH");
    private static final PendingIntent registerRefreshPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, receivedRefreshIntent, 0);

    static Intent socTimerIntent = new Intent("com.selnevan.ello.ALARM_SOC_TIMER");
    private static final PendingIntent socTimerPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, socTimerIntent, 0);

    static Intent wifiRpAckTimeoutIntent = new Intent(
            "com.selnevan.ello.WIFI_RP_ACK_TIMEOUT");
    private static final PendingIntent wifiRpAckPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, wifiRpAckTimeoutIntent, 0);

    static Intent subscribeRefreshIntent = new Intent(
            "com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH");
    private static final PendingIntent subscribeRefreshPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, subscribeRefreshIntent, 0);

    static Intent stackStopIntent = new Intent("com.selnevan.ello.ALARM_STACK_STOP");
    private static final PendingIntent stackStopPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, stackStopIntent, 0);

    static Intent ipsecDpdIntent = new Intent("com.selnevan.ello.ALARM_IPSEC_DPD");
    private static final PendingIntent ipsecDpdPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, ipsecDpdIntent, 0);

    static Intent qosUpdateMissedIntent = new Intent(
            "com.selnevan.ello.ALARM_QOS_UPDATE_MISSED");
    private static final PendingIntent qosUpdatePending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, qosUpdateMissedIntent, 0);

    static Intent callWaitingIntent = new Intent("com.selnevan.ello.CALL_WAITING_TIMER");
    private static final PendingIntent callWaitingPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, callWaitingIntent, 0);

    static Intent engineNotStartedIntent = new Intent(
            "com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
    private static final PendingIntent engineNotStartedPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, engineNotStartedIntent, 0);

    static Intent analyticsSummaryIntent = new Intent(
            "com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT");
    private static final PendingIntent analyticsPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, analyticsSummaryIntent, 0);

    static Intent versionValidityIntent = new Intent(
            "com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
    private static final PendingIntent versionValidityPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, versionValidityIntent, 0);

    private static Intent appRestartIntent = new Intent(
            "com.selnevan.ello.ALARM_APP_RESTART_TIMER");
    private static final PendingIntent appRestartPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, appRestartIntent, 0);

    static Intent newDayEventIntent = new Intent(
            "com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
    private static final PendingIntent newDayEventPending = PendingIntent.getBroadcast(
            AppContext.getContext(), 0, newDayEventIntent, 0);

    private MessageHandler messageHandler;
    private Messenger messenger;
    private Looper looper;

    /**
     * Returns the one shared handler and creates it on first use. Creating it does not start the
     * thread; start() does that.
     */
    public static TimerHandler getInstance() {
        if (null == instance) {
            instance = new TimerHandler();
        }
        return instance;
    }

    /**
     * Delegates to updateKeepAliveAlarm: a positive interval re-arms the keep-alive alarm that
     * many milliseconds from the current wall-clock time, and zero or a negative interval cancels
     * it.
     */
    public void updateKeepAliveInterval(int interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "updateKeepAliveInterval");
        updateKeepAliveAlarm(interval);
    }

    /**
     * The pong wait uses keepAliveMissedPending. An interval of 0 or less cancels it, which
     * stopAllTimersExceptConfigPull relies on.
     */
    public void updateKeepAlivePongInterval(int interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "updateKeepAlivePongInterval");
        setKeepAlivePongAlarm(interval);
    }

    /**
     * Sent as message 34 with the interval in arg1. If the service messenger is not yet known, the
     * message is dropped, start() is called again, and nothing is retried here.
     */
    public void updatePollInterval(int interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "updatePollInterval");
        sendMessage(34, interval, null);
    }

    /**
     * Always re-arms the register-refresh alarm at now + timeinMillis on the elapsed clock, with
     * no check for zero or negative values. A non-positive value therefore makes it due at once.
     */
    public void updateRegRefreshInterval(int interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "updateRegRefreshInterval");
        updateRegRefreshAlarm(interval);
    }

    /**
     * Only stores the new base delay. An armed retry alarm keeps its time, and the next
     * setRegRetryAlarm doubles this value. For example, 4000 becomes 8000, then jitter gives 6000
     * to 7999.
     */
    public void updateRegRetryInterval(int interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "updateRegRetryInterval");
        setRegRetryInterval(interval);
    }

    /**
     * Asks the service, through message 51, to drop its queued work. Like every IPC call, it is
     * lost if the service messenger is still null.
     */
    public void removePendingMessages() {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "removePendingMessages");
        sendMessage(51, 0, null);
    }

    /**
     * Message 32 carries the on/off choice as arg1 = 1 or 0, with no payload.
     */
    public void manageIPCPolling(boolean isIPCpoll) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageIPCPolling");
        if (isIPCpoll) {
            sendMessage(32, 1, null);
        } else {
            sendMessage(32, 0, null);
        }
    }

    /**
     * Cancels every alarm this class arms except the version-validity alarm, and cancels the
     * default-message-check alarm only when the argument is true. The SMS SOC, MMI and MMS cancels
     * all hit the same socTimerPending, and each clears RegistrationRules.socTimerRunning. The off
     * paths also clear SipService.regRetryScheduled, which lets the next retry arm again.
     */
    public void stopAllTimersExceptConfigPull(boolean defaultMsgCheckOnOff) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "stopAllTimersExceptConfigPull");
        if (defaultMsgCheckOnOff || !defaultMsgCheckOnOff) {
            Log2.debug("SmartChat:IxvoliaTimerHandler", "stopping all Timers except config");
            setAppRestartAlarm(false, 0L);
            setCallWaitingAlarm(false, 0L);
            setEngineOnLaunchAlarm(false, 0L);
            setHysteresisAlarm(false);
            setIpsecDpdAlarm(false, 0L);
            setKeepAliveAlarm(false, 0L);
            setMmiRoveoutAlarm(false, 0L);
            setMmsDownloadAlarm(false, 0L);
            setNewDayEventAlarm(false, 0L);
            setQosUpdateTimeoutAlarm(false, 0L);
            setRegisterRefreshAlarm(false, 0L);
            setRegRetryAlarm(false);
            setSmsSocAlarm(false, 0L);
            setStackStopAlarm(false, 0L);
            setSubscribeAlarm(false, 0L);
            setWifiRpAckAlarm(false, 0L);
            setAnalyticsAlarm(false, 0L);
            setKeepAlivePongAlarm(0); // setting keep alive pong to 0 will
                                      // remove the keepalive pong alarm
            manageIPCPolling(false);
            // When the argument is false, the default-message-check alarm and
            // RegistrationRules.handoutEnabled are left as they were.
            if (defaultMsgCheckOnOff) {
                setDefaultMessageCheckAlarm(false);
            }
        }

    }

    /**
     * RegistrationRules.handoutEnabled doubles as the running flag for this alarm. A set call
     * while it is true leaves the armed alarm alone, and both set paths return true. The delay is
     * IxvoliaTimerService.getKeepAliveDefault(), in milliseconds. Turning the alarm off always
     * cancels it and clears the flag, even if nothing was armed.
     */
    private boolean setDefaultMessageCheckAlarm(boolean defaultMsgCheckOnOff) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmDefaultMessagingCheckTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (defaultMsgCheckOnOff) {
            if (!RegistrationRules.handoutEnabled) {
                // The service's keep-alive default is used unchanged as a millisecond delay from
                // now on the elapsed clock.
                long interval = IxvoliaTimerService.getKeepAliveDefault();
                RegistrationRules.handoutEnabled = true;
                if (PhoneUtils.isMarshmallowOrHigher()) {
                    // When PhoneUtils.isMarshmallowOrHigher() is true,
                    // setExactAndAllowWhileIdle asks for an exact time that may also run in idle
                    // mode. The plain set branch may be batched and delivered late.
                    // ELAPSED_REALTIME alarms count time asleep but do not wake the device; they
                    // are delivered when it next wakes. Every setter below repeats this pattern.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + interval, defaultMessageCheckPending);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + interval, defaultMessageCheckPending);
                }
                Log2.debug("SmartChat:IxvoliaTimerHandler", "DefaultMessageCheckTimer set Interval=" + interval
                        + " milliseconds");
            }
            return true;

        } else {
            // alarm off
            alarmManager.cancel(defaultMessageCheckPending);
            RegistrationRules.handoutEnabled = false;
            Log2.debug("SmartChat:IxvoliaTimerHandler", "DefaultMessageCheckTimer stopped");
            return false;
        }
    }

    /**
     * One-shot alarm on the elapsed clock. It returns true whenever it arms and false whenever it
     * cancels, whether or not an alarm was pending.
     */
    private boolean setWifiRpAckAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmWiFiRPACKMessageTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, wifiRpAckPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, wifiRpAckPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "RPAck set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(wifiRpAckPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "RPAck Timer stopped");
            return false;
        }
    }

    /**
     * Here interval is an absolute RTC_WAKEUP trigger time in wall-clock milliseconds, not a
     * delay. The alarm then repeats every INTERVAL_DAY. If that time has already passed,
     * AlarmManager delivers it at once, and then daily from then on.
     */
    private boolean setAnalyticsAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmAnalyticsAlarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            // Schedule the alarm!
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, interval, AlarmManager.INTERVAL_DAY,
                    analyticsPending);
            // alarm on
            Log2.debug("SmartChat:IxvoliaTimerHandler", "AnalyticsAlarm set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(analyticsPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "AnalyticsAlarm Timer stopped");
            return false;
        }
    }

    /**
     * The delay comes from the NETWORK_SOC_TIMER config value in seconds, not from the interval
     * argument. It shares socTimerPending and socTotalTime with the MMI and MMS setters, so
     * whichever of them arms last sets the deadline.
     */
    private boolean setSmsSocAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmSmsSoctimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            int socTimer = SmartChatEngine.getInstance().getConfig()
                    .getInt("NETWORK_SOC_TIMER", NgnConfig.NETWORK_SOC_TIMER_DEFAULT);
            // Seconds to milliseconds: a configured 30 gives 30000. The multiply is done in int,
            // so a value above 2147483 seconds would wrap.
            socTimer = socTimer * 1000;
            if (RegistrationRules.socTimerRunning) {
                Log2.debug("SmartChat:IxvoliaTimerHandler", "SOC Timer Already started.");
                Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmSmsSoctimer socTotalTime: " + socTotalTime);
                // Time left on the shared deadline. It is negative once the deadline has passed
                // while the flag is still set, and then the alarm is always re-armed below.
                long timeDiffInMillis = socTotalTime - SystemClock.elapsedRealtime();
                Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmSmsSoctimer timeDiffInMillis: "
                        + timeDiffInMillis);
                // Strictly less: a request equal to the remaining time re-arms at now + socTimer
                // rather than keeping the current deadline.
                if (socTimer < timeDiffInMillis) {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "CONDITION: socTimer is smaller than remaining Soc time.Return");
                    return true;
                }
            }
            // The old shared alarm is cancelled before socTotalTime moves, so only the new
            // deadline stays armed.
            alarmManager.cancel(socTimerPending);
            socTotalTime = SystemClock.elapsedRealtime() + socTimer;
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        socTotalTime, socTimerPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, socTotalTime,
                        socTimerPending);
            }
            // The flag is set only after arming, so a later call on any of the three SOC setters
            // compares against this deadline.
            RegistrationRules.socTimerRunning = true;
            Log2.debug("SmartChat:IxvoliaTimerHandler", "SmsSoc set Interval with systemelapsedtime=" + socTotalTime
                    + " milliseconds");
            return true;
        } else {
            // Cancelling here also stops a SOC alarm armed by the MMI or MMS setters, because they
            // share the PendingIntent and the flag.
            alarmManager.cancel(socTimerPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "SmsSoc Timer stopped");
            RegistrationRules.socTimerRunning = false;
            return false;
        }
    }

    /**
     * Uses RTC_WAKEUP on wall-clock time, so the alarm wakes the device and is tied to
     * System.currentTimeMillis(). A later clock change shifts when it fires.
     */
    private boolean setQosUpdateTimeoutAlarm(boolean qosupdateTimeoutOnOff, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmQosUpdateTimeoutTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (qosupdateTimeoutOnOff) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System
                        .currentTimeMillis() + interval, qosUpdatePending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, qosUpdatePending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "QosUpdate set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(qosUpdatePending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "QosUpdate Timer stopped");
            return false;
        }
    }

    /**
     * One-shot alarm for subscribeRefreshPending on the elapsed clock. Arming it again replaces
     * the pending one, because it uses the same PendingIntent.
     */
    private boolean setSubscribeAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmSubscribeTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, subscribeRefreshPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, subscribeRefreshPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "SubscribeRefresh set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(subscribeRefreshPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "SubscribeRefresh Timer stopped");
            return false;
        }
    }

    /**
     * Shares registerRefreshPending with updateRegRefreshAlarm, so whichever of the two runs last
     * decides the refresh time.
     */
    private boolean setRegisterRefreshAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmRegisterRefreshTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, registerRefreshPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, registerRefreshPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "RegRefresh set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(registerRefreshPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "RegRefresh Timer stopped");
            return false;
        }
    }

    /**
     * Returns true for any set request, including one ignored because a retry is already
     * scheduled, and false for a stop.
     */
    public boolean manageRegRetryTimer(boolean isSet) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageRegRetryTimer");
        return setRegRetryAlarm(isSet);
    }

    /**
     * Passes through the RegistrationRules.handoutEnabled-guarded set or cancel.
     */
    public boolean manageDefaultMessagingCheckTimer(boolean isSet) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageDefaultMessagingCheckTimer");
        return setDefaultMessageCheckAlarm(isSet);
    }

    /**
     * The delay comes from config inside setHysteresisAlarm; callers only choose on or off.
     */
    public boolean manageHysteresisTimer(boolean isSet) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageHystersisTimer");
        return setHysteresisAlarm(isSet);
    }

    /**
     * For a set, the result reports whether message 40 was handed to the service messenger. A stop
     * always returns false, even when the message went out.
     */
    public boolean manageIPCHysteresisTimer(boolean isSet) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageIPCHystersisTimer");
        if (isSet) {
            return sendMessage(40, 1, null);
        } else {
            sendMessage(40, 0, null);
            return false;
        }
    }

    /**
     * Message 79. On start, obj is the time boxed as a Long; on stop, obj is an Integer 0 and arg1
     * is 0.
     */
    public void manageIPCEngineTimerOnLaunch(boolean startStop, long time) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageIPCEngineTimerOnLaunch");
        if (startStop) {
            sendMessage(79, 1, time);

        } else {
            sendMessage(79, 0, 0);
        }
    }

    /**
     * Keep-alive setting cancels any pending keep-alive alarm first and then arms RTC_WAKEUP at
     * now + interval.
     */
    public void manageKeepAlive(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageKeepAlive");
        setKeepAliveAlarm(isSet, interval);
    }

    /**
     * QoS timeout is armed on the wall clock with a wakeup, through setQosUpdateTimeoutAlarm.
     */
    public void manageQosUpdateTimeoutTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageQosUpdateTimeoutTimer");
        setQosUpdateTimeoutAlarm(isSet, interval);
    }

    /**
     * Returns true when the refresh alarm was armed and false when it was cancelled.
     */
    public boolean manageRegisterRefreshTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageRegisterRefreshTimer");
        return setRegisterRefreshAlarm(isSet, interval);
    }

    /**
     * The interval argument is passed along, but the SOC delay comes from config inside
     * setSmsSocAlarm.
     */
    public boolean manageSmsSocTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageSmsSoctimer");
        return setSmsSocAlarm(isSet, interval);
    }

    /**
     * When stackStopPending fires, message 11 may end up checking the SIP stack state.
     */
    public void manageStackStopTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageStackStopTimer");
        setStackStopAlarm(isSet, interval);
    }

    /**
     * Thin wrapper around setSubscribeAlarm.
     */
    public void manageSubscribeTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageSubscribeTimer");
        setSubscribeAlarm(isSet, interval);
    }

    /**
     * Unlike the other wrappers, this one does not log before delegating.
     */
    public void manageWifiRpAckMessageTimer(boolean isSet, long interval) {
        setWifiRpAckAlarm(isSet, interval);
    }

    /**
     * Can be called many times. Only the first call, while looper is null, creates the
     * HandlerThread, its handler and the Messenger. Every call sends a start request carrying that
     * Messenger. sendMessage calls this whenever serviceMessenger is null, so the service may get
     * repeated start intents before its reply in message 2 arrives.
     */
    public void start() {
        Log2.info("SmartChat:IxvoliaTimerHandler", "start");
        // The looper check stops a second thread from being made. Later calls reuse the same
        // messenger, so the service always replies to one handler.
        if (null == looper) {
            HandlerThread handlerThread = new HandlerThread("SmartChat:IxvoliaTimerHandler",
                    Thread.MAX_PRIORITY);
            handlerThread.start();
            // getLooper() waits until the new thread has prepared its looper, so the handler below
            // can be bound safely.
            looper = handlerThread.getLooper();

            messageHandler = new MessageHandler(looper);
            messenger = new Messenger(messageHandler);
        }

        Context context = AppContext.getContext();
        Intent ixvoliaTimerService = new Intent(IxvoliaTimerService.startServiceAction, null, context,
                IxvoliaTimerService.class);
        // Messenger is Parcelable, so it travels in the start intent. This is how the service
        // learns where to send alarm-expiry and RSSI messages.
        ixvoliaTimerService.putExtra("EXTRA_MESSENGER", messenger);
        AppContext.getContext().startService(ixvoliaTimerService);
        Log2.debug("SmartChat:IxvoliaTimerHandler", "IxvoliaTimerService starting");
    }

    /**
     * Messages are not queued while serviceMessenger is null. The call starts the service and
     * returns false, so the caller has to send again later. Each such call runs start() again,
     * which reuses the handler thread and sends another start request. In a message, what selects the
     * command, arg1 carries the on/off flag or value, and obj carries any extra payload. A
     * RemoteException from the send is logged and reported as false.
     */
    private boolean sendMessage(int what, int arg1, Object obj) {
        if (null == serviceMessenger) {
            getInstance().start();
            return false;
        }
        // Message.obtain() takes a Message from the system pool. After send(), the Message is not
        // touched again here.
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        try {
            serviceMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Log2.debug("SmartChat:IxvoliaTimerHandler", "Couldnt send message to WifiMonitorService" + e);
            return false;
        }
    }

    /**
     * Wrapper for the IPsec DPD alarm; the result of the setter is discarded.
     */
    public void manageIpsecDPDTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageIpsecDPDTimer");
        setIpsecDpdAlarm(isSet, interval);
    }

    /**
     * One-shot elapsed-clock alarm on ipsecDpdPending. Arming again replaces a pending one.
     */
    private boolean setIpsecDpdAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmIpsecDPDTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, ipsecDpdPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, ipsecDpdPending);
            }

            Log2.debug("SmartChat:IxvoliaTimerHandler", "IpsecDpd set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(ipsecDpdPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "IpsecDpd Timer stopped");
            return false;
        }
    }

    /**
     * Arms stackStopPending relative to elapsedRealtime. Message 11 in MessageHandler is where the
     * stack state is checked and the app may be killed.
     */
    private boolean setStackStopAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmStackStopTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, stackStopPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, stackStopPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "StackStop set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(stackStopPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "StackStop Timer stopped");
            return false;
        }
    }

    /**
     * Differs from updateKeepAliveAlarm: it cancels first, and it decides on the boolean rather
     * than on the sign of interval. Both arm the same keepAlivePending on RTC_WAKEUP.
     */
    private boolean setKeepAliveAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmKeepAliveTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            alarmManager.cancel(keepAlivePending);
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System
                        .currentTimeMillis() + interval, keepAlivePending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, keepAlivePending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "KeepAlive set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(keepAlivePending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "KeepAlive Timer stopped");
            return false;
        }
    }

    /**
     * Writes the public static base directly. A value of 0 stays 0 after doubling and jitter, so
     * the next retry alarm would be due at once.
     */
    private void setRegRetryInterval(int time) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "UpdateAlarmRegRetryInterval");
        registrationRetryInterval = time;
    }

    /**
     * SipService.regRetryScheduled guards re-entry. A set call while it is true changes neither
     * the alarm nor the interval, and only the off path or outside code clears it. Example from
     * 5000: doubled to 10000, jittered to 7500 to 9999, say 8000. The next arm doubles that to
     * 16000 and jitters to 12000 to 15999. At the 300000 cap, the jittered range is 225000 to
     * 299999.
     */
    private boolean setRegRetryAlarm(boolean isSet) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmRegRetryTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (!SipService.regRetryScheduled) {
                // double the interval (capped at 300000 ms), then pick a random value between 75% and 100% of it
                registrationRetryInterval = Math.min(registrationRetryInterval << 1, 300000);
                // Set before the alarm is armed, so a repeated call during this path sees it as
                // already scheduled.
                SipService.regRetryScheduled = true;

                // The random part is Math.random() times floor(0.25 × interval), truncated to
                // long. The result lies from 75% of the interval up to just under 100%. For 10000,
                // that is 7500 + 0..2499. The jittered value replaces the stored base.
                registrationRetryInterval = (long)(0.75 * registrationRetryInterval) + (long)(Math.random() * ((long)(0.25 * registrationRetryInterval)));
                Log2.info("SmartChat:IxvoliaTimerHandler", "manageAlarmRegRetryTimer random(interval)" + registrationRetryInterval);
                if (PhoneUtils.isMarshmallowOrHigher()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + registrationRetryInterval, registrationRetryPending);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + registrationRetryInterval, registrationRetryPending);
                }
                Log2.debug("SmartChat:IxvoliaTimerHandler", "RegRetry set Interval=" + registrationRetryInterval + " milliseconds");
            }
            return true;
        } else {
            // alarm off
            alarmManager.cancel(registrationRetryPending);
            // Clearing the flag is what lets the next set call double and arm again.
            SipService.regRetryScheduled = false;
            Log2.debug("SmartChat:IxvoliaTimerHandler", "RegRetry Timer stopped");
            return false;
        }
    }

    /**
     * Reads configAcs_NETWORK_HYSTERESIS_TIMER in seconds each time it arms. A config change
     * therefore takes effect on the next set, not on an alarm already pending.
     */
    private boolean setHysteresisAlarm(boolean isSet) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmHysteresisTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            int timeIntervalInMillis = SmartChatEngine.getInstance().getConfig()
                    .getInt("configAcs_NETWORK_HYSTERESIS_TIMER",
                            NgnConfig.NETWORK_HYSTERESIS_TIMER_DEFAULT);
            // Seconds to milliseconds: 10 becomes 10000, then it is added to elapsedRealtime.
            timeIntervalInMillis = timeIntervalInMillis * 1000;
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + timeIntervalInMillis, hysteresisPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + timeIntervalInMillis, hysteresisPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "Hysteresis set Interval=" + timeIntervalInMillis
                    + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(hysteresisPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "Hysteresis Timer stopped");
            return false;
        }
    }

    /**
     * Keep-alive pong wait on keepAliveMissedPending, armed on the wall clock with a wakeup. The
     * sign of the interval chooses between arming and cancelling.
     */
    private boolean setKeepAlivePongAlarm(int interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmKeepAlivePongTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (interval > 0) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System
                        .currentTimeMillis() + interval, keepAliveMissedPending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, keepAliveMissedPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "KeepAlivePong set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // Remove alarm
            alarmManager.cancel(keepAliveMissedPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "KeepAlivePong Timer stopped");
            return false;
        }

    }

    /**
     * The explicit cancel comes before re-arming. Any value, including zero, arms
     * registerRefreshPending at now + timeinMillis.
     */
    private void updateRegRefreshAlarm(int timeinMillis) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "UpdateAlarmRegisterRefreshTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(registerRefreshPending);
        if (PhoneUtils.isMarshmallowOrHigher()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + timeinMillis, registerRefreshPending);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + timeinMillis, registerRefreshPending);
        }
        Log2.debug("SmartChat:IxvoliaTimerHandler", "RegRefresh set Interval=" + timeinMillis + " milliseconds");
    }

    /**
     * Does not cancel before arming. That is enough because arming the same keepAlivePending
     * replaces its pending alarm.
     */
    private boolean updateKeepAliveAlarm(int interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "updateAlarmKeepAliveTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (interval > 0) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System
                        .currentTimeMillis() + interval, keepAlivePending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, keepAlivePending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "KeepAlive set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(keepAlivePending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "KeepAlive Timer stopped");
            return false;
        }
    }

    /**
     * Interval is passed through as the absolute first trigger time of the daily analytics alarm.
     */
    public void manageAnalyticsAlarm(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAnalyticsAlarm");
        setAnalyticsAlarm(isSet, interval);
    }

    /**
     * The jitter is applied before the on/off choice, so a stop request also computes a random
     * value, which is then ignored.
     */
    public void manageActivationVersionValidityTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageActivationVersionValidityTimer");
        // add jitter: a random value between 75% and 100% of the interval
        long tempInterval = interval;
        tempInterval = (long) (0.75 * tempInterval)
                + (long) (Math.random() * ((long) (0.25 * tempInterval)));

        // Example: interval 86400000 gives 64800000 plus a random 0 to 21599999.
        Log2.info("SmartChat:IxvoliaTimerHandler", "manageActivationVersionValidityTimer random(interval)"
                + tempInterval);
        setVersionValidityAlarm(isSet, tempInterval);
    }

    /**
     * Cancels first, then arms versionValidityPending on the elapsed clock. This alarm is not
     * cancelled by stopAllTimersExceptConfigPull.
     */
    private boolean setVersionValidityAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmActivationVersionValidityTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            alarmManager.cancel(versionValidityPending);
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, versionValidityPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, versionValidityPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "VersionValidity set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(versionValidityPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "VersionValidity - Timer stopped");
            return false;
        }
    }

    /**
     * One-shot appRestartPending on the elapsed clock, so time spent asleep counts towards the
     * delay.
     */
    private boolean setAppRestartAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmAppRestartTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, appRestartPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, appRestartPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "AppRestart set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(appRestartPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "AppRestart Timer stopped");
            return false;
        }
    }

    /**
     * Call-waiting timer on RTC_WAKEUP wall-clock time, so it wakes the device when due.
     */
    private boolean setCallWaitingAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmCWTimer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System
                        .currentTimeMillis() + interval, callWaitingPending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, callWaitingPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "CallWaiting set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(callWaitingPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "CallWaiting Timer stopped");
            return false;
        }
    }

    /**
     * The boolean result of the setter is dropped.
     */
    public void manageCWTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageCWTimer");
        setCallWaitingAlarm(isSet, interval);

    }

    /**
     * Delegates straight to setAppRestartAlarm with the caller's delay.
     */
    public void manageAppRestartTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAppRestartTimer");
        setAppRestartAlarm(isSet, interval);

    }

    /**
     * Arms engineNotStartedPending, whose action string is the same one message 15 broadcasts.
     */
    private boolean setEngineOnLaunchAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageAlarmEngineTimerOnLaunch");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, engineNotStartedPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, engineNotStartedPending);
            }
            Log2.debug("SmartChat:IxvoliaTimerHandler", "EngineTimerOnLaunch set Interval=" + interval + " milliseconds");
            return true;
        } else {
            // alarm off
            alarmManager.cancel(engineNotStartedPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler", "EngineTimerOnLaunch Timer stopped");
            return false;
        }
    }

    public void manageEngineTimerOnLaunch(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler", "manageEngineTimerOnLaunch");
        setEngineOnLaunchAlarm(isSet, interval);
    }

    /**
     * The interval argument is passed along, but the delay actually comes from config inside
     * setMmiRoveoutAlarm.
     */
    public boolean manageMmiRoveoutTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler",
                "manageMmiRoveoutTimer");
        return setMmiRoveoutAlarm(isSet, interval);
    }

    /**
     * Reads configAcs_MMICOMMAND_ROVEOUT_TIME in seconds. It then applies the same
     * keep-later-deadline rule as setSmsSocAlarm on the shared socTimerPending and socTotalTime,
     * so its expiry is the same broadcast as the SOC timer. Example: 60 configured and 30000 ms
     * left gives mmiTimer 60000, which is not less, so it re-arms at now + 60000.
     */
    private boolean setMmiRoveoutAlarm(boolean isSet,
            long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler",
                "manageAlarmMmiRoveoutTimer");
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            int mmiTimer = SmartChatEngine.getInstance().getConfig()
                    .getInt("configAcs_MMICOMMAND_ROVEOUT_TIME",
                            NgnConfig.DEFAULT_MMICOMMAND_ROVEOUT_TIME);
            mmiTimer = mmiTimer * 1000;
            Log2.debug("SmartChat:IxvoliaTimerHandler",
                    "manageAlarmMmiRoveoutTimer mmiTimer : " + mmiTimer);
            if (RegistrationRules.socTimerRunning) {
                Log2.debug("SmartChat:IxvoliaTimerHandler", "SOC Timer Already started.");
                Log2.debug("SmartChat:IxvoliaTimerHandler",
                        "manageAlarmMmiRoveoutTimer socTotalTime: " + socTotalTime);
                long timeDiffInMillis = socTotalTime
                        - SystemClock.elapsedRealtime();
                Log2.debug("SmartChat:IxvoliaTimerHandler",
                        "manageAlarmMmiRoveoutTimer timeDiffInMillis: "
                                + timeDiffInMillis);
                if (mmiTimer < timeDiffInMillis) {
                    Log2.debug("SmartChat:IxvoliaTimerHandler",
                            "CONDITION: mmiTimer is smaller than remaining Soc time.Return");
                    return true;
                }
            }
            alarmManager.cancel(socTimerPending);
            socTotalTime = SystemClock.elapsedRealtime() + mmiTimer;
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME, socTotalTime,
                        socTimerPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        socTotalTime, socTimerPending);
            }
            RegistrationRules.socTimerRunning = true;
            Log2.debug(
                    "SmartChat:IxvoliaTimerHandler",
                    "MmiRoveout set Interval with systemelapsedtime="
                            + socTotalTime + " milliseconds");
            return true;
        } else {
            alarmManager.cancel(socTimerPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler",
                    "mMmiRoveout Timer stopped");
            // Clears the shared running flag, so the next SMS, MMI or MMS set arms without
            // comparing deadlines.
            RegistrationRules.socTimerRunning = false;
            return false;
        }
    }

    public boolean manageMmsDownloadTimer(boolean isSet, long interval) {
        Log2.debug("SmartChat:IxvoliaTimerHandler",
                "manageMmsDownloadTimer");
        return setMmsDownloadAlarm(isSet, interval);
    }

    /**
     * Reads the same NETWORK_SOC_TIMER key as setSmsSocAlarm, and uses the same shared alarm,
     * deadline and flag. The two therefore behave the same apart from their log text.
     */
    private boolean setMmsDownloadAlarm(boolean isSet,
            long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler",
                "manageAlarmMmsDownloadTimer");
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            int mmsTimer = SmartChatEngine.getInstance().getConfig()
                    .getInt("NETWORK_SOC_TIMER",
                            NgnConfig.NETWORK_SOC_TIMER_DEFAULT);
            mmsTimer = mmsTimer * 1000;
            Log2.debug("SmartChat:IxvoliaTimerHandler",
                    "manageAlarmMmsDownloadTimer mmsTimer : " + mmsTimer);
            if (RegistrationRules.socTimerRunning) {
                Log2.debug("SmartChat:IxvoliaTimerHandler", "SOC Timer Already started.");
                Log2.debug("SmartChat:IxvoliaTimerHandler",
                        "manageAlarmMmsDownloadTimer socTotalTime: " + socTotalTime);
                long timeDiffInMillis = socTotalTime
                        - SystemClock.elapsedRealtime();
                Log2.debug("SmartChat:IxvoliaTimerHandler",
                        "manageAlarmMmsDownloadTimer timeDiffInMillis: "
                                + timeDiffInMillis);
                if (mmsTimer < timeDiffInMillis) {
                    Log2.debug("SmartChat:IxvoliaTimerHandler",
                            "CONDITION: mmsTimer is smaller than remaining Soc time.Return");
                    return true;
                }
            }
            alarmManager.cancel(socTimerPending);
            socTotalTime = SystemClock.elapsedRealtime() + mmsTimer;
            if (PhoneUtils.isMarshmallowOrHigher()) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME, socTotalTime,
                        socTimerPending);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        socTotalTime, socTimerPending);
            }
            RegistrationRules.socTimerRunning = true;
            Log2.debug(
                    "SmartChat:IxvoliaTimerHandler",
                    "MmsDownload set Interval with systemelapsedtime="
                            + socTotalTime + " milliseconds");
            return true;
        } else {
            alarmManager.cancel(socTimerPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler",
                    "MmsDownload Timer stopped");
            RegistrationRules.socTimerRunning = false;
            return false;
        }
    }

    /**
     * Interval is the absolute wall-clock time of the first delivery. The alarm then repeats every
     * INTERVAL_DAY with a wakeup, until it is cancelled.
     */
    private boolean setNewDayEventAlarm(boolean isSet, long interval) {
        Context context = AppContext.getContext();
        Log2.debug("SmartChat:IxvoliaTimerHandler",
                "manageAlarmNewDayEventAlarm");
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (isSet) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, interval,
                    AlarmManager.INTERVAL_DAY, newDayEventPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler",
                    "AlarmNewDayEventAlarm set Interval=" + interval
                            + " miiliseconds");
             return true;
        } else {
            // alarm off
            alarmManager.cancel(newDayEventPending);
            Log2.debug("SmartChat:IxvoliaTimerHandler",
                    "AlarmNewDayEventAlarm Timer stopped");
            return false;
        }
    }

    /**
     * Runs on the looper created in start(), so all incoming service messages are handled one at a
     * time on that thread. This is the reply half of the link to the service.
     */
    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage() what=" + msg.what);

            // There is no default branch: message numbers not listed below are logged at the top
            // and otherwise ignored.
            switch (msg.what) {
                case 1: {
                  // RSSI update from the timer service
                  Log2.debug("SmartChat:IxvoliaTimerHandler","handleMessage() rssi= " + (String) msg.obj);
                  // obj must be the decimal text of an int; parseInt throws NumberFormatException
                  // otherwise. The value -202 goes to updateAvgRSSIOnCellularData instead of
                  // onRssiChanged.
                  int rssi = 0;
                  String message = msg.obj.toString();
                  Log2.debug("SmartChat:IxvoliaTimerHandler","handleMessage() rssi= " + message);
                  if (message != null) {
                    rssi = Integer.parseInt(message);
                    if (rssi == -202) {
                      RegistrationRules.updateAvgRSSIOnCellularData(rssi);
                    } else {
                      RegistrationRules.onRssiChanged(rssi);
                    }
                  }
                } break;

                case 2: {
                    // messenger of the timer service
                    serviceMessenger = (Messenger) msg.obj;
                    // From here on, sendMessage delivers instead of calling start().
                    break;
                }
                // These expiry cases log obj through a String cast. For them, obj must be a String
                // or null, or the cast throws before the handler call.
                case 3: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    SipService.AlarmHandler.handleKeepAliveAlarmExpiry();
                    break;
                }
                case 4: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    SipService.AlarmHandler.handleKeepAliveTimeoutExpiry();
                    break;
                }
                case 5: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    RegistrationRules.handleHysteresisTimerExpiry();
                    break;
                }
                case 6: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    SipService.AlarmHandler.handleRegRetryAlarmExpiry();
                    break;
                }
                case 7: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    SipService.AlarmHandler.handleRefreshAlarmExpiry();
                    break;
                }
                case 8: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    RegistrationRules.onSocTimerExpiry();
                    break;
                }
                case 9: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    ResendHandler.getInstance().resendWifiMessages();
                    break;
                }
                case 10: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    SipService.AlarmHandler.handleSubscribeAlarmExpiry();
                    break;
                }
                // The SIP stack is taken from the engine's services. A null stack is only logged.
                case 11: {
                  Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                  // Kill the app if sipStack is hung
                  NgnSipStack sipStack = SmartChatEngine.getInstance().getServices().getSipStack() ;
                  if (sipStack != null) {
                    NgnSipStack.StackState state = sipStack.getState();
                    Log2.info("SmartChat:IxvoliaTimerHandler", "INTENT_ALARM_STACK_STOP  Stack State = "+ state);
                    Log2.info("SmartChat:IxvoliaTimerHandler", "INTENT_ALARM_STACK_STOP  IPSEC State = "+ sipStack.getTunnelState());
                    // The app is killed if, at the moment this expiry is handled, the stack is
                    // starting or stopping, or the tunnel is closing or ongoing. Any other state
                    // lets the expiry pass.
                    if(state == NgnSipStack.StackState.STOPPING || state == NgnSipStack.StackState.STARTING
                        || sipStack.getTunnelState() == NgnSipStack.TunnelState.TUNNEL_CLOSING || sipStack.getTunnelState() == NgnSipStack.TunnelState.TUNNEL_ONGOING){
                      Log2.error("SmartChat:IxvoliaTimerHandler", "!-- SIP STACK IS HUNG - KILING THE APP --!");
                      // killApp is given the application context and true. What it does beyond
                      // that depends on the registered appInterface.
                      AppLibBridge.appInterface.killApp(AppContext.getContext(), true);
                    }
                  } else {
                    Log2.info("SmartChat:IxvoliaTimerHandler", "INTENT_ALARM_STACK_STOP  SipStack is stopped");
                  }
                  break;
                }
                case 12: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    SipService.AlarmHandler.handleDPDAlarmExpiry();
                    break;
                }
                case 13: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    Log2.info("SmartChat:IxvoliaTimerHandler", "INTENT_ALARM_QOS_UPDATE_MISSED");
                    SipService.AlarmHandler.handleQosUpdateTimeoutExpiry();
                    break;
                }
                case 14: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    SipService.AlarmHandler.handleCWTimerExpiry();
                    break;
                }
                case 15: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    // Broadcasts the same action string as engineNotStartedIntent, adding the
                    // extra started=false.
                    Intent intent = new Intent("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED");
                    intent.putExtra("started", false);
                    AppContext.getContext().sendBroadcast(intent);
                    break;
                }
                case 16: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    AnalyticsReporter.submitSummary();
                    break;
                }
                // The validity flag is set before the pull is triggered, so
                // triggerConfigPullDefault already sees it as true.
                case 17: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    ConfigPullManager.getInstance().setVersionValidityFlag(true);
                    ConfigPullManager.getInstance().triggerConfigPullDefault();
                    break;
                }
                case 18: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    // start the engine if it is not running
                    if (!SmartChatEngine.getInstance().isEngineRunning()) {
                        Log2.debug("SmartChat:IxvoliaTimerHandler", "Engine not started, start the Engine");
                        SmartChatEngine.getInstance().startEngine();
                    }
                    break;
                }
                case 19: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    // Re-sends the new-day analytics action with no extras. This is the same
                    // action string newDayEventPending uses.
                    Intent intent = new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
                    AppContext.getContext().sendBroadcast(intent);
                    break;
                }
                case 20: {
                    Log2.debug("SmartChat:IxvoliaTimerHandler", "handleMessage case is "+ (String) msg.obj);
                    // Hands off to RegistrationRules.handlePeriodicCheck with no arguments.
                    RegistrationRules.handlePeriodicCheck();
                    break;
                }

            }
        }
    }

}
