/*
 * Runs a sticky, bindable Android service that hosts a set of timers on a background handler
 * thread and reports each expiry to a Messenger handed in by the component that started it.
 * onStartCommand with the start action stores that Messenger and calls startWifiMonitor.
 * startWifiMonitor creates the handler thread and, when a hidden Wi-Fi messenger can be reached
 * through reflection, connects an async channel to it; it then sends a Messenger for the handler
 * back to the caller. Clients drive each timer by sending enable, start and update codes through
 * that Messenger. Each timer keeps an on flag and an interval in this object, and its expiry is
 * turned into a numbered event by sendTimerMessage. Static fields, guarded by lock during setup
 * and teardown, hold the channel, latch, reference count and handler thread, and a screen receiver
 * restarts the service with a screen-state extra.
 */
package com.selnevan.ello.rssi.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;

import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.compat.async.AsyncChannelHelper;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.call.AvSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * The Class IxvoliaTimerService.
 */
public class IxvoliaTimerService extends Service {

    
    /** The service intent action. */
    public static final String startServiceAction
            = IxvoliaTimerService.class.getCanonicalName() + ".ACTION_START_SERVICE";

    // AsyncChannel protocol codes.
    private static final int CMD_CHANNEL_HALF_CONNECTED = 69632;
    /**
     * The channel codes arrive on the same handler as the timer commands below. handleMessage
     * compares msg.what against all of them in one switch, so every value here must stay distinct
     * from the codes 32 to 95 and from the static RSSI codes.
     */
    private static final int CMD_CHANNEL_FULLY_CONNECTED = 69634;
    private static final int CMD_CHANNEL_DISCONNECTED = 69636;
    /**
     * A half-connect reply counts as successful only when its arg1 equals this value. Any other
     * arg1 takes the failure path, which drops the channel reference.
     */
    private static final int STATUS_SUCCESSFUL = 0;

    // Codes of the messages handled by the wifi handler.
    private static final int CMD_ENABLE_IPC_POLLING = 32;
    /**
     * Most timers use three codes: an enable command whose arg1 of 1 switches the timer on, a
     * start message the handler queues to itself, and an expiry message posted with a delay.
     * Polling, keep-alive and the default-message check instead reschedule their own expiry so
     * that they repeat.
     */
    private static final int MSG_IPC_POLLING_TIMER_EXPIRED = 33;
    private static final int MSG_UPDATE_POLLING_PERIOD = 34;
    private static final int CMD_ENABLE_IPC_KEEP_ALIVE = 35;
    private static final int MSG_KEEP_ALIVE = 36;
    private static final int MSG_UPDATE_KEEP_ALIVE_PERIOD = 37;
    private static final int CMD_RECEIVED_KEEP_ALIVE_PONG = 38;
    private static final int MSG_KEEP_ALIVE_PONG = 39;
    private static final int CMD_ENABLE_IPC_HYSTERSIS = 40;
    private static final int MSG_START_HYSTERSIS_TIMER = 41;
    private static final int MSG_HYSTERSIS_TIMER_EXPIRED = 42;
    private static final int CMD_ENABLE_IPC_REG_RETRY = 43;
    private static final int MSG_START_REG_RETRY_TIMER = 44;
    private static final int MSG_REG_RETRY_TIMER_EXPIRED = 45;
    private static final int MSG_UPDATE_IPC_REG_RETRY = 46;
    private static final int CMD_ENABLE_IPC_REGISTER_REFRESH = 47;
    private static final int MSG_START_IPC_REGISTER_REFRESH = 48;
    private static final int MSG_REGISTER_REFRESH_EXPIRED = 49;
    private static final int MSG_UPDATE_IPC_REGISTER_REFRESH = 50;
    private static final int MSG_TERMINATE_APP = 51;
    private static final int MSG_ENABLE_IPC_MMI_ROVEOUT_TIMER = 52;
    private static final int MSG_START_IPC_MMI_ROVEOUT_TIMER = 53;
    private static final int MSG_MMI_ROVEOUT_TIMER_EXPIRED = 54;
    private static final int MSG_ENABLE_IPC_MMS_DOWNLOAD_TIMER = 55;
    private static final int MSG_START_IPC_MMS_DOWNLAOD_TIMER = 56;
    private static final int MSG_MMS_DOWNLOAD_TIMER_EXPIRED = 57;
    private static final int MSG_ENABLE_IPC_SMS_SOC_TIMER = 58;
    private static final int MSG_START_IPC_SMS_SOC_TIMER = 59;
    private static final int MSG_SMS_SOC_TIMER_EXPIRED = 60;
    private static final int MSG_ENABLE_IPC_RP_ACK_MESSAGE_TIMER = 61;
    private static final int MSG_START_SMS_RP_ACK_MESSAGE_TIMER = 62;
    private static final int MSG_RP_ACK_MESSAGE_TIMER_EXPIRED = 63;
    private static final int MSG_ENABLE_IPC_SUBSCRIBE_TIMER = 64;
    private static final int MSG_START_SUBSCRIBE_TIMER = 65;
    private static final int MSG_SUBSCRIBE_TIMER_EXPIRED = 66;
    private static final int MSG_ENABLE_IPC_STACK_STOP_TIMER = 67;
    private static final int MSG_START_STACK_STOP_TIMER = 68;
    private static final int MSG_STACK_STOP_TIMER_EXPIRED = 69;
    private static final int MSG_ENABLE_IPC_IPSEC_DPD_TIMER = 70;
    private static final int MSG_START_IPSEC_DPD_TIMER = 71;
    private static final int MSG_IPSEC_DPD_TIMER_EXPIRED = 72;
    private static final int MSG_ENABLE_IPC_QOS_UPDATE_TIMEOUT_TIMER = 73;
    private static final int MSG_START_QOS_UPDATE_TIMEOUT_TIMER = 74;
    private static final int MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED = 75;
    private static final int CMD_ENABLE_IPC_CW_TIMER = 76;
    private static final int MSG_START_CW_TIMER = 77;
    private static final int MSG_CW_TIMER_EXPIRED = 78;
    private static final int MSG_ENABLE_IPC_ENGINE_TIMER_ON_LAUNCH = 79;
    private static final int MSG_START_ENGINE_TIMER_ON_LAUNCH = 80;
    private static final int MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED = 81;
    private static final int MSG_ENABLE_IPC_ANALYTICS_ALRAM = 82;
    private static final int MSG_START_ANALYTICS_ALRAM = 83;
    private static final int MSG_ANALYTICS_ALRAM_EXPIRED = 84;
    private static final int MSG_ENABLE_IPC_ACTIVATION_VERSION_VALIDITY_TIMER = 85;
    private static final int MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER = 86;
    private static final int MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED = 87;
    private static final int MSG_ENABLE_IPC_APP_RESTART_TIMER = 88;
    private static final int MSG_START_APP_RESTART_TIMER = 89;
    private static final int MSG_APP_RESTART_TIMER_EXPIRED = 90;
    private static final int MSG_ENABLE_IPC_NEW_DAY_EVENT_ALRAM = 91;
    private static final int MSG_START_NEW_DAY_EVENT_ALRAM = 92;
    private static final int MSG_NEW_DAY_EVENT_ALRAM_EXPIRED = 93;
    private static final int MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER = 94;
    private static final int MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED = 95;

    // Codes of the messages sent to the main messenger.
    private static final int MSG_DISPLAY = 1;
    /**
     * Sent once from startWifiMonitor with a Messenger wrapping the handler as obj. The receiver
     * uses that Messenger to post the enable, start and update codes defined above.
     */
    private static final int MSG_WIFI_MONITOR_SERVICE_MESSENGER = 2;
    /**
     * The main messenger's receiver tells events apart by these what values. Each expiry name
     * accepted by sendTimerMessage maps to exactly one of them, and any other text goes out under
     * MSG_DISPLAY.
     */
    private static final int MSG_TIMER_KEEP_ALIVE_EXPIRED = 3;
    private static final int MSG_TIMER_KEEP_ALIVE_PONG_MISSED = 4;
    private static final int MSG_TIMER_HYSTERSIS_EXPIRED = 5;
    private static final int MSG_TIMER_REG_RETRY_EXPIRED = 6;
    private static final int MSG_TIMER_REGISTER_REFRESH_EXPIRED = 7;
    private static final int MSG_TIMER_SOC_EXPIRED = 8;
    private static final int MSG_TIMER_RP_ACK_EXPIRED = 9;
    private static final int MSG_TIMER_SEND_SUBSCRIBE_EXPIRED = 10;
    private static final int MSG_TIMER_STACK_STOP_EXPIRED = 11;
    private static final int MSG_TIMER_IPSEC_DPD_EXPIRED = 12;
    private static final int MSG_TIMER_QOS_UPDATE_TIMEOUT_EXPIRED = 13;
    private static final int MSG_TIMER_CW_TIMER_EXPIRED = 14;
    private static final int MSG_TIMER_ENGINE_ON_LAUNCH_EXPIRED = 15;
    private static final int MSG_TIMER_ANALYTICS_ALARM_EXPIRED = 16;
    private static final int MSG_TIMER_ACTIVATION_VERSION_VALIDITY_EXPIRED = 17;
    private static final int MSG_TIMER_APP_RESTART_EXPIRED = 18;
    private static final int MSG_TIMER_NEW_DAY_EVENT_EXPIRED = 19;
    private static final int MSG_TIMER_DEF_MSG_APP_CHK_EXPIRED = 20;

    /** The sAsync channel. */
    private static AsyncChannelHelper asyncChannel;
    
    /** The Constant sLOCK. */
    private static final Object lock = new Object();
    
    /** The s channel latch. */
    private static CountDownLatch channelLatch;
    
    /** The s ref count. */
    private static int refCount;
    
    /** The s wifi handler. */
    private static HandlerThread wifiHandlerThread;
    
    /** The s instance. */
    public static Context instance;
    
    /** The flag for knowing whether screen is on or off. */
    private static boolean screenOn = false;
    
    /** The poll rssi request on API 16. */
    private static int msgPollRssiLegacy = 135191;
    
    /** The msg fetched rssi. */
    private static int msgRssiFetched = 135192;
    
    /** The msg rssi fetch failed. */
    private static int msgRssiFetchFailed = 135193;
    
