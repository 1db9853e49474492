/*
 * Runs a full-screen video call for one AvSession whose id, connect time, number and media type
 * come from the launching intent. onCreate builds the views, picks an initial audio route,
 * registers a broadcast receiver for close, contact-update and invite events, and starts an
 * orientation listener that pushes camera rotation to CallController through the shared
 * ScreenOrientationHelper.screenOrientation. The receiver, onResume, configuration changes and
 * rotation callbacks all funnel into updateVideoViews, which re-attaches the session's remote and
 * local preview views or finishes the screen when the session is gone or inactive. Buttons
 * dispatch through onClick, and a countdown hides the controls after five seconds without
 * interaction. finish and onDestroy both go through releaseResources to undo the registrations.
 */
package com.ixvolia.ello.incallui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallMuteManager;
import com.ixvolia.android.incallui.CameraController;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.RepeatingTimer;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.CameraState;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.media.ScreenOrientationHelper;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.registration.CallController;

import java.util.ArrayList;

/**
 * An Activity that is itself the click, audio-mode, popup-menu and screen-orientation listener, so
 * every callback below runs on this one instance and shares its fields.
 */
public class InCallUiVideoFragment extends Activity implements View.OnClickListener, AudioModeProvider.AudioModeListener, PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, ScreenOrientationHelper.ScreenOrientationListener {

    private static final String TAG = "SmartChat:"+InCallUiVideoFragment.class.getSimpleName();
    /**
     * Id of the AvSession this screen drives; every CallController and AvSession lookup here uses
     * it. It stays 0 unless the intent carries a positive "sessionId" extra.
     */
    private long sessionId;
    /**
     * Defaults to 0 from the intent and is set to 2 on CONNECTED or MEDIA_UPDATED;
     * updateVideoViews takes its first branch only for the value 1.
     */
    private int callMediaType;
    /**
     * Wall-clock milliseconds when the call connected; the elapsed-time label shows the current
     * time minus this value, and a missing extra gives 0.
     */
    private long connectTime;
    /**
     * Looked up in the contact manager for a display name and shown as-is when no contact matches.
     */
    private String contactNumber;
    private RelativeLayout topBar;
    private TextView elapsedTimeView;
    private TextView contactNameView;
    private LinearLayout videoControls;
    private ImageButton audioMuteButton;
    private ImageButton videoEndButton;
    private ImageButton videoMuteButton;
    private FrameLayout localViewContainer;
    private FrameLayout remoteViewContainer;
    private ImageView localPreview;
    private ImageView changeCameraButton;
    private ImageView videoDemoteButton;
    private ImageView changeAudioButton;
    /**
     * Preview views taken from the session on each updateVideoViews call; they may still belong to
     * an earlier parent, so they are detached before being added.
     */
    private View localView,remoteView;
    /**
     * Holds the mute state read before the last toggle, not the state after it.
     */
    private boolean videoMuted;
    private boolean microphoneMuted;
    private PopupMenu audioPopupMenu;
    /**
     * True between showAudioPopup4 and onDismiss; refreshAudioPopup rebuilds the popup only while
     * this is set.
     */
    private boolean audioPopupShowing;
    /**
     * Starts at 0, so the first configuration change whose orientation differs from 0 rebuilds the
     * video views.
     */
    private int lastLayoutOrientation;
    /**
     * Null until the first video-mute toggle. Empty, null or "false" lets updateVideoViews fetch
     * the camera preview; any other value, as "true" is, makes it show the localPreview
     * placeholder instead.
     */
    private String localViewOverride = null;
    private PowerManager powerManager;
    /**
     * Proximity wake lock, acquired in onResume and released in onPause and releaseResources.
     */
    private PowerManager.WakeLock wakeLock;
    private OrientationEventListener orientationListener;
    /**
     * Filters invite events down to one session; see the receiver for how it is latched.
     */
    private long remoteSessionId;
    /**
     * Refreshes the elapsed-time label once per second from initViews until finish or onDestroy
     * stops it.
     */
    private RepeatingTimer updateTimer;

    /**
     * Hides the controls when it runs out; onUserInteraction restarts it.
     */
    private UserInactivityTimer inactivityTimer;

