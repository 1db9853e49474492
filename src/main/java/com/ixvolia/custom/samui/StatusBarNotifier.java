/*
 * Keeps one ongoing-call notification (id 1001) whose custom RemoteViews show the caller title, a
 * call-duration chronometer and speaker, mute, end and unhold buttons, all kept in line with the
 * calls. InCallPresenter state changes reach onStateChanged, which goes through updateNotification
 * to updateInCallNotification2; that either starts a contact lookup whose callbacks build and post
 * the notification, or unregisters the button receiver and cancels it. The remoteViews instance is
 * created once and then changed in place, and callStartTimes and muteStates hold per-call data
 * keyed by call id. Audio and mute callbacks change button images and repost through
 * notifyIfBackground. The constructor registers the listeners, and cleanUpListeners and
 * clearAllNotifications remove them.
 */
package com.ixvolia.custom.samui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import common.device.core.info.DeviceInfo;

import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallCardPresenter;
import com.ixvolia.android.incallui.CallCardPresenter.ContactInfo;
import com.ixvolia.android.incallui.CallCardPresenter.ContactInfoListener;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.CallMuteManager;
import com.ixvolia.android.incallui.InCallComponent;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallNotifier;
import com.ixvolia.android.incallui.IncomingCallReceiver;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.DeviceVariant;

import java.util.HashMap;

