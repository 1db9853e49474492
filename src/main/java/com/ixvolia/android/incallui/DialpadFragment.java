/*
 * Wires the twelve keypad buttons to one click handler, which echoes the pressed key into the
 * digits field and sends it as a short-press DTMF tone through TelecomAdapter.
 */
package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The in-call DTMF keypad: each key sends its tone to the call and is echoed in the digits field.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

    /**
     * KEY_IDS and KEY_DIGITS are parallel: the id at index i sends the char at index i (R.id.star
     * at 10 sends '*'), so both must keep the same order and length.
     */
    private static final int[] KEY_IDS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};
    private static final char[] KEY_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};

    private TextView digits;

    protected int getLayoutResource() {
        return R.layout.dtmf_twelve_key_dialer_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        digits = (TextView) view.findViewById(R.id.dtmfDialerField);
        for (int id : KEY_IDS) {
            View key = view.findViewById(id);
            if (key != null) {
                key.setOnClickListener(this);
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (KEY_IDS[i] == view.getId()) {
                if (digits != null) {
                    digits.append(String.valueOf(KEY_DIGITS[i]));
                }
                // The tone is sent even when the layout has no digits field.
                TelecomAdapter.getInstance().sendDtmf(KEY_DIGITS[i], false);
                return;
            }
        }
    }
}
