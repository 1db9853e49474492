/*
 * Drives the incoming-call answer screen through a glow-pad widget and reply-by-text dialogs.
 * onCreateView inflates the layout as an LP_GlowPadWrapper and registers this fragment as its
 * listener, so gestures on the pad come back through onAnswer, declineCall and onText and go on to
 * the AnswerPresenter. Reply texts given to setMessages fill a list that backs the adapter shown
 * by showResponseListDialog, and choosing the last row opens one of two custom-message dialogs.
 * The fields responseDialog and alertDialog each keep the latest dialog of their kind and are set
 * to null on dismissal. setMessages must run before showResponseListDialog, because the adapter is
 * only created there.
 */
package com.ixvolia.custom.lollipopui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import common.device.core.info.DeviceInfo;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.AnswerPresenter;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.LP_GlowPadWrapper;
import com.ixvolia.android.incallui.R;
import com.ixvolia.custom.DeviceVariant;

import java.util.ArrayList;
import java.util.List;

public class LP_AnswerFragment extends AnswerFragment implements LP_GlowPadWrapper.AnswerListener {

    private Dialog responseDialog = null;
    private AlertDialog alertDialog = null;
    private LP_GlowPadWrapper glowPadWrapper;

    public LP_AnswerFragment() {
        // Stores each new instance in a static field on InCallActivity, so the most recently
        // constructed fragment replaces any earlier one there.
        InCallActivity.answerFragment = this;
    }