public class StatusBarNotifier extends InCallComponent implements InCallPresenter.InCallStateListener, InCallNotifier,
        AudioModeProvider.AudioModeListener, InCallPresenter.InCallListener {

    private Context context = null;
    /**
     * Static so it is shared across instances; non-null means the receiver is registered for the
     * four notification button actions, and it is set back to null each time it is unregistered.
     */
    public static IncomingCallReceiver ongoingCallReceiver;
    private Notification.Builder notificationBuilder;
    /**
     * Created on the first build and then changed in place; image, visibility and chronometer
     * changes show up only when the notification is posted again.
     */
    private RemoteViews remoteViews;
    /**
     * Set true after notify in buildNotificationForPostIcs and false after a cancel; while false,
     * the next build registers the receiver and is forced through the change check.
     */
    private boolean notificationShown = false;
    /**
     * This field and the next four cache the values of the last shouldUpdateNotification call;
     * largeIcon is compared by reference, not by content.
     */
    private int iconResource = 0;
    private int stateTextResource = 0;
    private int callState = 0;
    private String contentText;
    private Bitmap largeIcon;
    /**
     * Call id mapped to the elapsedRealtime at which that call was first seen ACTIVE; used as the
     * chronometer base.
     */
    private HashMap<Integer, Long> callStartTimes;
    private CallCardPresenter callCardPresenter;
    /**
     * Call id mapped to that call's last mute state, so the mute button can be restored when the
     * call becomes the active primary call again.
     */
    private HashMap<Integer, Boolean> muteStates;
    private NotificationManager notificationManager;
    /**
     * Applied to the builder only on API 26 and above.
     */
    private static String channelId = "com.ribbon.wificalling";

    /**
     * DeviceInfo is initialised before anything else uses the context. Both listener registrations
     * happen here, so callbacks may arrive as soon as construction ends.
     */
    public StatusBarNotifier(Context context, CallCardPresenter cardPresenter) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "new instance of StatusBarNotifier");
        DeviceInfo.init(context);
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        callCardPresenter = cardPresenter;
        callStartTimes = new HashMap<Integer, Long>();
        muteStates = new HashMap<Integer, Boolean>();
        // The cast picks the InCallListener overload, because this class implements both
        // InCallStateListener and InCallListener.
        InCallPresenter.getInstance().addListener((InCallPresenter.InCallListener) this);
        AudioModeProvider.getInstance().addListener(context, this);
    }

    /**
     * Builds and posts the full notification for a call whose contact lookup has returned. It
     * works only when that call is still the primary call, because lookup callbacks can arrive
     * after another call has taken over.
     */
    private void buildNotificationForPostIcs(final Call call, ContactInfo contactInfo, boolean isFullScreen) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "buildNotificationForPostICS");
        final Call primaryCall = getPrimaryCall(CallList.getInstance());
        if (primaryCall == null || primaryCall.getCallId() != call.getCallId()) {
            return;
        }
        int callState = primaryCall.getState();
        boolean isConference = primaryCall.isConferenceCall();
        int iconResId = getIconResource(primaryCall);
        Bitmap largeIcon = buildLargeIcon(contactInfo, isConference);
        int stateTextResId = getStateTextResource(primaryCall);
        final String contentText = getContentText(contactInfo, isConference);

        // shouldUpdateNotification also stores these values as the new cache, so the next call
        // compares against them even though nothing is posted now.
        if (!shouldUpdateNotification(iconResId, stateTextResId, largeIcon, contentText, callState, isFullScreen)) {
            return;
        }

        // The receiver is registered only while no notification is shown, so later rebuilds of a
        // visible notification don't register it a second time.
        if (notificationShown == false) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.incallui.ACTION_HANG_UP_ONGOING_CALL");
            intentFilter.addAction("com.incallui.ACTION_MUTE_ONGOING_CALL");
            intentFilter.addAction("com.incallui.ACTION_SPEAKER_ONGOING_CALL");
            intentFilter.addAction("com.incallui.ACTION_UNHOLD_ONGOING_CALL");
            ongoingCallReceiver = new IncomingCallReceiver();
            // On API 33 and above the not-exported flag keeps other apps' broadcasts out; the
            // action PendingIntents set this package, so they still reach the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(ongoingCallReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(ongoingCallReceiver, intentFilter);
            }
        }
        notificationBuilder = createBuilder();
        PendingIntent contentIntent = createContentIntent();
        // Only the first build wires the click intents. Later builds just change the title, and
        // reset the chronometer to a stopped zero when the primary call has no recorded start time
        // yet, such as a call that is still dialing.
        if (remoteViews == null) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "buildNotificationForPostICS useraname/number: " + contentText);
            remoteViews = createRemoteViews(contentIntent, contentText);
        } else {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "buildNotificationForPostICS useraname/number: " + contentText);
            remoteViews.setTextViewText(R.id.notification_title, contentText);
            if (!callStartTimes.containsKey(primaryCall.getCallId())) {
                InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "buildNotificationForPostICS clearing notification timer.");
                updateChronometer();
            }
        }
        // contentView is also set on the built Notification, so the custom layout is the one
        // shown.
        notificationBuilder.setContent(this.remoteViews);
        if (isFullScreen) {
            configureFullScreenIntent(this.notificationBuilder, contentIntent, primaryCall);
        }
        notificationBuilder.setSmallIcon(iconResId);
        // Channels exist from API 26; createChannel on the lollipopui notifier is called before
        // the channel id is applied.
        if (Build.VERSION.SDK_INT >= 26) {
            com.ixvolia.custom.lollipopui.StatusBarNotifier.createChannel();
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setChannelId(channelId);
        }
        Notification notification = notificationBuilder.build();
        notification.contentView = remoteViews;
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "Notifying IN_CALL_NOTIFICATION: " + notification);
        // Id 1001 is used for every post and cancel, so each notify replaces the same
        // notification.
        notificationManager.notify(1001, notification);
        notificationShown = true;

    }

    /**
     * Held calls get the on-hold status icon; every other state gets the normal call icon.
     */
    private int getIconResource(Call call) {
        if (call.getState() == Call.State.ONHOLD) {
            return R.drawable.stat_sys_phone_call_on_hold;
        } else {
            return R.drawable.stat_sys_phone_call;
        }
    }

    /**
     * Cancels notification 1001, clears the shown flag and recycles the bitmap cached by
     * shouldUpdateNotification.
     */
    private void cancelInCall2() {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "cancelInCall()...");
        notificationManager.cancel(1001);
        notificationShown = false;
        if (largeIcon != null) {
            largeIcon.recycle();
        }
    }

    /**
     * Tapping opens the in-call screen from InCallPresenter; the request code is 0 and no flags
     * are given.
     */
    private PendingIntent createContentIntent() {
        final Intent intent = InCallPresenter.getInstance().getInCallIntent(false, false);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }


    /**
     * Ongoing, so the user can't swipe it away; high priority ranks it near the top of the shade.
     */
    private Notification.Builder createBuilder() {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }


    /**
     * Swaps the speaker button image for the checked or default drawable and then reposts; it does
     * nothing before the views exist.
     */
    public void updateSpeakerUiFromNotification(boolean isSpeakerEnabled) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "updateSpeakerUIFromNotification called isSpeakerEnabled: " + isSpeakerEnabled);
        if (remoteViews == null) {
            return;
        }
        if (isSpeakerEnabled) {
            remoteViews.setImageViewResource(R.id.speaker_button, R.drawable.ss_notif_speaker_btn_background_checked);
        } else {
            remoteViews.setImageViewResource(R.id.speaker_button, R.drawable.ss_notif_speaker_btn_background_default);
        }
        notifyIfBackground();
    }

    /**
     * Reposts the current remoteViews in a minimal notification with no contact lookup and no
     * change check. It posts only while the in-call UI isn't showing and does nothing when there
     * is no primary call.
     */
    public void notifyIfBackground() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Call call = getPrimaryCall(CallList.getInstance());
        if (call == null) {
            return;
        }
        int iconResId = getIconResource(call);
        Notification.Builder builder = createBuilder();
        builder.setSmallIcon(iconResId)
                .setContent(remoteViews);
        if (Build.VERSION.SDK_INT >= 26) {
            com.ixvolia.custom.lollipopui.StatusBarNotifier.createChannel();
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        notification.contentView = remoteViews;
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "incallapp in foreground: " + InCallPresenter.getInstance().isShowingInCallUi());
        if (!InCallPresenter.getInstance().isShowingInCallUi())
            notificationManager.notify(1001, notification);
    }

    /**
     * First refreshes or cancels the notification for the new state. Then it handles a call
     * removed while another remains, handles the last call ending, and finally sets the controls
     * for the primary call's state.
     */
    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "onStateChange");
        updateNotification(newState, callList);
        Call disconnectedCall = callList.getDisconnectedCall();
        Call anyOtherCallOnHold = getPrimaryCall(callList);
        InCallLogger.getInstance().log("StatusBarNotification", "onstate changed number of calls: " + callList.getCallCount() + " disconnected call: " + disconnectedCall + " call: " + anyOtherCallOnHold);
        // A call ended but another remains: mute and speaker are read again from the audio state,
        // the timer switches to the first remaining call, the notification is reposted and system
        // dialogs are closed.
        if (disconnectedCall != null && anyOtherCallOnHold != null) {
            InCallLogger.getInstance().log("StatusBarNotification", "one call got removed calllist size: " + callList.getCallCount());
            //ss_notification- update mute and speaker state after a call is removed
            final boolean isMute = AudioModeProvider.getInstance().isMicrophoneMuted(context);
            onMuteChanged(isMute);
            // Every audio mode other than SPEAKER is treated as EARPIECE, so the speaker button
            // only ever shows on or off.
            final int audioMode = AudioMode.EARPIECE;
            final boolean isSpeakerOn = AudioModeProvider.getInstance().getAudioMode() == AudioMode.SPEAKER;
            final int audioModee = isSpeakerOn ? AudioMode.SPEAKER : audioMode;
            onAudioModeChanged(audioModee);
            updateNotificationTimer(callList.getFirstCall());
            notifyIfBackground();
            closeSystemDialogs();
        } else if (disconnectedCall != null) {
            InCallLogger.getInstance().log("StatusBarNotification", "nocalls calllist is empty");
            //clean up listeners
            cleanUpListeners();
        }
        if(anyOtherCallOnHold == null) {
            return;
        }
        //in call
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier",
                "call state: " + anyOtherCallOnHold.getState() + " callid: " + anyOtherCallOnHold.getCallId() + " remoteView: " + remoteViews);
        if (anyOtherCallOnHold.getState() == Call.State.ACTIVE) {
            // The start time is stored only the first time, so the same call going ACTIVE again
            // after a hold keeps its original duration instead of restarting from zero.
            if (!callStartTimes.containsKey(anyOtherCallOnHold.getCallId())) {
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "mapping elaspedDuration: " + elapsedRealtime + " with callId: " + anyOtherCallOnHold.getCallId());
                callStartTimes.put(anyOtherCallOnHold.getCallId(), elapsedRealtime);
            }
            // Restores this call's saved mute state, or unmuted for a call with no entry.
            // updateMuteUi writes the value back for the ACTIVE call.
            if (muteStates != null) {
                if (muteStates.containsKey(anyOtherCallOnHold.getCallId())) {
                    InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "StatusBarNotifier mCallMuteStateList has callid: " + anyOtherCallOnHold.getCallId());
                    boolean isMuted = muteStates.get(anyOtherCallOnHold.getCallId());
                    InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "SS_FCallButtonFragment isMuted: " + isMuted);
                    updateMuteUi(isMuted);
                } else {
                    InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "StatusBarNotifier mCallMuteStateList doesnot have callid: " + anyOtherCallOnHold.getCallId());
                    updateMuteUi(false);
                }
            }
            // Passing false sends no hold request; it only switches the views back to the
            // active-call controls.
            handleUnholdFromNotification(false);
        }
        // ss_notification- show/hide hold button on notifications
        else if (anyOtherCallOnHold.getState() == Call.State.ONHOLD) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "call onhold state");
            if (remoteViews != null) {
                remoteViews.setViewVisibility(R.id.unHold_button, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.speaker_button, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.mute_button, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.speaker_notification_text, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.mute_notification_text, View.INVISIBLE);
            }
        }
        // After the controls are set, the chronometer is rebased on this call's stored start and
        // the notification is reposted.
        if (remoteViews != null && anyOtherCallOnHold.getState() == Call.State.ACTIVE) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "inside call state active.");
            updateNotificationTimer(anyOtherCallOnHold);
            notifyIfBackground();
        }
    }

    /**
     * Stops the chronometer at zero and removes only the audio listener; the InCallPresenter
     * listener is removed only in clearAllNotifications.
     */
    public void cleanUpListeners() {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "cleanUpListeners");
        if (remoteViews != null) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "cleanUpListeners resetting chronometer.");
            updateChronometer();
        }
        AudioModeProvider.getInstance().removeListener(this);
    }

    /**
     * Sends the platform CLOSE_SYSTEM_DIALOGS broadcast, which asks system dialogs and the
     * notification shade to close.
     */
    public void closeSystemDialogs() {
        Intent tractorIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        context.sendBroadcast(tractorIntent);
    }

    @Override
    public void onAudioModeChanged(int newMode) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "onAudioMode called. newMode: " + newMode);
        // Only SPEAKER counts as enabled; every other mode shows the default speaker image.
        boolean isSpeakerEnabled = newMode == AudioMode.SPEAKER;
        updateSpeakerUiFromNotification(isSpeakerEnabled);
    }

    @Override
    public void onAudioRouteChanged(int audioMode) {
    }

    @Override
    public void onSupportedAudioMode(int modeMask) {
    }

    /**
     * Updates the mute image, records the state for the current ACTIVE call, then reposts; it does
     * nothing before the views exist.
     */
    public void updateMuteUi(boolean isMuted) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "updateMuteUIFromCallCard called isMuted: " + isMuted);
        if (remoteViews == null) {
            return;
        }
        if (isMuted) {
            remoteViews.setImageViewResource(R.id.mute_button, R.drawable.ss_notif_mute_btn_background_checked);
        } else {
            remoteViews.setImageViewResource(R.id.mute_button, R.drawable.ss_notif_mute_btn_background_default);
        }
        updateMuteStateForCall(isMuted);
        notifyIfBackground();
    }

    /**
     * Works on the call in ACTIVE state, which can differ from getPrimaryCall's choice. Nothing is
     * stored when no call is ACTIVE.
     */
    private void updateMuteStateForCall(boolean isMuted) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "updateMuteStateForCall called");

        final Call anyOtherCall = CallList.getInstance().getCallWithState(Call.State.ACTIVE);
        if (anyOtherCall == null) {
            return;
        }
        if (muteStates != null) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "StatusBarNotifier isMuted: " + isMuted + " callId from list: " +
                    muteStates.get(anyOtherCall.getCallId()) + " callid: " + anyOtherCall.getCallId() + " mute state list has callId: " + muteStates.containsKey(anyOtherCall.getCallId()));

            // Writes only when the call has no entry yet or its stored value differs.
            if (!muteStates.containsKey(anyOtherCall.getCallId()) || (isMuted != muteStates.get(anyOtherCall.getCallId()))) {
                InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "StatusBarNotifier isMuted: " + isMuted);
                muteStates.put(anyOtherCall.getCallId(), isMuted);
            }
        }
    }

    /**
     * A conference starts with the variant's conference photo, and a contact photo that is a
     * BitmapDrawable replaces it. The result is scaled to the platform large-icon size, and
     * createScaledBitmap gives a new bitmap unless the size already matches. The result is null
     * when neither source applies.
     */
    private Bitmap buildLargeIcon(ContactInfo contactInfo, boolean isConference) {
        Bitmap largeIcon = null;
        if (isConference) {
            final int resId = DeviceVariant.getConferencePhotoResId();
            largeIcon = BitmapFactory.decodeResource(this.context.getResources(), resId);
        }
        if (contactInfo.photo != null && contactInfo.photo instanceof BitmapDrawable) {
            largeIcon = ((BitmapDrawable) contactInfo.photo).getBitmap();
        }
        if (largeIcon != null) {
            final int height = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            final int width = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
            largeIcon = Bitmap.createScaledBitmap(largeIcon, width, height, false);
        }
        return largeIcon;
    }

    /**
     * Normal state updates never request a full-screen intent.
     */
    @Override
    public void updateNotification(InCallPresenter.InCallState state, CallList callList) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "updateNotification");
        updateInCallNotification2(false, state, callList);
   }

    /**
     * The manager comes from the passed context, but the receiver is unregistered through
     * this.context, the one it was registered with. Both listener registrations are removed, so
     * this instance gets no further callbacks.
     */
    @Override
    public void clearAllNotifications(Context context) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "Something terrible happened. Clear all InCall notifications");
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
        if (ongoingCallReceiver != null) {
            this.context.unregisterReceiver(ongoingCallReceiver);
            ongoingCallReceiver = null;
        }
        notificationShown = false;
        cleanUpListeners();
        InCallPresenter.getInstance().removeListener((InCallPresenter.InCallListener) this);
    }

    /**
     * Checked in order, so INCOMING or CALL_WAITING wins, then ONHOLD, then any dialing state;
     * every other state gives the ongoing-call text.
     */
    private int getStateTextResource(Call call) {
        int resId = R.string.notification_ongoing_call;
        if (call.getState() == Call.State.INCOMING || call.getState() == Call.State.CALL_WAITING) {
            resId = R.string.notification_incoming_call;
        } else if (call.getState() == Call.State.ONHOLD) {
            resId = R.string.notification_on_hold;
        } else if (Call.CallStates.isDialing(call.getState())) {
            resId = R.string.notification_dialing;
        }
        return resId;
    }

    /**
     * Shows the notification only when there is a primary call, the state is connecting or
     * connected, and either the in-call UI is hidden or the state is incoming. For example, an
     * active call with the in-call screen in front gets no notification. Otherwise the receiver is
     * unregistered and the notification cancelled.
     */
    private void updateInCallNotification2(final boolean allowFullScreenIntent, InCallPresenter.InCallState state, CallList callList) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier",
                "updateInCallNotification(allowFullScreenIntent = " + allowFullScreenIntent + ")...");
        final Call call = getPrimaryCall(callList);
        // Outgoing call while the in-call activity has not been started
        final boolean isOutgoingWithoutIncallUi = state == InCallPresenter.InCallState.OUTGOING && !InCallPresenter
                .getInstance().isActivityStarted();

        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "isOutgoingWithoutIncallUi : " + isOutgoingWithoutIncallUi);
        final boolean showNotificationNow = call != null && state.isConnectingOrConnected()
                && (!InCallPresenter.getInstance().isShowingInCallUi() || state.isIncoming());

        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "showNotificationNow : " + showNotificationNow);

        if (showNotificationNow) {
            showNotification(call, allowFullScreenIntent);
        } else {
            // The receiver is unregistered and nulled before cancelling, so the next showing build
            // registers it again.
            if (ongoingCallReceiver != null) {
                context.unregisterReceiver(ongoingCallReceiver);
                ongoingCallReceiver = null;
            }
            cancelInCall2();
        }

    }

    // ss_notification- show call control view since the call is active
    @Override
    public void showActiveCallControls() {
        if (remoteViews != null) {
            remoteViews.setViewVisibility(R.id.unHold_button, View.GONE);
            remoteViews.setViewVisibility(R.id.speaker_button, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.mute_button, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.speaker_notification_text, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.mute_notification_text, View.VISIBLE);
        }
    }

    //ss_notification- make unhold call
    public void handleUnholdFromNotification(boolean makeupDisplay) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "handleUnholdFromNotification called");
        final Call call = CallList.getInstance().getFirstCall();
        if (call != null && makeupDisplay) {
            CallMuteManager.getInstance().hold(call.getCallId(), false);
        }
        showActiveCallControls();
    }

    /**
     * Calls in the CALL_WAITING state are also treated as incoming for the lookup. Each callback
     * looks the call up again by id and skips the post if it has ended.
     */
    private void showNotification(final Call call, final boolean allowFullScreenIntent) {
        final boolean isIncoming = call.getState() == Call.State.INCOMING
                || call.getState() == Call.State.CALL_WAITING;
        callCardPresenter.startContactInfoSearch(call, isIncoming /* 4 = waiting. Consider those as incoming. */,
                new ContactInfoListener() {
                    // The full-screen flag is captured per lookup and cleared after the
                    // contact-info callback. An image load that completes afterwards therefore
                    // posts without forcing full screen.
                    private boolean allowFullScreen;

                    {
                        this.allowFullScreen = allowFullScreenIntent;
                    }

                    @Override
                    public void onContactInfoComplete(String callId, ContactInfo contactInfo) {
                        final Call call = CallList.getInstance().getCallById(callId);
                        if (call != null) {
                            postNotification(call, contactInfo, allowFullScreen);
                        }
                        this.allowFullScreen = false;
                    }

                    @Override
                    public void onImageLoadComplete(String callId, ContactInfo contactInfo) {
                        final Call call = CallList.getInstance().getCallById(callId);
                        if (call != null) {
                            postNotification(call, contactInfo, allowFullScreen);
                        }
                    }
                });
    }

    /**
     * The single entry point from the lookup callbacks to the build path.
     */
    private void postNotification(Call call, ContactInfo contactInfo, boolean isFullScreen) {
        buildNotificationForPostIcs(call, contactInfo, isFullScreen);
    }

    private RemoteViews createRemoteViews(PendingIntent contentIntent, String contentText) {

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;
        if (width > 480) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.ss_incall_notification);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.ss_incall_notification_s2);
        }
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.ss_incall_notification);
        // The phone button opens the in-call screen. The other buttons send the broadcast actions
        // that the receiver registered in buildNotificationForPostIcs listens for.
        remoteViews.setOnClickPendingIntent(R.id.phone_button, contentIntent);
        remoteViews.setOnClickPendingIntent(R.id.speaker_button, createActionIntent(this.context, "com.incallui.ACTION_SPEAKER_ONGOING_CALL"));
        remoteViews.setOnClickPendingIntent(R.id.end_button, createActionIntent(this.context, "com.incallui.ACTION_HANG_UP_ONGOING_CALL"));
        remoteViews.setOnClickPendingIntent(R.id.mute_button, createActionIntent(this.context, "com.incallui.ACTION_MUTE_ONGOING_CALL"));
        remoteViews.setOnClickPendingIntent(R.id.unHold_button, createActionIntent(context, "com.incallui.ACTION_UNHOLD_ONGOING_CALL"));
        remoteViews.setTextViewText(R.id.notification_title, contentText);
        return remoteViews;
    }

    /**
     * Every action uses request code 0, but the different actions make the Intents unequal, so
     * each button gets its own PendingIntent; setPackage limits delivery to this app.
     */
    private PendingIntent createActionIntent(Context context, String actionName) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "createPendingIntent called action" + actionName);
        Intent speakerOngoingCallIntent = new Intent(actionName);
        speakerOngoingCallIntent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, speakerOngoingCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }


    /**
     * Returns true when any presentation value changed, when full screen is forced, or when
     * nothing is shown yet. For example, the same call whose title changes from its number to a
     * resolved name returns true. The new values are cached whether or not it returns true.
     */
    private boolean shouldUpdateNotification(int iconResId, int stateTextResId, Bitmap largeIcon, String contentText, int callState, boolean isFullScreen) {
        boolean shouldUpdateNotification = false;
        // Handles null on both sides: null to null is unchanged, and null to a text or a text to
        // null is changed.
        final boolean isContentTextChanged = (contentText != null && !contentText.equals(this.contentText)) || (contentText == null && this.contentText != null);
        if (this.iconResource != iconResId || this.stateTextResource != stateTextResId || this.callState != callState || this.largeIcon != largeIcon || isContentTextChanged) {
            shouldUpdateNotification = true;
        }
        if (isFullScreen) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "Forcing full screen intent");
            shouldUpdateNotification = true;
        }
        if (notificationShown == false) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "Showing notification for first time.");
            shouldUpdateNotification = true;
        }

        this.iconResource = iconResId;
        this.stateTextResource = stateTextResId;
        this.callState = callState;
        this.largeIcon = largeIcon;
        this.contentText = contentText;
        if (shouldUpdateNotification) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "Data changed.  Showing notification");
        }
        return shouldUpdateNotification;
    }

    /**
     * A conference gets the conference title. Otherwise the contact name is used, or the number
     * when the name is null or empty.
     */
    private String getContentText(ContactInfo contactInfo, boolean isConference) {
        String contentText;
        if (isConference) {
            contentText = this.context.getResources().getString(
                    R.string.card_title_conf_call);
        } else {
            if (TextUtils.isEmpty(contactInfo.name)) {
                contentText = contactInfo.number;
            } else {
                contentText = contactInfo.name;
            }
        }
        return contentText;
    }

    /**
     * The primary call is the incoming call, else the outgoing call, else the list's first call; a
     * null list gives null.
     */
    private Call getPrimaryCall(CallList callList) {
        if (callList == null) {
            return null;
        }
        Call call = callList.getIncomingCall();
        if (call == null) {
            call = callList.getOutgoingCall();
        }
        if (call == null) {
            call = callList.getFirstCall();
        }
        return call;
    }

    /**
     * The full-screen intent is the same PendingIntent the notification opens when tapped.
     */
    private void configureFullScreenIntent(Notification.Builder builder, PendingIntent contentIntent, Call call) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "Setting fullScreenIntent: " + contentIntent);
        builder.setFullScreenIntent(contentIntent, true);

        // For example, a new INCOMING call while another call is in the background counts here.
        // The old notification is cancelled first, so the following notify posts it anew and its
        // full-screen intent is raised again.
        final boolean isCallorWaiting = call.getState() == Call.State.CALL_WAITING
                || (call.getState() == Call.State.INCOMING
                && CallList.getInstance().getBackgroundCall() != null);

        if (isCallorWaiting) {
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "updateInCallNotification: call-waiting! force relaunch...");
            notificationManager.cancel(1001);
        }
    }

    /**
     * Mute changes from the audio provider go through the same path as the UI mute updates.
     */
    @Override
    public void onMuteChanged(boolean isMuted) {
        InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "onMute callback called");
        updateMuteUi(isMuted);
    }

    /**
     * The chronometer is based on the stored start time and keeps running. A call recorded at
     * elapsedRealtime 100000 ms and shown at 160000 ms displays 01:00. Nothing changes when the
     * views, the call or its start time is missing.
     */
    public void updateNotificationTimer(Call call) {
        //ss_notification- update chronometer view
        if (remoteViews != null && call != null && callStartTimes.get(call.getCallId()) != null) {
            final long elapsedTime = callStartTimes.get(call.getCallId());
            InCallLogger.getInstance().log("InCallUI:SS_StatusBarNotifier", "updateNotificationTimer elapsedTime: " + elapsedTime);
            remoteViews.setChronometer(R.id.notification_duration, elapsedTime, null, true);
        }
    }

    /**
     * Sets the base to now and stops the chronometer, so it shows a frozen zero duration.
     */
    @Override
    public void updateChronometer() {
        if (remoteViews != null) {
            remoteViews.setChronometer(R.id.notification_duration, SystemClock.elapsedRealtime(), null, false);
        }
    }
}
