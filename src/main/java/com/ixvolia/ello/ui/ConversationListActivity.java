/*
 * Shows the list of recent conversations and lets the user compose, search, mark everything as
 * read and delete conversations in bulk. onCreate builds the list view and adapter.
 * updateConversationList2 refills both the adapter and the conversations field, taking rows from
 * the provider or the messaging service and filtering them through
 * ConversationListUtil.searchResults for the current intent; the cache receiver runs it again on
 * cache, contact, settings, time and date broadcasts. Delete mode keeps its state in static fields
 * of ConversationListUtil (deleteEnabled, allSelected and the selected set): enterMultiSelectMode
 * and resetToNormalMode switch it, and DeleteConversationsTask deletes off the UI thread before
 * reloading the list. The static flags appOnForeground and isActivityFinished follow the lifecycle
 * calls and are shared with other code.
 */
package com.ixvolia.ello.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.touch.SdkVersion;
import com.rbbn.wfc.R;
import com.ixvolia.ello.message.DraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.engine.state.ConversationCacheState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversationListActivity extends AppCompatActivity implements
        View.OnClickListener, DraftMessageResultReceiver.ResultCallback,
        ConversationListUtil.ItemActionListener {

    private static final String TAG = "SmartChat:ConversationLists";

    /**
     * updateConversationList2 hides this view when the filtered result is empty or null, and shows
     * it again once rows come back.
     */
    private ListView conversationListView = null;
    private FloatingActionButton composeFab = null;
    /**
     * Holds the same items, in the same order, as conversations, because updateConversationList2
     * clears and refills both together. Row positions reported to the item callbacks are used
     * directly as indexes into conversations.
     */
    private RecentsConversationAdapter conversationAdapter = null;

    // Used to manage notifications
    private static NotificationManager notificationManager = null;
    /**
     * finishActivityReceiver and sipReceiver are registered together in onStart, so this one flag
     * guards both unregisterReceiver calls in onStop.
     */
    private boolean isSipReceiverRegistered = false;
    /**
     * Set at the end of onCreate, after both the cache receiver and the draft receiver are
     * registered. onDestroy reads it to decide whether those receivers still need unregistering.
     */
    private boolean isDraftReceiverRegistered = false;

    // Used to know if the activity is in foreground or background
    private static boolean isActivityFinished = true;

    /**
     * Set true in onCreate and onStart. Cleared in onStop, onDestroy and finishConversationLists.
     * Because it is static, it holds whatever value the instance that last changed it left behind.
     */
    public static boolean appOnForeground = false;

    // True if multi-select mode is active
    private boolean isMultiSelectMode = false;
    public static boolean isSelectionMode = false;
    public static boolean forceRefresh = false;
    /**
     * These views live in the custom action bar that enterMultiSelectMode inflates. They stay null
     * until delete mode is first entered, which is why updateConversationList2 checks
     * selectAllCheckBox for null.
     */
    protected AppCompatCheckBox selectAllCheckBox;
    protected ImageView deleteButton;
    protected TextView titleText;
    protected TextView countText;
    /**
     * Reset to false each time the confirmation dialog opens, and then driven by that dialog's
     * locked-messages checkbox. Its value is fixed into DeleteConversationsTask when the delete
     * button is pressed.
     */
    protected boolean deleteLockedMessages = false;

    /**
     * This banner is shown by run2 on KitKat or later when this app is not the default SMS app.
     * showDefaultSmsBanner fills in the icon, title and subtitle from the current default app.
     */
    private RelativeLayout defaultSmsBanner;
    private ImageView defaultSmsIcon;
    private TextView defaultSmsTitle;
    private TextView defaultSmsSubtitle;
    /**
     * run2 dismisses this dialog and clears the field when it is non-null. DeleteConversationsTask
     * has its own field of the same name for its progress dialog.
     */
    private Dialog progressDialog;
    /**
     * startDraftRecentsUpdate replaces this on every call. onDestroy detaches the activity from it
     * by passing null to setCallback.
     */
    private DraftMessageResultReceiver mReceiver;

    /**
     * After each refresh, run2 and resetToNormalMode restore this row with setSelection. onScroll
     * only updates it while the adapter has 6 or more rows; onPause always records it.
     */
    private int mFirstVisiblePosition;

    /**
     * Settings.Secure key that showDefaultSmsBanner reads to get the package name of the current
     * default SMS app.
     */
    private String defaultSmsSettingKey = "sms_default_application";
    /**
     * True only when the last handled cache broadcast was a contact update. The receiver refreshes
     * the list before setting this flag, so the value affects the following call to
     * updateConversationList2, where it can raise ConversationCacheState.cacheUpdated.
     */
    private boolean isContactUpdated;
    /**
     * showDeleteConfirmDialog creates a new dialog each time. dismissDeleteDialogAndReset closes
     * it if it is still showing.
     */
    private Dialog deleteDialog;

    /**
     * showClientVersionPopUp keeps at most one of these two pop-ups: showing one dismisses the
     * other. Each field is set to null when its dialog is dismissed.
     */
    private AlertDialog clientWarningDialog = null;
    private AlertDialog clientExpiredDialog = null;

    // Intent receiver for conversation cache and messaging broadcasts
    private BroadcastReceiver conversationCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log2.Logger2.debug(TAG,
                    "updateConversationList Task mEventReceiver onReceive : action : "
                            + action);
            // Any of these actions reloads the list from the provider (the argument false).
            // Exception: the first matching broadcast after onCreate is skipped, because onCreate
            // sets skipNextUpdate just before its own load.
            if (action.equals("com.selnevan.ello.ACTION_CACHE_UPDATE")
                    || action.equals("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE")
                    || action.equals("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE")
                    || action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")
                    || action
                    .equals("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE")
                    || action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action
                    .equals(IntentActions.conversationCacheUpdateAction)) {

                // skipNextUpdate works once: it suppresses exactly one refresh and is then
                // cleared.
                if (false == skipNextUpdate) {
                    updateConversationList2(false);
                } else {
                    skipNextUpdate = false;
                }

                // A contact change marks the conversation screen's initial cache as not loaded.
                // With that flag false, the next updateConversationList2 sets
                // ConversationCacheState.cacheUpdated.
                if (action
                        .equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                    Log2.Logger2.info(
                            TAG,
                            "Call handleUpdatedContacts ConversationListUtil.mLruCache ACTION_CONTACT_UPDATE : ");
                    ConversationActivity.isInitialCacheLoaded = false;
                    isContactUpdated = true;
                } else {
                    isContactUpdated = false;
                }

            } else if (action
                    .equals(IntentActions.conversationInitialCacheUpdateAction)) {

                // The initial-cache broadcast first marks the initial cache as loaded, then passes
                // true so the rows come from the messaging service instead of the provider.
                Log2.Logger2.info(TAG,
                        "BENCHMARKING: loadRecentsConversationsDataFromNative INTENT_CONVERSATION_INITIAL_CACHE_UPDATE");

                isContactUpdated = false;
                ConversationActivity.isInitialCacheLoaded = true;
                updateConversationList2(true);

            } else if (action
                    .equals(IntentActions.showDbErrorAction)) {

                Log2.Logger2.info(TAG,
                        "received INTENT_SHOW_DB_ERROR");

                // A database error hides both the list and its empty view, then shows the retry
                // layout in their place.
                conversationListView.getEmptyView().setVisibility(View.GONE);
                conversationListView.setVisibility(View.GONE);

                LinearLayout retryScreenView = (LinearLayout) findViewById(R.id.mLyl_empty);
                retryScreenView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so the broadcast from
     * finishConversationLists only closes an instance that is currently started.
     */
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.Logger2.debug(TAG, "Enter finishActivityReceiver");

            finish();
        }

    };

    /**
     * onCreate sets this just before its own refresh, so the next matching cache broadcast does
     * not trigger a second load.
     */
    private boolean skipNextUpdate = false;

    @Override
    public void onBackPressed() {
        Log2.Logger2.debug(TAG, "Back button pressed");
        // Back is handled in a fixed order. In delete mode it only leaves delete mode. On a
        // search-result list it clears the search intent and reloads. Only in other cases does it
        // close the activity.
        if (ConversationListUtil.deleteEnabled) {
            resetToNormalMode();
            invalidateOptionsMenu();
        } else if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            // Back from search results shows every conversation again
            setIntent(new Intent());
            updateConversationList2(false);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the compose button is handled. On KitKat or later, when this app is not the default
        // SMS app, the button shows the default-SMS snackbar instead of opening the composer.
        switch (v.getId()) {
            case R.id.mFab_compose:
                Log2.Logger2.debug(TAG, "onClick : AdHoc Message");
                if (PhoneUtils.isKitKatOrHigher()
                        && !PhoneUtils.isDefaultSmsApp()) {
                    showDefaultSmsSnackbar();

                } else {
                    ConversationListUtil.launchActivity2(this, 3,
                            0);
                }
                break;
        }
    }

    // Used to receive SIP registration events
    private final BroadcastReceiver sipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log2.Logger2.debug(TAG, "mSipReceiver : onReceive Enter; isActivityFinished : "
                    + isActivityFinished);

            // isActivityFinished is static and set by onStop, so events that arrive while no
            // instance is started are ignored.
            if (isActivityFinished) {
                Log2.Logger2.debug(TAG, "mSipReceiver : out of loop :: isActivityFinished : "
                        + isActivityFinished);
                return;
            }

            String action = intent.getAction();
            Log2.Logger2.debug(TAG, "mSipReceiver onReceive : action : " + action);

            // Registration Event
            if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
                    .equals(action)) {
                NgnRegistrationEventArgs args = intent
                        .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    Log2.Logger2.error(TAG, "Invalid event args");
                    return;
                }

            }

        }

    };

    private final BroadcastReceiver draftEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log2.Logger2.debug(TAG,
                    "mDraftEventReceiver : onReceive Enter==>"
                            + intent.getAction());

            // Both draft actions end in startDraftRecentsUpdate. Only the draft-created action
            // also shows the saved-as-draft toast.
            if (intent != null
                    && intent.getAction().equals("com.selnevan.ello.draftscreated")) {
                Toast.makeText(ConversationListActivity.this,
                        R.string.str_toast_saved_as_draft,
                        Toast.LENGTH_SHORT).show();
            }
            startDraftRecentsUpdate();
        }
    };


    /**
     * Called once from onCreate and released in onDestroy, so the list keeps refreshing while the
     * activity is stopped but not yet destroyed.
     */
    private void registerCacheReceiver() {
        Log2.Logger2.debug(TAG,
                "register for converaation cache Update");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE");
        intentFilter.addAction("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE");
        intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        intentFilter.addAction("com.selnevan.ello.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE");
        intentFilter
                .addAction(IntentActions.conversationCacheUpdateAction);
        intentFilter.addAction("CELLULAR_SERVICE_STATUS");
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter
                .addAction(IntentActions.conversationInitialCacheUpdateAction);
        intentFilter
                .addAction(IntentActions.showDbErrorAction);
        registerReceiver(conversationCacheReceiver, intentFilter);

    }

    /**
     * Finish Conversation List Activity.
     */
    /**
     * A SIM change restarts activation: the conversation lists close.
     */
    public static void onSimChanged(Context context) {
        finishConversationLists(context);
    }

    /**
     * Clears appOnForeground immediately, then broadcasts the finish action, which makes any
     * started instance call finish through finishActivityReceiver. The result is true whether or
     * not any instance was listening.
     */
    public static boolean finishConversationLists(Context context) {
        Log2.Logger2.debug(TAG, "Enter done");
        appOnForeground = false;
        Intent intent = new Intent(
                "com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS");
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Called from onStart. onStop unregisters this receiver together with finishActivityReceiver,
     * guarded by isSipReceiverRegistered.
     */
    private void registerSipReceiver() {
        Log2.Logger2.debug(TAG, "registerForSipEvents()");
        // Register for SIP events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        registerReceiver(sipReceiver, intentFilter);

    }

    /**
     * Called from onCreate. onDestroy releases this receiver along with the cache receiver.
     */
    private void registerDraftEvents() {
        Log2.Logger2.debug(TAG, "Enter registerForDraftEvents");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.draftscreated");
        intentFilter.addAction("com.selnevan.ello.draftsrefresh");
        registerReceiver(draftEventReceiver, intentFilter);
    }

    /**
     * Leaves delete mode. It clears each item's selected flag and the shared selection state,
     * shows the compose button, restores the plain or padded title and the primary colors, then
     * redraws and scrolls back to mFirstVisiblePosition. It walks conversations, so it must run
     * after updateConversationList2 has created that list, which onCreate arranges. Callers that
     * also need the menu rebuilt call invalidateOptionsMenu afterwards.
     */
    private void resetToNormalMode() {
        for (ContactItem contactItem : conversations) {
            contactItem.selected = false;
        }
        ConversationListUtil.allSelected = false;
        ConversationListUtil.clearSelection();
        ConversationListUtil.deleteEnabled = false;
        isMultiSelectMode = false;
        this.composeFab.setVisibility(View.VISIBLE);
        // Once delete mode has zeroed the Toolbar's content insets, the title gets titlePadding
        // leading spaces. For example, an 8-character title is padded to length 10, which adds 2
        // spaces in front.
        if (isTitlePadded) {
            String title = getResources().getString(
                    R.string.messages_app_name);
            String title_padded = padString(title, title.length()
                    + titlePadding);
            getSupportActionBar().setTitle(title_padded);
        } else {
            getSupportActionBar().setTitle(
                    getResources().getString(
                            R.string.messages_app_name));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.ColorPrimary)));
        UiUtils.setStatusBarTint(this,
                getResources().getColor(R.color.ColorPrimary));
        conversationAdapter.notifyDataSetChanged();
        conversationListView.setSelection(mFirstVisiblePosition);
    }

    /**
     * Replaces the action bar with a custom view holding a select-all checkbox, a delete icon, a
     * title and a count, and sets deleteEnabled. onItemSelectionChanged calls it again on each
     * selection change, so every call re-inflates the view and re-binds its listeners.
     */
    private void enterMultiSelectMode() {
        Log2.Logger2.debug(TAG, "setMultiSelectionDeleteView");
        this.composeFab.setVisibility(View.GONE);
        isMultiSelectMode = true;
        // The menu is rebuilt with isMultiSelectMode already true, so onCreateOptionsMenu hides
        // search and returns false.
        invalidateOptionsMenu();

        LayoutInflater inflater = LayoutInflater
                .from(ConversationListActivity.this);

        View customNav = inflater.inflate(
                R.layout.custom_actionbar_conversation_delete, null);

        selectAllCheckBox = (AppCompatCheckBox) customNav
                .findViewById(R.id.mChk_all);
        deleteButton = (ImageView) customNav.findViewById(R.id.mImg_delete);
        titleText = (TextView) customNav.findViewById(R.id.mTxt_title);
        countText = (TextView) customNav.findViewById(R.id.mTxt_count);
        titleText
                .setText(getResources()
                        .getString(
                                R.string.select_conversation));

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        getSupportActionBar().setCustomView(customNav);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Set the text count
        int selectedConversations = ConversationListUtil.getSelectedConversations().size();
        // Counts below 10 get a leading zero: 3 selected shows "03", while 12 shows "12".
        if (selectedConversations >= 0 && selectedConversations < 10) {
            countText.setText("0" + selectedConversations);
        }
        else {
            countText.setText(selectedConversations + "");
        }
        // The custom view has a Toolbar parent only after setCustomView has attached it. Zeroing
        // that Toolbar's content insets removes its start and end gaps, and isTitlePadded makes
        // later plain titles start with spaces.
        Toolbar parent = (Toolbar) customNav.getParent();
        if (parent != null) {
            isTitlePadded = true;
            parent.setContentInsetsAbsolute(0, 0);
        }

        ConversationListUtil.deleteEnabled = true;
        ConversationListUtil.setSelectionViews(selectAllCheckBox, countText);

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checking select-all replaces the shared selection with every listed conversation
                // and marks each item selected. The count then shows the plain size, without the
                // zero padding used in enterMultiSelectMode.
                if (selectAllCheckBox.isChecked()) {
                    ConversationListUtil.clearSelection();
                    ConversationListUtil.allSelected = true;
                    countText.setText("" + conversations.size());
                    ConversationListUtil
                            .restoreSelection(new HashSet<ContactItem>(
                                    conversations));
                    for (ContactItem contactItem : conversations) {
                        contactItem.selected = true;
                    }
                    if (SdkVersion.isAtLeastKitKat()) {
                        selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext()
                                .getResources()
                                .getColor(
                                        com.rbbn.wfc.R.color.background_light)));
                    }
                } else {
                    // Unchecking clears each item and the shared selection, and blanks the count
                    // instead of showing "00".
                    for (ContactItem contactItem : conversations) {
                        contactItem.selected = false;
                    }
                    ConversationListUtil.allSelected = false;
                    countText.setText("");
                    ConversationListUtil.clearSelection();
                    if (SdkVersion.isAtLeastKitKat()) {
                        selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext()
                                .getResources()
                                .getColor(
                                        com.rbbn.wfc.R.color.background_light)));
                    }
                }
                conversationAdapter.notifyDataSetChanged();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The delete icon opens the confirmation only when at least one conversation is
                // selected. Otherwise a toast asks the user to select some.
                if (ConversationListUtil
                        .getSelectedConversations().size() > 0) {

                    showDeleteConfirmDialog();

                } else {
                    Toast.makeText(
                            ConversationListActivity.this,
                            getResources()
                                    .getString(
                                            R.string.delete_messages_select),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Resume work that onResume posts through runOnUiThread. It marks the activity active, leaves
     * delete mode when this app is not the default SMS app, restores the scroll position, checks
     * for a version pop-up, and then shows or hides the default-SMS banner.
     */
    Runnable run2 = new Runnable() {

        @Override
        public void run() {

            isActivityFinished = false;

            if (!PhoneUtils.isDefaultSmsApp()) {
                // if default sms fails we need to dismiss delete dialog
                dismissDeleteDialogAndReset();
            }
            conversationListView.setSelection(mFirstVisiblePosition);
            showClientVersionPopUp(ConversationListActivity.this);

            RegistrationRules.onRoveInWithoutSmsoIp();

            // On KitKat or later without default-SMS status, the banner is shown and delete mode
            // is kept off. The selection was already reset a few lines above.
            if (PhoneUtils.isKitKatOrHigher()
                    && !PhoneUtils.isDefaultSmsApp()) {
                showDefaultSmsBanner();
                ConversationListUtil.deleteEnabled = false;

            } else {
                hideDefaultSmsBanner();
            }
            if (progressDialog != null) {
                Log2.Logger2.debug(TAG,
                        "Dismiss CLV progressbar from here");
                progressDialog.dismiss();
                progressDialog = null;
            }

            Log2.Logger2.debug(TAG, "Exit onResume()");
        }
    };

    /**
     * The number of leading spaces padString adds to the plain title once isTitlePadded is set.
     */
    private int titlePadding = 2;
    /**
     * Becomes true the first time enterMultiSelectMode finds its custom view attached to a
     * Toolbar. onCreate resets it to false.
     */
    private boolean isTitlePadded = false;

    /**
     * The notification manager is looked up on first use.
     */
    public static void clearNotification2() {
        Log2.Logger2.debug(TAG, "clearNotification()");
        if (notificationManager == null) {
            notificationManager = (NotificationManager) AppContext.getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The service lookup can return null, so cancel is guarded. The notification id comes from
        // ClientVersionExpiryUtils.
        if (notificationManager != null) {
            notificationManager
                    .cancel(ClientVersionExpiryUtils.notificationId);
        }
    }

    /**
     * Builds a new dialog without a title each time. Its locked-messages checkbox therefore starts
     * unchecked, and deleteLockedMessages is reset to match.
     */
    private void showDeleteConfirmDialog() {

        deleteLockedMessages = false;

        deleteDialog = new Dialog(this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.custom_dialog_delete_conversation);
        TextView tv = (TextView) deleteDialog.findViewById(R.id.mTxt2);

        // The message depends on the selection. Select-all uses the all-threads text, one
        // selection uses the single-conversation text, and for example 4 selections show "4 "
        // followed by the plural text.
        if (selectAllCheckBox.isChecked()) {
            tv.setText(getResources().getString(R.string.all_threads_will_be_deleted));
        } else {

            if (ConversationListUtil.getSelectedConversations().size() == 1) {
                tv.setText(getResources().getString(R.string.this_conv_will_be_deleted));
            } else {
                tv.setText(ConversationListUtil.getSelectedConversations().size() + " "
                        + getResources().getString(R.string.conversations_will_be_deleted));
            }

        }

        final Button cancelButton = (Button) deleteDialog.findViewById(R.id.dialog_cancel_btn);
        Button okButton = (Button) deleteDialog.findViewById(R.id.dialog_delete_btn);
        final CheckBox lockedMsgChk = (CheckBox) deleteDialog.findViewById(R.id.mChk_locked);
        // The locked-messages checkbox is shown only when the messaging service reports locked
        // messages among the selected conversations.
        boolean isLocked = SmartChatEngine.getInstance().getMessagingService()
                .hasLockedMessages(ConversationListUtil.getSelectedConversations());

        Log2.Logger2.debug(TAG, "show_delete_all_popup onClick isLocked: " + isLocked);

        if (isLocked) {
            lockedMsgChk.setVisibility(View.VISIBLE);
        } else {
            lockedMsgChk.setVisibility(View.GONE);
        }

        lockedMsgChk
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            deleteLockedMessages = true;
                        } else {
                            deleteLockedMessages = false;
                        }
                    }
                });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();

                Log2.Logger2.debug(TAG,
                        "onClick deleteLockedMsg: " + deleteLockedMessages
                                + " mChk_all.isChecked(): "
                                + selectAllCheckBox.isChecked());
                try {
                    // The task's selectAll argument is true only when select-all is checked and
                    // the list is not a search result. A filtered list therefore deletes just its
                    // selected items, not every conversation.
                    new DeleteConversationsTask(deleteLockedMessages,
                            selectAllCheckBox.isChecked()
                                    && !Intent.ACTION_SEARCH.equals(getIntent().getAction())).execute();
                } catch (Exception e) {
                    // This catch covers only creating and starting the task. Failures inside the
                    // deletion reach onPostExecute as false.
                    Log2.Logger2.debug(TAG,
                            "Exception in deleting messages: " + e.getMessage());
                    Toast.makeText(
                            ConversationListActivity.this,
                            getResources()
                                    .getString(
                                            R.string.error_deleting_messages),
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
        deleteDialog.show();


    }

    /**
     * Pads source on the left with spaces up to the given total length; padString("Chat", 6)
     * returns two spaces followed by Chat. A null source returns null, and a length that does not
     * exceed the source's length returns the source unchanged.
     */
    private static String padString(String source, int length) {
        if (source == null) {
            return null;
        }

        int sourceLength = source.length();
        int numberOfPaddingSpaces = length - sourceLength;
        if (numberOfPaddingSpaces <= 0) {
            return source;
        }

        StringBuilder paddedString = new StringBuilder(length);

        for (int i = 0; i < numberOfPaddingSpaces; ++i) {
            paddedString.append(" ");
        }

        paddedString.append(source);

        return paddedString.toString();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log2.Logger2.debug(TAG, "onConfigurationChanged()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log2.Logger2.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Without a started engine, the activity hands off to MessagesLauncher and finishes before
        // it registers any receiver or inflates its layout.
        if (!SmartChatEngine.getInstance().isStarted()) {
            Log2.Logger2.debug(TAG,
                    "Engine is not started, so exiting");
            Intent intent = new Intent(AppContext.getContext(),
                    MessagesLauncher.class);
            startActivity(intent);
            finish();
            return;
        }

        registerCacheReceiver();

        appOnForeground = true;
        isTitlePadded = false;

        setContentView(R.layout.conversation_list_view_layout);

        defaultSmsBanner = (RelativeLayout) findViewById(R.id.mRel_default_sms_banner);
        defaultSmsIcon = (ImageView) findViewById(R.id.mImg_default_sms_banner_icon);
        defaultSmsTitle = (TextView) findViewById(R.id.mTxt_default_sms_banner_title);
        defaultSmsSubtitle = (TextView) findViewById(R.id.mTxt_default_sms_banner_subtitle);

        composeFab = (FloatingActionButton) findViewById(R.id.mFab_compose);
        composeFab.setOnClickListener(this);
        // From Lollipop on, the button is tinted directly; older versions use ViewCompat.
        if (SdkVersion
                .isAtLeastLollipop()) {
            composeFab.setBackgroundTintList(ColorStateList.valueOf(AppContext
                    .getContext().getResources().getColor(R.color.colorAccent)));
        } else {
            ViewCompat.setBackgroundTintList(composeFab, ColorStateList.valueOf(AppContext
                    .getContext().getResources().getColor(R.color.colorAccent)));
        }

        SmartChatNotifications.clearMissedCallNotifications(this);

        conversationListView = (ListView) findViewById(R.id.conversation_list);

        conversationListView
                .setEmptyView((LinearLayout) findViewById(android.R.id.empty));
        // The activity passes itself to the adapter and implements
        // ConversationListUtil.ItemActionListener, whose onItemClicked and onItemSelectionChanged
        // are defined below.
        conversationAdapter = new RecentsConversationAdapter(this,
                getLayoutInflater(), getSupportFragmentManager(), this);
        conversationListView.setAdapter(conversationAdapter);
        conversationAdapter.notifyDataSetChanged();
        startDraftRecentsUpdate();
        isActivityFinished = false;

        // Handle long clicks on a message
        conversationListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> l, View v,
                                                   int position, long id) {

                        // A long press only shows the snackbar when this app is not the default
                        // SMS app. Otherwise, outside delete mode, it selects the pressed row and
                        // enters delete mode. Returning false reports the long press as not
                        // consumed.
                        if (PhoneUtils.isKitKatOrHigher()
                                && !PhoneUtils.isDefaultSmsApp()) {
                            showDefaultSmsSnackbar();

                        } else if (!ConversationListUtil.deleteEnabled) {

                            if (conversations != null
                                    && conversations.size() > 0) {
                                // position indexes conversations directly, which relies on the
                                // adapter holding the same items in the same order.
                                ContactItem tempConv = conversations
                                        .get(position);

                                Log2.Logger2.debug(TAG, "tempConv onItemLongClick isChecked: "
                                        + tempConv.selected
                                        + " tempConv.snippet: "
                                        + tempConv.sortKey);

                                tempConv.selected = true;

                                enterMultiSelectMode();
                                conversationAdapter.notifyDataSetChanged();
                            }
                        }
                        return false;
                    }
                });
        conversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView technology, int i) {
                // do nothing;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Lists with fewer than 6 rows do not update the saved position while scrolling;
                // onPause still records it.
                if (conversationAdapter.getCount() < 6) {
                    return;
                }
                mFirstVisiblePosition = firstVisibleItem;
                Log2.Logger2.debug(TAG,
                        "listView.setOnScrollListener onScroll firstVisibleItem==>"
                                + mFirstVisiblePosition);
            }

        });

        UiUtils.setStatusBarTint(this, getResources().getColor(R.color.primary));
        // Set right before the first refresh so the receiver skips the first matching cache
        // broadcast.
        skipNextUpdate = true;
        updateConversationList2(false);
        // Runs after the list is built because resetToNormalMode walks conversations. It also
        // clears the static selection state in ConversationListUtil, which can outlive an earlier
        // instance.
        resetToNormalMode();
        registerDraftEvents();
        isDraftReceiverRegistered = true;
        invalidateOptionsMenu();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversation_list, menu);

        MenuItem deleteMessagesItem = menu.findItem(R.id.action_delete);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Kept in a static field so updateConversationList2 can enable or disable it after later
        // refreshes. It is null until the menu is first created.
        markAllAsReadItem = menu.findItem(R.id.action_mark_all_as_read);

        MenuItem blockedNumbers = menu.findItem(R.id.action_blocked_numbers);

        if (!PhoneUtils.isKitKatOrHigher()) {
            Log2.Logger2.debug(TAG,
                    "It is kit-kat and below device so not showing block number menu");
            blockedNumbers.setVisible(false);
        }

        if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
            // Device has permanent menu key, hence collapsing search in the
            // Actionbar
            Log2.Logger2.debug(TAG,
                    "OS less than kitkat. Disabling search on Actionbar.");
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // Delete is offered only when the list has rows. The null check covers a menu built before
        // the first refresh.
        List<ContactItem> mNgnContactItems = conversations;
        if (mNgnContactItems != null && mNgnContactItems.size() > 0) {
            deleteMessagesItem.setVisible(true);
        } else {
            deleteMessagesItem.setVisible(false);
        }

        // Enable/Disable Mark all as read option
        if (SmartChatEngine.getInstance().getMessagingService()
                .hasUnreadMessages()) {
            // There is unread messages, hence enabling "mark all as read"
            markAllAsReadItem.setEnabled(true);
        } else {
            markAllAsReadItem.setEnabled(false);
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        AppCompatAutoCompleteTextView textView = (AppCompatAutoCompleteTextView) searchView
                .findViewById(R.id.search_src_text);
        // Reflection sets TextView's private cursor-drawable field on the search text. Any
        // failure, such as the field not existing, is logged and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            // Use the custom cursor drawable for the search field
            mCursorDrawableRes.set(textView, R.drawable.cursor);
        } catch (Exception e) {
            Log2.Logger2.debug(TAG, " Error " + e.toString());
        }

        // In delete mode the search item is hidden and false is returned, which tells the
        // framework not to show the menu.
        if (isMultiSelectMode) {
            searchItem.setVisible(false);
            return false;
        }
        searchItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * appOnForeground is cleared before anything else. When the engine is not started, the method returns
     * after super.onDestroy once any receivers registered by onCreate are released, mirroring the early
     * exit in onCreate.
     */
    @Override
    protected void onDestroy() {
        Log2.Logger2.info(TAG, "onDestroy()");
        appOnForeground = false;
        super.onDestroy();
        if (!SmartChatEngine.getInstance().isStarted()) {
            // isDraftReceiverRegistered is set only at the end of onCreate, after both receivers
            // were registered, so here it also stands for the cache receiver.
            if (isDraftReceiverRegistered) {
                unregisterReceiver(conversationCacheReceiver);
                conversationCacheReceiver = null;
                unregisterReceiver(draftEventReceiver);
                isDraftReceiverRegistered = false;
            }
            return;
        }

        // Detaches the draft result receiver from this activity before the broadcast receivers are
        // released.
        if (mReceiver != null) {
            mReceiver.setCallback(null);
        }
        ProviderUtil.getRecentConversations();

        try {
            // The field is set to null after unregistering, so a repeated pass skips it. Any
            // exception from unregisterReceiver is logged and ignored.
            if (null != conversationCacheReceiver) {
                unregisterReceiver(conversationCacheReceiver);
                conversationCacheReceiver = null;
            }
        } catch (Exception e) {
            Log2.Logger2.debug(TAG,
                    "exception in onDestroy. ignoring it...  " + e.getMessage());
        }
        if (isDraftReceiverRegistered) {
            unregisterReceiver(draftEventReceiver);
            isDraftReceiverRegistered = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // called when the activity is already visible and a new Intent is
        // received
        // this method will not be invoked when you start the activity for the
        // first time
        Log2.Logger2.info(TAG, "onNewIntent()");
        // Search queries arrive here as new intents. Storing the intent with setIntent lets
        // getIntent return it, both in the search filter that updateConversationList2 applies and
        // in the check onBackPressed makes.
        isActivityFinished = false;
        setIntent(intent);
        invalidateOptionsMenu();
        // a query from the search box: the list shows what it finds
        updateConversationList2(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                break;

            case R.id.action_blocked_numbers:

                // Launch Blocked Numbers screen
                Log2.Logger2.debug(TAG, "action_blocked_numbers");
                if (PhoneUtils.isKitKatOrHigher()
                        && !PhoneUtils.isDefaultSmsApp()) {
                    showDefaultSmsSnackbar();

                } else {
                    Intent intent = new Intent(AppContext.getContext(),
                            BlockedNumbersListScreen.class);
                    startActivity(intent);
                }

                break;
            // When the list has rows, the delete item toggles delete mode, so a second press
            // leaves it. With an empty list nothing happens, but true is still returned.
            case R.id.action_delete:
                Log2.Logger2.debug(TAG, "action_delete");

                if (PhoneUtils.isKitKatOrHigher()
                        && !PhoneUtils.isDefaultSmsApp()) {
                    showDefaultSmsSnackbar();

                } else {
                    List<ContactItem> mNgnContactItems = conversations;
                    if (mNgnContactItems != null && mNgnContactItems.size() > 0) {

                        if (ConversationListUtil.deleteEnabled) {
                            resetToNormalMode();
                            invalidateOptionsMenu();
                        } else {
                            enterMultiSelectMode();
                        }
                        conversationAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            case R.id.action_settings:
                Log2.Logger2.debug(TAG, "Settings");
                ConversationListUtil.launchActivity2(this, 6, 0);
                return true;

            case R.id.action_mark_all_as_read:
                Log2.Logger2.debug(TAG, "Mark all as read");

                if (PhoneUtils.isKitKatOrHigher()
                        && !PhoneUtils.isDefaultSmsApp()) {
                    showDefaultSmsSnackbar();

                } else {
                    SmartChatEngine.getInstance()
                            .getMessagingService().markAllAsRead();

                    MessagingUtil
                            .sendNotificationUpdateBroadcast(false, false, false);

                    Toast.makeText(
                            this,
                            getResources()
                                    .getString(
                                            R.string.toast_mark_clv_messages_as_read_done),
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // home and blocked numbers leave the switch through break and also report the item as
        // handled.
        return true;
    }

    @Override
    protected void onPause() {

        Log2.Logger2.info(TAG, "onPause()");
        super.onPause();

        // Records the scroll position for the next refresh. Clearing isInitialCacheLoaded makes
        // the next updateConversationList2 set ConversationCacheState.cacheUpdated.
        mFirstVisiblePosition = conversationListView.getFirstVisiblePosition();
        ConversationActivity.isInitialCacheLoaded = false;

    }

    @Override
    protected void onResume() {

        Log2.Logger2.info(TAG, "onResume()");
        super.onResume();

        // onResume already runs on the UI thread, so runOnUiThread runs run2 immediately rather
        // than posting it.
        this.runOnUiThread(run2);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log2.Logger2.info(TAG, "onSaveInstanceState()");
    }

    /**
     * Registers only the receivers that matter while the activity is started. The cache and draft
     * receivers stay registered from onCreate until onDestroy.
     */
    @Override
    protected void onStart() {
        Log2.Logger2.info(TAG, "onStart()");
        super.onStart();

        appOnForeground = true;
        isActivityFinished = false;

        // Register finish activity receiver
        registerReceiver(finishActivityReceiver, new IntentFilter(
                "com.selnevan.ello.INTENT_FINISH_CONVERSATION_LISTS"));
        registerSipReceiver();
        isSipReceiverRegistered = true;

    }

    @Override
    protected void onStop() {

        Log2.Logger2.info(TAG, "onStop()");
        super.onStop();

        isActivityFinished = true;
        appOnForeground = false;
        // Both receivers were registered together in onStart, so this one flag covers both
        // unregister calls.
        if (isSipReceiverRegistered) {
            // Unregister finish activity receiver
            unregisterReceiver(finishActivityReceiver);

            // Unregister for SIP events

            unregisterReceiver(sipReceiver);
            isSipReceiverRegistered = false;
        }

        UiUtils.refreshAppState(SmartChatApplication.getContext());
    }

    /**
     * Deletes drafts and conversations on a background thread, with a dimmed progress dialog that
     * cannot be cancelled, shown from onPreExecute to onPostExecute. deleteLocked and selectAll
     * are fixed when the confirmation dialog builds the task.
     */
    private class DeleteConversationsTask extends AsyncTask<Void, Void, Boolean> {

        private boolean deleteLocked = false;
        private boolean selectAll = false;

        DeleteConversationsTask(boolean deleteLocked, boolean selectAll) {
            this.deleteLocked = deleteLocked;
            this.selectAll = selectAll;
        }

        /**
         * Separate from the activity's progressDialog field, which this field hides inside the
         * task.
         */
        private Dialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Drafts for the current selection are removed first, then the conversations. Both
            // read ConversationListUtil's shared selection, which stays as it is until
            // onPostExecute clears it.
            deleteDraftMessages();
            return deleteConversations(deleteLocked, selectAll);
        }

        /**
         * Handle post execution
         */
        @Override
        protected void onPostExecute(Boolean deleteSuccess) {
            Log2.Logger2.debug(TAG,
                    "Enter onPostExecute deleteSuccess: " + deleteSuccess);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On success the delete-mode state is cleared field by field rather than through
            // resetToNormalMode, and the list is then reloaded.
            if (deleteSuccess) {

                composeFab.setVisibility(View.VISIBLE);
                ConversationListUtil.allSelected = false;
                ConversationListUtil.clearSelection();
                ConversationListUtil.deleteEnabled = false;
                isMultiSelectMode = false;
                invalidateOptionsMenu();

                Toast.makeText(
                        ConversationListActivity.this,
                        getResources()
                                .getString(
                                        R.string.delete_messages_success),
                        Toast.LENGTH_SHORT).show();

                // The adapter is emptied immediately in two cases: everything including locked
                // messages was deleted, or the messaging service reports no threads left. In every
                // case the reload below clears and refills it.
                if (deleteLocked && selectAll) {
                    Log2.Logger2.debug(TAG,
                            "SelectAllDeleteMessages Success. Clear all mRecentsConversationAdapter");
                    conversationAdapter.clear();

                } else {
                    boolean isThreadDoesNotExists = !SmartChatEngine
                            .getInstance().getMessagingService().hasThreads();
                    Log2.Logger2.debug(TAG,
                            "isThreadDoesNotExists: " + isThreadDoesNotExists);
                    if (isThreadDoesNotExists) {
                        conversationAdapter.clear();
                    }
                }

                updateConversationList2(false);

            } else {

                Log2.Logger2.debug(TAG, "DeleteMessages Failed");

                Toast.makeText(
                        ConversationListActivity.this,
                        getResources()
                                .getString(
                                        R.string.error_deleting_messages),
                        Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(deleteSuccess);
        }

        @Override
        protected void onPreExecute() {

            progressDialog = DialogFactory.createProgressDialog(
                    ConversationListActivity.this,
                    getResources().getString(
                            R.string.deleting_messages));

            // When DialogFactory returns null, the deletion still runs and only an error is
            // logged.
            if (progressDialog != null) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();

            } else {
                Log2.Logger2.error(TAG,
                        "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }

    }

    private void hideDefaultSmsBanner() {

        defaultSmsBanner.setVisibility(View.GONE);
    }

    /**
     * The icon comes from the package named under defaultSmsSettingKey in Settings.Secure. The
     * title's label comes from Telephony.Sms.getDefaultSmsPackage. When the Secure value is null,
     * neither text nor icon is updated, but tapping the banner still starts the default-app
     * request.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showDefaultSmsBanner() {

        defaultSmsBanner.setVisibility(View.VISIBLE);

        String currentDefaultSmsApp = null;
        // Get the current default app of sms
        currentDefaultSmsApp = Settings.Secure.getString(getContentResolver(),
                defaultSmsSettingKey);

        Log2.Logger2.debug(TAG,
                "Default SMS app PkgName: " + currentDefaultSmsApp);
        if (currentDefaultSmsApp != null) {
            try {
                Drawable defaultSmsAppIcon = getPackageManager()
                        .getApplicationIcon(currentDefaultSmsApp);
                defaultSmsIcon.setImageDrawable(defaultSmsAppIcon);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package is not found, the icon keeps its previous image.
                e.printStackTrace();
            }

            PackageManager packageManager = getApplicationContext()
                    .getPackageManager();

            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager
                        .getApplicationInfo(
                                Telephony.Sms
                                        .getDefaultSmsPackage(getApplicationContext()),
                                0);
                final String applicationName = (String) (applicationInfo != null ? packageManager
                        .getApplicationLabel(applicationInfo) : String.format(
                        "(%s)", getString(R.string.unknown)));

                // The title format receives the default app's label; the subtitle format receives
                // this app's messaging name.
                defaultSmsTitle.setText(String.format(
                        getResources().getString(
                                R.string.mTxt_default_sms_banner_title),
                        applicationName));

                defaultSmsSubtitle
                        .setText(String
                                .format(String.format(
                                        getResources()
                                                .getString(
                                                        R.string.mTxt_default_sms_banner_subtitle),
                                        getString(R.string.messaging_app_name))));

            } catch (PackageManager.NameNotFoundException e) {
            }

        }

        defaultSmsBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDefaultSmsSelection(true);
            }
        });

    }

    /**
     * Both callers, the banner and the snackbar action, pass true. True stores the default-SMS
     * preference, commits it, and asks the system to make this app the default SMS app. False
     * stores and commits the same preference, then tells RegistrationRules that default messaging
     * is disabled. The app state is refreshed in both cases.
     */
    private void handleDefaultSmsSelection(boolean defaultAppSelected) {

        Log2.Logger2.debug(TAG, "defaultAppSelected"
                + " : isDefaultAppSelected : " + defaultAppSelected);

        if (defaultAppSelected) { // Launch default sms app selection screen

            SmartChatEngine.getInstance().getConfigurationService()
                    .putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS",
                            true);
            SmartChatEngine.getInstance().getConfigurationService()
                    .commit();

            PhoneUtils.requestDefaultSmsApp(this);

            // This preference is set after the commit above, so that commit does not include it.
            SmartChatEngine.getInstance().getConfigurationService()
                    .putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
                            true);

        } else { // Continue with same sms app

            SmartChatEngine.getInstance().getConfigurationService()
                    .putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS",
                            true);
            SmartChatEngine.getInstance().getConfigurationService()
                    .commit();
            RegistrationRules.onDefaultMessagingDisabled(this);
        }
        UiUtils.refreshAppState(SmartChatApplication.getContext());

    }

    /**
     * Anchored to the CoordinatorLayout. The action runs the same default-app request as the
     * banner, and the message text is recolored by finding the snackbar's text view by its id.
     */
    private void showDefaultSmsSnackbar() {

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout,
                        String.format(String
                                .format(getResources()
                                                .getString(
                                                        R.string.snackbar_title),
                                        getString(R.string.app_name))),
                        Snackbar.LENGTH_LONG)
                .setAction(
                        R.string.snackbar_action_button_title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                handleDefaultSmsSelection(true);

                            }
                        });

        snackbar.setActionTextColor(Color.YELLOW);
        View view = snackbar.getView();
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(
                R.color.light_primary_text));
        snackbar.show();
    }

    /**
     * MenuItem for marking all messages as read
     */
    public static MenuItem markAllAsReadItem;
    /**
     * Replaced with a new ArrayList on every updateConversationList2. Item callbacks, the long
     * press and select-all index or iterate it, and it is null until the first refresh.
     */
    private List<ContactItem> conversations;

    /**
     * Runs on the task's background thread. For each selected conversation it sends
     * DraftHelperService a request carrying a DraftsMessageModel with the group id and, when one
     * is found, a phone number.
     */
    private void deleteDraftMessages() {

        Log2.Logger2.debug(TAG, "Enter deleteDraftMessages");
        HashSet<ContactItem> tempConversations = ConversationListUtil
                .getSelectedConversations();

        // The selection is copied first, so the loop walks a snapshot even if the shared set
        // changes meanwhile.
        CopyOnWriteArrayList<ContactItem> draftTreadsList = new CopyOnWriteArrayList<ContactItem>(
                tempConversations);
        if (draftTreadsList.size() > 0) {

            for (ContactItem threadId : draftTreadsList) {

                DraftsMessageModel mDraftModel = new DraftsMessageModel();
                // The group id of the draft model is the item's groupId, as in the messaging
                // number lookup below.
                mDraftModel.setGroupId(threadId.groupId);

                // The number is chosen in this order. With several numbers, use the messaging
                // number the service reports for the group. With exactly one, use that number.
                // With none, use phoneData if it is set. Otherwise the model has no number.
                NgnPhoneNumber contactNumber = threadId.phoneNumbers != null
                        && threadId.phoneNumbers.size() > 0
                        ? threadId.phoneNumbers.iterator().next() : null;
                if (threadId.phoneNumbers != null
                        && threadId.phoneNumbers != null
                        && threadId.phoneNumbers.size() > 0
                        && null != contactNumber) {
                    if (threadId.phoneNumbers.size() > 1
                    ) {
                        try {

                            String messagingNumber = SmartChatEngine
                                    .getInstance().getMessagingService()
                                    .getMessagingNumber(threadId.groupId);

                            Log2.Logger2.info(TAG,
                                    "getDraftMessage messagingNumber: "
                                            + messagingNumber);
                            mDraftModel
                                    .setPhoneNumber(new NgnPhoneNumber(
                                            messagingNumber));

                        } catch (NumberFormatException e) {
                            // A NumberFormatException leaves the model without a number, and the
                            // request below is still sent.
                            Log2.Logger2.error(TAG,
                                    "getDraftMessage Invalid thread Id so not proceeding.");
                            e.printStackTrace();
                        }

                    } else {
                        Log2.Logger2.info(TAG,
                                "getDraftMessage contactNumber: "
                                        + contactNumber);
                        mDraftModel.setPhoneNumber(contactNumber);

                    }
                } else if (null != threadId.phoneData) {
                    mDraftModel.setPhoneNumber(new NgnPhoneNumber(
                            threadId.phoneData));

                }// If no number found for given contact
                // A request is sent for every selected item, whether or not a number was found.
                Intent receiver = new Intent(this, DraftHelperService.class);
                receiver.putExtra("command", 3);
                receiver.putExtra("draftsDataModel", mDraftModel);
                startService(receiver);

            }
        }

    }

    /**
     * The reference is cleared only when the dialog was showing; the warning dialog below follows
     * the same rule.
     */
    private void dismissClientExpiredDialog() {
        if (clientExpiredDialog != null && clientExpiredDialog.isShowing()) {
            clientExpiredDialog.dismiss();
            clientExpiredDialog = null;
        }
    }

    private void dismissClientWarningDialog() {
        if (clientWarningDialog != null && clientWarningDialog.isShowing()) {
            clientWarningDialog.dismiss();
            clientWarningDialog = null;
        }
    }

    /**
     * Leaves delete mode and rebuilds the menu even when no dialog is open. run2 calls it on every
     * resume while this app is not the default SMS app.
     */
    private void dismissDeleteDialogAndReset() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        resetToNormalMode();
        invalidateOptionsMenu();
    }

    /**
     * Shows the client version warning or expiry pop-up when needed.
     */
    private boolean showClientVersionPopUp(Context context) {
        Log2.Logger2.debug(TAG, "inside displayClientVersionPopUp()");
        // Three states are checked in order: warning period, expired, and neither. The result is
        // true only when this call showed a pop-up. An already showing pop-up, or a warning that
        // shouldShowWarningPopup turns down, gives false.
        if (ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2()) {
            Log2.Logger2.debug(TAG,
                    "displayClientVersionPopUp()  Client is in version expiry warning period");
            dismissClientExpiredDialog();
            ClientVersionExpiryUtils.showVersionUpdateNotification();
            if (ClientVersionExpiryUtils.shouldShowWarningPopup()) {
                Log2.Logger2.debug(TAG,
                        "displayClientVersionPopUp()  ok to show warning pop-up");
                if (clientWarningDialog == null || !clientWarningDialog.isShowing()) {
                    clientWarningDialog = ClientVersionExpiryUtils.createVersionExpiryWarningPopup(context);
                    // Today's date is stored as the display date each time a warning pop-up is
                    // created.
                    ClientVersionExpiryUtils.setExpiryPopupDisplayDate(ClientVersionExpiryUtils.getTodayDate());
                    clientWarningDialog.show();
                    return true;
                }
            }
        } else if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
            Log2.Logger2.debug(TAG,
                    "displayClientVersionPopUp()  Client version expired");
            dismissClientWarningDialog();
            ClientVersionExpiryUtils.showExpiryNotification();
            if (clientExpiredDialog == null || !clientExpiredDialog.isShowing()) {
                Log2.Logger2.debug(TAG, "displayClientVersionPopUp()  unRegistering");
                // Before the expired pop-up is shown, the SIP service is unregistered if it is
                // registered.
                if (SipService.registered) {
                    SmartChatEngine.getInstance().getSipService().unregister();
                }
                Log2.Logger2.debug(TAG,
                        "displayClientVersionPopUp()  showing client expired pop-up");
                clientExpiredDialog = ClientVersionExpiryUtils.createClientVersionExpiredPopup2(context);
                clientExpiredDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back closes the screen, all other keys are swallowed
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
                clientExpiredDialog.show();
                return true;
            }
        } else {
            Log2.Logger2.debug(TAG,
                    "displayClientVersionPopUp()  Client version check is ok");
            // When the version is fine, the expiry notification is cancelled and both pop-ups are
            // dismissed.
            ClientVersionExpiryUtils.cancelExpiryNotification();
            dismissClientWarningDialog();
            dismissClientExpiredDialog();
        }
        return false;
    }

    /**
     * Chooses between deleting every conversation and deleting only the selected set, and passes
     * deleteLocked through as the flag. A select-all delete also marks everything as read. Every
     * branch sends the notification update broadcast, and the messaging service's result goes back
     * to onPostExecute.
     */
    private boolean deleteConversations(boolean deleteLocked, boolean selectAll) {
        Log2.Logger2.debug(TAG,
                "handledeleteConversation deleteLockedMsg: " + deleteLocked + " selectAllMsg: " + selectAll);
        boolean isDeleteSuccess;
        if (deleteLocked) {
            if (selectAll) {
                isDeleteSuccess = SmartChatEngine.getInstance().getMessagingService().deleteAllConversations(true);
                SmartChatEngine.getInstance().getMessagingService().markAllAsRead();
            } else {
                isDeleteSuccess = SmartChatEngine.getInstance().getMessagingService()
                        .deleteConversations(ConversationListUtil.getSelectedConversations(), true);
            }
            MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
        } else {
            if (selectAll) {
                isDeleteSuccess = SmartChatEngine.getInstance().getMessagingService().deleteAllConversations(false);
                SmartChatEngine.getInstance().getMessagingService().markAllAsRead();
            } else {
                isDeleteSuccess = SmartChatEngine.getInstance().getMessagingService()
                        .deleteConversations(ConversationListUtil.getSelectedConversations(), false);
            }
            MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
            Log2.Logger2.debug(TAG,
                    "handledeleteConversation isDeleteSuccess: " + isDeleteSuccess);
        }
        return isDeleteSuccess;
    }

    /**
     * Update the Conversation List.
     */
    private void updateConversationList2(boolean isInitialLoadNotification) {
        // Rebuilds conversations and the adapter from scratch. With true the rows come from the
        // messaging service, otherwise from ProviderUtil, and ConversationListUtil.searchResults
        // then filters them by the current intent. A null result hides the list and skips
        // everything else, including the delete-mode and title handling.
        Log2.Logger2.debug(TAG, "updateConversationList()");

        long startTime = System.currentTimeMillis();

        conversationAdapter.clear();
        conversations = new ArrayList<ContactItem>();
        conversations.clear();

        List<ContactItem> recentConversations = null;

        if (isInitialLoadNotification) {
            recentConversations = SmartChatEngine.getInstance().getMessagingService().getRecentConversations();
        } else {
            recentConversations = ProviderUtil.getRecentConversations();
        }
        recentConversations = ConversationListUtil.searchResults(this, getIntent(), recentConversations);

        if (null != recentConversations) {

            conversations.addAll(recentConversations);
            if (conversations != null) {
                conversationAdapter.addAll(conversations);
            }

            // An empty result hides the list. A non-empty one makes it visible again if it was
            // hidden, for example by an earlier empty result or the database-error broadcast.
            if (conversations.size() > 0) {
                if (conversationListView.getVisibility() == View.GONE) {
                    conversationListView.setVisibility(View.VISIBLE);
                }
            } else {
                conversationListView.setVisibility(View.GONE);
            }

            // In delete mode the old selection is carried onto the new items by matching groupId,
            // not object identity. For example, if groups 5 and 9 were selected and group 9 is
            // gone from the new list, only the item for group 5 stays selected.
            if (ConversationListUtil.deleteEnabled) {
                if (ConversationListUtil.getSelectedConversations()
                        .size() > 0) {
                    // Not every conversation is selected any more
                    if (conversations.size() != ConversationListUtil
                            .getSelectedConversations().size()) {
                        // A selection count that differs from the row count, such as 3 selected
                        // out of 4 rows, unchecks select-all.
                        ConversationListUtil.allSelected = false;
                        if (selectAllCheckBox != null)
                            selectAllCheckBox.setChecked(false);
                    }
                    // The shared selection is rebuilt from the new items only, then restored in
                    // place of the old one.
                    HashSet<ContactItem> tempSelected = new HashSet<ContactItem>();
                    for (ContactItem conversation : conversations) {
                        HashSet<ContactItem> tempConversations = ConversationListUtil
                                .getSelectedConversations();
                        if (tempConversations != null
                                && tempConversations.size() > 0) {
                            for (ContactItem tempConversation : tempConversations) {
                                if (tempConversation.groupId == conversation.groupId) {
                                    tempSelected.add(conversation);
                                    conversation.selected = true;
                                }
                            }
                        }
                    }
                    ConversationListUtil.clearSelection();
                    ConversationListUtil.restoreSelection(tempSelected);
                }
            } else {

                // Outside delete mode, the same title and color steps as resetToNormalMode are
                // applied again, without touching the selection state.
                this.composeFab.setVisibility(View.VISIBLE);
                if (isTitlePadded) {
                    String title = getResources()
                            .getString(
                                    R.string.messages_app_name);
                    String title_padded = padString(title, title.length()
                            + titlePadding);
                    getSupportActionBar().setTitle(title_padded);
                } else {
                    getSupportActionBar()
                            .setTitle(
                                    getResources()
                                            .getString(
                                                    R.string.messages_app_name));
                }

                getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(
                                R.color.ColorPrimary)));
                UiUtils.setStatusBarTint(this,
                        getResources().getColor(R.color.ColorPrimary));
            }
            // cacheUpdated is raised when the conversation screen's initial cache is not loaded,
            // or when the last cache broadcast was a contact change.
            if (ConversationActivity.isInitialCacheLoaded == false
                    || isContactUpdated == true) {
                ConversationCacheState.cacheUpdated = true;
            }

            conversationAdapter.notifyDataSetChanged();
            conversationListView.setSelection(mFirstVisiblePosition);

            // Enable/Disable Mark all as read option
            if (SmartChatEngine.getInstance().getMessagingService()
                    .hasUnreadMessages()) {
                // There is unread messages, hence enabling "mark all as read"
                if (markAllAsReadItem != null)
                    markAllAsReadItem.setEnabled(true);
            } else {
                if (markAllAsReadItem != null)
                    markAllAsReadItem.setEnabled(false);
            }

            long endTime = System.currentTimeMillis();
            Log2.Logger2.debug(TAG,
                    "updateConversationList() BENCHMARKING: CLV LOAD Duration (ms) : "
                            + (endTime - startTime));
        } else {
            conversationListView.setVisibility(View.GONE);
        }
    }

    /**
     * Ask the draft service to update the recents conversation list
     */
    private void startDraftRecentsUpdate() {
        // Each call creates a new result receiver whose Handler is bound to the calling thread;
        // both callers, onCreate and draftEventReceiver, run on the main thread. Results come back
        // through onResult.
        Log2.Logger2.debug(TAG,
                "getUpdatedRecentsForDraft");
        mReceiver = new DraftMessageResultReceiver(new Handler());
        mReceiver.setCallback(this);
        Intent receiver = new Intent(this, DraftHelperService.class);
        receiver.putExtra("command", 4);
        receiver.putExtra("receiver", mReceiver);
        startService(receiver);

    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {

        // Only the result code is logged; resultData is not read.
        Log2.Logger2.debug(TAG, "Enter onReceiveResult" + " resultCode: "
                + resultCode);
    }

    /**
     * Toggles the selection of a conversation while delete mode is active
     */
    @Override
    public void onItemClicked(int position) {

        Log2.Logger2.debug(TAG, "onCustomClick: position: " + position);

        if (!ConversationListUtil.deleteEnabled) {
            return;
        }
        // position must index conversations. Only the item's own selected flag is flipped before
        // the redraw.
        if (conversations != null && conversations.size() > 0) {
            ContactItem mNgnContactItem = conversations.get(position);
            if (mNgnContactItem.selected) {
                mNgnContactItem.selected = false;
            } else {
                mNgnContactItem.selected = true;
            }
            conversationAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onItemSelectionChanged(int pos, boolean isChecked) {

        Log2.Logger2.debug(TAG, "setTextCount : pos : " + pos
                + " isTogglingRequired : " + isChecked);

        // Outside delete mode this is ignored. With isChecked true, the row's flag is flipped. In
        // every case enterMultiSelectMode then rebuilds the action bar, whose count is read from
        // the shared selection.
        if (!ConversationListUtil.deleteEnabled) {
            return;
        }

        if (conversations != null && conversations.size() > 0) {
            if (isChecked) {
                ContactItem mNgnContactItem = conversations.get(pos);
                if (mNgnContactItem.selected) {
                    mNgnContactItem.selected = false;
                } else {
                    mNgnContactItem.selected = true;
                }
            }

            enterMultiSelectMode();
            conversationAdapter.notifyDataSetChanged();
        }

    }

}
