/*
 * Shows one message from the spam folder and lets the user delete it or move it back out of spam.
 * loadIntentExtras reads the launching intent first and may replace the passed number with the
 * matching number stored for the contact. onCreate then builds the action bar title and colour
 * from that number and the display name, looks the message up by id in the message store, and
 * shows the expiry and size rows only for type 2. Both menu actions look the message up again by
 * the same id. On KitKat or later, both actions are blocked with a snackbar when the app is not
 * the default SMS app.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.PhoneDataItem;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.util.HashSet;
import java.util.List;

public class ViewSpamMessageDetailScreen extends AppCompatActivity {

    private static final String TAG = "SmartChat:ViewSpamMessageDetailScreen";
    private String mDisplayName;
    /**
     * Holds the number from the intent extras, possibly replaced by a contact's stored number in
     * loadIntentExtras; it is null when the extra is absent.
     */
    private String mNonContactNumber = null;
    /**
     * Overwritten in loadIntentExtras by the contact_id extra, which becomes 0 when that key is
     * missing.
     */
    private int mContactId = -1;
    /**
     * Message-store id from the event_id extra; onCreate and both menu actions look the message up
     * with it.
     */
    private int mId = -1;
    private String mMessageBody;
    private String mDisplayTime;
    private int mMessageType;
    private long mMessageExpiryTime;
    /**
     * Static, so it is shared by all instances: onCreate sets it false and onDestroy sets it true,
     * so it reflects whichever instance changed it last.
     */
    public static boolean isDestroyed = true;
    private int mMessageSize = 0;
    /**
     * Filled only when a contact exists for mContactId.
     */
    private List<NgnPhoneNumber> phoneNumbers = null;
    /**
     * matches() must cover the whole string, so the leading and trailing .* let this test for at
     * least one ASCII letter anywhere: "Bob1" matches, "+15551234" does not.
     */
    private String letterPattern = ".*[a-zA-Z]+.*";

    public ViewSpamMessageDetailScreen() {
        Log2.Logger2.info(TAG, "ViewSpamMessageDetailScreen");
    }

    /**
     * Apply default sms app
     */
    private void applyDefaultSmsApp(boolean defaultAppSelected) {
        Log2.Logger2.debug(TAG, "defaultAppSelected : " + "isDefaultAppSelected : " + defaultAppSelected);
        // The true path comes from the snackbar action. It saves and commits the preference, asks
        // the system to make this app the default SMS app, and then sets the tone/vibrate
        // notification option after the commit.
        if (defaultAppSelected) {
            SmartChatEngine.getInstance().getConfigStore().setBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getConfigStore().commit();
            PhoneUtils.requestDefaultSmsApp(ViewSpamMessageDetailScreen.this);
            SmartChatEngine.getInstance().getConfigStore().setBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
        } else {
            // The false path saves the same preference as true and then tells the registration
            // rules that default messaging is disabled.
            SmartChatEngine.getInstance().getConfigStore().setBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getConfigStore().commit();
            RegistrationRules.onDefaultMessagingDisabled(ViewSpamMessageDetailScreen.this);
        }

    }

    /**
     * Show Snack bar
     */
    protected void showDefaultAppSnackbar() {
        // The snackbar is anchored to the coordinator layout of this screen's content, so
        // setContentView must already have run; the action button routes to
        // applyDefaultSmsApp(true) and the title has the app name substituted into it.
        Snackbar snackbar = Snackbar.make((CoordinatorLayout) findViewById(com.rbbn.wfc.R.id.mCoordinatorLayout),
                String.format(String.format(getResources().getString(R.string.snackbar_title), getString(R.string.app_name))), Snackbar.LENGTH_SHORT)
                .setAction(R.string.snackbar_action_button_title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                applyDefaultSmsApp(true);
                            }
                        }
                );
        // Changing action button text color
        snackbar.setActionTextColor(Color.YELLOW);
        // Changing message text color
        View sbView = snackbar.getView();
        // The message text view inside the snackbar's own view is found by id and recoloured.
        TextView textView = (TextView) sbView
                .findViewById(com.rbbn.wfc.R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.light_primary_text));
        snackbar.show();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.Logger2.info(TAG, "Enter onCreate()");
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the layout inflates
        // with it.
        setTheme(com.rbbn.wfc.R.style.MyMaterialTheme);
        setContentView(com.rbbn.wfc.R.layout.view_spam_message_detail_layout);

        isDestroyed = false;

        // The extras must be read before anything below uses mNonContactNumber, mDisplayName or
        // mId.
        loadIntentExtras(getIntent());

        PhoneUtils clsObj = new PhoneUtils();

        // Concatenating with "" turns a null number into the text "null" rather than passing null
        // to the constructor.
        NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber("" + mNonContactNumber);
        String number = ngnPhoneNumber.getNumber();
        Log2.Logger2.info(TAG, "number :  " + number);
        // When the number has no letters but the name has some, the name becomes the title and the
        // number the subtitle: name "Anna" with number "5551234" shows both. Otherwise only the
        // name is used as the title.
        if (!number.matches(letterPattern) && mDisplayName.matches(letterPattern)) {

            if (mDisplayName.matches(letterPattern)) {
                getSupportActionBar().setTitle(clsObj.reformatString(mDisplayName));
                getSupportActionBar().setSubtitle(clsObj.reformatString(number));
            } else {
                getSupportActionBar().setTitle(clsObj.reformatString(number));
            }
            invalidateOptionsMenu();
        } else {
            getSupportActionBar().setTitle(clsObj.reformatString(mDisplayName));
            invalidateOptionsMenu();
        }

        // The message is read back from the store by mId rather than taken from the extras, and
        // its type decides whether the MMS section is shown.
        PhoneDataItem item = SmartChatEngine.getInstance().getMessageStore().getMessageById(mId);
        mMessageType = item.messageType;

        LinearLayout expiryLyt = (LinearLayout) findViewById(com.rbbn.wfc.R.id.mms_lyt);
        // type 2 is an MMS message
        if (mMessageType == 2) {
            expiryLyt.setVisibility(View.VISIBLE);
            TextView expiryTime = (TextView) findViewById(com.rbbn.wfc.R.id.expires_date);
            // expiryTime is kept as a numeric string and parsed to a long for date formatting; a
            // non-numeric value throws NumberFormatException here.
            mMessageExpiryTime = Long.parseLong(item.expiryTime);
            mMessageSize = item.messageSize;
            expiryTime.setText(UiUtils.formatDisplayDate(mMessageExpiryTime));
            TextView messageSize = (TextView) findViewById(com.rbbn.wfc.R.id.message_size);
            // Integer division truncates to whole units, so 2047 shows "1KB" and anything below
            // 1024 shows "0KB".
            messageSize.setText("" + (mMessageSize / 1024) + "KB");

        } else {
            expiryLyt.setVisibility(View.GONE);
        }


        TextView displayTime = (TextView) findViewById(com.rbbn.wfc.R.id.display_time);
        TextView messageBody = (TextView) findViewById(com.rbbn.wfc.R.id.message_body);

        displayTime.setText(mDisplayTime);
        messageBody.setText(mMessageBody);

        // The bar and the status bar both take their colour from the same value derived from the
        // number, so the two always match.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(PhoneUtils.getIndexedValue(number)));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //set status bar color
        UiUtils.setStatusBarColor(ViewSpamMessageDetailScreen.this, PhoneUtils.getIndexedValue(number));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.rbbn.wfc.R.menu.menu_view_spam_message_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log2.Logger2.info(TAG, "onDestroy()");
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final PhoneDataItem messageDataItem;
        switch (item.getItemId()) {
            case android.R.id.home:
                Log2.Logger2.info(TAG, "home");
                finish();
                return true;
            case com.rbbn.wfc.R.id.action_view_spam_message_delete:
                // On KitKat and later only the default SMS app may change the system SMS store.
                // Without that role the action stops at the snackbar, the message is left in place
                // and the screen stays open.
                if (PhoneUtils.isKitKatOrHigher()) {
                    if (!PhoneUtils.isDefaultSmsApp()) {
                        showDefaultAppSnackbar();
                        return true;
                    }
                }
                Log2.Logger2.info(TAG, "action_view_spam_message_delete");

                // The message is fetched again by mId and wrapped in a one-item set, because
                // deleteMessages takes a set.
                messageDataItem = SmartChatEngine.getInstance().getMessageStore().getMessageById(mId);

                HashSet<PhoneDataItem> setSpam = new HashSet<PhoneDataItem>();
                setSpam.add(messageDataItem);
                SmartChatEngine.getInstance().getMessageStore().deleteMessages(setSpam);
                finish();
                return true;
            case com.rbbn.wfc.R.id.action_view_spam_message_restore:
                if (PhoneUtils.isKitKatOrHigher()) {
                    if (!PhoneUtils.isDefaultSmsApp()) {
                        showDefaultAppSnackbar();
                        return true;
                    }
                }
                Log2.Logger2.info(TAG, "action_view_spam_message_restore");

                // The restore path mirrors delete: one stored item goes in a set, is handed to
                // restoreMessages, and the screen closes.
                messageDataItem = SmartChatEngine.getInstance().getMessageStore().getMessageById(mId);

                HashSet<PhoneDataItem> setRestore = new HashSet<PhoneDataItem>();
                setRestore.add(messageDataItem);
                SmartChatEngine.getInstance().getMessageStore().restoreMessages(setRestore);
                finish();
                return true;
            default:
                break;
        }

        // Any other item, such as ones added by the superclass, falls through to default handling.
        return super.onOptionsItemSelected(item);
    }



    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log2.Logger2.info(TAG, "onResume()");

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log2.Logger2.info(TAG, "onStart()");

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log2.Logger2.info(TAG, "onStop()");
    }

    private void loadIntentExtras(Intent intent) {
        // getExtras() is used without a null check, so the launching intent must carry extras.
        Bundle intentExtrasBundle = intent.getExtras();

        // Bundle.getInt returns 0 for a missing key, so an absent event_id or contact_id becomes
        // 0, not -1.
        mId = intentExtrasBundle.getInt("event_id");
        String number;
        int index = 0;
        mDisplayName = intentExtrasBundle.getString("contact_name");
        mNonContactNumber = intentExtrasBundle.getString("contact_number");
        mContactId = intentExtrasBundle.getInt("contact_id");

        mMessageBody = intentExtrasBundle.getString("message_body");
        mDisplayTime = intentExtrasBundle.getString("display_time");

        if (SmartChatEngine.getInstance().getContactStore().getContactById(mContactId) != null) {
            phoneNumbers = SmartChatEngine.getInstance().getContactStore().getContactById(mContactId).getPhoneNumbers();
            // With more than one stored number, the passed number is replaced by any stored number
            // that contains it or is contained in it. Each match overwrites the previous one, so
            // the last matching index wins: passed "5551234" with stored "+15551234" yields
            // "+15551234".
            if (phoneNumbers != null && phoneNumbers.size() > 1 && mNonContactNumber != null) {
                for (index = 0; index < phoneNumbers.size(); index++) {
                    if (phoneNumbers.get(index).getNumber().contains(mNonContactNumber)) {
                        number = SmartChatEngine.getInstance().getContactStore().getContactById(mContactId).getPhoneNumbers().get(index).getNumber();
                        mNonContactNumber = number;
                    } else if (mNonContactNumber.contains(phoneNumbers.get(index).getNumber())) {
                        number = SmartChatEngine.getInstance().getContactStore().getContactById(mContactId).getPhoneNumbers().get(index).getNumber();
                        mNonContactNumber = number;
                    }
                }
            } else if (mContactId > 0 && SmartChatEngine.getInstance().getContactStore().getContactById(mContactId) != null) {
                mNonContactNumber = SmartChatEngine.getInstance().getContactStore().getContactById(mContactId).getPhoneNumbers().get(0).getNumber();
            }
        } else if (mContactId > 0 && SmartChatEngine.getInstance().getContactStore().getContactById(mContactId) != null) {
            mNonContactNumber = SmartChatEngine.getInstance().getContactStore().getContactById(mContactId).getPhoneNumbers().get(0).getNumber();
        }

        Log2.Logger2.debug(TAG, "mId : " + mId + " mDisplayName: " + mDisplayName
                + " mNonContactNumber : " + mNonContactNumber + " mContactId: " + mContactId + " mMessageBody : " + mMessageBody
                + " mDisplayTime : " + mDisplayTime);
    }

}
