/*
 * Shows the primary call's contact, photo, state label and running time, filled in by
 * CallCardPresenter through the CallCardUi methods. Each view is looked up once in onCreateView
 * and may be missing from a subclass's layout, so each setter skips a view that is null.
 * Subclasses can swap the layout and the default photo through the two resource methods.
 */
package com.ixvolia.android.incallui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * The call card: name or number, photo, call state and elapsed time of the primary call.
 */
public class CallCardFragment extends PresenterFragment<CallCardPresenter, CallCardPresenter.CallCardUi>
        implements CallCardPresenter.CallCardUi {

    private TextView name;
    private TextView phoneNumber;
    private TextView callStateLabel;
    private Chronometer elapsedTime;
    private ImageView photo;

    protected int getLayoutResource() {
        return R.layout.call_card_fragment;
    }

    protected int getDefaultPhotoResource() {
        return R.drawable.picture_unknown;
    }

    @Override
    public CallCardPresenter createPresenter() {
        return new CallCardPresenter(getActivity());
    }

    @Override
    CallCardPresenter.CallCardUi getUi() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        name = (TextView) view.findViewById(R.id.name);
        phoneNumber = (TextView) view.findViewById(R.id.phoneNumber);
        callStateLabel = (TextView) view.findViewById(R.id.callStateLabel);
        elapsedTime = (Chronometer) view.findViewById(R.id.elapsedTime);
        photo = (ImageView) view.findViewById(R.id.photo);
        if (photo != null) {
            // Starts with the placeholder, so the card has an image before the presenter sets one.
            photo.setImageResource(getDefaultPhotoResource());
        }
        return view;
    }

    @Override
    public void setPrimary(String contactName, String number) {
        if (name != null) {
            // With no contact name, the number moves into the name line and the number line is
            // cleared, so the number is not shown twice; with a name, both lines are shown.
            name.setText(TextUtils.isEmpty(contactName) ? number : contactName);
        }
        if (phoneNumber != null) {
            phoneNumber.setText(TextUtils.isEmpty(contactName) ? "" : number);
        }
    }

    @Override
    public void setPhoto(Drawable drawable) {
        // A null drawable falls back to the default photo instead of keeping the previous picture.
        if (photo != null && drawable != null) {
            photo.setImageDrawable(drawable);
        } else if (photo != null) {
            photo.setImageResource(getDefaultPhotoResource());
        }
    }

    @Override
    public void setCallState(int state, boolean isConference) {
        if (callStateLabel == null) {
            return;
        }
        int label;
        switch (state) {
            case Call.State.INCOMING:
            case Call.State.CALL_WAITING:
                label = R.string.card_title_incoming_call;
                break;
            case Call.State.DIALING:
            case Call.State.REDIALING:
                label = R.string.card_title_dialing;
                break;
            case Call.State.ONHOLD:
                label = R.string.card_title_on_hold;
                break;
            case Call.State.DISCONNECTING:
                label = R.string.card_title_hanging_up;
                break;
            case Call.State.DISCONNECTED:
                label = R.string.card_title_call_ended;
                break;
            default:
                // Any state not listed, such as ACTIVE, shows the conference or in-call title.
                label = isConference ? R.string.card_title_conf_call : R.string.card_title_in_call;
                break;
        }
        callStateLabel.setText(label);
    }

    @Override
    public void setConnectTime(long connectTimeMillis) {
        if (elapsedTime == null) {
            return;
        }
        // Positive values are wall-clock milliseconds; 0 or less stops and hides the timer.
        if (connectTimeMillis > 0) {
            // Converts the wall-clock connect time into the chronometer's elapsedRealtime base: a
            // call connected 90000 ms ago gets base = elapsedRealtime minus 90000, so the timer
            // starts at 1:30 and keeps counting.
            elapsedTime.setBase(SystemClock.elapsedRealtime()
                    - (System.currentTimeMillis() - connectTimeMillis));
            elapsedTime.setVisibility(View.VISIBLE);
            elapsedTime.start();
        } else {
            elapsedTime.stop();
            elapsedTime.setVisibility(View.GONE);
        }
    }
}
