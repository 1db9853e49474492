/*
 * Shows the in-call control buttons (end, mute, speaker, Bluetooth, dialpad, add, merge, swap).
 * When a call ends, it swaps them for post-call actions: call back, message, and view or save the
 * contact. The presenter drives the fragment through CallButtonView callbacks, and button clicks
 * go back to the presenter or launch system intents. Three pieces of state are shared: the static
 * CallButtonFragment.muteState holds the last chosen mute, multipleCalls links a multi-call update
 * to the next disconnect, and audioPopupShowing tracks the audio popup. Views are bound in
 * onCreateView, so most setters work only after it has run.
 */
package com.ixvolia.custom.samui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallCardPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.CallUtils;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

public class SS_CallButtonFragment extends CallButtonFragment {
  /**
   * callButtonTable holds the live-call controls, while viewContactButton, noContactButtons and
   * bottomRowButtons hold the post-call actions; updateCallState shows one group and hides the
   * other according to the call state.
   */
  private View callButtonTable;
  private Button viewContactButton;
  private View noContactButtons;
  private View bottomRowButtons;

  private View manageConferenceButton;
  private View cdmaMergeButton;

  private ImageButton endButton;
  private ToggleButton muteButton;
  private ToggleButton dialpadButton;
  private ToggleButton audioButton;

  private ImageButton addButton;
  private TextView addButtonText;
  private TextView mergeButtonText;
  private ImageButton mergeButton;
  private ImageButton swapButton;
  private TextView swapButtonText;
  private ToggleButton headsetButton;

  /**
   * Display width in pixels. Zero means not yet measured, so getScreenWidth reads the display
   * metrics once and reuses the value for the life of this instance.
   */
  private int cachedWidth = 0;
  /**
   * Set by updateCallState whenever the list holds more than one call. The next DISCONNECTED
   * update for a non-conference call clears it and returns early, without showing the post-call
   * buttons.
   */
  private boolean multipleCalls;

  /**
   * True from showAudioPopup3 until onDismiss; hideAudioPopup rebuilds the popup only while this
   * is true.
   */
  private boolean audioPopupShowing;
  private PopupMenu audioPopupMenu;

  @Override
  public void hideAudioPopup() {
    // Only an open popup is touched. It is dismissed and a new one is built, so item availability
    // reflects the current getSupportedModes() value. The rebuilt popup sets audioPopupShowing back
    // to true.
    if (audioPopupMenu != null && audioPopupShowing) {
      audioPopupMenu.dismiss();
      showAudioPopup3();
    }
  }

  /**
   * Skips the refresh when no presenter is attached; otherwise the presenter re-reads the mute
   * state using this fragment's context.
   */
  @Override
  protected void refreshMuteState() {
    if (getPresenter() != null) {
      getPresenter().refreshMuteState(getContext());
    }
  }

