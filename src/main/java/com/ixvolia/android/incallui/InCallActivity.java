/*
 * Hosts the in-call screen. onCreate builds the five fragments for the device variant, or finds
 * the ones the system restored, then registers with InCallPresenter and applies the current call
 * state at once. Each later state change toggles the answer and call-button containers. The
 * dialpad is shown or hidden only through showDialpad, which tracks it in dialpadVisible. Static
 * fields expose the latest answer and call-button fragments and whether the screen is in front;
 * onDestroy unregisters and clears the fragment fields only when they still point at this
 * activity's fragments.
 */
package com.ixvolia.android.incallui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.custom.DeviceVariant;
import com.ixvolia.custom.lollipopui.LP_AnswerFragment;
import com.ixvolia.custom.lollipopui.LP_CallButtonFragment;
import com.ixvolia.custom.lollipopui.LP_ConferenceManagerFragment;
import com.ixvolia.custom.samui.SS_AnswerFragment;
import com.ixvolia.custom.samui.SS_CallButtonFragment;
import com.ixvolia.custom.taquaui.Ixvolia_AnswerFragment;
import com.ixvolia.custom.taquaui.Ixvolia_CallButtonFragment;
import com.ixvolia.custom.taquaui.Ixvolia_CallCardFragment;
import com.ixvolia.custom.taquaui.Ixvolia_ConferenceManagerFragment;
import com.ixvolia.custom.taquaui.Ixvolia_DialpadFragment;

/**
 * The in-call screen. It hosts the call card, the answer screen, the call buttons, the DTMF
 * dialpad and the conference manager, in the variant DeviceVariant picks (Lollipop, Samsung or
 * branded), and shows the part that fits the call state.
 */
public class InCallActivity extends Activity implements InCallPresenter.InCallStateListener {

    public static final String SHOW_DIALPAD_EXTRA = "InCallActivity.show_dialpad";
    public static final String NEW_OUTGOING_CALL = "InCallActivity.new_outgoing_call";

    /** The answer screen and call buttons last created. */
    public static AnswerFragment answerFragment;
    public static CallButtonFragment sCallButtonFragment;
    /** True while this screen is in the front. */
    public static boolean isShowing = false;
    /** True while the video call screen is the one shown for the call. */
    public static boolean videoCallShown = false;
    public static boolean videoCallVisible = false;
    public static boolean videoCallActive = false;
    public static boolean sIsVideoCallConnected = false;

    private static final String TAG = "InCallUI:InCallActivity";

