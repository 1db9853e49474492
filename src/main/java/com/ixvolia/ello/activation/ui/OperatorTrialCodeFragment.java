/*
 * Collects an operator trial code during activation. Continue lower-cases the entered text, stores
 * it as OPERATOR_ID in the engine settings, appends it through UiUtils and tells the host listener
 * to proceed with ACTIVATION_NONE; empty input shows a snackbar instead. Touching the field hides
 * the host activity's icon and title layouts, and Enter, IME back and Continue show them again.
 * The icons layout's visibility serves as the flag for whether editing is in progress.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.EditTextImeBackListener;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;

public class OperatorTrialCodeFragment extends ActivationFragment {

    private EditTextBackEvent codeEditText;
    /**
     * Holds the last value taken on Continue, already lower-cased; it is null until the first
     * click.
     */
    private String operatorTrialCode = null;

    /**
     * Skips the callback when detached, because ActivationFragment clears listener in onDetach. It
     * passes no data, only the ACTIVATION_NONE flow.
     */
    private void notifyActivationNone() {
        if (listener != null) {
            listener.onNext(null, ActivationStartActivity
                .ActivationFlow.ACTIVATION_NONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
        savedInstanceState) {
        View root = inflater.inflate(R.layout.activation_operator_trial_code, container,
            false);

        final Button continueBtn = (Button) root.findViewById(R.id.btn_operator_trial_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the icons and title first, so the layout returns to its non-editing
                // state whether or not the code proves valid.
                updateTrialCodeLayout(getActivity(), true);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(codeEditText.getApplicationWindowToken(), 0);

                // Lower-casing happens before the empty check, so "ABc12" is stored as "abc12".
                // Whitespace is kept, so a field holding only spaces passes the check below.
                operatorTrialCode = codeEditText.getText().toString().toLowerCase();
                Log2.Logger2.info("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "Operator Trial code:: "+operatorTrialCode);

                if(codeEditText!= null && codeEditText.getText()!= null && !codeEditText.getText().toString().equals(""))
                {
                    // Storing, saving and appending all finish before notifyActivationNone, so the
                    // value is in place when the host moves on.
                    SmartChatEngine.getInstance().getSettings().putString("OPERATOR_ID",operatorTrialCode);
                    SmartChatEngine.getInstance().getSettings().save();
                    UiUtils.appendOpTrailCode(operatorTrialCode);

                    notifyActivationNone();
                }
                else{Snackbar.make(continueBtn,com.ixvolia.ello.R.string.alert_trial_code_invalid, Snackbar.LENGTH_SHORT).show();}
            }
        });
        // Assigned after the Continue listener is registered; that listener reads the field only
        // when clicked, and by then the field is set.
        codeEditText = (EditTextBackEvent) root.findViewById(R.id.editCode);
        codeEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log2.Logger2.info("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "mEditTextPhoneNumber OnTouch");
                // MotionEvent.ACTION_UP and KeyEvent.ACTION_UP share the value 1, so this fires
                // when the finger lifts. Returning false lets the EditText still take focus and
                // open the keyboard.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log2.Logger2.info("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "KeyEvent.ACTION_UP");
                    updateTrialCodeLayout(getActivity(), false);
                }
                return false;
            }
        });

        codeEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log2.Logger2.info("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "typeMessage OnKey");
                // Only the key code is checked, not the action, so both the down and the up of
                // Enter arrive here. The visibility check turns the second into a no-op, and
                // returning false keeps Enter's default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Log2.Logger2.info("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "KeyEvent.KEYCODE_ENTER");
                    if (!isTrialCodeIconVisible(getActivity())) {
                        updateTrialCodeLayout(getActivity(), true);
                    }
                }
                return false;
            }
        });

        // Restores the layouts when the keyboard is dismissed with back, a case the touch and key
        // handlers do not cover.
        codeEditText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditText ctrl, String text) {
                Log2.Logger2.info("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "onImeBack");
                if (!isTrialCodeIconVisible(getActivity())) {
                    updateTrialCodeLayout(getActivity(), true);
                }
            }
        });

        return root;
    }

    @Override
    public void onPause() {
        Log2.Logger2.debug("SmartChat:ActivationFragmentOperatorTrialCodeScreen","onPause Enter");
        if(isTrialCodeIconVisible(getActivity())) {
            updateTrialCodeLayout(getActivity(), true);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeEditText.getApplicationWindowToken(), 0);
        }
        super.onPause();
    }

    public static OperatorTrialCodeFragment newInstance() {
        return new OperatorTrialCodeFragment();
    }


    /**
     * Views are looked up in the host activity, not in the fragment root, so both layouts must
     * exist in the activity's hierarchy; if either is missing, setVisibility throws a
     * NullPointerException. Both layouts change together in each branch.
     */
    private void updateTrialCodeLayout(Activity activity, boolean visiblility) {
        Log2.Logger2.debug("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "updateOperatorTrialCodeLayout : visiblility : " + visiblility);
        LinearLayout iconsLayout = (LinearLayout)
                activity.findViewById(R.id.service_activation_operator_trial_icons_layout);
        LinearLayout textTitleLayout = (LinearLayout)
                activity.findViewById(R.id.service_activation_operator_trial_text_layout);
        if (visiblility) {
            iconsLayout.setVisibility(View.VISIBLE);
            textTitleLayout.setVisibility(View.VISIBLE);
        } else {
            iconsLayout.setVisibility(View.GONE);
            textTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the icons layout is read. Only VISIBLE counts as visible, so INVISIBLE and GONE both
     * return false.
     */
    private boolean isTrialCodeIconVisible(Activity activity) {
        LinearLayout iconsLayout = (LinearLayout)
                activity.findViewById(R.id.service_activation_operator_trial_icons_layout);
        boolean isIconVisible = ((iconsLayout.getVisibility() == View.VISIBLE) ? true : false);
        Log2.Logger2.debug("SmartChat:ActivationFragmentOperatorTrialCodeScreen", "getOperatorTrialCodeIconVisibility : isIconVisible : " + isIconVisible);
        return isIconVisible;
    }
}