    /** The s poll rssi. */
    public static int msgPollRssi = 151572;
    
    /** The msg rssi report. */
    public static int msgRssiReport = 151573;
    
    /** The msg pkt count fetch failed. */
    public static int msgPktCountFetchFailed = 151574;
    
    /** The keep alive sent. */
    public static int keepAliveSent = 0;
    
    /** The current date. */
    private static Date currentDate = new Date();
    
    /** The timer format. */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    
    /** The power manager. */
    public static PowerManager powerManager;
    
    /**
     * Gets the power manager.
     *
     * @return the power manager
     */
    public static PowerManager getPowerManager() {
        // The manager is fetched through the static instance, so this needs a service object to
        // have been constructed first. Once cached, the same manager is returned on every later
        // call.
        if (powerManager == null) {
            powerManager = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    /**
     * Used to send the message to TimerHandler in the Application.
     */
    private Messenger mainMessenger;
    /**
     * The wifi handler.
     */
    private WifiHandler wifiHandler;
    /**
     * The display manager.
     */
    private DisplayManager displayManager;

    /**
     * The display manager getter.
     * 
     * @return the display manager
     */
    private DisplayManager getDisplayManager() {
        // Cached on first use. Within this class only isScreenOn2 asks for it, and only on API 20
        // and above.
        if (displayManager == null) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        }
        return displayManager;
    }

    /** The s wifi manager. */
    private WifiManager wifiManager = null;
    
    // api 17 support
    /** The wifi service messenger. */
    private Messenger wifiServiceMessenger = null;

    // api 16 support
    /** The m wifi state machine messenger. */
    private Messenger wifiStateMachineMessenger;

    /**
     * Instantiates a new ixvolia timer service.
     */
    public IxvoliaTimerService() {
        super();
        // Each new service object overwrites the static instance. getPowerManager and
        // startWifiMonitor therefore use whichever object was constructed last.
        IxvoliaTimerService.instance = this;
    }

    

    /**
     * The local binder class 
     * to be returned to bind the service in the activity.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * The local binder instance.
     * The OnBind() method will return this reference.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * Unregisters the screen receiver and releases the async channel.
     */
    @Override
    public void onDestroy() {
        // The receiver was registered in onCreate. The field is cleared afterwards so a repeated
        // call does not unregister it twice, which the platform rejects with an exception.
        Logger2.info("SmartChat:IxvoliaTimerService", "onDestroy()");
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        try {
            synchronized (lock) {
                // The refCount > 0 test keeps the count from going negative when the service is
                // destroyed without startWifiMonitor having run. When the count drops to zero and
                // a channel exists, the handler's CMD_CHANNEL_DISCONNECTED case is the one that
                // quits the looper; without a channel, the thread is quit directly here. Example
                // without a bound channel: two start intents raise the count to 2, and one destroy
                // lowers it to 1 while the thread keeps running.
                if (refCount > 0 && --refCount == 0) {
                    if (asyncChannel != null) {
                        asyncChannel.disconnect();
                    } else if (wifiHandlerThread != null) {
                        wifiHandlerThread.quit();
                    }
                }
            }
        } finally {
            // Placed in finally so the base class is notified even if disconnect or quit throws.
            super.onDestroy();
        }
    }

    /**
     * Returns the local binder.
     *
     * @see LocalBinder
     * @return the i binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder, which declares no methods of its own. Clients can
        // reach the timers only through the Messenger that startWifiMonitor sends out.
        Logger2.info("SmartChat:IxvoliaTimerService", "onBind()");
        return binder;
    }

    /**
     * Registers the screen receiver and reads the initial screen state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.info("SmartChat:IxvoliaTimerService", "onCreate()");
        // The receiver is registered before the screen state is read. A change that happens after
        // the read is therefore still delivered.
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, createScreenFilter());
        // Seeds the static flag. After this, ScreenStateReceiver keeps it current on every on or
        // off broadcast.
        screenOn = isScreenOn2();
        Logger2.info("SmartChat:IxvoliaTimerService", "mScreenOn " + screenOn);
    }

    /**
     * Called by the system every time a client starts the service by calling 
     * startService(Intent).
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // The system can pass a null intent when it restarts a START_STICKY service. That case
        // gets a non-empty placeholder action, so neither branch below runs for it.
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = "null intent";
        }
        Logger2.info("SmartChat:IxvoliaTimerService", "onStartCommand() "
                + "startId=" + startId + " flags=" + flags + " action=" + action);
        // An empty or null action marks the intent relayed by ScreenStateReceiver, which sets only
        // the screen_state extra. The local screenOn hides the static field of the same name, so
        // the field is not changed here. A false value, or a missing extra (which defaults to
        // false), calls AvSession.onPowerKeyPressed.
        if (TextUtils.isEmpty(action)) {
            //-- This will come from ScreenStateReceiver
            boolean screenOn = intent.getBooleanExtra("screen_state", false);
            Logger2.info("SmartChat:IxvoliaTimerService", "onStartCommand() "
                    + "screenOn == >" + screenOn);
            
            if(!screenOn) {
                AvSession.onPowerKeyPressed();
            }
        }
        // The monitor is set up only for the start action, and only while no channel exists, so
        // once a channel is bound, later start intents keep the first Messenger. If binding
        // failed, asyncChannel stays null. Each further start intent then stores its Messenger and
        // calls startWifiMonitor again, which only raises the reference count.
        if (startServiceAction.equals(action)) {
            if (asyncChannel == null) {
                // The Messenger must be stored before startWifiMonitor runs, because that method
                // sends the handler's Messenger through it. When it is null the handler still
                // starts, but sendTimerMessage has nowhere to deliver events.
                mainMessenger = (Messenger) intent.getParcelableExtra("EXTRA_MESSENGER");
                if (mainMessenger == null) {
                    Logger2.info("SmartChat:IxvoliaTimerService", "received null"
                            + " value for mMainActivityMessenger");
                }
                startWifiMonitor();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. Such a restart
        // can arrive with the null intent handled above.
        return START_STICKY;
    }

    /**
     * The receiver for screen on/off events.
     */
    private BroadcastReceiver screenReceiver = null;
    
    /**
     * The handler to handle the messages from Wifi.
     */
    private class WifiHandler extends Handler {
        /** The channel connected. */
        private boolean  channelConnected = false;

        /**
         * Instantiates a new wifi handler.
         *
         * @param looper the looper
         */
        public WifiHandler(Looper looper) {
            // Built on the HandlerThread's looper in startWifiMonitor, so every case below runs on
            // that one thread, one message at a time. That serial order is why an enable case can
            // queue a start before it sets the on flag or the interval: the start cannot run until
            // the case returns.
            super(looper);
        }

        /**
         * Clear pending messages.
         */
        public void  clearPendingMessages() {
            // Removes queued expiry messages so no timer fires after MSG_TERMINATE_APP, but leaves
            // every on flag and interval unchanged. Because enable cases queue a start only when
            // their flag was off, a timer still flagged on will ignore a later enable with arg1 1.
            // Start and update messages that are already queued are not removed.
            Logger2.debug("SmartChat:IxvoliaTimerService", "removePendingMessages() ,All Pending messages are removed");
            removeMessages(MSG_IPC_POLLING_TIMER_EXPIRED);
            removeMessages(MSG_KEEP_ALIVE_PONG);
            removeMessages(MSG_KEEP_ALIVE);
            removeMessages(MSG_HYSTERSIS_TIMER_EXPIRED);
            removeMessages(MSG_REG_RETRY_TIMER_EXPIRED);
            removeMessages(MSG_REGISTER_REFRESH_EXPIRED);
            removeMessages(MSG_MMI_ROVEOUT_TIMER_EXPIRED);
            removeMessages(MSG_MMS_DOWNLOAD_TIMER_EXPIRED);
            removeMessages(MSG_SMS_SOC_TIMER_EXPIRED);
            removeMessages(MSG_RP_ACK_MESSAGE_TIMER_EXPIRED);
            removeMessages(MSG_SUBSCRIBE_TIMER_EXPIRED);
            removeMessages(MSG_STACK_STOP_TIMER_EXPIRED);
            removeMessages(MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED);
            removeMessages(MSG_CW_TIMER_EXPIRED);
            removeMessages(MSG_IPSEC_DPD_TIMER_EXPIRED);
            removeMessages(MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED);
            removeMessages(MSG_ANALYTICS_ALRAM_EXPIRED);
            removeMessages(MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED);
            removeMessages(MSG_APP_RESTART_TIMER_EXPIRED);
            removeMessages(MSG_NEW_DAY_EVENT_ALRAM_EXPIRED);
            removeMessages(MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER);
            removeMessages(MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED);
        }

        /**
        * The Timer service expects the following objects 
        * to be posted by the activity.
        *
        * @param msg the msg
        */
        @Override
        public void handleMessage(final Message msg) {
            // Enable cases treat an arg1 of exactly 1 as on and anything else as off. Most of them
            // also unbox obj as a Number for the interval, so sending such a message with a null
            // or non-numeric obj throws on this thread.
            Logger2.debug("SmartChat:IxvoliaTimerService", "handleMessage() " + "what=" + msg.what);

            switch (msg.what) {
                // What 1 is accepted and ignored here, so it never reaches the default branch.
                case 1:
                    // nothing to do for this message
                    break;
                case CMD_CHANNEL_HALF_CONNECTED:
                    Logger2.debug("SmartChat:IxvoliaTimerService", "AsyncChannel.CMD_CHANNEL_HALF_CONNECTED");
                    // Success makes the channel usable for polling, keep-alive, register refresh
                    // and the default-message check, all of which test channelConnected. It also
                    // drops any poll tick already queued.
                    if (msg.arg1 == STATUS_SUCCESSFUL) {
                        channelConnected = true;
                        Logger2.debug("SmartChat:IxvoliaTimerService", "AsyncChannel.STATUS_SUCCESSFUL");
                        removeMessages(MSG_IPC_POLLING_TIMER_EXPIRED);

                    } else {
                        channelConnected = false;
                        Logger2.debug("SmartChat:IxvoliaTimerService", "Failed to set up channel connection");
                        // Remove reference to the connector channel
                        asyncChannel = null;
                    }
                    // Counted down on both success and failure. This releases startWifiMonitor,
                    // which waits on this latch while holding the lock.
                    channelLatch.countDown();
                    break;
                case CMD_CHANNEL_FULLY_CONNECTED:
                    Logger2.debug("SmartChat:IxvoliaTimerService", "AsyncChannel.CMD_CHANNEL_FULLY_CONNECTED");
                    break;
                case CMD_CHANNEL_DISCONNECTED:
                    Logger2.debug("SmartChat:IxvoliaTimerService", "AsyncChannel.CMD_CHANNEL_DISCONNECTED");
                    // Remove reference to the connector channel
                    asyncChannel = null;
                    // Quitting this looper ends the handler thread. Messages still queued,
                    // including pending timer expiries, are discarded rather than delivered.
                    channelConnected = false;
                    getLooper().quit();
                    break;

                // Going from off to on sends the first tick immediately, and that tick then
                // reschedules itself. Turning polling off only clears the flag: the tick already
                // queued runs once more, sees the flag off, and does not reschedule.
                case CMD_ENABLE_IPC_POLLING:
                    if (msg.arg1 == 1 && mIpcPollingOn == false) {
                        sendEmptyMessage(MSG_IPC_POLLING_TIMER_EXPIRED);
                    }
                    mIpcPollingOn = (msg.arg1 == 1 ? true : false);
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_POLLING received mIpcPollingOn = "
                            + mIpcPollingOn);
                    break;

                // The new period applies from the next reschedule; a tick already queued keeps its
                // old delay. An update that arrives while polling is off is dropped, and the next
                // enable starts again with the last period that was stored.
                case MSG_UPDATE_POLLING_PERIOD:
                    if (mIpcPollingOn) {
                        mIpcPollInterval = msg.arg1;
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_UPDATE_POLLING_PERIOD received mIpcPollInterval = "
                                + mIpcPollInterval);
                    }
                    break;

                // Rescheduling comes before the request so the chain keeps its rhythm even while
                // the channel is down. With the 3000 ms default, a request goes out about every 3
                // s while connected. API 16 uses the legacy poll code, 17 or later the other one,
                // and lower levels send nothing.
                case MSG_IPC_POLLING_TIMER_EXPIRED:
                    if (mIpcPollingOn) {
                        sendEmptyMessageDelayed(MSG_IPC_POLLING_TIMER_EXPIRED, mIpcPollInterval);
                    }
                    if (mIpcPollingOn && channelConnected && asyncChannel != null) {
                        if (android.os.Build.VERSION.SDK_INT == 16) {
                            asyncChannel.sendRequest(msgPollRssiLegacy);
                        } else if (android.os.Build.VERSION.SDK_INT >= 17) {
                            asyncChannel.sendRequest(msgPollRssi);
                        }
                    }
                    break;

                // Going from off to on sends the first tick now and resets the shared
                // keepAliveSent counter, so that first tick reports nothing. The interval is read
                // from obj even when disabling. Disabling also removes the queued tick and any
                // pending pong timeout, so the chain stops at once.
                case CMD_ENABLE_IPC_KEEP_ALIVE:
                    if (msg.arg1 == 1 && mIpcKeepALiveOn == false) {
                        sendEmptyMessage(MSG_KEEP_ALIVE);
                        keepAliveSent = 0;
                    }
                    mIpcKeepALiveOn = (msg.arg1 == 1 ? true : false);
                    mIpcKeepAliveInterval = ((Number) msg.obj).longValue();
                    if(mIpcKeepALiveOn == false)
                    {
                        removeMessages(MSG_KEEP_ALIVE);
                        removeMessages(MSG_KEEP_ALIVE_PONG);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_KEEP_ALIVE "
                            + " case mIpcKeepALiveOn , mIpcKeepAliveInterval" + mIpcKeepALiveOn 
                            + mIpcKeepAliveInterval);
                    break;

                // Each tick reschedules itself. Then, while the channel is up, it reports an
                // expiry if keepAliveSent is already non-zero, and sets the counter to 1. The
                // counter is public and static, so code outside this handler can reset it between
                // ticks; otherwise every connected tick after the first reports. Example with the
                // 120000 ms default: the tick at t=0 sets 1, and the tick at t=120 s reports.
                case MSG_KEEP_ALIVE:
                    if (mIpcKeepALiveOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_KEEP_ALIVE -mIpcKeepAliveInterval = "
                                + mIpcKeepAliveInterval);
                        sendEmptyMessageDelayed(MSG_KEEP_ALIVE, mIpcKeepAliveInterval);
                    }
                    if (mIpcKeepALiveOn && channelConnected && asyncChannel != null) {
                        // Here we check the keep alive is sent before
                        // second time
                        if (keepAliveSent > 0) {
                            Logger2.info("SmartChat:IxvoliaTimerService", "MSG_KEEP_ALIVE case");
                            sendTimerMessage("MSG_KEEP_ALIVE_EXPIRED");
                        }
                        keepAliveSent = 1;
                    }
                    break;

                // Replaces the period and restarts the chain from now: the queued tick is removed
                // and a new one is posted after the new period. A period of 0 leaves the chain
                // stopped while the on flag stays set. arg1 is an int, so the largest period is
                // about 24.8 days.
                case MSG_UPDATE_KEEP_ALIVE_PERIOD:
                    if (mIpcKeepALiveOn) {
                        mIpcKeepAliveInterval = msg.arg1;
                        removeMessages(MSG_KEEP_ALIVE);
                        if (mIpcKeepAliveInterval != 0) {
                            Logger2.info("SmartChat:IxvoliaTimerService", "MSG_UPDATE_POLLING_PERIOD sendEmptyMessageDelayed(MSG_KEEP_ALIVE)");
                            sendEmptyMessageDelayed(MSG_KEEP_ALIVE, mIpcKeepAliveInterval);
                        }
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_UPDATE_KEEP_ALIVE_PERIOD"
                                + " case mIpcKeepAliveInterval = " + mIpcKeepAliveInterval);
                    }
                    break;