    /**
     * The last row counts as the custom option whatever text it holds. With four messages,
     * getCount is 4, so position 3 opens a custom dialog and positions 0 to 2 are sent as they
     * stand.
     */
    public class RespondViaSmsItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Handles a click on one of the "canned responses" in the
         * "Respond via SMS" popup dialog.
         */
        @Override
        public void onItemClick(AdapterView<?> parent,  // The ListView
                                View view,  // The TextView that was clicked
                                int position, long id) {
            InCallLogger.getLogger().info("InCallUI:LP_AnswerFragment", "RespondViaSmsItemClickListener.onItemClick(" + position + ")...");
            String message = (String) parent.getItemAtPosition(position);
            InCallLogger.getLogger().debug("InCallUI:LP_AnswerFragment", "- message: '" + message + "'");

            // The list dialog is dismissed before either branch, so it does not stay open behind a
            // custom dialog or after a message is sent.
            dismissResponseDialog();

            // The "Custom" option is a special case.
            if (position == parent.getCount() - 1) {

                // Picks between the themed dialog with standard buttons
                // (showCustomMessageInputDialog) and the dialog inflated from a two-button layout
                // (showCustomMessageDialog).
                if (DeviceVariant.hasCustomInput()) {
                    showCustomMessageInputDialog();
                } else {
                    showCustomMessageDialog();
                }
            } else {
                getPresenter().respondWithMessage(message);
            }
        }
    }

    /**
     * Final because the ArrayAdapter is built over this exact list. setMessages refills it in
     * place, and swapping in a new list would leave the adapter showing the old one.
     */
    private final List<String> messages = new ArrayList<>();
    private ArrayAdapter<String> messageAdapter;


    private void dismissResponseDialog() {
        if (responseDialog != null) {
            responseDialog.dismiss();
            // Nulling the field makes repeated dismiss calls no-ops and makes
            // isResponseDialogShowing report false.
            responseDialog = null;
        }
    }

    /** A reply dialog cancelled (a tap outside it) dismisses it and tells the presenter, as the back key does. */
    private final DialogInterface.OnCancelListener cancelResponseOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Both custom-message dialogs share this listener. It only touches alertDialog because
            // the list dialog was already dismissed in onItemClick.
            dismissAlertDialog();
            getPresenter().cancelResponse();
        }
    };

    private void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private boolean isResponseDialogShowing() {
        // False both when no dialog was ever created and after a dismiss has nulled the field.
        return responseDialog != null ? responseDialog.isShowing() : false;
    }

    private boolean isAlertDialogShowing() {
        return alertDialog != null ? alertDialog.isShowing() : false;
    }

    @Override
    public Context getContext() {
        // Fragment.getActivity returns null while the fragment is not attached, so the dialog
        // builders below need an attached fragment.
        return getActivity();
    }

    @Override
    public void dismissDialogs() {
        // Only a dialog that is currently showing is dismissed. A created but hidden dialog keeps
        // its reference.
        if (isResponseDialogShowing()) {
            dismissResponseDialog();
        }

        if (isAlertDialogShowing()) {
            dismissAlertDialog();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lp_answer_fragment;
    }

    /**
     * Kept as a field because the Send click handler reads it. Each call to
     * showCustomMessageDialog replaces it with the new dialog's field.
     */
    private EditText messageEdit;
    public void showCustomMessageDialog() {
        InCallLogger.getLogger().info("InCallUI:LP_AnswerFragment", "Enter showCustomMessageDialog");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog = inflater.inflate(R.layout.custom_alertdailog_two_button , null);
        builder.setView(dialog);

        final Button mBtnOK = (Button) dialog.findViewById(R.id.default_send);
        // Send starts disabled and is enabled only by the text watcher below, so an untouched
        // dialog cannot send an empty reply.
        mBtnOK.setEnabled(false);
        Button mBtnCancle = (Button) dialog.findViewById(R.id.default_cancel);
        messageEdit = (EditText) dialog.findViewById(R.id.mEdt_message);

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mBtnOK != null) {
                    // The text is trimmed first. "   " keeps Send disabled with the lighter teal
                    // color, while "ok " enables it with the darker teal.
                    if (editable != null && !editable.toString().trim().isEmpty()) {
                        mBtnOK.setEnabled(true);
                        mBtnOK.setTextColor(getResources().getColor(R.color.material_deep_teal_500));
                    } else {
                        mBtnOK.setEnabled(false);
                        mBtnOK.setTextColor(getResources().getColor(R.color.material_deep_teal_200));
                    }
                }
            }
        });

        mBtnOK.setText(R.string.custom_message_send);
        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (messageEdit != null) {
                    dismissAlertDialog();
                    // The dialog is dismissed first, then the trimmed text is sent, so "  on my
                    // way " goes out as "on my way".
                    String message = messageEdit.getText().toString().trim();
                    getPresenter().respondWithMessage(message);
                }
            }
        });

        mBtnCancle.setText(R.string.custom_message_cancel);
        mBtnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel only closes the dialog. Unlike the back key and an outside tap, it does
                // not call cancelResponse on the presenter.
                dismissAlertDialog();
            }
        });
        builder.setOnCancelListener(cancelResponseOnCancel);
        alertDialog = builder.create();
        // The soft keyboard opens with the dialog, and FLAG_SHOW_WHEN_LOCKED lets the dialog
        // appear over the lock screen.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        alertDialog.show();
        // Back returns true so the key is consumed, and cancelResponse is called here directly.
        // Any other key returns false and gets its normal handling.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissAlertDialog();
                    getPresenter().cancelResponse();
                    InCallLogger.getLogger().info("InCallUI:LP_AnswerFragment", "Debug_SSS Back key is pressed");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Uses a plain EditText with the dialog's own positive and negative buttons on a dark Holo
     * theme. A foreground-color span over the whole title tints it.
     */
    public void showCustomMessageInputDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        final EditText inputField = new EditText(builder.getContext());
        inputField.setTextColor(Color.WHITE);
        String title = getResources().getString(R.string.respond_via_sms_custom_message);
        final SpannableString styledTitle = new SpannableString(title);
        styledTitle.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.blue_background)), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setCancelable(true).setView(inputField)
                .setOnCancelListener(cancelResponseOnCancel)
                .setPositiveButton(R.string.custom_message_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String message = inputField.getText().toString().trim();
                        dismissAlertDialog();
                        getPresenter().respondWithMessage(message);
                    }
                }).setNegativeButton(R.string.custom_message_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissAlertDialog();
                // Cancel here also calls cancelResponse, unlike the Cancel button in
                // showCustomMessageDialog.
                getPresenter().cancelResponse();
            }
        })
                .setTitle(styledTitle);
        // The dialog is created before the watcher is attached because the watcher reaches the
        // Send button through alertDialog.
        alertDialog = builder.create();

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the other dialog: Send is enabled exactly when the trimmed text is
                // non-empty.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editable != null && !editable.toString().trim().isEmpty());
            }

        });

        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        alertDialog.show();
        // Disabled only after show because AlertDialog creates its buttons when the dialog is
        // shown, and getButton returns null before that.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be an LP_GlowPadWrapper or this cast throws. Registering this
        // fragment as listener routes pad gestures back to it.
        glowPadWrapper = (LP_GlowPadWrapper) inflater.inflate(getLayoutId(), container, false);
        InCallLogger.getLogger().info("InCallUI:LP_AnswerFragment", "Creating view for answer fragment : " + this);
        InCallLogger.getLogger().info("InCallUI:LP_AnswerFragment", "Created from activity : " + getActivity());
        glowPadWrapper.setAnswerListener(this);
        return glowPadWrapper;
    }

    @Override
    public void onDestroyView() {
        InCallLogger.getLogger().info("InCallUI:LP_AnswerFragment", "onDestroyView");
        if (glowPadWrapper != null) {
            // The pad is paused and its reference dropped, so the null check in the list dialog's
            // cancel handler skips resume once the view is gone.
            glowPadWrapper.pause();
            glowPadWrapper = null;
        }
        super.onDestroyView();
    }

    /**
     * Relies on setMessages having created messageAdapter. Each call builds a new list view and
     * dialog and replaces responseDialog.
     */
    @Override
    public void showResponseListDialog() {
        DeviceInfo.sortItems(messageAdapter);

        ListView listview = new ListView(getActivity());
        listview.setAdapter(messageAdapter);
        listview.setOnItemClickListener(new RespondViaSmsItemClickListener());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
                .setCancelable(true)
                .setView(listview);

        // AlertDialog.Builder setters return the same builder, so builder and dialogBuilder are
        // one object and the repeated settings simply overwrite themselves.
        AlertDialog.Builder builder = dialogBuilder
                .setCancelable(true)
                .setView(listview)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the list resumes the glow pad, then dismisses the dialog and
                        // tells the presenter the reply was abandoned.
                        if (glowPadWrapper != null) {
                            glowPadWrapper.resume();
                        }
                        dismissResponseDialog();
                        getPresenter().cancelResponse();
                    }
                });

        responseDialog = builder.create();
        responseDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        responseDialog.show();
    }

    @Override
    public void setAnswerUiVisible(boolean show) {
        // GONE also frees the view's layout space. The pad is resumed when shown and paused when
        // hidden.
        getView().setVisibility(show ? View.VISIBLE : View.GONE);
        InCallLogger.getLogger().info("InCallUI:LP_AnswerFragment", "Show answer UI : " + show);
        if (show) {
            glowPadWrapper.resume();
        } else {
            glowPadWrapper.pause();
        }
    }

    @Override
    public void onText() {
        getPresenter().onText();
    }

    @Override
    public AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    @Override
    public void setWidgetTargets(int widget) {

        int newTargetsResource;
        int newDescriptionsResource;
        int newDirectionDescriptionsResource;
        int newDefaultHandle;

        // Codes map as follows: 1 is audio with SMS, 2 is video without SMS, 3 is video with SMS,
        // 4 is a video upgrade request, and any other value is audio without SMS. All video cases
        // share the video handle, so widget 3 yields the video-with-SMS arrays and
        // ic_incall_video_handle.
        switch (widget) {
            case 1:
                newTargetsResource = R.array.incoming_call_widget_audio_with_sms_targets;
                newDescriptionsResource = R.array.incoming_call_widget_audio_with_sms_target_descriptions;
                newDirectionDescriptionsResource = R.array.incoming_call_widget_audio_with_sms_direction_descriptions;
                newDefaultHandle = R.drawable.ic_incall_audio_handle;
                break;
            case 3:
                newTargetsResource = R.array.incoming_call_widget_video_with_sms_targets;
                newDescriptionsResource = R.array.incoming_call_widget_video_with_sms_target_descriptions;
                newDirectionDescriptionsResource = R.array.incoming_call_widget_video_with_sms_direction_descriptions;
                newDefaultHandle = R.drawable.ic_incall_video_handle;
                break;
            case 2:
                newTargetsResource = R.array.incoming_call_widget_video_without_sms_targets;
                newDescriptionsResource = R.array.incoming_call_widget_video_without_sms_target_descriptions;
                newDirectionDescriptionsResource = R.array.incoming_call_widget_video_without_sms_direction_descriptions;
                newDefaultHandle = R.drawable.ic_incall_video_handle;
                break;
            case 4:
                newTargetsResource = R.array.incoming_call_widget_video_upgrade_request_targets;
                newDescriptionsResource = R.array.incoming_call_widget_video_upgrade_request_target_descriptions;
                newDirectionDescriptionsResource = R.array.incoming_call_widget_video_upgrade_request_target_direction_descriptions;
                newDefaultHandle = R.drawable.ic_incall_video_handle;
                break;
            default:
                newTargetsResource = R.array.incoming_call_widget_audio_without_sms_targets;
                newDescriptionsResource = R.array.incoming_call_widget_audio_without_sms_target_descriptions;
                newDirectionDescriptionsResource = R.array.incoming_call_widget_audio_without_sms_direction_descriptions;
                newDefaultHandle = R.drawable.ic_incall_audio_handle;
                break;
        }

        // Only the targets resource is compared. Calling with 0 and then 7 maps both to the
        // default arrays, so the second call changes nothing. Handle animation is turned off
        // whenever the targets change.
        if (newTargetsResource != glowPadWrapper.getTargetResourceId()) {
            glowPadWrapper.setTargetResources(newTargetsResource);
            glowPadWrapper.setTargetDescriptionsResourceId(newDescriptionsResource);
            glowPadWrapper.setDirectionDescriptionsResourceId(newDirectionDescriptionsResource);
            glowPadWrapper.setHandleDrawable(newDefaultHandle);
            glowPadWrapper.setHandleAnimated(false);
        }
    }

    @Override
    public void setMessages(List<String> messages) {

        // The caller's list is copied into the fragment's own list, so later changes to the
        // caller's list are not shown. An empty list leaves the reply dialog with no rows.
        this.messages.clear();
        this.messages.addAll(messages);

        // The first call creates the adapter over this.messages. Later calls only notify it,
        // because the list it holds was refilled in place.
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        } else {
            messageAdapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    android.R.id.text1,
                    this.messages);
        }
    }

    @Override
    public void onAnswer(int widget, Context context) {
        getPresenter().onAnswer(widget, context);
    }

    @Override
    public void declineCall() {
        getPresenter().declineCall();
    }

    @Override
    public AnswerPresenter.Ui getAnswerUi() {
        // The fragment itself is the presenter's Ui.
        return this;
    }


}
