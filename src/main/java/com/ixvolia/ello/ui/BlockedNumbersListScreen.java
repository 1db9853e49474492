/*
 * Lists the numbers on the engine's block list and lets the user block a typed number or unblock a
 * listed one through custom dialogs. On KitKat and above, unless this app is the default SMS app,
 * both the add action and a tap on a listed number show a snackbar prompting the user to make it
 * the default, instead of opening a dialog. The list is reloaded in onStart and whenever the
 * blocked-number update broadcast arrives. The receiver is registered in onCreate and unregistered
 * in onDestroy, and both dialogs are dismissed and dropped in onPause.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.util.List;

public class BlockedNumbersListScreen extends AppCompatActivity {

    /**
     * Callback handed to the list adapter so that row taps come back to this activity with the
     * tapped number.
     */
    interface NumberClickListener {
        void onNumberClick(String number);
    }

    /**
     * Set while the unblock dialog exists; onPause dismisses it and sets the field back to null.
     */
    private Dialog mNumberUnBlockDialog;
    private Dialog addNumberDialog;
    /**
     * Kept from the last add dialog, and stays null when no country ISO is available.
     */
    private PhoneNumberFormattingTextWatcher phoneNumberWatcher = null;
    /**
     * Both are replaced each time the add dialog is built, and the dialog's listeners read them
     * from these fields.
     */
    private EditText numberEdit;
    private Button blockButton;
    /**
     * Rebuilt from scratch on each reload of the list.
     */
    private BlockedNumberListAdapter adapter;

    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log2.Logger2.info("SmartChat:BlockedNumbersListScreen", "mEventReceiver : action : " + action);
            // Only the list update action triggers a reload; any other action is just logged.
            if (action.equals(IntentActions.blockedNumberListUpdateAction)) {
                loadBlockNumberList();
            }
        }
    };

    private void initView()    {
        Log2.Logger2.debug("SmartChat:BlockedNumbersListScreen", "initView");
        TextView addANumber = (TextView) findViewById(R.id.add_a_number);
        // Adding is gated the same way as unblocking: on KitKat and above, without default SMS
        // status, the user only gets the prompt.
        addANumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.Logger2.debug("SmartChat:BlockedNumbersListScreen", "add_a_number view clicked");
                if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
                    showDefaultAppPrompt();
                } else {
                    showAddNumberDialog();
                }
            }
        });
    }

    /**
     * Reads the current numbers from the engine and shows them through a fresh adapter, switching
     * to the empty text when there are none.
     */
    private void loadBlockNumberList() {
        Log2.Logger2.info("SmartChat:BlockedNumbersListScreen", "loadBlockNumberList");
        TextView mEmptyText = (TextView)findViewById(R.id.empty);
        ListView blockedNumberList = (ListView)findViewById(R.id.list);
        List<String> numbers = SmartChatEngine.getInstance().getBlockList().getBlockedNumbers();

        NumberClickListener listener = new NumberClickListener() {
            @Override
            public void onNumberClick(String number) {
                if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
                    showDefaultAppPrompt();
                } else {
                    showUnblockNumberDialog(number);
                }
            }
        };
        adapter = new BlockedNumberListAdapter(this, numbers, listener);
        adapter.clear();
        // With zero numbers the empty view is shown; otherwise it is hidden and each number is
        // added in the order the block list returns them.
        if(numbers.size() > 0)  {
            mEmptyText.setVisibility(View.GONE);
            for (String number : numbers) {
                adapter.add(number);
            }
        }
        else {
            mEmptyText.setVisibility(View.VISIBLE);
        }
        blockedNumberList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void registerForEvents() {
        Log2.Logger2.info("SmartChat:BlockedNumbersListScreen",
                "registerForEvents");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentActions.blockedNumberListUpdateAction);
        registerReceiver(mEventReceiver, intentFilter);
    }


    /**
     * Builds a new add dialog on each call, replacing the previous dialog, edit field and block
     * button held in the fields.
     */
    private void showAddNumberDialog() {
        Log2.Logger2.debug("SmartChat:BlockedNumbersListScreen", "show_add_a_number_edit_pop_up");
        addNumberDialog = new Dialog(BlockedNumbersListScreen.this);
        // Must precede setContentView on the dialog, just as with an activity window.
        addNumberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addNumberDialog.setContentView(R.layout.custom_dialog_add_a_number_to_block);

        numberEdit = (EditText)addNumberDialog.findViewById(R.id.editCode);
        Button cancelButton = (Button)addNumberDialog.findViewById(R.id.dialog_cancel_btn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumberDialog.dismiss();
            }
        });
        blockButton = (Button)addNumberDialog.findViewById(R.id.dialog_block_btn);
        blockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.Logger2.debug("SmartChat:BlockedNumbersListScreen", "dialogButtonBlock clicked");
                // The text is used exactly as it appears in the field, with whatever formatting
                // the watchers left in it.
                String number = numberEdit.getText().toString();
                // Blocking an already blocked number changes nothing and only shows a different
                // toast; the dialog closes in both cases.
                if (!SmartChatEngine.getInstance().getBlockList().isNumberBlocked(number)) {
                    SmartChatEngine.getInstance().getBlockList().blockNumber(number);
                    Toast.makeText(BlockedNumbersListScreen.this,
                            getString(com.ixvolia.ello.R.string.toast_blocked_number, number), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BlockedNumbersListScreen.this,
                            getString(com.ixvolia.ello.R.string.toast_already_blocked_number, number), Toast.LENGTH_SHORT).show();
                }
                addNumberDialog.dismiss();
            }
        });
        String countryIso = PhoneUtils.getCountryIso(0);
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit, the block button is enabled only when the field is non-empty.
                String checkPhoneNumber = numberEdit.getText().toString();
                if(checkPhoneNumber.length() <= 0)  {
                    blockButton.setEnabled(false);
                }
                else {
                    blockButton.setEnabled(true);
                }
            }
        });
        // Formatting is set up only when a country ISO is known; the code is upper-cased before
        // both the watcher and the formatter use it.
        if (countryIso != null) {
            phoneNumberWatcher = new PhoneNumberFormattingTextWatcher(countryIso.toUpperCase());
            numberEdit.addTextChangedListener(phoneNumberWatcher);
            // The cursor is saved before setText and clamped to the new length, since setSelection
            // past the end throws; for example, a saved position of 5 with formatted text of
            // length 3 becomes 3.
            int cursorPosition = numberEdit.getSelectionEnd();
            Log2.Logger2.info("SmartChat:BlockedNumbersListScreen", "countryIso is : " + countryIso +
                    " cursorPosition : " + cursorPosition);
            numberEdit.setText(ServiceActivationUtil.formatNumber(numberEdit.getText().toString(), countryIso.toUpperCase()));
            Spannable text = numberEdit.getText();
            if (text.length() < cursorPosition){
                cursorPosition = text.length();
            }
            numberEdit.setSelection(cursorPosition);
        }
        // When the field gains focus, the dialog asks for the keyboard to stay visible.
        numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    addNumberDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        addNumberDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.Logger2.debug("SmartChat:BlockedNumbersListScreen", "onCreate");
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(R.style.MyMaterialTheme);
        setContentView(R.layout.blocked_numbers_layout);
        initView();
        // The action bar comes from the theme set above; its up arrow is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.blocked_numbers_screen_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
        UiUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
        // Registered once here and unregistered in onDestroy, so broadcasts are also received
        // while the screen is stopped.
        registerForEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log2.Logger2.info("SmartChat:BlockedNumbersListScreen",
                "onDestroy");
        // Pairs with registerForEvents in onCreate.
        unregisterReceiver(mEventReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log2.Logger2.info("SmartChat:BlockedNumbersListScreen",
                "onPause");
        // Both dialogs are closed whenever the screen leaves the foreground, and the fields are
        // cleared so no stale dialog is kept.
        if (mNumberUnBlockDialog != null) {
            mNumberUnBlockDialog.dismiss();
            mNumberUnBlockDialog = null;
        }
        if (addNumberDialog != null) {
            addNumberDialog.dismiss();
            addNumberDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.Logger2.info("SmartChat:BlockedNumbersListScreen",
                "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log2.Logger2.info("SmartChat:BlockedNumbersListScreen",
               "onStart");
        // Reloading on every start refreshes the list when the user comes back, independent of the
        // broadcast.
        loadBlockNumberList();
    }

    /**
     * Builds a confirmation dialog for one number; the number is final so the unblock listener can
     * capture it.
     */
    private void showUnblockNumberDialog(final String number) {
        Log2.Logger2.debug("SmartChat:BlockedNumbersListScreen",
                "show_unblock_number_pop_up : unBlockNumber : " + number);
        mNumberUnBlockDialog = new Dialog(BlockedNumbersListScreen.this);
        mNumberUnBlockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mNumberUnBlockDialog.setContentView(R.layout.custom_dialog_unblock_number);
        TextView numberTitle = (TextView)mNumberUnBlockDialog.findViewById(R.id.mTxt1);
        numberTitle.setText(getString(com.ixvolia.ello.R.string.number_will_be_unblocked_title, number));
        Button cancelButton = (Button)mNumberUnBlockDialog.findViewById(R.id.dialog_cancel_btn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumberUnBlockDialog.dismiss();
            }
        });
        Button unBlockBtn = (Button)mNumberUnBlockDialog.findViewById(R.id.dialog_unblock_btn);
        unBlockBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.Logger2.debug("SmartChat:BlockedNumbersListScreen", "mNumberUnBlockDialog clicked");
                // The block list announces the change; the update receiver reloads the list.
                SmartChatEngine.getInstance().getBlockList().unblockNumber(number);
                // The dialog closes before the toast confirms the unblock.
                mNumberUnBlockDialog.dismiss();
                Toast.makeText(BlockedNumbersListScreen.this,
                        getString(com.ixvolia.ello.R.string.toast_unblocked_number, number), Toast.LENGTH_SHORT).show();
            }
        });
        mNumberUnBlockDialog.show();
    }

    /**
     * Prompts for default SMS status with a short snackbar whose title has the app name formatted
     * into it; its action calls setDefaultApp(true).
     */
    protected void showDefaultAppPrompt() {
        String snackBarTitle = getString(com.ixvolia.ello.R.string.snackbar_title);
        String snackBarTitleFormatted = String.format(snackBarTitle, getString(com.ixvolia.ello.R.string.app_name));
        // The snackbar is anchored to the CoordinatorLayout in this layout.
        Snackbar defaultAppPromptSnackbar = Snackbar
                .make((CoordinatorLayout)findViewById(R.id.mCoordinatorLayout),
                        String.format(snackBarTitleFormatted),
                        Snackbar.LENGTH_SHORT)
                .setAction(com.ixvolia.ello.R.string.snackbar_action_button_title, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDefaultApp(true);
                    }
                });
        defaultAppPromptSnackbar.setActionTextColor(Color.YELLOW);
        // The message color is set through the snackbar's own text view, looked up by its id.
        TextView snackbarTitleTextView = ((TextView) defaultAppPromptSnackbar.getView().findViewById(R.id.snackbar_text));
        snackbarTitleTextView.setTextColor(getResources().getColor(R.color.light_primary_text));

        defaultAppPromptSnackbar.show();
    }

    /**
     * With true, records the user's consent in the engine settings, applies it, and starts the
     * system request to become the default SMS app. With false, records the same setting and hands
     * off to RegistrationRules for the disabled case.
     */
    private void setDefaultApp(boolean isDefaultAppSelected) {
        Log2.Logger2.info("SmartChat:BlockedNumbersListScreen",
                "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
        if (isDefaultAppSelected) {
            SmartChatEngine.getInstance().getSettings().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getSettings().apply();
            PhoneUtils.requestDefaultSmsApp(this);
            SmartChatEngine.getInstance().getSettings().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
                    true);
        }
        else {
            SmartChatEngine.getInstance().getSettings().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getSettings().apply();
            RegistrationRules.onDefaultMessagingDisabled(BlockedNumbersListScreen.this);
        }
    }
}
