package com.ixvolia.custom.lollipopui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telecom.PhoneAccount;
import android.telecom.VideoProfile;
import android.text.TextUtils;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.AudioModeProvider.AudioModeListener;
import com.ixvolia.android.incallui.CallCardPresenter;
import com.ixvolia.android.incallui.CallCardPresenter.ContactInfo;
import com.ixvolia.android.incallui.CallCardPresenter.ContactInfoListener;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.IncomingCallReceiver;
import com.ixvolia.android.incallui.InCallComponent;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.InCallPresenter.InCallListener;
import com.ixvolia.android.incallui.InCallPresenter.InCallState;
import com.ixvolia.android.incallui.InCallPresenter.InCallStateListener;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.DeviceVariant;

/**
 * Keeps the in-call notification and the separate mute and speaker notifications in step with the
 * call state and the audio mode. The constructor registers it with InCallPresenter and
 * AudioModeProvider, and teardown removes it from both.
 */
public class StatusBarNotifier  extends InCallComponent implements InCallStateListener ,
        AudioModeListener, InCallListener{

    /**
     * These four actions are what the notification buttons broadcast. The same strings are added
     * to the IntentFilter in buildAndSendNotification, so a new action has to be added in both
     * places or its button reaches no receiver.
     */
    public static final String INCOMING_ANSWER_VOICE =
            "com.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL";

    public static final String INCOMING_ANSWER_VIDEO =
            "com.incallui.ACTION_ANSWER_VIDEO_INCOMING_CALL";

    public static final String INCOMING_DECLINE =
            "com.incallui.ACTION_DECLINE_INCOMING_CALL";

    public static final String INCOMING_ENDING_CALL =
            "com.incallui.ACTION_HANG_UP_ONGOING_CALL";

    /**
     * Each kind of notification is posted and cancelled under its own id, so all three can be
     * shown at the same time.
     */
    private static final int IN_CALL_NOTIFICATION = 1001;
    private static final int MUTE_NOTIFICATION = 1002;
    private static final int SPEAKER_NOTIFICATION = 1003;

    private static String channelId = "com.ribbon.wificalling";
    /**
     * Static, so the channel is created at most once per process, however many instances are
     * built.
     */
    private static boolean channelNeedsCreation = true;

    /**
     * These hold the last reported audio state so updateInCallNotification can re-post the mute
     * and speaker notifications when the in-call UI is hidden. The *Showing flags make the show
     * and cancel methods no-ops when repeated.
     */
    private boolean muted = false;
    private boolean speakerOn = false;
    private boolean muteNotificationShowing = false;
    private boolean speakerNotificationShowing = false;

    /**
     * Set when the in-call notification is first posted and cleared when it is withdrawn. A
     * non-null value means the receiver is currently registered.
     */
    public static IncomingCallReceiver  incomingReceiver;

    /**
     * Static because the static createChannel reads it. Each new instance overwrites it, and an
     * instance must have been built before createChannel runs.
     */
    private static Context appContext;

    private final Context context;
    private final CallCardPresenter contactInfoCache;
    private final NotificationManager notificationManager;
    private final NotificationManager muteNotificationManager;
    private final NotificationManager speakerNotificationManager;

    /**
     * Timer used to delay the in-call notification for an outgoing call while the
     * in-call UI has not been started yet.
     */
    private NotificationTimer notificationTimer;

    /**
     * True from the moment the in-call notification is posted until it is cancelled. It gates
     * receiver registration and forces the first update through shouldUpdateNotification.
     */
    private boolean notificationShowing = false;

    /**
     * Parameters used to identify the current in-call notification, so that redundant
     * updates with the same data are skipped.
     */
    private int callState = 0;
    private int smallIconRes = 0;
    private int contentTextRes = 0;
    private Bitmap contactPhoto;
    private String contactName;

    public StatusBarNotifier(Context context, CallCardPresenter contactInfoCache) {

        // While the activity has not started, an outgoing call gets its notification only after
        // this timer fires. Firing re-runs onStateUpdate with the presenter's current state, and
        // the FIRED state is what lets shouldShowNotification pass.
        notificationTimer = new NotificationTimer() {

            // A Handler built without a Looper binds to the constructing thread's Looper, so the
            // constructor must run on a thread that has one.
            private final Handler timerHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    fireTimer();
                    return true;
                }
            });

            private TimerState timerState = TimerState.CLEAR;

            /**
             * The main action which should be taken when the timer expires.
             */
            private void fireTimer() {
                InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "updateInCallNotification: timer fired");
                // FIRED has to be set before onStateUpdate so that the re-evaluation sees it and
                // shows the notification.
                timerState = TimerState.FIRED;
                onStateUpdate(InCallPresenter.getInstance().getInCallState(), InCallPresenter.getInstance().getCallList());
            }

            @Override
            public void clear() {
                InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "updateInCallNotification: timer cleared");
                // Message 0 is the only message this handler uses, so removing it cancels a
                // pending fire.
                timerHandler.removeMessages(0);
                timerState = TimerState.CLEAR;
            }

            @Override
            public TimerState getState() {
                return timerState;
            }

            /**
             * Starts the timer if it is not already scheduled or fired.
             */
            @Override
            public void schedule() {
                // Scheduling again while SCHEDULED does not push the deadline back. A FIRED timer
                // stays fired until clear() is called.
                if (timerState != TimerState.CLEAR) {
                    return;
                } else {
                    InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "updateInCallNotification: timer scheduled");
                }

                timerHandler.sendEmptyMessageDelayed(0, 1000L);
                timerState = TimerState.SCHEDULED;
            }
        };

        common.check.Assert.notNull(context);
        this.context = context;
        StatusBarNotifier.appContext = context;
        this.contactInfoCache = contactInfoCache;
        this.notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.muteNotificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.speakerNotificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The cast selects the InCallListener overload, because this class implements several
        // listener interfaces.
        InCallPresenter.getInstance().addListener((InCallListener)(this));
        AudioModeProvider.getInstance().addListener(context, this);
    }


    /**
     * Decides whether the in-call notification is shown or withdrawn, resets the timer, and then
     * reapplies the mute and speaker notifications from the remembered flags.
     */
    private void updateInCallNotification(InCallState state, CallList callList) {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "updateInCallNotification..." + state);
        Call call = getActiveCall(callList);
        final boolean isOutgoingWithoutInCallUi =
                state == InCallState.OUTGOING && !InCallPresenter.getInstance().isActivityStarted();
        // All four must hold: there is a call, it is connecting or connected, the in-call UI is
        // hidden or the state is incoming (incoming shows even over the UI), and an outgoing call
        // without the activity has waited for the timer.
        boolean shouldShowNotification =
                call != null &&
                state.isConnectingOrConnected() &&
                (!InCallPresenter.getInstance().isShowingInCallUi() || state.isIncoming()) &&
                (!isOutgoingWithoutInCallUi || notificationTimer.getState() == NotificationTimer.TimerState.FIRED);

        if (shouldShowNotification) {
            loadContactAndNotify(call);
        } else {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Nulling the field keeps a later update from unregistering it twice.
            if (incomingReceiver != null){
                context.unregisterReceiver(incomingReceiver);
                incomingReceiver = null;
            }

            cancelInCallNotification();

            // if there is an outgoing call without the in-call UI, start the timer
            if (isOutgoingWithoutInCallUi && notificationTimer.getState() == NotificationTimer.TimerState.CLEAR) {
                notificationTimer.schedule();
            }
        }

        // Clearing here means the next outgoing call made without the UI waits a fresh second.
        if (InCallPresenter.getInstance().isShowingInCallUi() || call == null) {
            notificationTimer.clear();
        }

        // Mute and speaker notifications are shown only while the in-call UI is hidden. They are
        // rebuilt from muted and speakerOn on every state update.
        if (!InCallPresenter.getInstance().isShowingInCallUi()) {
            if (muted) {
                showMuteNotification();
            } else {
                cancelMuteNotification();
            }

            if (speakerOn) {
                showSpeakerNotification();
            } else {
                cancelSpeakerNotification();
            }
        } else {
            cancelMuteNotification();
            cancelSpeakerNotification();
        }
    }

    /**
     * Looks up the contact info for the call and builds the notification once it is available.
     */
    private void loadContactAndNotify(Call call) {
        // States 3 and 4 are the pair this class treats as incoming. The same pair selects the
        // title, the actions and the full-screen intent.
        final boolean isIncoming = (call.getState() == Call.State.INCOMING
                || call.getState() == Call.State.CALL_WAITING);
        // Both callbacks rebuild the notification: once when the info arrives and again when the
        // image has loaded. A call that has left the list by then is ignored.
        contactInfoCache.findInfo(
                call, isIncoming,
                new ContactInfoListener() {
                    @Override
                    public void onContactInfoComplete(String callId, ContactInfo contactInfo) {
                        Call callToUpdate = CallList.getInstance().getCallById(callId);
                        if (callToUpdate != null) {
                            buildAndSendNotification(callToUpdate, contactInfo);
                        }
                    }

                    @Override
                    public void onImageLoadComplete(String callId, ContactInfo contactInfo) {
                        Call callToUpdate = CallList.getInstance().getCallById(callId);
                        if (callToUpdate != null) {
                            buildAndSendNotification(callToUpdate, contactInfo);
                        }
                    }
                });
    }

    /**
     * Has no icon. It is added together with addAcceptAction, only for bidirectional video calls.
     */
    private void addDismissAction(Notification.Builder builder) {
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier", "Will show \"dismiss\" action in the incoming call Notification");

        PendingIntent declineIntent = createBroadcastIntent(context,INCOMING_DECLINE);
        builder.addAction(
                0,
                context.getText(R.string.notification_action_dismiss),
                declineIntent);
    }

    /**
     * Used for states 2 and 7 and for dialing states.
     */
    private void addHangUpAction(Notification.Builder builder) {
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier", "Will show \"hang-up\" action in the ongoing active call Notification");

        PendingIntent hangUpIntent = createBroadcastIntent(context, INCOMING_ENDING_CALL );
        builder.addAction(
                R.drawable.ic_call_end_white_24dp,
                context.getText(R.string.notification_action_end_call),
                hangUpIntent);
    }

    private void addVideoAction(Notification.Builder builder) {
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier","Will show \"video\" action in the incoming call Notification");

        PendingIntent videoIntent = createBroadcastIntent(context,INCOMING_ANSWER_VIDEO);
        builder.addAction(
                R.drawable.ic_videocam,
                context.getText(R.string.notification_action_answer_video),
                videoIntent);
    }

    /**
     * Cancels the in-call notification.
     *
     * This will dismiss the in-call notification from the status bar, if it exists.
     *
     * It is safe to call this method regardless of whether or not the in-call notification is
     * currently being shown.
     */
    private void cancelInCallNotification() {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "cancelInCall()...");
        notificationManager.cancel(IN_CALL_NOTIFICATION);
        notificationShowing = false;
        // contactPhoto always comes from makeCircularBitmap, so this recycles a copy owned here
        // and not the contact's drawable.
        if (contactPhoto != null) {
            contactPhoto.recycle();
        }
    }

    /**
     * Creates a PendingIntent that can be used to launch the in-call screen.
     */
    private PendingIntent createContentIntent() {
        final Intent intent = InCallPresenter.getInstance().getInCallIntent(false, false);
        // Request code 0 means the in-call, mute and speaker notifications all share this one
        // PendingIntent.
        final PendingIntent inCallPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        return inCallPendingIntent;
    }

    private int getMuteIconRes() {
        return R.drawable.stat_notify_call_mute;
    }

    private Notification.Builder createBaseBuilder(){
        final Notification.Builder builder = new Notification.Builder(context);
        // Set ongoing flag.
        builder.setOngoing(true);
        // Trigger the notification's expanded layout.
        builder.setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }

    private int getSpeakerIconRes() {
        return R.drawable.stat_sys_speakerphone;
    }

    /**
     * Needs API 26 or later, and its callers check that. Without a Lollipop notifier (Samsung
     * variant) the context the Samsung notifier gave DeviceInfo is used. After the first call the
     * flag makes it a no-op.
     */
    public static void createChannel() {
        if (channelNeedsCreation) {
            NotificationChannel channel
                    = new NotificationChannel(channelId, "In Call UI Channel", NotificationManager.IMPORTANCE_HIGH);

            Context channelContext = appContext != null ? appContext : common.device.core.info.DeviceInfo.getContext();
            NotificationManager notificationManager = (NotificationManager) channelContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "Setup channel ID " + channelId + " " + channel);
            channelNeedsCreation = false;
        }
    }

    /**
     * InCallStateListener implementation.
     */
    @Override
    public void onStateChanged(InCallState oldState, InCallState newState, CallList callList) {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "onStateChange");
        onStateUpdate(newState, callList);
    }

    /**
     * Sends INCOMING_DECLINE and is used for states 3 and 4.
     */
    private void addDeclineAction(Notification.Builder builder) {
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier", "Will show \"dismiss\" action in the incoming call Notification");

        PendingIntent declineIntent = createBroadcastIntent(context,INCOMING_DECLINE);
        builder.addAction(R.drawable.ic_close_dk,
                context.getText(R.string.notification_action_dismiss),
                declineIntent);
    }

    @Override
    public void onStateUpdate(InCallState state, CallList callList) {
        updateInCallNotification(state, callList);
    }

    public void cancelSpeakerNotification() {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "cancelSpeakerNotification : mSpeakerNotificationShowing : "
                        + speakerNotificationShowing);
        // The flag only goes false when a manager actually cancelled the notification, so a later
        // call can still retry.
        if (!speakerNotificationShowing)
        {
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "Speaker is not shown. return from here");
            return;
        }
        if (speakerNotificationManager != null) {
            speakerNotificationManager.cancel(SPEAKER_NOTIFICATION);
            speakerNotificationShowing = false;
        }
    }

    /**
     * Builds and posts the in-call notification, but only for the call getActiveCall currently
     * picks. The receiver is registered on the first post.
     */
    private void buildAndSendNotification(Call originalCall, ContactInfo contactInfo) {
        // Only show the notification for the call that is currently displayed.
        Call call = getActiveCall(CallList.getInstance());

        // A callback for a call that is no longer the displayed one is dropped. The ids are
        // compared by their string form.
        if (call == null || !String.valueOf(call.getCallId())
                .equals(String.valueOf(originalCall.getCallId()))) {
            return;
        }

        final int callState = call.getState();
        final boolean isConferenceCall = call.isConferenceCall();
        final boolean isVideoCall = call.getVideoState() == VideoProfile.STATE_BIDIRECTIONAL;
        final int iconResId = getIconForCall(call);
        final Bitmap largeIcon = getContactBitmap(contactInfo, isConferenceCall);
        final int contentTextId = getTitleResForCall(call);
        final String contentTitle = getDisplayName(contactInfo, isConferenceCall);

        // Skipping happens only when nothing visible changed. That check also stores the new
        // values.
        if (!shouldUpdateNotification(iconResId, contentTextId, largeIcon, contentTitle, callState)) {
            return;
        }

        // The receiver is registered once per showing; later updates reuse it. The broadcasts are
        // package-targeted, so RECEIVER_NOT_EXPORTED on API 33+ still delivers them.
        if (!notificationShowing) {
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "buildAndSendNotification setting up IntentFilter and registerReceiver..."
            );

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INCOMING_ANSWER_VOICE);
            intentFilter.addAction(INCOMING_DECLINE);
            intentFilter.addAction(INCOMING_ANSWER_VIDEO);
            intentFilter.addAction(INCOMING_ENDING_CALL);

            incomingReceiver = new IncomingCallReceiver();
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(incomingReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(incomingReceiver, intentFilter);
            }
        }

        final Notification.Builder builder = createBaseBuilder();

        final PendingIntent inCallPendingIntent = createContentIntent();
        builder.setContentIntent(inCallPendingIntent);

        // The full-screen intent is set only for states 3 and 4, and only while the in-call UI is
        // hidden.
        if ((callState == Call.State.INCOMING || callState == Call.State.CALL_WAITING) &&
                !InCallPresenter.getInstance().isShowingInCallUi()) {
            setFullScreenIntent(builder, inCallPendingIntent, call);
        }

        // State 7 takes carrier text code 110, with the on-hold string as the fallback resource.
        if (call.getState() == Call.State.ONHOLD) {
            builder.setContentText(getCarrierString(110,
                                                     R.string.notification_on_hold_lp));
        }  else {
            builder.setContentText(context.getString(contentTextId));
        }

        // On API 26+ a notification without a valid channel is not displayed, so the channel must
        // exist before setChannelId.
        if(Build.VERSION.SDK_INT >= 26){
            createChannel();

            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setChannelId(channelId);
        }

        builder.setSmallIcon(iconResId);
        builder.setContentTitle(contentTitle);
        builder.setLargeIcon(largeIcon);

        if (DeviceVariant.isCustomTheme()) {
            builder.setColor(context.getResources().
                    getColor(R.color.lpincallui_micromax_incall_background_color));
        } else {
            builder.setColor(context.getResources().
                    getColor(R.color.dialer_theme_color));
        }

        // Bidirectional video calls always get dismiss and accept with no chronometer, whatever
        // their state. Other calls get actions chosen by state.
        if (isVideoCall) {
            // setUsesChronometer(false) to disable chronometer
            builder.setUsesChronometer(false);
            addDismissAction(builder);
            addAcceptAction(builder);

        } else {
            addCallActions(call, callState, builder);
        }

        addContactUri(builder, contactInfo, call);

        final Notification notification;

        notification = builder.build();

        InCallLogger.getInstance().
                debug("InCallUI:LP_StatusBarNotifier","Notifying IN_CALL_NOTIFICATION: " + notification);
        // Posting under the same id replaces the notification that is already shown.
        notificationManager.notify(IN_CALL_NOTIFICATION, notification);
        notificationShowing = true;
    }

    private void addVoiceAction(Notification.Builder builder) {
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier","Will show \"voice\" action in the incoming call Notification");

        PendingIntent voiceIntent =  createBroadcastIntent(context,INCOMING_ANSWER_VOICE);
        builder.addAction(
                R.drawable.ic_call_white_24dp,
                context.getText(R.string.notification_action_answer_voice),
                voiceIntent);
    }

    /**
     * Does nothing if already showing. When the in-call UI is visible nothing is posted and the
     * flag stays false, so a later call can still post it.
     */
    public void showSpeakerNotification() {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "showSpeakerNotification : mSpeakerNotificationShowing : "
                        + speakerNotificationShowing);
        if (speakerNotificationShowing)
        {
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "Speaker is shown. return from here");
            return;
        }
        final int iconResId = getSpeakerIconRes();
        final Notification.Builder builder = createBaseBuilder();
        final PendingIntent inCallPendingIntent = createContentIntent();

        builder.setContentIntent(inCallPendingIntent);

        // Set static data
        builder.setContentText(getCarrierString(109,
                R.string.notification_ongoing_call_lp));
        builder.setSmallIcon(iconResId);
        builder.setContentTitle(context.getString(R.string.notification_ongoing_call_onspeaker_lp));

        builder.setColor(context.getResources().
                getColor(R.color.dialer_theme_color));

        final Notification notification;

        notification = builder.build();

        // Only show if the in-call UI is not visible.
        if (speakerNotificationManager != null && !InCallPresenter.getInstance().isShowingInCallUi()) {
            speakerNotificationManager.notify(SPEAKER_NOTIFICATION, notification);
            speakerNotificationShowing = true;
        }
    }

    public void showMuteNotification() {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "showMuteNotification : mMuteNotificationShowing : "
                        + muteNotificationShowing);
        if (muteNotificationShowing)
        {
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "Mute is shown. return from here");
            return;
        }
        final int iconResId = getMuteIconRes();
        final Notification.Builder builder = createBaseBuilder();
        final PendingIntent inCallPendingIntent = createContentIntent();

        builder.setContentIntent(inCallPendingIntent);

        // Set static data
        builder.setContentText(getCarrierString(109,
                R.string.notification_ongoing_call_lp));
        builder.setSmallIcon(iconResId);
        builder.setContentTitle(context.getString(R.string.notification_ongoing_call_onmute_lp));

        builder.setColor(context.getResources().
                getColor(R.color.dialer_theme_color));

        final Notification notification;

        notification = builder.build();

        // Only show if the in-call UI is not visible.
        if (muteNotificationManager != null && !InCallPresenter.getInstance().isShowingInCallUi()) {
            muteNotificationManager.notify(MUTE_NOTIFICATION, notification);
            muteNotificationShowing = true;
        }
    }

    @Override
    public void onAudioModeChanged(int mode) {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "onAudioMode : audioMode : " + mode);
        if (mode == AudioMode.SPEAKER){
            speakerOn = true;
            showSpeakerNotification();
        } else {
            speakerOn = false;
            cancelSpeakerNotification();
        }
    }

    public void cancelMuteNotification() {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "cancelMuteNotification : mMuteNotificationShowing : "
                        + muteNotificationShowing);
        if (!muteNotificationShowing)
        {
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "Mute is not shown. return from here");
            return;
        }
        if (muteNotificationManager != null) {
            muteNotificationManager.cancel(MUTE_NOTIFICATION);
            muteNotificationShowing = false;
        }
    }

    /**
     * A contact photo that is a BitmapDrawable replaces the conference image. Other Drawable types
     * are ignored. The result is null or a new bitmap from makeCircularBitmap.
     */
    private Bitmap getContactBitmap(ContactInfo contactInfo, boolean isConferenceCall) {
        Bitmap largeIcon = null;
        if (isConferenceCall) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.img_conference);
        }
        if (contactInfo.photo != null && contactInfo.photo instanceof BitmapDrawable) {
            largeIcon = ((BitmapDrawable) contactInfo.photo).getBitmap();
        }

        if (largeIcon != null) {
            largeIcon = makeCircularBitmap(largeIcon);
        }

        return largeIcon;
    }

    /**
     * Gets the small icon resource to display for the call in the in-call notification.
     *
     * @return The icon resource ID.
     */
    private int getIconForCall(Call call) {
        // State 7 is checked first, so a held video call shows the paused icon.
        if (call.getState() == Call.State.ONHOLD) {
            return R.drawable.ic_phone_paused_white_24dp;
        } else if (call.getVideoState() == VideoProfile.STATE_BIDIRECTIONAL) {
            return R.drawable.ic_videocam;
        } else {
            return R.drawable.ic_call_white_24dp;
        }
    }

    private void addAnswerAction(Notification.Builder builder) {
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier", "Will show \"answer\" action in the incoming call Notification");

        PendingIntent answerIntent = createBroadcastIntent(context,INCOMING_ANSWER_VOICE);
        builder.addAction(
                R.drawable.ic_call_white_24dp,
                context.getText(R.string.description_target_answer),
                answerIntent);
    }

    /**
     * The chronometer counts from the connect time only in state 2. States 2, 7 and dialing get
     * hang-up. States 3 and 4 get decline plus voice and video, or answer if the call is not
     * video-capable. Any other state gets no action.
     */
    private void addCallActions(Call call, int callState, Notification.Builder builder) {
        if (callState == Call.State.ACTIVE) {
            builder.setUsesChronometer(true);
            builder.setWhen(call.getConnectTime());
        } else {
            // disable chronometer for other states.
            builder.setUsesChronometer(false);
        }

        if (callState == Call.State.ACTIVE
                || callState == Call.State.ONHOLD ||
                Call.CallStates.isDialing(callState)) {
            addHangUpAction(builder);
        } else if (callState == Call.State.INCOMING || callState ==
                Call.State.CALL_WAITING) {
            addDeclineAction(builder);
            if (call.isVideoCapable(context)) {
                addVoiceAction(builder);
                addVideoAction(builder);
            } else {
                addAnswerAction(builder);
            }
        }
    }

    /**
     * Checks whether the notification data changed and remembers the new values.
     *
     * @param iconResId The resource ID of the icon that will be shown.
     * @param contentTextId The resource ID of the text that will be shown.
     * @param largeIcon The bitmap of the icon that will be shown.
     * @param contentTitle The title of the notification.
     * @param state The call state.
     * @return {@code True} if we should update, {@code false} otherwise.
     */
    private boolean shouldUpdateNotification(int iconResId, int contentTextId,
                                             Bitmap largeIcon,
                                             String contentTitle, int state) {
        // True when the title differs from contactName, including null against non-null in either
        // order. Two nulls count as unchanged.
        final boolean isSameTitle = (contentTitle == null && contactName != null) ||
                (contentTitle != null && !contentTitle.equals(contactName));

        boolean shouldUpdate ;
        if ((smallIconRes != iconResId) || (this.contentTextRes != contentTextId) ||
                (this.callState != state) || (contactPhoto != largeIcon) || isSameTitle) {
            shouldUpdate = true;
        } else {
            shouldUpdate = false;
        }

        // The first post always goes through, whatever is cached.
        if (!notificationShowing) {
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "Showing notification for first time.");
            shouldUpdate = true;
        }

        // Stored even when no update follows, so the next comparison is against the latest data.
        smallIconRes = iconResId;
        this.contentTextRes = contentTextId;
        callState = state;
        contactPhoto = largeIcon;
        contactName = contentTitle;

        if (shouldUpdate) {
            InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier","Data changed.  Showing notification");
        }

        return shouldUpdate;
    }

    /**
     * The conference title wins. An empty name falls back to the number, which is returned as is.
     */
    private String getDisplayName(ContactInfo contactInfo, boolean isConferenceCall) {
        if (isConferenceCall) {
            return context.getResources().getString(R.string.card_title_conf_call);
        } else if (TextUtils.isEmpty(contactInfo.name)) {
            return contactInfo.number;
        } else {
            return contactInfo.name;
        }
    }

    private void addContactUri(Notification.Builder builder, ContactInfo contactInfo,
                               Call call) {
        // The contact URI is preferred. Otherwise a tel URI is built from the number, so 5551234
        // becomes "tel:5551234". With neither, no person is added.
        if (contactInfo.contactUri != null) {
            builder.addPerson(contactInfo.contactUri.toString());
        } else if (!TextUtils.isEmpty(call.getNumber())) {
            builder.addPerson(Uri.fromParts(PhoneAccount.SCHEME_TEL, call.getNumber(), null).toString());
        }
    }


    /**
     * Converts a bitmap icon to a circle (or a square for the custom theme) before showing it
     * in the notification
     */
    private Bitmap makeCircularBitmap(Bitmap bitmap) {
        // ARGB_8888 keeps an alpha channel, which the mask below needs. The output is the same
        // size as the input.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so pixels outside the mask stay at alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the mask's alpha matters. The red colour never shows, because SRC_IN keeps the
        // bitmap's colours.
        paint.setColor(Color.RED);

        // The custom theme's mask covers the whole rectangle, so nothing is cropped. Otherwise a
        // 100x100 bitmap is masked by a circle centred at (50,50) with radius 50.
        if (DeviceVariant.isCustomTheme()) {
            canvas.drawRect(rectF, paint);
        } else {
            canvas.drawOval(rectF, paint);
            canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,bitmap.getWidth()/2,paint);
        }

        // SRC_IN keeps bitmap pixels only where the mask was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * The order matters: states 3 and 4 first, then 7, then dialing, then video. Anything else
     * keeps the ongoing-call text.
     */
    private int getTitleResForCall(Call call) {
        int contentTextId = R.string.notification_ongoing_call_lp;
        if (call.getState() == Call.State.INCOMING
                || call.getState() == Call.State.CALL_WAITING) {
            contentTextId = R.string.notification_incoming_call_lp;
        } else if (call.getState() == Call.State.ONHOLD) {
            contentTextId = R.string.notification_on_hold_lp;
        } else if (Call.CallStates.isDialing(call.getState())) {
            contentTextId = R.string.notification_dialing;
        } else if (call.getVideoState() == VideoProfile.STATE_BIDIRECTIONAL) {
            // If it's a video call and they're dialing, we already set the "Dialing" state
            // above. Otherwise, we know we will have requested a video call, so update the
            // text accordingly.
            contentTextId = R.string.notification_requesting_video_call;
        }
        return contentTextId;
    }

    /**
     * Returns the call to show in the notification.
     */
    private Call getActiveCall(CallList callList) {
        if (callList == null) {
            return null;
        }

        Call call = callList.getIncomingCall();
        if (call == null) {
            call = callList.getOutgoingCall();
        }

        if (call == null) {
            call = callList.getActiveCall();
        }

        if (call == null) {
            call = callList.getFirstCall();
        }
        return call;
    }


    /**
     * Has no icon. It broadcasts the voice-answer action.
     */
    private void addAcceptAction(Notification.Builder builder) {
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier", "Will show \"accept\" action in the incoming call Notification");
        PendingIntent declineIntent = createBroadcastIntent(context,INCOMING_ANSWER_VOICE);
        builder.addAction(
                0,
                context.getText(R.string.notification_action_accept),
                declineIntent);
    }

    private void setFullScreenIntent(Notification.Builder builder, PendingIntent intent, Call call) {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "- Setting fullScreenIntent: " + intent);
        builder.setFullScreenIntent(intent, true);

        // && binds tighter than ||, so this reads: state 4, or state 3 while an active or
        // background call exists.
        boolean isCallWaiting = call.getState() == Call.State.CALL_WAITING
                || call.getState() == Call.State.INCOMING &&
                CallList.getInstance().getActiveOrBackgroundCall() != null;

        if (isCallWaiting) {
            InCallLogger.getInstance().
                    info("InCallUI:LP_StatusBarNotifier","updateInCallNotification: call-waiting! force relaunch...");
            // Cancel the IN_CALL_NOTIFICATION immediately before
            // re-posting it; this seems to force the
            // NotificationManager to launch the fullScreenIntent.
            notificationManager.cancel(IN_CALL_NOTIFICATION);
        }
    }

    private static PendingIntent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(action);
        // Setting the package limits delivery to this app. Each action keeps its own
        // PendingIntent, because intents that differ by action are not merged, and
        // FLAG_UPDATE_CURRENT updates an existing match.
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An interface for an object that will fire a timer and execute a In-Call notification task.
     */
    private interface NotificationTimer {
        public enum TimerState {
            SCHEDULED, // Timer is scheduled
            FIRED,     // Timer has fired, invoked the scheduled task.
            CLEAR;     // Timer was cleared before it could fire.
        }

        /**
         * Resets the timer.
         */
        void clear();

        /**
         * Gets the timer state.
         */
        TimerState getState();

        /**
         * Schedules the In-Call notification task.
         */
        void schedule();
    }

    @Override
    public void teardown (Context context) {
        // Removes the two listeners registered in the constructor and cancels the in-call
        // notification through the given context.
        InCallLogger.getInstance().info("InCallUI:LP_StatusBarNotifier", "Something terrible happened. Clear all InCall notifications");

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(IN_CALL_NOTIFICATION);
        InCallPresenter.getInstance().removeListener((InCallListener)this);
        AudioModeProvider.getInstance().removeListener(this);
    }

    @Override
    public void onInCallUiShown() {
    }

    @Override
    public void onInCallUiHidden() {
    }

    @Override
    public void onAudioRouteChanged(int newRoute) {
    }

    @Override
    public void onSupportedAudioMode(int modeMask) {
    }

    @Override
    public void onMuteChanged(boolean mute) {
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "onMute : muted : " + mute);
        // muted is kept so updateInCallNotification can restore the mute notification after the UI
        // is hidden.
        muted = mute;

        if (mute){
            showMuteNotification();
        } else {
            cancelMuteNotification();
        }
    }

    /**
     * Returns the carrier text for the given code, or the fallback string resource.
     */
    public String getCarrierString(int code, int stringId) {
        // When a logger instance exists the text comes from it, and stringId is used only when
        // there is none.
        InCallLogger.getInstance().debug("InCallUI:LP_StatusBarNotifier", "Debug_sss: getCarrierStringForInCallUI. ");
        String str = "";

        InCallLogger logInstance = InCallLogger.getInstance();
        if ( logInstance != null) {
            str = logInstance.getCarrierStringForInCallUI(code, context);
        }else {
            str = context.getString(stringId);
        }
        return str;
    }
}