  /**
   * Uses the same 480-pixel threshold as onCreateView: a width of 480 gives the compact s2 layout,
   * and 481 or more gives the regular one. Changing the threshold in only one of the two methods
   * would make the declared layout differ from the inflated one.
   */
  @Override
  protected int getLayoutId() {
    int width = getScreenWidth();

    if (width <= 480) {
      // width is 480 or less
      InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "width is 480 or less");
      return R.layout.ss_call_button_fragment_s2;

    } else {
      // width is more than 480
      InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "width is 480 or More");
      return R.layout.ss_call_button_fragment;
    }
  }

  /**
   * After the base class sets up the view, speakerphone is switched off through the presenter, so
   * each newly created view starts away from the speaker route.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getPresenter().setSpeakerphoneOn(false);
  }

  /**
   * Needs an attached activity because it reads the window's default display. Only the first call
   * measures; later calls on this instance return the cached pixel width.
   */
  private int getScreenWidth() {
    if (cachedWidth == 0) {
      DisplayMetrics metrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
      cachedWidth = metrics.widthPixels;
    }
    return cachedWidth;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
  }

  /**
   * Passes the presenter's supported-mode mask to onSupportedAudioMode, which is empty in this
   * class.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    onSupportedAudioMode(getPresenter().getSupportedModes());
  }

  /**
   * Re-syncs the mute button with the presenter each time the fragment resumes.
   */
  @Override
  public void onResume() {
    super.onResume();
    refreshMuteState();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    // getScreenWidth already stores into cachedWidth, so this assignment keeps the same value. A
    // width of 720, for example, inflates ss_call_button_fragment. Every findViewById below
    // assumes the inflated layout defines that id.
    cachedWidth = getScreenWidth();

    View view;
    if (cachedWidth <= 480) {
      InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "width is 480 or less");
      view = inflater.inflate(R.layout.ss_call_button_fragment_s2, parent, false);
    } else {
      InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "width is 480 +");
      view = inflater.inflate(R.layout.ss_call_button_fragment, parent, false);
    }
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "Final width is " + cachedWidth);

    view.findViewById(R.id.extraButtonRow);
    // The manage-conference button asks the presenter to showAddCallButton, and the CDMA merge
    // button asks it to mergeCalls.
    manageConferenceButton = view.findViewById(R.id.manageConferenceButton);
    manageConferenceButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getPresenter().showAddCallButton();
          }
        });
    cdmaMergeButton = view.findViewById(R.id.cdmaMergeButton);
    cdmaMergeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getPresenter().mergeCalls();
          }
        });

    // When the static Call.lockscreenStyle equals 1, the end button also gets the
    // decline-activated drawable. In both branches a click ends the call through the presenter.
    if (Call.lockscreenStyle == 1) {
      endButton = (ImageButton) view.findViewById(R.id.endButton);
      endButton.setImageResource(R.drawable.ic_lockscreen_decline_activated);
    } else {
      endButton = (ImageButton) view.findViewById(R.id.endButton);
    }
    endButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getPresenter().disconnectCall();
          }
        });

    muteButton = (ToggleButton) view.findViewById(R.id.muteButton);

    // The default typeface and a null transformation method leave the label text as written, for
    // example not turned into capitals.
    muteButton.setTypeface(Typeface.DEFAULT);
    muteButton.setTransformationMethod(null);

    muteButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The new mute value is the inverse of the selected flag, which setMuted keeps in step
            // with the real mute state. For example, an unselected button yields true: the call is
            // muted, and true is stored in the static muteState that updateCallState later
            // re-applies.
            boolean isMuted = !((ToggleButton) v).isSelected();
            getPresenter().setMute(isMuted);
            CallButtonFragment.muteState = isMuted;
            InCallLogger.getInstance()
                .i(
                    "InCallUI:SS_CallButtonFragment",
                    "After mute click. Mute state : " + CallButtonFragment.muteState);
          }
        });

    audioButton = (ToggleButton) view.findViewById(R.id.audioButton);

    audioButton.setTypeface(Typeface.DEFAULT);
    audioButton.setTransformationMethod(null);

    audioButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // setAudioState marks this button selected while the speaker route is active, so a
            // click toggles the route: selected goes to EARPIECE, otherwise to SPEAKER.
            if (((ToggleButton) v).isSelected()) {
              onAudioButtonClicked(AudioMode.EARPIECE);
            } else {
              onAudioButtonClicked(AudioMode.SPEAKER);
            }
          }
        });

    dialpadButton = (ToggleButton) view.findViewById(R.id.dialpadButton);

    dialpadButton.setTypeface(Typeface.DEFAULT);
    dialpadButton.setTransformationMethod(null);

    // These four buttons share this fragment as their listener, and onClick tells them apart by
    // view id.
    dialpadButton.setOnClickListener(this);
    addButton = (ImageButton) view.findViewById(R.id.addButton);
    addButton.setOnClickListener(this);
    addButtonText = (TextView) view.findViewById(R.id.addButtonText);
    mergeButton = (ImageButton) view.findViewById(R.id.mergeButton);
    mergeButton.setOnClickListener(this);
    mergeButtonText = (TextView) view.findViewById(R.id.mergeButtonText);
    swapButton = (ImageButton) view.findViewById(R.id.swapButton);
    swapButton.setOnClickListener(this);
    swapButtonText = (TextView) view.findViewById(R.id.swapButtonText);

    headsetButton = (ToggleButton) view.findViewById(R.id.headsetButton);

    headsetButton.setTypeface(Typeface.DEFAULT);
    headsetButton.setTransformationMethod(null);

    headsetButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // While not selected, a click routes audio to BLUETOOTH; while selected, which
            // setAudioState sets when Bluetooth is active, it falls back to EARPIECE.
            if (!((ToggleButton) v).isSelected()) {
              onAudioButtonClicked(AudioMode.BLUETOOTH);
            } else {
              onAudioButtonClicked(AudioMode.EARPIECE);
            }
          }
        });

    callButtonTable = view.findViewById(R.id.callButtonTable);
    viewContactButton = (Button) view.findViewById(R.id.viewContactBtn);

    viewContactButton.setTypeface(Typeface.DEFAULT);
    viewContactButton.setTransformationMethod(null);

    // The two post-call groups. Their child buttons are looked up and wired in updateCallState
    // when a call disconnects.
    noContactButtons = (View) view.findViewById(R.id.nocontact_callDisconnectedButtons);
    bottomRowButtons = (View) view.findViewById(R.id.bottomRow_callDisconnectedButtons);

    return view;
  }

  /**
   * Logs the supported-mode mask by name, then hands the requested mode to the presenter without
   * checking it against that mask here.
   */
  private void onAudioButtonClicked(int mode) {
    InCallLogger.getInstance()
        .i(
            "InCallUI:SS_CallButtonFragment",
            "onAudioButtonClicked: " + AudioMode.name(getPresenter().getSupportedModes()));
    getPresenter().setAudioMode(mode);
  }

  @Override
  protected void onSupportedAudioMode(int modeMask) {}

  /**
   * The audioState argument is not read; both toggles are derived from isAudioRouteActive.
   * Selected and checked are both set because the click handlers branch on isSelected, while a
   * ToggleButton's on/off look follows isChecked.
   */
  @Override
  public void setAudioState(int audioState) {
    InCallLogger.getInstance().d("InCallUI:SS_CallButtonFragment", "setAudio called...");

    // Audio

    audioButton.setSelected(isAudioRouteActive(AudioMode.SPEAKER));
    audioButton.setChecked(isAudioRouteActive(AudioMode.SPEAKER));

    headsetButton.setSelected(isAudioRouteActive(AudioMode.BLUETOOTH));
    headsetButton.setChecked(isAudioRouteActive(AudioMode.BLUETOOTH));
  }

  /**
   * Returns false when there is no host activity or the host is not an InCallActivity; otherwise
   * it asks the activity.
   */
  @Override
  public boolean isDialpadVisible() {
    if (getActivity() != null && getActivity() instanceof InCallActivity) {
      return ((InCallActivity) getActivity()).isDialpadVisible();
    }
    return false;
  }

  /**
   * Forwards to InCallActivity.showDialpad with true as the second argument, whereas
   * displayDialpad passes false; with any other host it does nothing.
   */
  @Override
  public void notifyActivity(boolean value) {
    if (getActivity() != null && getActivity() instanceof InCallActivity) {
      ((InCallActivity) getActivity()).showDialpad(value, true);
    }
  }

  // android.widget.PopupMenu.OnMenuItemClickListener implementation
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "- onMenuItemClick: " + item);
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "  id: " + item.getItemId());
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "  title: '" + item.getTitle() + "'");

    // EARPIECE is the fallback, so an unknown item id logs a warning and still sets EARPIECE.
    // Returning true marks the click as handled.
    int mode = AudioMode.EARPIECE;

    switch (item.getItemId()) {
      case R.id.audio_mode_speaker:
        mode = AudioMode.SPEAKER;
        break;

      case R.id.audio_mode_earpiece:
      case R.id.audio_mode_wired_headset:
        // Earpiece and wired headset both select AudioMode.EARPIECE.
        mode = AudioMode.EARPIECE;
        break;

      case R.id.audio_mode_bluetooth:
        mode = AudioMode.BLUETOOTH;
        break;

      default:
        InCallLogger.getInstance()
            .w(
                "InCallUI:SS_CallButtonFragment",
                "onMenuItemClick:  unexpected View ID "
                    + item.getItemId()
                    + " (MenuItem = '"
                    + item
                    + "')");
        break;
    }

    getPresenter().setAudioMode(mode);
    return true;
  }

  // PopupMenu.OnDismissListener implementation; see showAudioPopup3().
  @Override
  public void onDismiss(PopupMenu menu) {
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "- onDismiss: " + menu);
    audioPopupShowing = false;
  }

  /** Dispatches clicks from the various buttons. */
  @Override
  public void onClick(View view) {
    // A ToggleButton has already flipped its checked state when onClick runs, so isChecked is the
    // new state. Checked shows the dialpad and relabels the button keypad_hide; unchecked hides it
    // and relabels it keypad. Unknown ids are only logged.
    int id = view.getId();
    InCallLogger.getInstance()
        .i("InCallUI:SS_CallButtonFragment", "onClick(View " + view + ", id " + id + ")...");

    if (id == R.id.addButton) {
      getPresenter().onAddCallClicked(getContext());
    } else if (id == R.id.mergeButton) {
      getPresenter().mergeCalls();
    } else if (id == R.id.swapButton) {
      getPresenter().swapCalls();
    } else if (id == R.id.dialpadButton) {
      getPresenter().showDialpad(dialpadButton.isChecked());
      if (dialpadButton.isChecked()) {
        dialpadButton.setText(getView().getContext().getString(R.string.keypad_hide));
      } else {
        dialpadButton.setText(getView().getContext().getString(R.string.keypad));
      }
    } else {
      InCallLogger.getInstance().e("InCallUI:SS_CallButtonFragment", "onClick: unexpected");
    }
  }

  /**
   * Shows the swap button (showSwap) or else the merge button, and hides the other, when both a
   * primary and a secondary call exist.
   */
  private void updateSwapOrMerge(boolean showSwap) {
    // Both setMergeVisible(true) and setSwapVisible(true) end here. When a call and a held call
    // both exist, the asked button is shown and the other hidden. Otherwise the visibility is left
    // as it was and only logged.
    CallList calls = CallList.getInstance();
    Call call = calls.getIncomingCall();
    if (call == null) {
      call = calls.getOutgoingCall();
    }

    // Without an incoming or outgoing call, the primary call is selected from the list.
    Call heldCall;
    if (call != null) {
      // When an incoming or outgoing call exists it becomes the primary, and the held call is
      // selected with no call passed as the second argument. Otherwise the primary is selected
      // first and then passed as the second argument to the held-call lookup.
      heldCall = CallUtils.selectCall(calls, null, true);
    } else {
      call = CallUtils.selectCall(calls, null, false);
      heldCall = CallUtils.selectCall(calls, call, true);
    }

    // With both calls present, showSwap true makes the swap button and its label VISIBLE and merge
    // GONE; false does the reverse.
    if (call != null && heldCall != null) {
      mergeButton.setVisibility(showSwap ? View.GONE : View.VISIBLE);
      mergeButtonText.setVisibility(showSwap ? View.GONE : View.VISIBLE);
      swapButton.setVisibility(showSwap ? View.VISIBLE : View.GONE);
      swapButtonText.setVisibility(showSwap ? View.VISIBLE : View.GONE);
    } else {
      InCallLogger.getInstance()
          .i(
              "InCallUI:SS_CallButtonFragment",
              "showSwapOrMerge() unexpected state. primary Call="
                  + call
                  + "   secondary Call="
                  + heldCall);
    }
  }

  /** Checks the dialpad button and passes the state on to the activity. */
  @Override
  public void displayDialpad(boolean enabled, boolean duringEvent) {

    // duringEvent is not read. setChecked does not fire the click listener, so the presenter is
    // not told again; only the activity gets showDialpad(enabled, false).
    dialpadButton.setChecked(enabled);
    if (getActivity() != null && getActivity() instanceof InCallActivity) {
      ((InCallActivity) getActivity()).showDialpad(enabled, false);
    }
  }

  /**
   * Needs getView() to be non-null. Makes the root view visible if it was hidden, then sets each
   * call control and its label to val. The merge button ignores val: for example, a conference
   * user count below the inherited conferenceUserLimit disables it and dims its label to alpha
   * 100/255, about 0.39.
   */
  @Override
  public void setEnabled(boolean val) {
    View view = getView();
    if (view.getVisibility() != View.VISIBLE) {
      view.setVisibility(View.VISIBLE);
    }
    endButton.setEnabled(val);
    muteButton.setEnabled(val);
    audioButton.setEnabled(val);
    dialpadButton.setEnabled(val);
    mergeButton.setEnabled(val);
    addButton.setEnabled(val);
    swapButton.setEnabled(val);

    addButtonText.setEnabled(val);
    if (InCallLogger.getInstance().getConferenceUsers() < conferenceUserLimit) {
      InCallLogger.getInstance()
          .e(
              "InCallUI:SS_CallButtonFragment",
              "confUsers: " + InCallLogger.getInstance().getConferenceUsers());
      mergeButton.setEnabled(false);
      mergeButtonText.setAlpha(100 / 255f);
    } else {
      mergeButton.setEnabled(true);
      mergeButtonText.setAlpha(1f);
    }

    swapButtonText.setEnabled(val);
  }

  @Override
  public void setMuted(boolean value) {
    InCallLogger.getInstance()
        .i("InCallUI:SS_CallButtonFragment", "SS_CallButtonFragment setMute value: " + value);
    // Both flags are set because the mute click handler derives the next value from isSelected,
    // while the toggle's look follows isChecked.
    muteButton.setSelected(value);
    muteButton.setChecked(value);
  }

  @Override
  public void setMuteButton(boolean enabled) {
    muteButton.setEnabled(enabled);
  }

  /**
   * Hold callbacks and showSwap do nothing here; swap visibility goes through setSwapVisible
   * instead.
   */
  @Override
  public void setHoldButton(boolean val) {}

  @Override
  public void showSwap(boolean value) {}

  @Override
  public void setHoldChecked(boolean value) {}

  /**
   * The only setter here that checks for a null button, so it can run before onCreateView binds
   * the views; in that case it logs and does nothing.
   */
  @Override
  public void setMergeEnabled(boolean val) {
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "enableMergeCall " + val);
    if (mergeButton != null) {
      mergeButton.setEnabled(val);
      mergeButtonText.setEnabled(val);
    } else {
      InCallLogger.getInstance()
          .i("InCallUI:SS_CallButtonFragment", "mMergeButton is null. Not acting on it");
    }
  }

  /**
   * Showing merge delegates to updateSwapOrMerge(false), which also hides swap when two calls
   * exist; hiding only hides merge and its label.
   */
  @Override
  public void setMergeVisible(boolean visible) {
    if (visible) {
      updateSwapOrMerge(false);
    } else {
      mergeButton.setVisibility(View.GONE);
      mergeButtonText.setVisibility(View.GONE);
    }
  }

  @Override
  public void setAddCallEnabled(boolean val) {
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "enableAddCall(+" + val + ")");
    addButton.setEnabled(val);
    addButtonText.setEnabled(val);
  }

  @Override
  public void setAddCallVisible(boolean visible) {
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "showAddCall(+" + visible + ")");
    addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    addButtonText.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Mirror of setMergeVisible: showing swap goes through updateSwapOrMerge(true), which hides
   * merge when two calls exist.
   */
  @Override
  public void setSwapVisible(boolean visible) {
    if (visible) {
      updateSwapOrMerge(true);
    } else {
      swapButton.setVisibility(View.GONE);
      swapButtonText.setVisibility(View.GONE);
    }
  }

  @Override
  public void setAudioRouteOption(int value) {}

  /**
   * Picks one call to drive the buttons, applies the mute rules for its state, then switches
   * between the live controls and the post-call actions. With no calls the stored mute is cleared.
   * With one call that call is used. With several, multipleCalls is set, and the incoming or
   * outgoing call is chosen by the InCallState; otherwise CallUtils.selectCall picks one.
   */
  @Override
  public void updateCallState(InCallPresenter.InCallState currentState, CallList list) {
    InCallLogger.getInstance()
        .i("InCallUI:SS_CallButtonFragment", "setCallState(): inCallState : " + currentState);
    int numberOfCalls = list.getCallCount();
    InCallLogger.getInstance()
        .i(
            "InCallUI:SS_CallButtonFragment",
            "numberOfCalls : " + numberOfCalls + " muteState : " + CallButtonFragment.muteState);
    if (numberOfCalls == 0) {
      InCallLogger.getInstance()
          .e(
              "InCallUI:SS_CallButtonFragment",
              "setCallState(): Illegal state, number of calls in CallList = 0");
      CallButtonFragment.muteState = false;
      return;
    }
    Call call;
    if (numberOfCalls == 1) {
      call = list.getSingleCall();
    } else {
      InCallLogger.getInstance().e("InCallUI:SS_CallButtonFragment", "inCallState : " + currentState);
      multipleCalls = true;
      if (currentState == InCallPresenter.InCallState.INCOMING) {
        call = list.getIncomingCall();
        // During an incoming or outgoing state with several calls, the button re-shows the stored
        // mute; the outgoing case also disables the mute button.
        setMuted(CallButtonFragment.muteState);
      } else if (currentState == InCallPresenter.InCallState.OUTGOING) {
        call = list.getOutgoingCall();
        setMuted(CallButtonFragment.muteState);
        setMuteButton(false);
      } else {
        call = CallUtils.selectCall(list, null, false);
      }
    }

    if (call == null) {
      InCallLogger.getInstance()
          .e("InCallUI:SS_CallButtonFragment", "setCallState(): can't find call to display");
      return;
    }

    int state = call.getState();

    InCallLogger.getInstance()
        .i("InCallUI:SS_CallButtonFragment", "SS_CallButtonFragment setCallState call state: " + state);

    // ACTIVE pushes the stored mute value back to the presenter and the button, so a mute chosen
    // earlier is re-applied when a call becomes active. DIALING shows unmuted and disables the
    // button but leaves the stored value unchanged.
    if (state == Call.State.ACTIVE) {
      if (call != null) {
        InCallLogger.getInstance()
            .i(
                "InCallUI:SS_CallButtonFragment",
                "state : " + call.getState() + " and muteState : " + CallButtonFragment.muteState);
        this.getPresenter().setMute(CallButtonFragment.muteState);
      }
      setMuted(CallButtonFragment.muteState);

    } else if (state == Call.State.DIALING) {
      this.setMuted(false);
      this.setMuteButton(false);
    }

    // This chain runs after the mute rules. ACTIVE and DIALING both reach the final else branch,
    // which shows the call controls and hides the post-call groups. A state of 0 is only logged,
    // like IDLE, and leaves the layout as it is.
    if (state == Call.State.IDLE || state == 0) {
      InCallLogger.getInstance()
          .e(
              "InCallUI:SS_CallButtonFragment",
              "setCallState(): Call state is Idle or INVALID for callId=" + call.getId());
    } else if (state == Call.State.ONHOLD) {
      muteButton.setEnabled(false);
      dialpadButton.setEnabled(false);
    } else if (state == Call.State.DISCONNECTING) {
      // Disconnecting hides every control. The stored mute is cleared only when this is the last
      // call, so a remaining call keeps it.
      callButtonTable.setVisibility(View.INVISIBLE);
      viewContactButton.setVisibility(View.GONE);
      noContactButtons.setVisibility(View.GONE);
      bottomRowButtons.setVisibility(View.GONE);

      if (numberOfCalls == 1) {
        InCallLogger.getInstance()
            .i(
                "InCallUI:SS_CallButtonFragment",
                "Call state is Disconnecting and number of call is 1 so reseting mute state");
        CallButtonFragment.muteState = false;
        setMuted(CallButtonFragment.muteState);
      }

    } else if (state == Call.State.DISCONNECTED) {
      if (call.isConference()) {
        callButtonTable.setVisibility(View.INVISIBLE);
        viewContactButton.setVisibility(View.GONE);
        noContactButtons.setVisibility(View.GONE);
        bottomRowButtons.setVisibility(View.GONE);
      } else {
        // After a period with several calls, the first DISCONNECTED update for a non-conference
        // call clears the flag and returns, leaving the layout unchanged; only a later update
        // shows the post-call buttons.
        if (multipleCalls) {
          multipleCalls = false;
          return;
        }
        callButtonTable.setVisibility(View.INVISIBLE);
        // The click listeners below capture number, and each DISCONNECTED update replaces them
        // with listeners for the current call.
        final String number = call.getPhoneNumber();

        noContactButtons.setVisibility(View.VISIBLE);

        // The contact lookup uses the call id as a string key. An entry with a number shows only
        // the view-contact button, which opens entry.contactUri; otherwise the create and
        // update-existing buttons are offered for the call's number.
        final CallCardPresenter.ContactInfo entry =
            CallCardPresenter.getInstance(this.getActivity())
                .lookup(String.valueOf(call.getId()));

        InCallLogger.getInstance().d("InCallUI:SS_CallButtonFragment", "entry : " + entry);
        if (entry != null && entry.number != null) {

          viewContactButton.setVisibility(View.VISIBLE);
          viewContactButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  openUri(entry.contactUri);
                }
              });
          noContactButtons.setVisibility(View.GONE);
        } else {
          viewContactButton.setVisibility(View.GONE);
          noContactButtons.setVisibility(View.VISIBLE);

          Button createContactBtn = (Button) noContactButtons.findViewById(R.id.createContactBtn);
          createContactBtn.setTypeface(Typeface.DEFAULT);
          createContactBtn.setTransformationMethod(null);
          createContactBtn.setOnClickListener(
              new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                  createContact(number);
                }
              });
          Button updateExistingBtn = (Button) noContactButtons.findViewById(R.id.updateExistingBtn);
          updateExistingBtn.setTypeface(Typeface.DEFAULT);
          updateExistingBtn.setTransformationMethod(null);
          updateExistingBtn.setOnClickListener(
              new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                  editExistingContact(number);
                }
              });
        }
        // The call-back and message buttons are shown whether or not a contact was found.
        bottomRowButtons.setVisibility(View.VISIBLE);
        Button callBtn = (Button) bottomRowButtons.findViewById(R.id.callBtn);
        callBtn.setTypeface(Typeface.DEFAULT);
        callBtn.setTransformationMethod(null);
        callBtn.setOnClickListener(
            new Button.OnClickListener() {
              @Override
              public void onClick(View v) {
                placeCall(number);
              }
            });
        Button messageBtn = (Button) bottomRowButtons.findViewById(R.id.messageBtn);
        messageBtn.setTypeface(Typeface.DEFAULT);
        messageBtn.setTransformationMethod(null);
        messageBtn.setOnClickListener(
            new Button.OnClickListener() {
              @Override
              public void onClick(View v) {
                sendSms(number);
              }
            });
      }
    } else {
      callButtonTable.setVisibility(View.VISIBLE);
      viewContactButton.setVisibility(View.GONE);
      noContactButtons.setVisibility(View.GONE);
      bottomRowButtons.setVisibility(View.GONE);
    }
  }

  /**
   * Each launching helper needs an attached activity and adds FLAG_ACTIVITY_NEW_TASK so the target
   * starts in its own task.
   */
  private void openUri(Uri uri) {
    Intent openUriIntent = new Intent(Intent.ACTION_VIEW, uri);
    openUriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity().startActivity(openUriIntent);
  }

  private void placeCall(String number) {
    // ACTION_CALL places the call directly through a tel URI, which requires the CALL_PHONE
    // permission; for example, a number of 1234 becomes tel:1234.
    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", number)));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity().startActivity(intent);
  }

  private void sendSms(String number) {
    // The smsto URI opens a messaging screen addressed to the number.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity().startActivity(intent);
  }

  /**
   * Opens the insert screen for a new raw contact with the phone field already filled.
   */
  private void createContact(String number) {
    Intent intent = new Intent(Intent.ACTION_INSERT);
    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
    intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity().startActivity(intent);
  }

  /**
   * ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact to
   * receive the number. The finishActivityOnSaveCompleted extra, set to true, asks the editor to
   * close once saving completes.
   */
  private void editExistingContact(String number) {
    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
    intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
    intent.putExtra("finishActivityOnSaveCompleted", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity().startActivity(intent);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}

  /**
   * Returns a new presenter on each call, and getUi hands this fragment to it as the view it
   * drives.
   */
  @Override
  public CallButtonPresenter createPresenter() {
    return new CallButtonPresenter();
  }

  @Override
  public CallButtonPresenter.CallButtonView getUi() {
    return this;
  }

  /**
   * Assumes the host activity is an InCallActivity and forwards the route change to it.
   */
  @Override
  public void setAudioRoute(int route) {
    ((InCallActivity) getActivity()).onAudioRouteChanged(route);
  }

  private boolean isAudioRouteAvailable(int audioRoute) {
    // True only when every bit of audioRoute is set in the presenter's getSupportedModes() value.
    // For example, with value 0b0101 a route of 0b0100 gives 0b0100 and passes, while 0b0010 gives
    // 0 and fails. A route of 0 always passes.
    return audioRoute == (getPresenter().getSupportedModes() & audioRoute);
  }

  /**
   * Builds a fresh popup anchored to the audio button on each call, with this fragment handling
   * both item clicks and dismissal. The earpiece and wired-headset items are exclusive: when
   * WIRED_HEADSET is in the supported mask only the headset item shows, otherwise only the
   * earpiece item, and both select EARPIECE. Speaker and Bluetooth stay visible but are disabled
   * when unsupported.
   */
  private void showAudioPopup3() {
    InCallLogger.getInstance().i("InCallUI:SS_CallButtonFragment", "showAudioPopup()...");
    audioPopupMenu = new PopupMenu(getView().getContext(), audioButton);
    audioPopupMenu
        .getMenuInflater()
        .inflate(R.menu.incall_audio_mode_menu, audioPopupMenu.getMenu());
    audioPopupMenu.setOnMenuItemClickListener(this);
    audioPopupMenu.setOnDismissListener(this);
    Menu menu = audioPopupMenu.getMenu();

    MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
    speakerItem.setEnabled(isAudioRouteAvailable(AudioMode.SPEAKER));

    MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
    MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);

    boolean wiredHeadsetAvailable = isAudioRouteAvailable(AudioMode.WIRED_HEADSET);
    if (wiredHeadsetAvailable) {
      earpieceItem.setVisible(false);
      earpieceItem.setEnabled(false);
      wiredHeadsetItem.setVisible(true);
      wiredHeadsetItem.setEnabled(true);
    } else {
      earpieceItem.setVisible(true);
      earpieceItem.setEnabled(true);
      wiredHeadsetItem.setVisible(false);
      wiredHeadsetItem.setEnabled(false);
    }

    MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
    bluetoothItem.setEnabled(isAudioRouteAvailable(AudioMode.BLUETOOTH));

    audioPopupMenu.show();
    audioPopupShowing = true;
  }
}