    private Fragment callCard;
    private Fragment answer;
    private Fragment callButtons;
    private Fragment dialpad;
    private Fragment conferenceManager;
    private boolean dialpadVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen appear over the lock screen, wakes the display and keeps it on during
        // the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.incall_screen);
        InCallPresenter.getInstance().setActivity(this);
        // A fresh start builds and adds all five fragments. After recreation the fragment manager
        // has already re-added them, so they are only looked up by container and no duplicates are
        // added.
        if (savedInstanceState == null) {
            createFragments(DeviceVariant.getVariant());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.callCardContainer, callCard);
            transaction.add(R.id.callButtonContainer, callButtons);
            transaction.add(R.id.answerContainer, answer);
            transaction.add(R.id.dialpadContainer, dialpad);
            transaction.add(R.id.conferenceManagerContainer, conferenceManager);
            // The dialpad and conference manager start hidden; commitNow attaches everything
            // before onStateChanged and showDialpad run below.
            transaction.hide(dialpad);
            transaction.hide(conferenceManager);
            transaction.commitNow();
        } else {
            callCard = getFragmentManager().findFragmentById(R.id.callCardContainer);
            answer = getFragmentManager().findFragmentById(R.id.answerContainer);
            callButtons = getFragmentManager().findFragmentById(R.id.callButtonContainer);
            dialpad = getFragmentManager().findFragmentById(R.id.dialpadContainer);
            conferenceManager = getFragmentManager().findFragmentById(R.id.conferenceManagerContainer);
            answerFragment = (AnswerFragment) answer;
            sCallButtonFragment = (CallButtonFragment) callButtons;
            // Recovered from the restored fragment's hidden flag, since the field itself is not
            // saved.
            dialpadVisible = dialpad != null && !dialpad.isHidden();
        }
        InCallPresenter.getInstance().addInCallStateListener(this);
        // Applies the present state right away instead of waiting for the next change;
        // onStateChanged ignores the old state, so null is accepted.
        onStateChanged(null, InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
        // An intent extra can open the dialpad at start, without animation.
        if (getIntent().getBooleanExtra(SHOW_DIALPAD_EXTRA, false)) {
            showDialpad(true, false);
        }
    }

    private void createFragments(int variant) {
        InCallLogger.getInstance().info(TAG, "in-call variant " + variant);
        switch (variant) {
            case DeviceVariant.SAMSUNG:
                callCard = new CallCardFragment();
                answer = new SS_AnswerFragment();
                callButtons = new SS_CallButtonFragment();
                dialpad = new DialpadFragment();
                conferenceManager = new ConferenceManagerFragment();
                break;
            case DeviceVariant.BRANDED:
                callCard = new Ixvolia_CallCardFragment();
                answer = new Ixvolia_AnswerFragment();
                callButtons = new Ixvolia_CallButtonFragment();
                dialpad = new Ixvolia_DialpadFragment();
                conferenceManager = new Ixvolia_ConferenceManagerFragment();
                break;
            default:
                callCard = new CallCardFragment();
                answer = new LP_AnswerFragment();
                callButtons = new LP_CallButtonFragment();
                dialpad = new DialpadFragment();
                conferenceManager = new LP_ConferenceManagerFragment();
                break;
        }
        // Each variant's answer and button fragments must subclass AnswerFragment and
        // CallButtonFragment, or these casts throw ClassCastException.
        answerFragment = (AnswerFragment) answer;
        sCallButtonFragment = (CallButtonFragment) callButtons;
    }

    /** While a call rings the answer screen shows in place of the call buttons. */
    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
                               CallList callList) {
        boolean incoming = newState == InCallPresenter.InCallState.INCOMING;
        setContainerVisible(R.id.answerContainer, incoming);
        setContainerVisible(R.id.callButtonContainer, !incoming);
        // When a call starts ringing, an open dialpad is closed without animation.
        if (incoming && dialpadVisible) {
            showDialpad(false, false);
        }
    }

    private void setContainerVisible(int id, boolean visible) {
        View container = findViewById(id);
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isDialpadVisible() {
        return dialpadVisible;
    }

    public void showDialpad(boolean show, boolean animate) {
        // Asking for the state already in place does nothing, so repeated calls add no
        // transactions; with no dialpad fragment the request is ignored.
        if (dialpad == null || show == dialpadVisible) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        if (show) {
            transaction.show(dialpad);
        } else {
            transaction.hide(dialpad);
        }
        // commitAllowingStateLoss lets this run after the activity state is saved, such as a state
        // change arriving while paused, without throwing IllegalStateException. The flag is set at
        // once even though the commit runs later.
        transaction.commitAllowingStateLoss();
        dialpadVisible = show;
    }

    /** The proximity sensor only matters while the call plays on the earpiece. */
    public void onAudioRouteChanged(int route) {
        InCallPresenter.getInstance().getHelper().setEnabled(route == AudioMode.EARPIECE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isShowing is static so other code can check whether the screen is in front; the
        // presenter hears the same change.
        isShowing = true;
        InCallPresenter.getInstance().onUiShowing(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
        InCallPresenter.getInstance().onUiShowing(false);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps state changes from reaching a destroyed activity.
        InCallPresenter.getInstance().removeInCallStateListener(this);
        InCallPresenter.getInstance().setActivity(null);
        // A newer instance may already have replaced these static fields, so they are cleared only
        // if they still hold this activity's fragments.
        if (answerFragment == answer) {
            answerFragment = null;
        }
        if (sCallButtonFragment == callButtons) {
            sCallButtonFragment = null;
        }
        super.onDestroy();
    }

    /** Back does not end the call; it only leaves the dialpad or the screen. */
    @Override
    public void onBackPressed() {
        if (dialpadVisible) {
            showDialpad(false, true);
            return;
        }
        // While a call rings, Back is swallowed so the answer screen stays up; otherwise the
        // default behavior finishes the activity.
        if (InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.INCOMING) {
            return;
        }
        super.onBackPressed();
    }
}