                // A non-zero arg1 arms the pong timeout for that many milliseconds, and an arg1 of
                // 0 cancels it. The message is ignored while keep-alive is off.
                case CMD_RECEIVED_KEEP_ALIVE_PONG: 
                    if(mIpcKeepALiveOn){
                    mIpcKeepAlivePongInterval = msg.arg1;
                    if (mIpcKeepAlivePongInterval == 0) {
                        removeMessages(MSG_KEEP_ALIVE_PONG);
                    } else {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD "
                                + "sendEmptyMessageDelayed");
                        sendEmptyMessageDelayed(MSG_KEEP_ALIVE_PONG, 
                                                mIpcKeepAlivePongInterval);
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_UPDATE_KEEP_ALIVE_PONG_PERIOD "
                            + "case mIpcKeepAlivePongInterval " 
                            + "= " + mIpcKeepAlivePongInterval);
                }
                    break;

                // Reached only if no CMD_RECEIVED_KEEP_ALIVE_PONG with arg1 0 removed it in time.
                // Unlike the one-shot expiries below, it reports a missed pong without clearing
                // the keep-alive flag.
                case MSG_KEEP_ALIVE_PONG:
                    if (mIpcKeepALiveOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_KEEP_ALIVE_PONG_RECVD ");
                        sendTimerMessage("MSG_KEEP_ALIVE_PONG_MISSED");
                    }
                    break;

                // Unlike most enables, this one takes no interval from obj. Disabling clears the
                // flag but leaves any queued expiry in place; that expiry then does nothing
                // because it checks the flag first.
                case CMD_ENABLE_IPC_HYSTERSIS:
                    if (msg.arg1 == 1 && mIpcHysteresisOn == false) {
                        sendEmptyMessage(MSG_START_HYSTERSIS_TIMER);
                    }
                    mIpcHysteresisOn = (msg.arg1 == 1 ? true : false);
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_HYSTERSIS received mIpcHystersisOn = "
                            + mIpcHysteresisOn);
                    break;

                // Always rewrites the interval to a fixed 15000 ms. No message handled here can
                // change the hysteresis delay.
                case MSG_START_HYSTERSIS_TIMER:
                    if (mIpcHysteresisOn) {
                        mIpcHysteresisInterval = 15 * 1000;
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_HYSTERSIS_TIMER for inerval " + mIpcHysteresisInterval);
                        sendEmptyMessageDelayed(MSG_HYSTERSIS_TIMER_EXPIRED, mIpcHysteresisInterval);
                    }
                    break;

                // Clearing the flag before reporting makes this timer one-shot. Another enable
                // with arg1 1 is needed to run it again.
                case MSG_HYSTERSIS_TIMER_EXPIRED:
                    if (mIpcHysteresisOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_HYSTERSIS_TIMER_EXPIRED "
                                + "calling main activity to take action");
                        mIpcHysteresisOn = false;
                        sendTimerMessage("MSG_HYSTERSIS_TIMER_EXPIRED");
                    }
                    break;

                // Each off-to-on enable queues a start, and each start doubles the stored
                // interval, so the back-off grows across enable cycles. Disabling removes a
                // pending expiry. The doubled value is kept until MSG_UPDATE_IPC_REG_RETRY sets a
                // new base.
                case CMD_ENABLE_IPC_REG_RETRY:
                    if (msg.arg1 == 1 && mIpcRegRetryOn == false) {
                        sendEmptyMessage(MSG_START_REG_RETRY_TIMER);
                    }

                    mIpcRegRetryOn = (msg.arg1 == 1 ? true : false);
                    if(mIpcRegRetryOn == false)
                    {
                        removeMessages(MSG_REG_RETRY_TIMER_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_REG_RETRY received mIpcRegRetryOn = "
                            + mIpcRegRetryOn);
                    break;

                case MSG_START_REG_RETRY_TIMER:
                    if (mIpcRegRetryOn) {
                        // The interval is doubled first and then capped at 300000 ms. From the
                        // 5000 ms default, successive delays are 10000, 20000, 40000, 80000,
                        // 160000 and then 300000, because 320000 is capped. The default itself is
                        // never used as a delay, and reaching the cap also clears
                        // CallController.wasCallHeldByPhone.
                        mIpcRegRetryInterval = Math.min(mIpcRegRetryInterval << 1, 5 * 60 * 1000L);
                        if (mIpcRegRetryInterval >= 5 * 60 * 1000L) {
                            CallController.wasCallHeldByPhone = false;
                        }

                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_REG_RETRY_TIMER received mIpcRegRetryInterval = "
                                + mIpcRegRetryInterval);
                        sendEmptyMessageDelayed(MSG_REG_RETRY_TIMER_EXPIRED, mIpcRegRetryInterval);
                    }
                    break;

                case MSG_REG_RETRY_TIMER_EXPIRED:
                    // A one-shot expiry; the doubled interval is kept for the next start.
                    if (mIpcRegRetryOn) {

                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_REG_RETRY_TIMER_EXPIRED "
                                + "calling main activity to take action");
                        mIpcRegRetryOn = false;
                        sendTimerMessage("MSG_REG_RETRY_TIMER_EXPIRED");
                    }
                    break;
                case MSG_UPDATE_IPC_REG_RETRY:
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_UPDATE_IPC_REG_RETRY,reseting the timer to 5 seconds");
                    // Sets the base for the next doubling regardless of the on flag. For example,
                    // an arg1 of 5000 makes the next start wait 10000 ms, not 5000.
                    mIpcRegRetryInterval = msg.arg1;
                    break;

                // The start is queued before the interval is read from obj. It still sees the new
                // value, because it runs only after this case returns.
                case CMD_ENABLE_IPC_REGISTER_REFRESH:
                    if (msg.arg1 == 1 && mIpcRegsiterRefreshOn == false) {
                        sendEmptyMessage(MSG_START_IPC_REGISTER_REFRESH);
                    }
                    mIpcRegsiterRefreshOn = (msg.arg1 == 1 ? true : false);
                    mIpcRegsiterRefreshInterval = ((Number) msg.obj).longValue();
                    if(mIpcRegsiterRefreshOn == false)
                    {
                        removeMessages(MSG_REGISTER_REFRESH_EXPIRED);
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_REGISTER_REFRESH received " 
                            + "mIpcRegsiterRefreshOn = " + mIpcRegsiterRefreshOn);
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_REGISTER_REFRESH received " 
                            + "mIpcRegsiterRefreshInterval = "  + mIpcRegsiterRefreshInterval);
                    break;

                case MSG_START_IPC_REGISTER_REFRESH:
                    if (mIpcRegsiterRefreshOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_REGISTER_REFRESH "
                                + "-mIpcRegsiterRefreshInterval = " + mIpcRegsiterRefreshInterval);
                        sendEmptyMessageDelayed(MSG_REGISTER_REFRESH_EXPIRED, mIpcRegsiterRefreshInterval);
                    }
                    break;

                case MSG_REGISTER_REFRESH_EXPIRED:
                    // Reports only while the channel is connected, and neither reschedules nor
                    // clears the flag. The next refresh therefore needs
                    // MSG_UPDATE_IPC_REGISTER_REFRESH, or a disable followed by an enable. With
                    // the channel down, the expiry is dropped without a report.
                    if (mIpcRegsiterRefreshOn && mIpcRegsiterRefreshOn 
                            && channelConnected && asyncChannel != null) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_REGISTER_REFRESH_EXPIRED");
                        sendTimerMessage("MSG_REGISTER_REFRESH_EXPIRED");
                    }
                    break;

                // Restarts the countdown from now, with arg1 as the new interval. The pending
                // expiry is removed first so only one stays queued. The message is ignored while
                // refresh is off.
                case MSG_UPDATE_IPC_REGISTER_REFRESH:
                    if (mIpcRegsiterRefreshOn) {
                        removeMessages(MSG_REGISTER_REFRESH_EXPIRED);
                        mIpcRegsiterRefreshInterval = msg.arg1;
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_UPDATE_IPC_REGISTER_REFRESH "
                                + "-mIpcRegsiterRefreshInterval = " 
                                +  mIpcRegsiterRefreshInterval);
                        sendEmptyMessageDelayed(MSG_REGISTER_REFRESH_EXPIRED, mIpcRegsiterRefreshInterval);
                    }
                    break;

                case MSG_TERMINATE_APP:
                {
                    Logger2.debug("SmartChat:IxvoliaTimerService", "Terminate app is called "
                            + "need to reset all pending message in the queue");
                    // Only queued expiry messages are removed here; the handler keeps running and
                    // every flag keeps its value.
                    clearPendingMessages();
                }
                    break;

                // The MMI, MMS and SMS timers share one on flag, the socTimerStarted marker and
                // the trigger time. Enabling one while another runs queues no start, although it
                // still sets the flag and stores its own interval. Disabling any of them clears
                // the shared flag, after which the others' pending expiries do nothing.
                case MSG_ENABLE_IPC_MMI_ROVEOUT_TIMER:
                    if (msg.arg1 == 1 && mIpcSocTimerOn == false) {
                        sendEmptyMessage(MSG_START_IPC_MMI_ROVEOUT_TIMER);
                    }
                    mIpcSocTimerOn = (msg.arg1 == 1 ? true : false);
                    mIpcSocMMITimerInterval = ((Number) msg.obj).longValue();
                    if(mIpcSocTimerOn == false)
                    {
                        removeMessages(MSG_MMI_ROVEOUT_TIMER_EXPIRED);
                        socTimerStarted = false;
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_MMI_ROVEOUT_TIMER"
                            + " received mIpcSocTimerOn " + " and inetrval is " +  mIpcSocTimerOn 
                            + mIpcSocMMITimerInterval);
                    break;

                // If a shared run is already counting, the new interval replaces it only when it
                // is at least the time left. Example: with the trigger 80000 ms ahead, an MMI
                // interval of 60000 returns here and leaves the later deadline; 90000 moves the
                // trigger to now plus 90000. The return leaves handleMessage, which here has the
                // same effect as break.
                case MSG_START_IPC_MMI_ROVEOUT_TIMER:
                    if (mIpcSocTimerOn) {
                        if(socTimerStarted == true) {
                            Logger2.info("SmartChat:IxvoliaTimerService", "SOC Timer Already started.");
                            Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMI_ROVEOUT_TIMER " 
                                    + "socTotalTime: " + mIpcsocTriggerTime);
                            long timeDiffInMillis = (mIpcsocTriggerTime - SystemClock
                                    .elapsedRealtime());
                            Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMI_ROVEOUT_TIMER "
                                    + "timeDiffInMillis: " + timeDiffInMillis);
                            if(mIpcSocMMITimerInterval < timeDiffInMillis) {
                                Logger2.info("SmartChat:IxvoliaTimerService", "CONDITION: mmiTimer is smaller than remaining Soc time.Return");
                                return;
                            }
                        }
                        // The trigger time is kept on elapsedRealtime, the same clock that the
                        // remaining-time check above reads.
                        mIpcsocTriggerTime = SystemClock.elapsedRealtime() + mIpcSocMMITimerInterval;
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMI_ROVEOUT_TIMER " 
                                + "  mIpcsocTriggerTime is" + mIpcsocTriggerTime);
                        // A pending SMS expiry is removed before the MMI expiry is queued.
                        removeMessages(MSG_SMS_SOC_TIMER_EXPIRED);
                        sendEmptyMessageDelayed(MSG_MMI_ROVEOUT_TIMER_EXPIRED, mIpcSocMMITimerInterval);
                        socTimerStarted = true;
                    }
                    break;

                // All three shared-timer expiries report the same MSG_SOC_TIMER_EXPIRED name, so
                // the receiver cannot tell which one ran out. Each expiry clears both the shared
                // flag and the marker.
                case MSG_MMI_ROVEOUT_TIMER_EXPIRED:
                    if (mIpcSocTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService","MSG_MMI_ROVEOUT_TIMER_EXPIRED calling "
                                + "main activity to take action");
                        mIpcSocTimerOn = false;
                        socTimerStarted = false;
                        sendTimerMessage("MSG_SOC_TIMER_EXPIRED");
                    }
                    break;

                // Uses the same shared-flag handling as the MMI enable, with its own interval
                // field. Disabling removes only the MMS expiry.
                case MSG_ENABLE_IPC_MMS_DOWNLOAD_TIMER:
                    if (msg.arg1 == 1 && mIpcSocTimerOn == false) {
                        sendEmptyMessage(MSG_START_IPC_MMS_DOWNLAOD_TIMER);
                    }
                    mIpcSocTimerOn = (msg.arg1 == 1 ? true : false);
                    mIpcMMSDownloadTimerInterval = ((Number) msg.obj).longValue();
                    if(mIpcSocTimerOn == false)
                    {
                        removeMessages(MSG_MMS_DOWNLOAD_TIMER_EXPIRED); 
                        socTimerStarted = false;
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_MMS_DOWNLOAD_TIMER"
                            + " received mIpcSocTimerOn " + " and interval is " +  mIpcSocTimerOn 
                            + mIpcMMSDownloadTimerInterval);
                    break;

                // Applies the same remaining-time rule as the MMI start, compared against the MMS
                // interval. It also removes a pending SMS expiry before queuing its own.
                case MSG_START_IPC_MMS_DOWNLAOD_TIMER:
                    if (mIpcSocTimerOn) {
                        if(socTimerStarted == true) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "SOC Timer Already started.");
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMS_DOWNLAOD_TIMER " 
                                + "socTotalTime: " + mIpcsocTriggerTime);
                        long timeDiffInMillis = (mIpcsocTriggerTime - SystemClock
                                .elapsedRealtime());
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMS_DOWNLAOD_TIMER " 
                                + "timeDiffInMillis: " + timeDiffInMillis);
                        if(mIpcMMSDownloadTimerInterval < timeDiffInMillis) {
                                Logger2.info("SmartChat:IxvoliaTimerService", "CONDITION: mIpcMMSDownload" 
                                        + "Interval is smaller than remaining Soc time.Return");
                                return;
                            }
                        }
                        mIpcsocTriggerTime = SystemClock.elapsedRealtime() + mIpcMMSDownloadTimerInterval;
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_MMS_DOWNLAOD_TIMER" 
                                + "   mIpcsocTriggerTime is" + mIpcsocTriggerTime);
                        removeMessages(MSG_SMS_SOC_TIMER_EXPIRED); 
                        sendEmptyMessageDelayed(MSG_MMS_DOWNLOAD_TIMER_EXPIRED, mIpcMMSDownloadTimerInterval);
                        socTimerStarted = true;
                    }
                    break;

                case MSG_MMS_DOWNLOAD_TIMER_EXPIRED:
                    if (mIpcSocTimerOn) {       
                        Logger2.info("SmartChat:IxvoliaTimerService","MSG_MMS_DOWNLOAD_TIMER_EXPIRED "
                                + "calling main activity to take action");
                        mIpcSocTimerOn = false;
                        socTimerStarted = false;
                        sendTimerMessage("MSG_SOC_TIMER_EXPIRED");
                    }
                    break;

                // Uses the same shared-flag handling as the MMI enable, with the SMS interval
                // taken from obj.
                case MSG_ENABLE_IPC_SMS_SOC_TIMER:
                    if (msg.arg1 == 1 && mIpcSocTimerOn == false) {
                        sendEmptyMessage(MSG_START_IPC_SMS_SOC_TIMER);
                    }
                    mIpcSocTimerOn = (msg.arg1 == 1 ? true : false);
                    mIpcSocTimerInterval = ((Number) msg.obj).longValue();
                    if(mIpcSocTimerOn == false)
                    {
                        removeMessages(MSG_SMS_SOC_TIMER_EXPIRED);
                        socTimerStarted = false;
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService", "mIpcSocTimerOn received "
                            + "mIpcSocTimerOn " + " and interval is " +  mIpcSocTimerOn 
                            + mIpcSocTimerInterval);
                    break;

                // Applies the same remaining-time rule. Example with the 100000 ms default: if
                // 30000 ms remain, 100000 is not smaller, so the trigger moves to now plus 100000.
                case MSG_START_IPC_SMS_SOC_TIMER:
                    if (mIpcSocTimerOn) {
                        if(socTimerStarted == true) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "SOC Timer Already started.");
                            Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_SMS_SOC_TIMER "
                                    + "socTotalTime: " + mIpcsocTriggerTime);
                        long timeDiffInMillis = (mIpcsocTriggerTime - SystemClock
                                .elapsedRealtime());
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_SMS_SOC_TIMER " 
                                + "timeDiffInMillis: " + timeDiffInMillis);
                        if(mIpcSocTimerInterval < timeDiffInMillis) {
                                Logger2.info("SmartChat:IxvoliaTimerService", "CONDITION: mIpcSocTimerInterval "
                                        + "is smaller than remaining Soc time.Return");
                                return;
                            }
                        }
                        mIpcsocTriggerTime = SystemClock.elapsedRealtime() + mIpcSocTimerInterval;
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPC_SMS_SOC_TIMER "
                                + "  mIpcSocTriggerTime is" + mIpcsocTriggerTime);
                        // Here the removal targets this timer's own expiry, so a restart replaces
                        // the SMS deadline instead of adding a second one.
                        removeMessages(MSG_SMS_SOC_TIMER_EXPIRED); 
                        sendEmptyMessageDelayed(MSG_SMS_SOC_TIMER_EXPIRED, mIpcSocTimerInterval);
                        socTimerStarted = true;
                    }
                    break;

                case MSG_SMS_SOC_TIMER_EXPIRED: 
                    if (mIpcSocTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_SMS_SOC_TIMER_EXPIRED "
                                + "calling main activity to take action");
                        mIpcSocTimerOn = false;
                        socTimerStarted = false;
                        sendTimerMessage("MSG_SOC_TIMER_EXPIRED");
                    }
                    break;

                // Stores the interval from obj. If that interval is 0 or less, the start queues
                // nothing, and the timer stays flagged on with no expiry pending until it is
                // disabled.
                case MSG_ENABLE_IPC_RP_ACK_MESSAGE_TIMER: 
                    if (msg.arg1 == 1 && mIpcRpAckMessageTimerOn == false) {
                        sendEmptyMessage(MSG_START_SMS_RP_ACK_MESSAGE_TIMER);
                    }
                    mIpcRpAckMessageTimerOn = (msg.arg1 == 1 ? true : false);
                    mIpcRpAckMessageInterval = ((Number) msg.obj).longValue();
                    if(mIpcRpAckMessageTimerOn == false)
                    {
                        removeMessages(MSG_RP_ACK_MESSAGE_TIMER_EXPIRED);
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService","MSG_ENABLE_IPC_RP_ACK_MESSAGE_TIMER "
                            + "received mIpcRpAckMessageTimerOn ,mIpcRpAckMessageInterval = "
                            + mIpcRpAckMessageTimerOn +mIpcRpAckMessageInterval);
                    break;

                case MSG_START_SMS_RP_ACK_MESSAGE_TIMER:
                    if (mIpcRpAckMessageTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_SMS_RP_ACK_MESSAGE_TIMER "
                                + "for inerval " + mIpcRpAckMessageInterval);
                        // Only a positive interval arms the timer.
                        if (mIpcRpAckMessageInterval > 0) {

                            sendEmptyMessageDelayed(MSG_RP_ACK_MESSAGE_TIMER_EXPIRED, mIpcRpAckMessageInterval);
                        }
                    }
                    break;

                case MSG_RP_ACK_MESSAGE_TIMER_EXPIRED:
                    if (mIpcRpAckMessageTimerOn) {

                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_RP_ACK_MESSAGE_TIMER_EXPIRED "
                                + "calling main activity to take action");
                        mIpcRpAckMessageTimerOn = false;
                        sendTimerMessage("MSG_RP_ACK_MESSAGE_TIMER_EXPIRED");
                    }
                    break;

                // Follows the same rule as the RP ACK timer: an interval of 0 or less arms
                // nothing.
                case MSG_ENABLE_IPC_SUBSCRIBE_TIMER: 
                    if (msg.arg1 == 1 && mIpcSubscribeTimerOn == false) {
                        sendEmptyMessage(MSG_START_SUBSCRIBE_TIMER);
                    }
                    mIpcSubscribeTimerOn = (msg.arg1 == 1 ? true : false);
                    mIpcSubscribeInterval = ((Number) msg.obj).longValue();
                    if(mIpcSubscribeTimerOn == false)
                    {
                        removeMessages(MSG_SUBSCRIBE_TIMER_EXPIRED);
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_SUBSCRIBE_TIMER received "
                            + "mIpcSubscribeTimerOn and mIpcSubscribeInterval = "
                            + mIpcSubscribeTimerOn + mIpcSubscribeInterval);
                    break;

                case MSG_START_SUBSCRIBE_TIMER:
                    if (mIpcSubscribeTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_SUBSCRIBE_TIMER "
                                + "for interval " + mIpcSubscribeInterval);
                        if (mIpcSubscribeInterval > 0) {

                            sendEmptyMessageDelayed(MSG_SUBSCRIBE_TIMER_EXPIRED, mIpcSubscribeInterval);
                        }
                    }
                    break;

                case MSG_SUBSCRIBE_TIMER_EXPIRED:
                    if (mIpcSubscribeTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_SUBSCRIBE_TIMER_EXPIRED "
                                + "calling main activity to take action");
                        mIpcSubscribeTimerOn = false;
                        sendTimerMessage("MSG_SUBSCRIBE_TIMER_EXPIRED");
                    }
                    break;

                case MSG_ENABLE_IPC_STACK_STOP_TIMER:
                    // Stores the interval from obj; disabling removes a pending expiry.
                    if ((msg.arg1 == 1) && (mIpcStackStopTimerOn == false)) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "For stack stop");
                        sendEmptyMessage(MSG_START_STACK_STOP_TIMER);
                    }
                    mIpcStackStopTimerOn = ((msg.arg1 == 1) ? true : false);
                    mIpcStackStopInterval = ((Number) msg.obj).longValue();
                    if(mIpcStackStopTimerOn == false)
                    {
                        removeMessages(MSG_STACK_STOP_TIMER_EXPIRED);
                    }
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_STACK_STOP_TIMER "
                            + "received mIpcStackStopTimerOn and mIpcStackStopInterval = "
                            + mIpcStackStopTimerOn + mIpcStackStopInterval);
                    break;

                case MSG_START_STACK_STOP_TIMER:
                    if (mIpcStackStopTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_STACK_STOP_TIMER "
                                + "for inerval " + mIpcStackStopInterval);
                        // Unlike the RP ACK and subscribe starts, the positive-interval test here
                        // guards only a log line. The expiry is queued for any interval, so 0
                        // fires on the looper's next pass, and Handler treats a negative delay as
                        // 0.
                        if (mIpcStackStopInterval > 0) {
                            Logger2.info("SmartChat:IxvoliaTimerService", " For stack stop");
                        }
                        sendEmptyMessageDelayed(MSG_STACK_STOP_TIMER_EXPIRED, mIpcStackStopInterval);
                    }
                    break;

                case MSG_STACK_STOP_TIMER_EXPIRED:
                    if (mIpcStackStopTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_STACK_STOP_TIMER_EXPIRED"
                                + " calling main activity to take action");
                        mIpcStackStopTimerOn = false;
                        sendTimerMessage("MSG_STACK_STOP_TIMER_EXPIRED");
                    }
                    break;
                case MSG_ENABLE_IPC_IPSEC_DPD_TIMER:
                    // When DPD is off, an arg1 of 1 queues a start and sets the flag. When it is
                    // already on, the flag stays set whatever arg1 is, and a start that has not
                    // run yet is replaced by a fresh one. The interval from obj is stored before
                    // either queued start runs.
                    if ((msg.arg1 == 1) && (mIpsecDPDTimerOn == false)) {
                        sendEmptyMessage(MSG_START_IPSEC_DPD_TIMER);
                    }

                    if (mIpsecDPDTimerOn == false) {
                        mIpsecDPDTimerOn = ((msg.arg1 == 1) ? true : false);
                    } else {
                        //-- Remove msg and start new one
                        removeMessages(MSG_START_IPSEC_DPD_TIMER);
                        sendEmptyMessage(MSG_START_IPSEC_DPD_TIMER);
                    }
                    mIpsecDPDInterval = ((Number) msg.obj).longValue();
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_IPSEC_DPD_TIMER "
                            + "received mIpcIpsecDPDTimerOn and mIpcIpsecDPDInterval = "
                            + mIpsecDPDTimerOn + mIpsecDPDInterval);
                    break;

                case MSG_START_IPSEC_DPD_TIMER:
                    if (mIpsecDPDTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_IPSEC_DPD_TIMER "
                                + "for inerval " + mIpsecDPDInterval);
                        // Reads the interval at the moment the start runs, so the value stored by
                        // the latest enable is the one used.
                        sendEmptyMessageDelayed(MSG_IPSEC_DPD_TIMER_EXPIRED, mIpsecDPDInterval);
                    }
                    break;

                case MSG_IPSEC_DPD_TIMER_EXPIRED:
                    if (mIpsecDPDTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_IPSEC_DPD_TIMER_EXPIRED"
                                + " calling main activity to take action");
                        // A one-shot expiry: the flag is cleared before reporting.
                        mIpsecDPDTimerOn = false;
                        sendTimerMessage("MSG_IPSEC_DPD_TIMER_EXPIRED");
                    }
                    break;
                // This is the standard one-shot pattern, shared by the QoS, CW, engine, analytics,
                // activation, app-restart and new-day timers. An off-to-on enable queues a start,
                // obj sets the interval even when disabling, and disabling removes a pending
                // expiry. The start posts the expiry without checking the interval, and the expiry
                // clears the flag before reporting.
                case MSG_ENABLE_IPC_QOS_UPDATE_TIMEOUT_TIMER:
                    if ((msg.arg1 == 1) && (mQosUpdateTimeoutTimerOn == false)) {
                        sendEmptyMessage(MSG_START_QOS_UPDATE_TIMEOUT_TIMER);
                    }

                    mQosUpdateTimeoutTimerOn = ((msg.arg1 == 1) ? true : false);
                    mQosUpdateTimeoutInterval = ((Number) msg.obj).longValue();

                    if(mQosUpdateTimeoutTimerOn == false)
                    {
                        removeMessages(MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_QOS_UPDATE_TIMEOUT_TIMER "
                            + "received mIpcQosUpdateTimeoutTimerOn and mIpcQosUpdateTimeoutInterval = "
                            + mQosUpdateTimeoutTimerOn + mQosUpdateTimeoutInterval);
                    break;

                case MSG_START_QOS_UPDATE_TIMEOUT_TIMER:
                    if (mQosUpdateTimeoutTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_QOS_UPDATE_TIMEOUT_TIMER "
                                + "for inerval " + mQosUpdateTimeoutInterval);
                        // Example: an enable carrying obj 30000 makes this expiry arrive about 30
                        // s after the start runs.
                        sendEmptyMessageDelayed(MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED, mQosUpdateTimeoutInterval);
                    }
                    break;

                case MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED:
                    if (mQosUpdateTimeoutTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED"
                                + " calling main activity to take action");
                        mQosUpdateTimeoutTimerOn = false;
                        sendTimerMessage("MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED");
                    }
                    break;
                // Follows the one-shot pattern described at the QoS timer.
                case CMD_ENABLE_IPC_CW_TIMER:
                    if ((msg.arg1 == 1) && (mCWTimerOn == false)) {
                        sendEmptyMessage(MSG_START_CW_TIMER);
                    }

                    mCWTimerOn = ((msg.arg1 == 1) ? true : false);
                    mCWInterval = ((Number) msg.obj).longValue();

                    if(mCWTimerOn == false)
                    {
                        removeMessages(MSG_CW_TIMER_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_CW_TIMER "
                            + "received mIpcCWTimerOn and mIpcCWInterval = "
                            + mCWTimerOn + mCWInterval);
                    break;

                case MSG_START_CW_TIMER:
                    if (mCWTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_CW_TIMER "
                                + "for inerval " + mCWInterval);
                        // The delay is whatever the latest enable stored; an interval of 0 makes
                        // the expiry fire on the looper's next pass.
                        sendEmptyMessageDelayed(MSG_CW_TIMER_EXPIRED, mCWInterval);
                    }
                    break;

                case MSG_CW_TIMER_EXPIRED:
                    if (mCWTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_CW_TIMER_EXPIRED"
                                + " calling main activity to take action");
                        mCWTimerOn = false;
                        sendTimerMessage("MSG_CW_TIMER_EXPIRED");
                    }
                    break;
                // Follows the same one-shot pattern, with the engine interval taken from obj.
                case MSG_ENABLE_IPC_ENGINE_TIMER_ON_LAUNCH:
                    if ((msg.arg1 == 1) && (mEngineTimerLaunchOn == false)) {
                        sendEmptyMessage(MSG_START_ENGINE_TIMER_ON_LAUNCH);
                    }

                    mEngineTimerLaunchOn = ((msg.arg1 == 1) ? true : false);
                    mEngineTimerLaunchInterval = ((Number) msg.obj).longValue();

                    if(mEngineTimerLaunchOn == false)
                    {
                        removeMessages(MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_ENGINE_TIMER_"
                            + "ON_LAUNCH received mIpcEngineTimerLaunchOn and mIpcEngineTimer"
                            + "LaunchInterval = " + mEngineTimerLaunchOn + mEngineTimerLaunchInterval);
                    break;

                case MSG_START_ENGINE_TIMER_ON_LAUNCH:
                    if (mEngineTimerLaunchOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_ENGINE_TIMER_ON_LAUNCH "
                                + "for inerval " + mEngineTimerLaunchInterval);
                        sendEmptyMessageDelayed(MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED, mEngineTimerLaunchInterval);
                    }
                    break;

                case MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED:
                    if (mEngineTimerLaunchOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED"
                                + " calling main activity to take action");
                        mEngineTimerLaunchOn = false;
                        sendTimerMessage("MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED");
                    }
                    break;
                // Follows the same one-shot pattern. The interval is a plain delay counted from
                // when the start runs, not a wall-clock time.
                case MSG_ENABLE_IPC_ANALYTICS_ALRAM:
                    if ((msg.arg1 == 1) && (mAnalyticsAlarmOn == false)) {
                        sendEmptyMessage(MSG_START_ANALYTICS_ALRAM);
                    }

                    mAnalyticsAlarmOn = ((msg.arg1 == 1) ? true : false);
                    mAnalyticsAlaramInterval = ((Number) msg.obj).longValue();

                    if(mAnalyticsAlarmOn == false)
                    {
                        removeMessages(MSG_ANALYTICS_ALRAM_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_ANALYTICS_ALRAM "
                            + "received mIpcAnalyticsAlarmOn and mIpcAnalyticsAlaramInterval = "
                            + mAnalyticsAlarmOn + mAnalyticsAlaramInterval);
                    break;

                case MSG_START_ANALYTICS_ALRAM:
                    if (mAnalyticsAlarmOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_ANALYTICS_ALRAM "
                                + "for inerval " + mAnalyticsAlaramInterval);
                        sendEmptyMessageDelayed(MSG_ANALYTICS_ALRAM_EXPIRED, mAnalyticsAlaramInterval);
                    }
                    break;

                case MSG_ANALYTICS_ALRAM_EXPIRED:
                    if (mAnalyticsAlarmOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ANALYTICS_ALRAM_EXPIRED"
                                + " calling main activity to take action");
                        mAnalyticsAlarmOn = false;
                        sendTimerMessage("MSG_ANALYTICS_ALRAM_EXPIRED");
                    }
                    break;
                // Follows the same one-shot pattern. Changing the interval while the timer is on
                // has no effect on the expiry already queued.
                case MSG_ENABLE_IPC_ACTIVATION_VERSION_VALIDITY_TIMER:
                    if ((msg.arg1 == 1) && (mActivationVersionValidityTimerOn == false)) {
                        sendEmptyMessage(MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER);
                    }

                    mActivationVersionValidityTimerOn = ((msg.arg1 == 1) ? true : false);
                    mActivationVersionValidityTimerInterval = ((Number) msg.obj).longValue();

                    if(mActivationVersionValidityTimerOn == false)
                    {
                        removeMessages(MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_ACTIVATION_"
                            + "VERSION_VALIDITY_TIMER received mIpcActivationVersionValidityTimerOn "
                            + "and mIpcActivationVersionValidityTimerInterval = " 
                            + mActivationVersionValidityTimerOn + mActivationVersionValidityTimerInterval);
                    break;

                case MSG_START_ACTIVATION_VERSION_VALIDITY_TIMER:
                    if (mActivationVersionValidityTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_ACTIVATION_"
                                + "VERSION_VALIDITY_TIMER for inerval " + mActivationVersionValidityTimerInterval);
                        sendEmptyMessageDelayed(MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED, mActivationVersionValidityTimerInterval);
                    }
                    break;

                case MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED:
                    if (mActivationVersionValidityTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ACTIVATION_VERSION_VALIDITY"
                                + "_TIMER_EXPIRED calling main activity to take action");
                        mActivationVersionValidityTimerOn = false;
                        sendTimerMessage("MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED");
                    }
                    break;

                // Follows the same one-shot pattern, with the app-restart interval taken from obj.
                case MSG_ENABLE_IPC_APP_RESTART_TIMER:
                    if ((msg.arg1 == 1) && (mAppRestartTimerOn == false)) {
                        sendEmptyMessage(MSG_START_APP_RESTART_TIMER);
                    }

                    mAppRestartTimerOn = ((msg.arg1 == 1) ? true : false);
                    mAppRestartTimerInterval = ((Number) msg.obj).longValue();

                    if(mAppRestartTimerOn == false)
                    {
                        removeMessages(MSG_APP_RESTART_TIMER_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_APP_RESTART_TIMER "
                            + "received mIpcAppRestartTimerOn and mIpcAppRestartTimerInterval = "
                            + mAppRestartTimerOn + mAppRestartTimerInterval);
                    break;

                case MSG_START_APP_RESTART_TIMER:
                    if (mAppRestartTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_APP_RESTART_TIMER "
                                + "for inerval " + mAppRestartTimerInterval);
                        sendEmptyMessageDelayed(MSG_APP_RESTART_TIMER_EXPIRED, mAppRestartTimerInterval);
                    }
                    break;

                case MSG_APP_RESTART_TIMER_EXPIRED:
                    if (mAppRestartTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_APP_RESTART_TIMER_EXPIRED"
                                + " calling main activity to take action");
                        mAppRestartTimerOn = false;
                        sendTimerMessage("MSG_APP_RESTART_TIMER_EXPIRED");
                    }
                    break;
                // Follows the same one-shot pattern. A second enable with arg1 1 while the timer
                // is on queues nothing, so the first deadline stands.
                case MSG_ENABLE_IPC_NEW_DAY_EVENT_ALRAM:
                    if ((msg.arg1 == 1) && (mNewDayEventTimerOn == false)) {
                        sendEmptyMessage(MSG_START_NEW_DAY_EVENT_ALRAM);
                    }

                    mNewDayEventTimerOn = ((msg.arg1 == 1) ? true : false);
                    mNewDayEventTimerInterval = ((Number) msg.obj).longValue();

                    if(mNewDayEventTimerOn == false)
                    {
                        removeMessages(MSG_NEW_DAY_EVENT_ALRAM_EXPIRED);
                    }

                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_NEW_DAY_EVENT_ALRAM "
                            + "received mIpcNewDayEventTimerOn and mIpcNewDayEventTimerInterval = "
                            + mNewDayEventTimerOn + mNewDayEventTimerInterval);
                    break;
                case MSG_START_NEW_DAY_EVENT_ALRAM:
                    if (mNewDayEventTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_START_NEW_DAY_EVENT_ALRAM "
                                + "for inerval " + mNewDayEventTimerInterval);
                        sendEmptyMessageDelayed(MSG_NEW_DAY_EVENT_ALRAM_EXPIRED, mNewDayEventTimerInterval);
                    }
                    break;

                case MSG_NEW_DAY_EVENT_ALRAM_EXPIRED:
                    if (mNewDayEventTimerOn) {
                        Logger2.info("SmartChat:IxvoliaTimerService", "MSG_NEW_DAY_EVENT_ALRAM_"
                                + "EXPIRED calling main activity to take action");
                        mNewDayEventTimerOn = false;
                        sendTimerMessage("MSG_NEW_DAY_EVENT_ALRAM_EXPIRED");
                    }
                    break;
                // Going from off to on runs the first check immediately rather than after one
                // period. No message handled here changes the period.
                case MSG_ENABLE_IPC_DEF_MSG_APP_CHK_TIMER:
                    if ((msg.arg1 == 1) && (mDefMsgPollingOn == false)) {
                        sendEmptyMessage(MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED);
                    }
                    mDefMsgPollingOn = ((msg.arg1 == 1) ? true : false);
                    Logger2.info("SmartChat:IxvoliaTimerService", "MSG_ENABLE_IPC_DEF_MSG_APP_CHK_"
                            + "TIMER received mIpcDefMsgPollingOn = " + mDefMsgPollingOn);

                    if(mDefMsgPollingOn == false)
                    {
                        removeMessages(MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED);
                    }

                    break;

                case MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED:
                    if (mDefMsgPollingOn) {
                        // Reschedules this expiry; the disable branch above removes it to stop
                        // the chain. The default interval is 10000 ms.
                        sendEmptyMessageDelayed(MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED, mIpcDefMsgPollInterval);
                    }
                    // Shares keepAliveSent with the keep-alive chain. A check reports only if the
                    // counter is still non-zero from an earlier tick of either chain, then sets it
                    // to 1. Example with both chains on: a keep-alive tick sets 1, and the next
                    // check reports unless the counter was reset in between.
                    if (mDefMsgPollingOn && channelConnected && asyncChannel != null) {
                        if (keepAliveSent > 0) {
                            Logger2.info("SmartChat:IxvoliaTimerService", "DEF_MSG_APP_CHK_TIMER expired");
                            sendTimerMessage("MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED");
                        }
                        keepAliveSent = 1;
                    }
                    break;

                // The RSSI and packet-count codes are non-final static fields, which Java does not
                // accept as case labels, so they are matched here with an if chain. Values go out
                // as decimal text through sendTimerMessage. That method has no named branch for
                // them, so they are sent with MSG_DISPLAY; for example, an RSSI of -65 arrives as
                // "-65".
                default:
                    if (msgRssiReport == msg.what) {
                        // For this code the RSSI is read from WifiManager rather than from the
                        // message. wifiManager is set in startWifiMonitor before the handler
                        // exists, so it is in place when this code arrives.
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        Logger2.debug("SmartChat:IxvoliaTimerService", "IPC\trssi = " + wifiInfo.getRssi());
                        sendTimerMessage("" + wifiInfo.getRssi());
                    } else if (msgPktCountFetchFailed == msg.what) {
                        Logger2.warn("SmartChat:IxvoliaTimerService", "sRSSI_PKTCNT_FETCH_FAILED");
                        // The fixed -202 is sent only when FeaturesUtil reports Wi-Fi calling over
                        // cellular as enabled; otherwise the failure is only logged.
                        if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                            msg.arg1 = -202; 
                            sendTimerMessage("" + msg.arg1);
                        }
                    } else if (msgRssiFetched == msg.what) {
                        Logger2.debug("SmartChat:IxvoliaTimerService", "IPC\trssi = " + msg.arg1);
                        sendTimerMessage("" + msg.arg1);
                    } else if (msgRssiFetchFailed == msg.what) {
                        Logger2.debug("SmartChat:IxvoliaTimerService", "sRSSI_FETCH_FAILED");
                    } else
                    {                        
                        Logger2.error("SmartChat:IxvoliaTimerService", "Unexpected Message: what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + ((Number) msg.obj).longValue());

                    }
                    break;
            }
        }
    }

    /**
     * Start wifi monitor.
     */
    private void startWifiMonitor() {
        synchronized (lock) {
            // Only the first caller creates the wifi manager, the handler thread and the channel;
            // later callers only raise the count. onDestroy lowers it again, and the channel is
            // disconnected only when the count returns to zero.
            if (++refCount == 1) {
                wifiManager = (WifiManager) instance.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // The thread must be started before its looper is read: getLooper waits for a
                // started thread to create its looper.
                wifiHandlerThread = new HandlerThread("WifiMonitor");
                wifiHandlerThread.start();
                wifiHandler = new WifiHandler(wifiHandlerThread.getLooper());
                // When binding fails, the channel and latch stay unset. The timers still run, but
                // polling, keep-alive, register refresh and the default-message check never
                // report, because they require channelConnected.
                boolean bound = bindWifiMessenger(wifiManager);
                if (bound) { // android api 16 and above
                    asyncChannel = new AsyncChannelHelper();
                    // The latch is created before connect, so a half-connect reply arriving on the
                    // handler thread finds it ready to count down.
                    channelLatch = new CountDownLatch(1);
                    Logger2.info("SmartChat:IxvoliaTimerService", "AsyncChannel connecting");
                    // API 16 connects to the state-machine messenger and 17 or later to the
                    // service messenger, matching the field that bindWifiMessenger filled in.
                    if (android.os.Build.VERSION.SDK_INT == 16) {
                        asyncChannel.connect(instance, wifiHandler,
                                wifiStateMachineMessenger);
                    } else if (android.os.Build.VERSION.SDK_INT >= 17) {
                        asyncChannel.connect(instance, wifiHandler,
                                wifiServiceMessenger);
                    }
                }
                // The timers run on wifiHandler whether or not the Wi-Fi channel was bound, so
                // the messenger is handed out in both cases.
                {
                    Logger2.info("SmartChat:IxvoliaTimerService", "before sending MSG_WIFI_MONITOR_"
                            + "SERVCE_MESSENGER to MainActivity");
                    if (mainMessenger != null) {
                        Message msg = Message.obtain();
                        msg.what = MSG_WIFI_MONITOR_SERVICE_MESSENGER;
                        // The Messenger wraps wifiHandler, so every message the client sends
                        // through it runs on the WifiMonitor thread. A failed send is only logged,
                        // and the client is then left with no Messenger for driving the timers.
                        msg.obj = new Messenger(wifiHandler);
                        try {
                            mainMessenger.send(msg);
                            Logger2.info("SmartChat:IxvoliaTimerService", "after sending MSG_WIFI_MONITOR_SERVCE");
                        } catch (RemoteException e) {
                            Logger2.info("SmartChat:IxvoliaTimerService", "Exception sending "
                                    + "message to MainActivity", e);
                        }
                    }
                    if (bound) try {
                        // Blocks the thread that called onStartCommand until the handler thread
                        // counts the latch down on CMD_CHANNEL_HALF_CONNECTED. The lock is held
                        // for the whole wait, so onDestroy cannot lower the count
                        // until the channel has answered. An interrupt is only logged, and the
                        // method then returns as if the channel had answered.
                        channelLatch.await();
                    } catch (InterruptedException interruptedException) {
                        Logger2.error("SmartChat:IxvoliaTimerService", "interrupted wait at init");
                    }
                }
            }
        }
    }

    /**
     * Create a filter for the screen on and screen off broadcasts.
     *
     * @return the intent filter
     */
    public IntentFilter createScreenFilter() {
        // Only the screen on and off actions are added, so the receiver registered with this
        // filter gets no other broadcasts.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    /**
     * Forwards a timer event, or any other text to display, to the main messenger.
     *
     * @param smsg the timer event name or the text to display
     */
    private void sendTimerMessage(final String smsg) {

        // Matching is by name and ignores case. Each known expiry name gets its own what code and
        // is passed along as obj exactly as the caller wrote it. Every branch skips the send when
        // mainMessenger is null and ignores RemoteException, so an event is dropped without notice
        // if no receiver is reachable.
        if (smsg.equalsIgnoreCase("MSG_KEEP_ALIVE_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to send keep alive");
            final Message msg = Message.obtain();
            // The keep-alive name maps to what 3; the receiver also gets the name as the message
            // obj.
            msg.what = MSG_TIMER_KEEP_ALIVE_EXPIRED;
            msg.obj = smsg;

            // The null check sits inside the try, so a missing Messenger just skips the send. The
            // catch is empty, so nothing is retried.
            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }

        } else if (smsg.equalsIgnoreCase("MSG_KEEP_ALIVE_PONG_MISSED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to send keep alive pong is missed");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_KEEP_ALIVE_PONG_MISSED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }

        } else if (smsg.equalsIgnoreCase("MSG_HYSTERSIS_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to send hystersis timer expired");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_HYSTERSIS_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }

        } else if (smsg.equalsIgnoreCase("MSG_REG_RETRY_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to send regRetry timer expired");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_REG_RETRY_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }

        } else if (smsg.equalsIgnoreCase("MSG_REGISTER_REFRESH_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to send Register Refresh timer expired");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_REGISTER_REFRESH_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }

        } else if (smsg.equalsIgnoreCase("MSG_SOC_TIMER_EXPIRED")) {
            // All three shared MMI, MMS and SMS expiries arrive here under one name and leave as a
            // single what code.
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to Rove in");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_SOC_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_RP_ACK_MESSAGE_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to send pending message and retry the "
                    + "failed message");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_RP_ACK_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_SUBSCRIBE_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to send period subscription");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_SEND_SUBSCRIBE_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_STACK_STOP_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to call terminate app as stack is stopped/started in time");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_STACK_STOP_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_IPSEC_DPD_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to call handleDPDAlarmExpiry");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_IPSEC_DPD_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_QOS_UPDATE_TIMEOUT_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to handle qos update timeout expiry");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_QOS_UPDATE_TIMEOUT_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_CW_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to hanlde CW timer expire ");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_CW_TIMER_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_ENGINE_TIMER_ON_LAUNCH_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to hanlde Engine timer launch expire ");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_ENGINE_ON_LAUNCH_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_ANALYTICS_ALRAM_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to hanlde Analytics Alaram expire ");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_ANALYTICS_ALARM_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_ACTIVATION_VERSION_VALIDITY_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to hanlde Activation Version Validity Timer expire ");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_ACTIVATION_VERSION_VALIDITY_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_APP_RESTART_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to handle App Restart Timer expire ");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_APP_RESTART_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_NEW_DAY_EVENT_ALRAM_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to handle New Day Event Alaram expire ");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_NEW_DAY_EVENT_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else if (smsg.equalsIgnoreCase("MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED")) {
            Logger2.info("SmartChat:IxvoliaTimerService", "Msg "
                    + " Sending to TimerHandler to handle MSG_DEF_MSG_APP_CHK_TIMER_EXPIRED");
            final Message msg = Message.obtain();
            msg.what = MSG_TIMER_DEF_MSG_APP_CHK_EXPIRED;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        } else {
            // Any text without a named branch lands here, including the RSSI values from the
            // handler's default case. It is sent unchanged under MSG_DISPLAY.
            currentDate.setTime(System.currentTimeMillis());
            String.format(Locale.US, "%s   %s",
                    timeFormat.format(currentDate), smsg);
            final Message msg = Message.obtain();
            msg.what = MSG_DISPLAY;
            msg.obj = smsg;

            try {
                if(mainMessenger != null)
                    mainMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Bind wifi service messenger.
     *
     * @param wifiManager2 the wifi manager
     * @return true, if successful
     */
    private boolean bindWifiMessenger(final WifiManager wifiManager2) {

        // Below API 16 the method reports false without attempting reflection, and the service
        // then runs without a channel.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }

        String managerName;
        // The getter name depends on the API level. The same name is reused in the exception text
        // below.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) {
            managerName = "getWifiStateMachineMessenger";
        } else { // implied SDK_INT >= 17
            managerName = "getWifiServiceMessenger";
        }

        Method method = ReflectUtils.findMethod(wifiManager2.getClass(), managerName);
        // Platforms without the hidden getter have no channel to bind.
        if (method == null) {
            return false;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The messenger is stored in a field rather than returned, because
                // startWifiMonitor reads it from there when connecting. A null result counts as
                // not bound.
                wifiStateMachineMessenger = (Messenger) method.invoke(wifiManager2);
                if (wifiStateMachineMessenger == null) {
                    Logger2.debug("SmartChat:IxvoliaTimerService", "mWifiStateMachineMessenger == null");
                    return false;
                }

            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Filled in on API 17 and later; the API 16 field stays unset on those releases.
                wifiServiceMessenger = (Messenger) method.invoke(wifiManager2);
                if (wifiServiceMessenger == null) {
                    Logger2.debug("SmartChat:IxvoliaTimerService", "WifiServiceMessenger == null");
                    return false;
                }
            }

        } catch (IllegalAccessException iae) {
            // Reflection failures are rethrown as ReflectException. The method declares no throws
            // clause, so that type must be unchecked; it propagates through startWifiMonitor to
            // onStartCommand.
            throw new ReflectException("Error invoking " + managerName + "()", iae);
        } catch (IllegalArgumentException iae) {
            throw new ReflectException("Error invoking " + managerName + "()", iae);
        } catch (InvocationTargetException ite) {
            throw new ReflectException("Error invoking " + managerName + "()", ite);
        }

        // A true result guarantees that the messenger field matching the running API level is
        // non-null.
        return true;
    }


    /** The m ipc polling on. */
    private boolean mIpcPollingOn = false;
    
    /** The m ipc poll interval. */
    private long mIpcPollInterval = 3 * 1000;

    /** The m ipc keep a live on. */
    private boolean mIpcKeepALiveOn = false;
    
    /** The m ipc keep alive interval. */
    private long mIpcKeepAliveInterval = 120 * 1000;
    
    /** The m ipc keep alive pong interval. */
    private long mIpcKeepAlivePongInterval = 120 * 1000;
    
    /** The m ipc hysteresis on. */
    private boolean mIpcHysteresisOn = false;
    
    /** The m ipc hysteresis interval. */
    private long mIpcHysteresisInterval = 15 * 1000;
    
    /** The m ipc reg retry on. */
    private boolean mIpcRegRetryOn = false;
    
    /** The m ipc reg retry interval. */
    private long mIpcRegRetryInterval = 5 * 1000;
    
    /** The m ipc regsiter refresh on. */
    private boolean mIpcRegsiterRefreshOn = false;
    
    /** The m ipc regsiter refresh interval. */
    private long mIpcRegsiterRefreshInterval = 5 * 60 * 1000;
    
    /** The m ipc soc timer on. */
    private boolean mIpcSocTimerOn = false;
    
    /** The m ipc soc mm i timer interval. */
    private long mIpcSocMMITimerInterval = 60 * 1000;
    
    /** The m ipc mms download timer interval. */
    private long mIpcMMSDownloadTimerInterval = 100 * 1000;
    
    /** The m ipc soc timer interval. */
    private long mIpcSocTimerInterval = 100 * 1000;
    
    /** The m ipc soc trigger time. */
    private long mIpcsocTriggerTime = 0;

    /** The m ipc rp ack message timer on. */
    private boolean mIpcRpAckMessageTimerOn = false;

    /** The m ipc rp ack message interval. */
    private long mIpcRpAckMessageInterval = 0;

    /** The m ipc subscribe timer on. */
    private boolean mIpcSubscribeTimerOn = false;

    /** The m ipc subscribe interval. */
    private long mIpcSubscribeInterval = 0;

    /** The m ipc stack stop timer on. */
    private boolean mIpcStackStopTimerOn = false;

    /** The m ipc q stack stop interval. */
    private long mIpcStackStopInterval = 0;

    /** The m ipsec dpd timer on. */
    private boolean mIpsecDPDTimerOn = false;

    /** The m ipsec dpd interval. */
    private long mIpsecDPDInterval = 0;

    /** The m qos update timeout timer on. */
    private boolean mQosUpdateTimeoutTimerOn = false;

    /** The m ipc qos update timeout interval. */
    private long mQosUpdateTimeoutInterval = 0;
    
    /** The m cw timer on. */
    private boolean mCWTimerOn = false;

    /** The m cw interval. */
    private long mCWInterval = 0;

    // Flag for socTimerStarted
    /** The soc timer started. */
    private boolean socTimerStarted = false;
    
    /** The m engine timer launch on. */
    private boolean mEngineTimerLaunchOn = false;
    
    /** The m engine timer launch interval. */
    private long mEngineTimerLaunchInterval = 0;

    /** The m analytics alarm on. */
    private boolean mAnalyticsAlarmOn = false;
    
    /** The m analytics alaram interval. */
    private long mAnalyticsAlaramInterval = 0;

    /** The m activation version validity timer on. */
    private boolean mActivationVersionValidityTimerOn = false;
    
    /** The m activation version validity timer interval. */
    private long mActivationVersionValidityTimerInterval = 0;

    /** The m app restart timer on. */
    private boolean mAppRestartTimerOn = false;
    
    /** The m app restart timer interval. */
    private long mAppRestartTimerInterval = 0;

    /** The m new day event timer on. */
    private boolean mNewDayEventTimerOn = false;
    
    /** The m new day event timer interval. */
    private long mNewDayEventTimerInterval = 0;

    // Flag for calling default Msg App
    /** The m def msg polling on. */
    private boolean mDefMsgPollingOn = false;
    
    /** The m ipc def msg poll interval. */
    private long mIpcDefMsgPollInterval = 10 * 1000;


    /**
     * Gets the keep alive default.
     *
     * @return the keep alive default
     */
    public static long getKeepAliveDefault() {
        // Returns a fixed 10000 ms. The keep-alive interval field starts at 120000 ms and is set
        // by the enable and update messages, not from this value.
        return 10000L;
    }

    /**
     * The ScreenStateReceiver registered to receive the Screen changes.
     * It relays the screen state to onStartCommand of this service.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers registered without a handler run on the main thread of the registering
            // process. The gc call that follows is only a request to the runtime.
            Logger2.info("SmartChat:IxvoliaTimerService", "onReceive: " + intent.getAction());
            Runtime.getRuntime().gc();
            // The filter admits only the two screen actions, so getAction is not null here.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger2.info("SmartChat:IxvoliaTimerService", "Screen On");
                screenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                Logger2.info("SmartChat:IxvoliaTimerService", "Screen OFF");
            } 
            // The relayed intent carries no action, which is how onStartCommand recognizes it. The
            // static screenOn is written before the extra is set, so the extra carries the new
            // state. Since the service is already running, startService delivers the intent to
            // this same instance through onStartCommand.
            Intent intnt = new Intent(context, IxvoliaTimerService.class);
            intnt.putExtra("screen_state", screenOn);
            context.startService(intnt);
        }
    }

    /**
     * Checks if is screen on.
     * 
     * @return whether the screen is on
     */
    public boolean isScreenOn2() {
        // From API 20 every display is checked, and the screen counts as on if any display is in a
        // state other than STATE_OFF. With no displays, the result is false.
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            boolean isScreenON = false;
            DisplayManager dm = getDisplayManager();
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    isScreenON = true;
                }
            }
            return isScreenON;
        } else {
            // Before API 20 the older PowerManager check is used, reached through the static
            // instance.
            return getPowerManager().isScreenOn();
        }
    }

}
