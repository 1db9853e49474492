/*
 * Builds AlertDialogs and ProgressDialogs but never shows them; the caller calls show(). Most
 * alert overloads funnel into createAlertDialog(Context, String, ...), which starts from builder()
 * for the optional title and icon. It then attaches buttons with setButton, which adapts a
 * View.OnClickListener to the dialog's own click callback. Buttons are attached after create()
 * because setButton needs the AlertDialog instance, not the builder.
 */
package com.ixvolia.ello.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rbbn.wfc.R;

/**
 * Builds the app's dialogs. Buttons given a View.OnClickListener get it called with the pressed
 * button; the dialog is then already dismissed. A title or icon id of 0 (or less) leaves it out.
 */
public class DialogFactory {

    public static Dialog createAlertDialog(Context context, int messageId, View.OnClickListener listener, int titleId,
            int iconId, int buttonTextId) {
        // messageId and buttonTextId must be valid string resources, because getString resolves
        // both here.
        return createAlertDialog(context, context.getString(messageId), listener, titleId, iconId, buttonTextId);
    }

    public static Dialog createAlertDialog(Context context, String message, View.OnClickListener listener, int titleId,
            int iconId, int buttonTextId) {
        // Not cancelable, so back and outside taps do nothing; the positive button is the only way
        // to close the dialog.
        AlertDialog.Builder builder = builder(context, titleId, iconId).setMessage(message).setCancelable(false);
        AlertDialog dialog = builder.create();
        setButton(dialog, DialogInterface.BUTTON_POSITIVE, context.getString(buttonTextId), listener);
        return dialog;
    }

    /**
     * The argument order differs from the other overloads (icon first). The listener is a
     * DialogInterface.OnClickListener passed straight through, so it receives the dialog and the
     * button code, not the Button view.
     */
    public static Dialog createAlertDialog(Context context, int iconId, int titleId, int messageId,
            DialogInterface.OnClickListener listener, int buttonTextId) {
        return builder(context, titleId, iconId).setMessage(messageId).setCancelable(false)
                .setPositiveButton(buttonTextId, listener).create();
    }

    public static Dialog create(Context context, String message, View.OnClickListener listener, int titleId, int iconId,
            int buttonTextId) {
        return createAlertDialog(context, message, listener, titleId, iconId, buttonTextId);
    }

    public static Dialog createMessageDialog(Context context, View.OnClickListener listener, int titleId, String message,
            int buttonTextId) {
        // An icon id of 0 makes builder() skip the icon.
        return createAlertDialog(context, message, listener, titleId, 0, buttonTextId);
    }

    public static Dialog createAlertDialogWithMessage(Context context, View.OnClickListener listener, int titleId,
            String message, int buttonTextId) {
        return createMessageDialog(context, listener, titleId, message, buttonTextId);
    }

    public static Dialog createConfirmDialog(Context context, String title, String message,
            View.OnClickListener positiveListener, View.OnClickListener negativeListener, int iconId,
            int positiveTextId, int negativeTextId) {
        // The title comes as a String, so builder() gets titleId 0 and setTitle(title) supplies it
        // instead.
        AlertDialog dialog = builder(context, 0, iconId).setTitle(title).setMessage(message).setCancelable(false).create();
        setButton(dialog, DialogInterface.BUTTON_POSITIVE, context.getString(positiveTextId), positiveListener);
        // A null listener still leaves a button that only dismisses the dialog.
        setButton(dialog, DialogInterface.BUTTON_NEGATIVE, context.getString(negativeTextId), negativeListener);
        return dialog;
    }

    public static Dialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Indeterminate and not cancelable, so it stays up until the caller dismisses it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog createDialog(Context context, String message) {
        return createProgressDialog(context, message);
    }

    /** A list under a header line; the window title is left free for callers that drop it. */
    public static Dialog createListDialog(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener,
            String title) {
        // Passing null for name leaves only the title header.
        return createListDialog(context, adapter, listener, null, title);
    }