    @Override
    protected void onCreate(Bundle bundle) {


        Log2.Logger2.debug(TAG, "onCreate Enter");
        super.onCreate(bundle);
        // A window feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.view_call_incall_video);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay();


        // Only a positive id is accepted; a zero or negative extra leaves sessionId at 0.
        if (getIntent() != null && getIntent().getLongExtra("sessionId", 0) > 0) {
            sessionId = getIntent().getLongExtra("sessionId", 0);
        }
        // Missing extras fall back to 0, null and 0 respectively.
        connectTime = getIntent().getLongExtra("callConnectTime", 0);
        contactNumber = getIntent().getStringExtra("number");
        callMediaType = getIntent().getIntExtra("callMediaType", 0);

        Log2.Logger2.info(TAG,"sessionId : "+sessionId+" connectTime : "+ connectTime+" contactNumber : "+contactNumber+" callMediaType : "+callMediaType);

        // Runs after the extras are read because initViews calls updateContactDisplay, which needs
        // contactNumber.
        initViews();
        // Registers this instance as the static rotation callback so onRotationAngleChange fires;
        // releaseResources clears it only if it still points here.
        ScreenOrientationHelper.orientationCallback=this;
        // Only this screen's own session is followed; 0 means it is not known yet.
        remoteSessionId = sessionId;
        // getting proper audio route while joining vdeocall.
        if (AudioModeProvider.getInstance().getAudioMode()!=AudioMode.HEADSET && !isAudioModeSupported(AudioMode.HEADSET)) {
            // Whether the current mode is SPEAKER, EARPIECE or anything else, the route chosen in
            // this branch is SPEAKER.
            if (AudioModeProvider.getInstance().getAudioMode() == AudioMode.SPEAKER) {
                CallMuteManager.getInstance().setAudioRoute(AudioMode.SPEAKER);
            } else if (AudioModeProvider.getInstance().getAudioMode() == AudioMode.EARPIECE) {
                CallMuteManager.getInstance().setAudioRoute(AudioMode.SPEAKER);
            }else{
                CallMuteManager.getInstance().setAudioRoute(AudioMode.SPEAKER);
            }
        } else {
            // Reached when the current mode is already HEADSET or HEADSET is in the supported
            // mask.
            CallMuteManager.getInstance().setAudioRoute(AudioMode.HEADSET);
        }

        //callBackReceiver
        IntentFilter intentFilter=new IntentFilter();
        // The receiver switches on exactly these three actions.
        intentFilter.addAction("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW");
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");

        // Only senders holding IntentActions.broadcastPermission can deliver to this receiver.
        registerReceiver(callReceiver,intentFilter, IntentActions.broadcastPermission, null);
        // Counts down 5000 ms with 1000 ms ticks; onTick does nothing, so only the final onFinish
        // matters.
        inactivityTimer = new UserInactivityTimer(5000, 1000);
        inactivityTimer.start();
        // Removed again in releaseResources, so audio-mode callbacks stop once the screen closes.
        AudioModeProvider.getInstance().addListener(this.getApplicationContext(), this);
        powerManager = (PowerManager) this.getSystemService(this.POWER_SERVICE);
        // A proximity screen-off lock turns the display off while something is close to the
        // sensor, such as the user's ear.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                Logger2.info(TAG,"Orientation: "+orientation);
                // ORIENTATION_UNKNOWN is reported when the device lies flat, and in that case the
                // current rotation is kept.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // Listener values are already 0 to 359, so the modulo changes nothing for them.
                int normalizedOrientation = orientation % 360;
                int rotationOffset = 0;
                CameraInfo cameraInfo = new CameraInfo();
                if(CameraState.frontCamera) {
                    // Camera id 1 is queried when the shared front-camera flag is set and id 0
                    // otherwise; the sensor orientation read here feeds the formula below.
                    Camera.getCameraInfo(1, cameraInfo);
                    Logger2.info(TAG,  "CameraOrientation::frontcamera");
                } else {
                    Camera.getCameraInfo(0, cameraInfo);
                    Logger2.info(TAG,  "CameraOrientation::rearcamera");
                }
                Logger2.info(TAG,  "Orientation changed to " + normalizedOrientation);

                int quadrant;

                // Each band spans 30 degrees either side of 0, 90, 180 or 270. Readings in the
                // gaps, such as 45 or 130, return early and keep the previous rotation, so small
                // wobbles near a boundary do not flip it.
                if (normalizedOrientation >= 60 && normalizedOrientation <= 120) {
                    quadrant = 1;
                } else if (normalizedOrientation >= 150 && normalizedOrientation <= 210) {
                    quadrant = 2;
                } else if (normalizedOrientation >= 240 && normalizedOrientation <= 300) {
                    quadrant = 3;
                } else if (normalizedOrientation >= 330 || normalizedOrientation <= 30) {
                    quadrant = 0;
                } else {
                    return;
                }

                // A device turned to 90 degrees maps to an offset of 270, and one at 270 maps to
                // 90, so the offset runs opposite to the device rotation.
                switch (quadrant) {
                    case 0:
                        rotationOffset = 0;
                        break;

                    case 1:
                        rotationOffset = 270;
                        break;

                    case 2:
                        rotationOffset = 180;
                        break;

                    case 3:
                        rotationOffset = 90;
                        break;

                }
                int newOrientation=0;
                if(CameraState.frontCamera) {
                    // Front camera adds the offset and rear camera subtracts it. With a sensor
                    // orientation of 270 and the device at 90 (offset 270), the front camera gives
                    // (270+270+360)%360 = 180. With a sensor orientation of 90, the rear camera
                    // gives (90-270+360)%360 = 180; the +360 keeps that subtraction from going
                    // negative.
                    newOrientation = (cameraInfo.orientation + rotationOffset + 360) % 360;
                    Logger2.info(TAG, "[CAMERA]Front Facing with orientation : " + cameraInfo.orientation);
                }
                else
                {
                    newOrientation = (cameraInfo.orientation - rotationOffset +360) % 360;
                    Logger2.info(TAG, "[CAMERA]Back Facing with orientation :  " + cameraInfo.orientation);
                }

                // Only a changed value is stored and pushed to CallController, so a steady hold
                // does not resend on every sensor event.
                if (ScreenOrientationHelper.screenOrientation != newOrientation) {
                    ScreenOrientationHelper.screenOrientation = newOrientation;

                    Logger2.info(TAG,"screenOrientation: "+ ScreenOrientationHelper.screenOrientation);
                    CallController.setVideoCallOrientation(ScreenOrientationHelper.screenOrientation);
                }

            }
        };

        // canDetectOrientation is false when the device has no usable orientation sensor.
        if (orientationListener.canDetectOrientation()) {
            Logger2.info(TAG,"Orientation changed to "+" Can detect orientation");
            orientationListener.enable();
        }else{
            Logger2.info(TAG,"Orientation changed to "+" Cannot detect orientation");
            orientationListener.disable();
        }
        // The listener reads this shared flag on every event, and endVideoCall clears it.
        CameraState.frontCamera=true;
        // This flag is cleared by the REMOVE_VIDEO_CALL_VIEW broadcast and by finish().
        InCallActivity.videoCallVisible =true;
    }

    @Override
    public void onBackPressed() {
        Log2.Logger2.info(TAG,"onBackPressed()...");
    }

    /**
     * Handles three actions: close the screen, refresh the contact name, or react to call-state
     * invite events.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            Logger2.debug(TAG,"InCallUiVideoActivityReceiver onReceive : action : "+action);
            // The action is not null-checked because the filter only admits the three actions
            // registered in onCreate.
            if(action.equals("com.selnevan.ello.REMOVE_VIDEO_CALL_VIEW")){
                InCallActivity.videoCallVisible =false;
                InCallUiVideoFragment.this.finish();
            }else if(action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")){
                updateContactDisplay();
            }else if(action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)){
                // Invite events without parcelled args are logged and dropped.
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
                if (args == null) {
                    Log2.Logger2.error(TAG, "Invalid event args");
                    return;
                }
                Logger2.info(TAG,"Intent ACTION_INVITE_EVENT received for other session Id "+args.getSessionId()+" My SessionId"+remoteSessionId);

                // Uses this screen's session id when known, otherwise latches onto the first session
                // id seen in an invite event. A value of 0 means nothing is latched yet. After
                // that, events for any other session are ignored.
                if(remoteSessionId !=0 && remoteSessionId!=args.getSessionId())
                {
                    // Events for another session end here.
                    return ;
                }

                if (remoteSessionId==0)
                {
                    // Latches the first seen session id when none was known.
                    remoteSessionId=args.getSessionId();
                }


                MediaType mediaType = args.getMediaType();

                Logger2.info(TAG, "mediaType : " + mediaType+"args.getEventType() : "+args.getEventType());

                // CONNECTED and MEDIA_UPDATED mark the call as media type 2 and rebuild the views
                // only when the media is AudioVideo. TERMINATED closes the screen, and other event
                // types are ignored.
                switch (args.getEventType()) {
                    case CONNECTED:
                    case MEDIA_UPDATED:
                        callMediaType= 2;

                        if (mediaType == MediaType.AudioVideo) {
                            updateVideoViews();
                        }
                        break;
                    case TERMINATED:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Reads the current microphone mute from CallController and writes its inverse. The icon and
     * selection follow the state from before the toggle: if it was muted (now live), the white
     * icon is set and the button is deselected; if it was live (now muted), the black icon is set
     * and the button is selected.
     */
    private void toggleAudioMute() {
        Logger2.info(TAG, "audioMuteClicked");
        microphoneMuted = CallController.isMicrophoneOnMute2(sessionId);
        Logger2.info(TAG, "isMicrophoneMuteOn : "+microphoneMuted);
        CallController.setMicrophoneMute2(sessionId, !microphoneMuted);
        audioMuteButton.setImageResource(microphoneMuted ? R.drawable.ic_mic_off_white_36dp : R.drawable.ic_mic_off_black_36dp);
        audioMuteButton.setSelected(!microphoneMuted);
    }

    private void changeAudio() {
        Logger2.info(TAG, "changeAudioClicked");
        // The popup is offered only when BLUETOOTH is in the mask. Otherwise a single tap toggles
        // the route directly.
        if(isAudioModeSupported(AudioMode.BLUETOOTH)) {
            showAudioPopup4();
        }else{
            toggleSpeaker();
        }
    }

    private void changeCamera() {
        Logger2.info(TAG, "changeCameraClicked");
        // The facing flag lives in the presenter's CameraController and is flipped here.
        CameraController cameraController = InCallPresenter.getCameraDelegate().getCameraController();
        boolean isFrontFacingCamera = cameraController.isFrontFacingCamera();
        Logger2.info(TAG, "isFrontFacingCamera : "+isFrontFacingCamera);
        cameraController.setFrontFacingCamera(!isFrontFacingCamera);
        AvSession session = AvSession.findSessionById(sessionId);
        // Without a matching session only the controller flag changes, and no preview is restarted
        // or resolution sent.
        if (session != null) {
            session.stopVideoProducerCameraPreview();
            session.sendCameraResolution();
        }
    }

    /**
     * Each step nulls what it released, so when finish and then onDestroy both call this, the
     * second pass skips the containers and the receiver.
     */
    private void releaseResources () {
        //releasing the resources on finish
        if(localViewContainer != null){
            localViewContainer.removeAllViews();
            localViewContainer=null;
        }
        if(remoteViewContainer != null){
            remoteViewContainer.removeAllViews();
            remoteViewContainer=null;
        }
        if (callReceiver!=null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        releaseProximitySensor();
        AudioModeProvider.getInstance().removeListener((AudioModeProvider.AudioModeListener)this);

        orientationListener.disable();
        // The check leaves a newer screen's registration in place if one has already replaced this
        // instance.
        if (ScreenOrientationHelper.orientationCallback == this) {
            ScreenOrientationHelper.orientationCallback = null;
        }
    }

    /**
     * initialize the video view
     */
    private void initViews(){
        localViewContainer = (FrameLayout) findViewById(R.id.fl_local_preview);
        localPreview=(ImageView) findViewById(R.id.iv_local_preview);

        remoteViewContainer = (FrameLayout) findViewById(R.id.fl_remote_preview);

        changeCameraButton = (ImageView) findViewById(R.id.ib_change_camera);
        changeCameraButton.setOnClickListener(this);
        videoDemoteButton=(ImageView)findViewById(R.id.ib_video_demote);
        videoDemoteButton.setOnClickListener(this);
        changeAudioButton = (ImageView) findViewById(R.id.ib_change_audio);
        changeAudioButton.setOnClickListener(this);
        contactNameView=(TextView) findViewById(R.id.tv_contact_name);
        elapsedTimeView=(TextView) findViewById(R.id.tv_elapsed_timestamp);
        videoControls=(LinearLayout) findViewById(R.id.rl_video_control);
        topBar=(RelativeLayout) findViewById(R.id.rl_topbar);
        audioMuteButton=(ImageButton) findViewById(R.id.ib_audio_mute);
        audioMuteButton.setOnClickListener(this);
        videoEndButton=(ImageButton) findViewById(R.id.ib_video_end);
        videoEndButton.setOnClickListener(this);

        videoMuteButton=(ImageButton) findViewById(R.id.ib_video_mute);
        videoMuteButton.setOnClickListener(this);
        contactNameView=(TextView) findViewById(R.id.tv_contact_name);
        // contactNameView has to be assigned before this call because updateContactDisplay writes
        // into it.
        updateContactDisplay();
        elapsedTimeView=(TextView) findViewById(R.id.tv_elapsed_timestamp);
        // The runnable reruns updateElapsedTime every 1000 ms.
        updateTimer = new RepeatingTimer(new Runnable() {
            @Override
            public void run() {
                    updateElapsedTime();
            }
        });
        updateTimer.start(1000);
    }

    private void updateElapsedTime() {
        // For a call connected 90,500 ms ago the delta is divided down to 90 seconds, and
        // formatElapsedTime renders that as "01:30".
        long elapsedTimeMillis = System.currentTimeMillis() - connectTime;
        elapsedTimeView.setText(DateUtils.formatElapsedTime(elapsedTimeMillis / 1000));
    }

    private void updateVideoViews(){
        // Clearing both containers first keeps repeated calls from stacking duplicate views.
        if(localViewContainer != null){
            localViewContainer.removeAllViews();
        }

        if(remoteViewContainer != null){
            remoteViewContainer.removeAllViews();
        }

        AvSession videoSession = AvSession.findSessionById(sessionId);

        // A missing or inactive session closes the screen instead of building views.
        if (videoSession == null || !videoSession.isActive()) {
            finish();
            return;
        }


        Logger2.info(TAG, "callMediaType : "+callMediaType);

        if(callMediaType== 1) {
            // The camera preview is fetched only while localViewOverride is empty or "false";
            // otherwise localView is null and the placeholder is used.
            if (TextUtils.isEmpty(localViewOverride) || localViewOverride.equalsIgnoreCase("false")) {
                localView = videoSession.getVideoProducerPreview(this);
            } else {
                localView = null;
            }
            // In this branch the local view is fetched before the remote one is attached, whereas
            // the other branch attaches the remote view first.
            remoteView = videoSession.getVideoConsumerPreview(this);
            if(remoteView != null && remoteViewContainer !=null){

                Logger2.info(TAG, "mRemoteView not null");

                // A View may have only one parent, and addView throws IllegalStateException for a
                // child still attached elsewhere, so the view is detached first.
                ViewParent parent = remoteView.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(remoteView);
                }
                remoteViewContainer.addView(remoteView);
            }


            videoSession.startVideoProducerCameraPreview();
            if (localView != null && localViewContainer != null) {

                Logger2.info(TAG, "mLocalView not null 1");

                ViewParent parent = localView.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(localView);
                }
                // Placing the local surface on top keeps it drawn above the remote surface in the
                // overlapping container.
                if (localView instanceof SurfaceView) {
                    ((SurfaceView) localView).setZOrderOnTop(true);
                }

                localViewContainer.setVisibility(View.VISIBLE);
                localViewContainer.addView(localView);
            } else {
                // With no camera view, such as after muting video, the localPreview image fills
                // the local container.
                if (localViewContainer != null) {
                    localViewContainer.setVisibility(View.VISIBLE);
                    localViewContainer.addView(localPreview);
                }
            }

        }else {
            // Same steps as the other branch, but the remote view is attached before the producer
            // preview is fetched and started.
            remoteView = videoSession.getVideoConsumerPreview(this);
            if (remoteView != null && remoteViewContainer != null) {

                Logger2.info(TAG, "mRemoteView not null");

                ViewParent parent = remoteView.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(remoteView);
                }
                remoteViewContainer.addView(remoteView);


            }

            if (TextUtils.isEmpty(localViewOverride) || localViewOverride.equalsIgnoreCase("false")) {
                localView = videoSession.getVideoProducerPreview(this);
            } else {
                localView = null;
            }

            videoSession.startVideoProducerCameraPreview();

            if (localView != null && localViewContainer != null) {

                Logger2.info(TAG, "mLocalView not null 2");

                ViewParent parent = localView.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(localView);
                }
                if (localView instanceof SurfaceView) {
                    ((SurfaceView) localView).setZOrderOnTop(true);
                }

                localViewContainer.setVisibility(View.VISIBLE);
                localViewContainer.addView(localView);
            } else {
                if (localViewContainer != null) {
                    localViewContainer.setVisibility(View.VISIBLE);
                    localViewContainer.addView(localPreview);
                }
            }
        }
    }

    /**
     * Builds a fresh popup on every call, inflates the audio-mode menu, enables each route from
     * the supported-mode mask and marks the popup as showing.
     */
    private void showAudioPopup4() {
        Logger2.info(TAG,  "showAudioPopup()...");

        // The popup is themed through a wrapper so it uses InCallPopupMenuStyle instead of the
        // application's default theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(),
                R.style.InCallPopupMenuStyle);
        audioPopupMenu = new PopupMenu(wrapper, changeAudioButton);

        audioPopupMenu.getMenuInflater().inflate(R.menu.video_incall_audio_mode_menu, audioPopupMenu.getMenu());
        audioPopupMenu.setOnMenuItemClickListener(this);
        audioPopupMenu.setOnDismissListener(this);

        // Only enable the routes the hardware currently supports.
        final Menu menu = audioPopupMenu.getMenu();
        final MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
        // Speaker and bluetooth items stay visible but disabled when unsupported, whereas the
        // headset item is also hidden.
        speakerItem.setEnabled(isAudioModeSupported(AudioMode.SPEAKER));

        // The wired headset item is shown only when a headset is available.
        MenuItem headsetItem = menu.findItem(R.id.audio_mode_wired_headset);
        boolean usingHeadset = isAudioModeSupported(AudioMode.HEADSET);
        Logger2.info(TAG,  "usingHeadset : "+usingHeadset);
        headsetItem.setVisible(usingHeadset);
        headsetItem.setEnabled(usingHeadset);

        final MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
        bluetoothItem.setEnabled(isAudioModeSupported(AudioMode.BLUETOOTH));
        audioPopupMenu.show();
        audioPopupShowing =true;
    }

    /**
     * Switches the current video call to an audio only call
     */
    private void switchToAudioCall(){
        Logger2.info(TAG,  "switchVideoToAudioCall");
        // The screen is not finished here; it closes only on REMOVE_VIDEO_CALL_VIEW, TERMINATED,
        // or when updateVideoViews finds the session inactive.
        CallController.switchVideoToAudioCall(sessionId);
    }

    /**
     * Updates the contact display with contact name associated with the contactNumber
     */
    private void updateContactDisplay(){
        Logger2.info(TAG,  "updateContactDisplay");
        // Looks up contacts by the dialled number and shows the first match's display name. It
        // falls back to the raw number when there is no match or the first entry is null.
        ArrayList<NgnContact> contactList = SmartChatEngine.getInstance().getContactManager().findContactsByNumber(new NgnPhoneNumber(contactNumber));

        if (contactList != null && contactList.size()>0) {

            Logger2.info(TAG,  "contactList size for contactNumber : "+contactNumber+" is : "+contactList.size());

            NgnContact mContact = contactList.iterator().next();
            if (mContact != null) {
                String contactDiaplyName = mContact.getDisplayNameByOrder();

                Logger2.info(TAG,  "contactDiaplyName : "+contactDiaplyName);

                contactNameView.setText(contactDiaplyName);
            }
            else {
                Logger2.info(TAG,  "contactNumber : "+contactNumber);
                contactNameView.setText(contactNumber);
            }
        }else{

            Logger2.info(TAG,  "contactNumber : "+contactNumber);
            contactNameView.setText(contactNumber);
        }

    }

    private void endVideoCall(){
        Logger2.info(TAG, "videoEndClicked");
        // Hangs up, resets the shared front-camera flag read by the orientation listener, and
        // closes the screen.
        CallController.hangUpCall2(sessionId);
        CameraState.frontCamera=false;
        finish();
    }

    private void toggleVideoMute(){
        Logger2.info(TAG,  "videoMuteClicked");
        // Reads the mute state before writing its inverse. For example, if video was muted, video
        // is unmuted, the white icon is shown, the camera switch is enabled, and localViewOverride
        // becomes "false" so the camera preview returns.
        videoMuted= CallController.isVideoOnMute2(sessionId);

        Logger2.info(TAG, "isVideoMuteOn : "+videoMuted);
        CallController.setVideoMute2(sessionId, !videoMuted);
        videoMuteButton.setImageResource(videoMuted ?  R.drawable.ic_videocam_off_white_36dp: R.drawable.ic_videocam_off_black_36dp);
        videoMuteButton.setSelected(!videoMuted);
        // The camera switch works only while video is live: it is fully opaque (255) then and
        // dimmed to 100 while video is muted.
        changeCameraButton.setEnabled(videoMuted);
        changeCameraButton.setImageAlpha(videoMuted?255:100);
        localViewOverride = videoMuted ? "false" : "true";
        // The views are rebuilt so the preview or placeholder matches the new mute state.
        updateVideoViews();
    }

    public void toggleSpeaker(){
        // The earpiece switches to SPEAKER, and every other current mode switches to
        // WIRED_OR_EARPIECE.
        if(AudioModeProvider.getInstance().getAudioMode()== AudioMode.EARPIECE){
            CallMuteManager.getInstance().setAudioRoute(AudioMode.SPEAKER);
        }else {
            CallMuteManager.getInstance().setAudioRoute(AudioMode.WIRED_OR_EARPIECE);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id to one action per control button; unknown ids are only logged.
        int id = view.getId();
        Log2.Logger2.info(TAG, "onClick(View " + view + ", id " + id + ")...");
        if (id == R.id.ib_change_camera) {
            changeCamera();
        } else if (id == R.id.ib_change_audio) {
            changeAudio();
        }else if (id == R.id.ib_audio_mute) {
            toggleAudioMute();
        }else if (id == R.id.ib_video_end) {
            endVideoCall();
        }else if (id == R.id.ib_video_mute) {
            toggleVideoMute();
        }else if (id == R.id.ib_video_demote) {
            switchToAudioCall();
        }else {
            Log2.Logger2.error(TAG, "onClick: unexpected");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger2.info(TAG, "onConfigurationChanged : mLastLayoutOrientation : "+lastLayoutOrientation+" newConfig.orientation : "+newConfig.orientation);
        // Views are rebuilt only when the orientation value actually changes, not on every
        // configuration change.
        if (lastLayoutOrientation != newConfig.orientation) {
            lastLayoutOrientation = newConfig.orientation;
            // rebuild the video views for the new orientation
            updateVideoViews();
        }
    }


    @Override
    public void finish() {
        Log2.Logger2.debug(TAG, "finish()");
        // Resources are released before super.finish; onDestroy later repeats releaseResources and
        // the timer stop.
        releaseResources();
        // The elapsed-time timer is stopped here and in onDestroy.
        updateTimer.stop();
        // Clears the shared visibility flag on every close path, including TERMINATED and a
        // missing session.
        InCallActivity.videoCallVisible =false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        Log2.Logger2.info(TAG,  "onDestroy()...  this = " + this);
        releaseResources();
        updateTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        Log2.Logger2.info(TAG,  "- onDismiss: " + menu);
        audioPopupShowing =false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log2.Logger2.info(TAG,  "onMenuItemClick()");
        // WIRED_OR_EARPIECE is the default and is kept for earpiece, wired headset and
        // unrecognised item ids.
        int mode = AudioMode.WIRED_OR_EARPIECE;
        int id = item.getItemId();
        if (id == R.id.audio_mode_speaker) {
            mode = AudioMode.SPEAKER;
        } else if (id == R.id.audio_mode_earpiece || id == R.id.audio_mode_wired_headset) {
            // earpiece and wired headset keep the default route
        } else if (id == R.id.audio_mode_bluetooth) {
            mode = AudioMode.BLUETOOTH;
        } else {
            Log2.Logger2.info(TAG, "onMenuItemClick:  unexpected View ID "
                    + item.getItemId() + " (MenuItem = '" + item + "')");
        }
        Logger2.info(TAG,  "mode : "+mode);
        CallMuteManager.getInstance().setAudioRoute(mode);
        return true;
    }

    @Override
    public void onPause() {
        Log2.Logger2.info(TAG,  "onPause()");
        super.onPause();
        // The proximity lock is dropped while the screen is not in front, so it cannot blank the
        // display for other apps.
        releaseProximitySensor();

    }

    @Override
    public void onResume() {
        Log2.Logger2.info(TAG,  "onResume()");
        super.onResume();
        // Every return to the foreground rebuilds the video views and then reacquires the
        // proximity lock.
        updateVideoViews();
        acquireProximitySensor();
    }

    @Override
    protected void onStop() {
        Log2.Logger2.info(TAG,  "onStop()...");
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        Logger2.info(TAG, "onUserInteraction");
        super.onUserInteraction();
        displayVideoControls2(true);
        displayTopBar(true);
        inactivityTimer.cancel();
        inactivityTimer.start();


    }

    private void displayVideoControls2(boolean display){
        Logger2.info(TAG,"displayVideoControls() => "+display);
        if(videoControls!=null) {
            if (display) {
                videoControls.setVisibility(View.VISIBLE);
            } else {
                videoControls.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Picks the audio button icon from the current mode and the supported mask. With bluetooth
     * supported, BLUETOOTH shows the bluetooth icon, SPEAKER the volume icon and any other mode
     * the headset icon. Without bluetooth but with a headset, SPEAKER shows volume and everything
     * else headset. With neither, EARPIECE falls to the volume-down icon and any other mode shows
     * volume-up.
     */
    protected void updateAudioButtons(int audioMode) {
        boolean bluetoothIndicatorOn = false;
        boolean speakerphoneIndicatorOn = false;
        boolean handsetIndicatorOn = false;


        Logger2.info(TAG, "updateAudioButtons : audioMode : "+audioMode);

        boolean bluetoothSupported = isAudioModeSupported(AudioMode.BLUETOOTH);
        boolean headsetSupported = isAudioModeSupported(AudioMode.HEADSET);
        boolean speakerSupported = isAudioModeSupported(AudioMode.SPEAKER);

        Logger2.info(TAG, "updateAudioButtons : bluetoothSupported : " +bluetoothSupported+" headsetSupported : "+headsetSupported+" speakerSupported : "+speakerSupported);

        if (bluetoothSupported) {
            if(audioMode == AudioMode.BLUETOOTH){
                bluetoothIndicatorOn= true;
            }else if(audioMode == AudioMode.SPEAKER){
                speakerphoneIndicatorOn= true;
            }else{
                handsetIndicatorOn = true;
            }
        } else {
            if(headsetSupported){
                if(audioMode == AudioMode.SPEAKER){
                    speakerphoneIndicatorOn = true;
                }else{
                    handsetIndicatorOn = true;
                }
            }else{
                // on the earpiece no indicator is set and the default volume icon is shown
                if (audioMode != AudioMode.EARPIECE)
                {
                    speakerphoneIndicatorOn = true;
                }
            }
        }

        Logger2.info(TAG, "showMoreIndicator: " + bluetoothSupported);
        Logger2.info(TAG, "showBluetoothIcon: " + bluetoothIndicatorOn);
        Logger2.info(TAG, "showSpeakerphoneOnIcon: " + speakerphoneIndicatorOn);
        Logger2.info(TAG, "showHandsetIcon: " + handsetIndicatorOn);

        if(bluetoothIndicatorOn) {
            changeAudioButton.setVisibility(View.VISIBLE);
            changeAudioButton.setImageResource(R.drawable.ic_bluetooth_white_36dp);
        }else if(handsetIndicatorOn){
            changeAudioButton.setVisibility(View.VISIBLE);
            changeAudioButton.setImageResource(R.drawable.ic_headset_white_36dp);
        }else if(speakerphoneIndicatorOn){
            changeAudioButton.setVisibility(View.VISIBLE);
            changeAudioButton.setImageResource(R.drawable.ic_volume_up_white_36dp);
        }else{
            // Unlike the other branches, this one leaves the button's visibility unchanged.
            changeAudioButton.setImageResource(R.drawable.ic_volume_down_white_36dp);
        }
    }

    private void displayTopBar(boolean display){
        Logger2.info(TAG,"displayTopBarLayout() => "+display);
        if(topBar!=null) {
            if (display) {
                topBar.setVisibility(View.VISIBLE);
            } else {
                topBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Bitmask test that is true only when every bit of mode is in the provider's mask. For mode 4,
     * a mask of 5 gives 5&4 = 4, which is true, and a mask of 3 gives 0, which is false. A mode of
     * 0 always passes.
     */
    private boolean isAudioModeSupported(int mode) {

        int modeMask =AudioModeProvider.getInstance().getSupportedModes();
        return mode==(modeMask&mode);
    }
    @Override
    public void onAudioRouteChanged(int audioRoute) {

    }

    @Override
    public void onMuteChanged(boolean isMuted) {

    }

    @Override
    public void onRotationAngleChange() {
        Logger2.info(TAG,"onRoationAngleChange called");
        // runOnUiThread runs the rebuild at once on the UI thread or posts it there, so the
        // callback's thread does not matter.
        InCallUiVideoFragment.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateVideoViews();
            }
        });
    }

    /**
     * Rebuilding the popup refreshes which items are enabled after the supported routes change.
     * showAudioPopup4 sets the showing flag back to true.
     */
    public void refreshAudioPopup(){
        if(audioPopupMenu!=null && audioPopupShowing){
            audioPopupMenu.dismiss();
            showAudioPopup4();
        }
    }

    /**
     * An inner class, so onFinish can reach this activity's control bar and top bar directly.
     */
    public class UserInactivityTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public UserInactivityTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Logger2.info(TAG,"UserInactivityTimer : onFinish");
            // The controls and top bar stay hidden until the next user interaction restarts the
            // timer.
            displayVideoControls2(false);
            displayTopBar(false);
        }
    }

    @Override
    public void onSupportedAudioMode(int modeMask) {
        Logger2.info(TAG, "onSupportedAudioMode : modeMask : "+modeMask);

        boolean bluetoothSupported = isAudioModeSupported(AudioMode.BLUETOOTH);
        boolean headsetSupported = isAudioModeSupported(AudioMode.HEADSET);

        Logger2.info(TAG, "onSupportedAudioMode : headsetSupported : " +headsetSupported+" headsetSupported : "+headsetSupported);

        // Reads the mask from the provider rather than from modeMask. The icon changes only when
        // neither bluetooth nor headset is available.
        if (!bluetoothSupported && !headsetSupported) {
            // Otherwise the icon is left as updateAudioButtons last set it.
            changeAudioButton.setImageResource(R.drawable.ic_volume_up_white_36dp);
        }
    }

    @Override
    public void onAudioModeChanged(int newMode) {
        Logger2.info(TAG,"onAudioMode : newMode : "+newMode);
        // Updates the icon first, then rebuilds the popup if it is open so its items match the new
        // route.
        updateAudioButtons(newMode);
        refreshAudioPopup();
    }

    public void acquireProximitySensor(){
        Logger2.info(TAG,"acquireProxmitySensor");
        // The isHeld check keeps repeated onResume calls from stacking reference-counted
        // acquisitions.
        if (wakeLock!=null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseProximitySensor(){
        Logger2.info(TAG,"releaseProxmitySensor");
        // Releasing only a held lock avoids the exception release throws for a lock that is not
        // held, since onPause and releaseResources may both get here.
        if (wakeLock!=null && wakeLock.isHeld()) {
            wakeLock.release ();
        }
    }

}