    /**
     * Header lines are stacked above a ListView inside a plain AlertDialog with no buttons. Item
     * clicks go to the listener with the ListView as parent and do not dismiss the dialog
     * themselves. The builder's default leaves the dialog cancelable.
     */
    public static Dialog createListDialog(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener,
            String name, String title) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // At density 3.0 this 16dp padding is 48 pixels. The bottom padding is 0 so the header
        // sits directly on the list.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        // The title is shown above the name, and a null entry adds no line.
        for (String line : new String[] {title, name}) {
            if (line != null) {
                TextView header = new TextView(context);
                header.setText(line);
                header.setPadding(padding, padding, padding, 0);
                layout.addView(header);
            }
        }
        ListView list = new ListView(context);
        // The platform list id lets the caller find the list with findViewById.
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
        layout.addView(list);
        return new AlertDialog.Builder(context).setView(layout).create();
    }

    public static Dialog createOptionsDialog(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener,
            String title) {
        return createListDialog(context, adapter, listener, title);
    }

    /** Picks the SIM for a call to phoneNumber: the first listener for SIM 1, the second for SIM 2. */
    public static AlertDialog createSimSelectionDialog(Context context, String phoneNumber,
            View.OnClickListener sim1Listener, View.OnClickListener sim2Listener) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(phoneNumber).setCancelable(true).create();
        // SIM 1 sits on the positive button and SIM 2 on the negative. Being cancelable, back
        // dismisses the dialog without calling either listener.
        setButton(dialog, DialogInterface.BUTTON_POSITIVE, context.getString(R.string.msg_sim1), sim1Listener);
        setButton(dialog, DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.msg_sim2), sim2Listener);
        return dialog;
    }

    /** Reminds the user to move the messaging and Wi-Fi calling icons to the home screen. */
    public static AlertDialog createReminderDialog(Context context, View.OnClickListener okListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.reminder_move_app_icons_title)
                .setMessage(R.string.reminder_move_app_icons_message).setCancelable(true).create();
        setButton(dialog, DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok_button), okListener);
        return dialog;
    }

    /**
     * A USSD prompt with a reply field (R.id.body_text_ussd) and a send button (R.id.default_send);
     * send is disabled until the caller's text watcher enables it.
     */
    public static AlertDialog createUssdInputDialog(Context context, String promptMessage, int sendTextId,
            int cancelTextId, View.OnClickListener sendListener, View.OnClickListener cancelListener) {
        // These buttons are ordinary Buttons in the custom view, not dialog buttons, so a click
        // does not dismiss the dialog; the listeners must do it. The dialog is not cancelable.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView prompt = new TextView(context);
        prompt.setText(promptMessage);
        layout.addView(prompt);
        EditText reply = new EditText(context);
        // The ids let the caller find the reply field and send button with findViewById, for
        // example to attach the text watcher.
        reply.setId(R.id.body_text_ussd);
        // Phone input brings up the dial pad for digit, star and hash replies.
        reply.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(reply);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(cancelTextId);
        cancel.setOnClickListener(cancelListener);
        buttons.addView(cancel);
        Button send = new Button(context);
        send.setId(R.id.default_send);
        send.setText(sendTextId);
        send.setEnabled(false);
        send.setOnClickListener(sendListener);
        buttons.addView(send);
        layout.addView(buttons);
        return new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
    }

    /**
     * Ids of 0 or less are skipped, so callers pass 0 to omit a title or icon.
     */
    private static AlertDialog.Builder builder(Context context, int titleId, int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleId > 0) {
            builder.setTitle(titleId);
        }
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        return builder;
    }

    private static void setButton(final AlertDialog dialog, final int which, CharSequence text,
            final View.OnClickListener listener) {
        dialog.setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                if (listener != null) {
                    // which is captured so the listener gets the Button that was pressed. The
                    // dialog dismisses itself after a button click whether or not a listener is
                    // set.
                    listener.onClick(dialog.getButton(which));
                }
            }
        });
    }

    /** The progress dialogs, also reached under this name. */
    public static class ProgressDialogs {

        public static Dialog createProgressDialog(Context context, String message) {
            return DialogFactory.createProgressDialog(context, message);
        }

        public static Dialog create(Context context, String message) {
            return DialogFactory.createProgressDialog(context, message);
        }
    }
}
