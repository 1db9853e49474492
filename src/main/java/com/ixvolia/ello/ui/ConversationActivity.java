package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.CamcorderProfile;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierCustomizeUiHelper;
import com.ixvolia.ello.config3.AppConfig;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.message.DraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.ConversationDetailUtil;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.SmsSender;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.ContactStore;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.sip.ContactService;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.IAttachmentModel;

import app.mms.MmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Activity implementing logic for functions of a Conversation
 */
public class ConversationActivity extends AppCompatActivity implements ConversationDetailAdapter.ItemActionListener {
    /**
     * Log tag for most calls in this class; the progress handler below writes the same literal
     * directly instead of using the constant.
     */
    private static final String TAG = "SmartChat:BaseFragment";
    /**
     * Handler bound to the looper of the thread that constructs the activity, normally the main
     * thread, so dialog calls run there. Code SHOW_PROGRESS_DIALOG (9) shows progressDialog
     * through showProgressDialog, code DISMISS_PROGRESS_DIALOG (10) dismisses it, and any other
     * code goes to the base Handler. progressDialog itself is created elsewhere, so both paths
     * must cope with it still being null.
     */
    protected final Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log2.Logger2.debug("SmartChat:BaseFragment", "progressDialogHandler called : msg.what : " + msg.what);
            switch (msg.what) {
                case SHOW_PROGRESS_DIALOG: {
                    Log2.Logger2.info("SmartChat:BaseFragment", "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                }
                break;
                case DISMISS_PROGRESS_DIALOG: {
                    Log2.Logger2.info("SmartChat:BaseFragment", "handleMessage : DISMISS_PROGRESS_DIALOG");
                    // progressDialog may never have been assigned; dismiss is guarded here, and
                    // showProgressDialog logs a warning instead of showing in that case.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    /**
     * Request code for the app-details settings page opened by launchAppPermissionSettings;
     * onActivityResult matches it to retry the camera capture once the user may have granted the
     * permission.
     */
    protected static final int REQUEST_CODE_SETTINGS = 100;
    /**
     * Field whose text CharacterCountTask measures; resetAttachmentViews points it back at
     * typeMessage through setBodyEditText, so it must be set before a count task runs.
     */
    protected EditTextBackEvent bodyEditText = null;
    /**
     * Static, so shared by every instance. When set, each refresh task turns off its adapter's
     * selectable or needsRefresh flag after loading, which makes the next
     * refreshAllConversationDetailView2 or refreshGroupConversationDetailView2 call return without
     * starting a task.
     */
    protected static boolean pendingScroll = false;
    /**
     * Static; the send paths set it before a send so the next refresh selects the last row. Both
     * refresh tasks also set it back to true at the end of every load, so after the first load
     * each later refresh jumps to the newest message.
     */
    protected static boolean scrollToEnd = false;
    /**
     * Position passed to listView.setSelection at the end of every refresh. It starts as the first
     * visible row, becomes the last row when scrollToEnd is set, and scrollToPosition records the
     * row it scrolled to.
     */
    protected int scrollPosition;
    /**
     * Index in conversationDetailCache of the row whose nativeEventId equals rowId, found while
     * the list is formed; -1 means no target. When it is set the refresh tasks scroll there after
     * 100 ms, and scrollToPosition resets it to -1 once done.
     */
    protected int scrollRowPosition = -1;
    /**
     * Static thread id starting at -1. Mark-as-read, draft deletion, list forming and both delayed
     * send handlers read this shared value at the moment they run, so whichever instance set it
     * last decides the thread used.
     */
    protected static int threadId = -1;
    protected AlertDialog alertDialog;
    protected AlertDialog invalidRecipientDialog;
    protected Dialog progressDialog;
    protected ListView listView = null;
    /**
     * Native event id of a message to bring into view; values of 0 or below disable the search in
     * the form methods, and scrollToPosition sets it to -1 after scrolling so later refreshes do
     * not jump back.
     */
    protected long rowId;
    protected static boolean reloadNeeded = false;
    /**
     * Set when the screen finishes because the contact has no numbers left; each broadcast
     * receiver and updateSendButton2 check it and ignore their work from then on.
     */
    protected boolean isActivityFinished = false;
    /**
     * Request codes for the pickers launched by handleShareNewOnButtonClick, one per case of its
     * switch; the onActivityResult in this class itself reacts only to REQUEST_CODE_SETTINGS and
     * passes all others to the superclass.
     */
    private static final int REQUEST_CODE_CONTACT_PICKER = 17;
    private static final int REQUEST_CODE_RECORD_SOUND = 16;
    private static final int REQUEST_CODE_AUDIO_PICKER = 14;
    private static final int REQUEST_CODE_VIDEO_PICKER = 13;
    private static final int REQUEST_CODE_IMAGE_PICKER = 12;
    private static final int REQUEST_CODE_VIDEO_CAPTURE = 11;
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 10;
    /**
     * Contact id of the other party; -1 marks a number that belongs to no contact. A value of 0
     * together with a null nonContactNumber makes refreshAllConversationDetailView2 return without
     * loading.
     */
    protected int contactId = -1;
    /**
     * Static number of the other party, shared by every instance. setViewForContactOrNonContact
     * and updateDisplayInfoOnContactUpdate may replace it with the matching entry from the
     * contact's stored numbers, and sendMessage2 strips it to digits and plus signs before
     * sending.
     */
    protected static String nonContactNumber;
    protected String displayName;
    /**
     * Resolved once when the activity object is constructed, so SmartChatEngine must already
     * provide a contact service at that point.
     */
    protected ContactStore contactService = SmartChatEngine.getInstance().getContactService();
    /**
     * Numbers of the resolved contact. getCdvUri takes the only entry when there is one, and
     * deleteDraftMessage treats more than one entry as a group and asks the messaging service for
     * the thread's number instead.
     */
    protected List<NgnPhoneNumber> numberList = null;
    protected NgnContact contact;
    protected ImageButton sendButton1 = null;
    protected ImageButton sendButton2 = null;
    /**
     * Fallback body: sendMessage2 uses it only when both composer fields are empty. Each contact
     * resolution and each composer clear sets it back to null.
     */
    protected String draftText = null;
    /**
     * MediaStore row that receives a full-size camera photo. It is saved in onSaveInstanceState
     * and restored in onRestoreInstanceState or restoreCameraPictureUri, so the capture result can
     * still be located if the activity is recreated while the camera app is in front.
     */
    protected Uri cameraImageUri;
    protected ImageView attachmentThumb = null;
    /**
     * Attachment being composed; createOrReplaceAttachment reuses an existing instance and
     * removeAttachment2 drops it. sendMms and sendMessage2 read it without a null check whenever
     * hasAttachment is true, so the two must be kept in step.
     */
    protected AttachmentInfo attachmentInfo = null;
    protected ImageButton networkButton = null;
    protected static boolean deleteMode;
    /**
     * Matches any string containing at least one ASCII letter, used to tell a name from a bare
     * number when building the title. Example: "Ann" matches, "+15551234" does not, so the latter
     * is treated as a number.
     */
    protected String alphaPattern = ".*[a-zA-Z]+.*";
    /**
     * Static colour picked from the number by PhoneUtils.getIndexedValue; the same value is
     * applied to the action bar background and the status bar tint.
     */
    protected static int headerColor;
    /**
     * True only when no contact is tied to the number; every change is followed by
     * invalidateOptionsMenu so the options menu is rebuilt and can show or hide an add-contact
     * entry.
     */
    protected boolean showAddContactOption = false;
    /**
     * softKeyboardVisible, textInTypeMessage and hasAttachment are the inputs of updateSendButton2
     * and are logged by both send listeners; hasAttachment also selects the MMS path in
     * sendMessage2 and the MMS hint in setTransitionText2.
     */
    protected boolean softKeyboardVisible = false;
    protected boolean textInTypeMessage = false;
    protected boolean hasAttachment = false;
    protected FrameLayout composerFrame = null;
    /**
     * While true, updateSendButton2 disables both send buttons and returns before any other check,
     * so nothing can be sent during image compression.
     */
    protected boolean compressingImage = false;
    protected TextView transitionText = null;
    /**
     * List built by formConversationDetailList or formGroupConversationDetailList on a worker
     * thread. The field is reassigned inside a block synchronized on the previous list, and the
     * refresh tasks read it on the main thread to carry selections over and feed the adapter.
     */
    protected ArrayList<ConversationDetail> conversationDetailCache = new ArrayList<>();
    protected IAttachmentModel attachmentModel = null;
    protected IAttachmentModel pendingAttachmentModel = null;
    protected BitmapDrawable attachmentDrawable = null;
    protected ImageView previewImage = null;
    protected boolean inputEnabled = false;
    protected int selectionCount = 0;
    protected static boolean dialogShowing;
    protected static int groupId = -1;
    protected boolean isGroup = false;
    protected ImageButton attachButton = null;
    protected ImageButton cameraButton = null;
    protected ImageButton micButton = null;
    protected FrameLayout sendFrame = null;
    protected ImageView attachmentIcon = null;
    protected boolean headerReady = false;
    protected boolean needsTitleRefresh = false;
    protected String savedNumber;
    protected ImageView avatarView;
    protected TextView subtitleView;
    protected Snackbar snackbar;
    protected ContactsBubbleEditText recipientEditText = null;
    protected String draftSubject = null;
    protected String draftBodyText = null;
    protected int draftCount = 0;
    protected boolean pendingSend = false;
    protected List<NgnContact> contacts = new ArrayList<>();
    protected CoordinatorLayout rootLayout;
    protected boolean groupDetailReady = false;
    protected boolean contactLoaded = false;
    protected boolean sendEnabled = true;
    protected ArrayList<String> pendingNumbers = new ArrayList<>();
    /**
     * Background task that splits the body into SMS parts and then updates segmentCounter from the
     * body's length on the main thread.
     */
    protected CharacterCountTask characterCountTask;
    /**
     * Compared with ConversationDetailUtil.maxValue by both send listeners; a value at or above it
     * stops the send with a toast and leaves the composer untouched.
     */
    protected int messageLength;
    protected LinkedHashSet<NgnPhoneNumber> selectedRecipients = new LinkedHashSet<>();
    protected static int lastSimSlot;
    protected static int lastSelection;
    protected static AlertDialog simChooserDialog;
    protected boolean firstLoad = true;
    protected List<ContactItem> contactItems = new ArrayList<>();
    protected String lastQuery = null;
    protected String lastMessageBody = null;
    protected Uri pendingUri = null;
    protected boolean forwardSmsFlag = false;
    protected boolean mmsFlag = false;
    /**
     * Public static flag set after marking messages read, removing an attachment, sending an SMS
     * and on each messaging-event broadcast; nothing in this class clears it.
     */
    public static boolean conversationDirty;
    /**
     * Mark-as-read handler on the looper given at construction. The MMS and message-update
     * receivers post to it without a null check, so it must exist before those receivers are
     * registered.
     */
    protected MarkReadHandler handler;
    /**
     * Static wake lock; handleDeviceDeregistered releases it and sets it to null when a call
     * session is active.
     */
    protected static PowerManager.WakeLock wakeLock;
    /**
     * Latest refresh task; onDestroy cancels it while it is still pending or running.
     */
    protected ConversationRefreshTask conversationRefreshTask;
    protected GroupRefreshTask groupRefreshTask;
    protected ConversationDetailAdapter conversationAdapter;
    protected GroupConversationDetailAdapter groupAdapter;
    protected static DialogFragment fragmentDialog;
    protected View composeView;
    protected Dialog selectionDialog;
    protected AppCompatCheckBox selectAllCheckBox;
    protected String pendingText;
    protected String draftNumber;
    /**
     * Shows the characters left, or "left/parts" for multi-part messages, as computed by
     * updateCharacterCount; hidden for an empty body.
     */
    protected TextView segmentCounter;
    /**
     * Group member numbers passed to ConversationDetailUtil.formGroupConversationDetail when the
     * group list is built.
     */
    protected ArrayList<NgnPhoneNumber> phoneNumbers = new ArrayList<>();
    protected AlertDialog deleteImageDialog;
    protected Looper looper;
    protected DraftMessageResultReceiver draftResultReceiver;
    protected DraftMessageResultReceiver secondDraftReceiver;
    protected FrameLayout attachmentLayout;
    /**
     * typeMessage is the main body field and attachmentText the caption field used with an
     * attachment; every send concatenates typeMessage then attachmentText with no separator.
     */
    protected EditTextBackEvent typeMessage = null;
    protected EditTextBackEvent attachmentText = null;
    protected RelativeLayout editLayout;
    protected List<String> recipientList = new ArrayList<>();
    protected AdHocMessageListAdapter adHocAdapter;
    protected static List<NgnPhoneNumber> groupRecipients;
    protected boolean groupRefreshInProgress;
    /**
     * Voice session this screen follows; 0 means none yet. sipReceiver adopts the first invite's
     * session id in that case and ignores invites for other sessions afterwards, and
     * initiateVoiceChat overwrites it when it places or holds a call.
     */
    protected long sessionId;
    protected String draftCaption;
    protected boolean attachmentPending;
    protected int[] colors;
    // Screen state that the three conversation screens and the app share.
    protected ImageButton shareButton;
    protected ImageView videoPlayIcon;
    protected ImageView deleteIcon;
    protected LinearLayout composeArea;
    protected View customActionBarView;
    protected TextView selectedCountView;
    protected String highlightString;
    protected String selectedImagePath;
    protected String intentType;
    protected boolean receiversRegistered;
    protected boolean attachmentLoading;
    protected boolean actionModeActive;
    protected boolean deleteLockedMessages;
    protected boolean onResumeInProgress;
    protected long lastUpdateTime;
    protected int eventId;
    protected Looper markAsReadLooper;
    protected Dialog syncDialog;
    protected android.graphics.Typeface typeface;
    protected BitmapDrawable wallpaperDrawable;
    protected Uri attachmentUri;
    protected TextView countText;
    protected View deleteActionView;
    protected int currentGroupId;
    protected int resendEventId;
    protected boolean deleteLockedChecked;
    protected boolean groupActivityFinished;
    protected boolean loadPending;
    protected boolean updateSuppressed;
    protected boolean refreshPaused;
    protected Dialog activeDialog;
    protected Intent pendingRequest;
    protected int[] avatarColors;
    protected String sendToName;
    protected String sendToNumber;
    protected int sendToContactId;
    protected List<NgnContact> mContactList = new ArrayList<>();
    protected List<ContactItem> searchResults = new ArrayList<>();
    protected String forwardSmsSnippet;
    protected String forwardSmsMediaType;
    protected String forwardSmsMediaUri;
    protected Uri forwardUri;
    protected boolean hasText;
    protected boolean isValidRecipient = true;
    protected boolean isInvalidRecipientDialogNeeded = true;
    protected boolean isContButtonVisible;
    protected boolean isForwardMessage;
    protected boolean isImageCompressing;
    protected boolean isInternalNavigation;
    protected boolean isSendAgain;
    protected boolean mmsIntentLaunched;
    protected boolean recipientsChanged;
    protected boolean contactUpdateReceiverRegistered;
    protected boolean engineReceiverRegistered;
    protected boolean sipRegistrationReceiverRegistered;
    public static boolean resumed;
    public static int timesEntered;
    public static boolean dtmfKeypadVisible;
    public static boolean listFormingPending;
    public static boolean deleteSuccessFlag;
    public static boolean isInitialCacheLoaded;
    public static List<NgnPhoneNumber> recipientsList;
    public static List<NgnPhoneNumber> recipients;
    public static DialogFragment menuFragment;
    public static DialogFragment cdvMenu;
    public static Dialog homeDialog;
    public static boolean cdvVisible;
    public static boolean gcdvVisible;
    public static boolean contextMenuDisabled;
    public static boolean lockStateSynced;
    public static boolean messageDeleted;
    public static boolean groupMmsSettingChanged;
    public static boolean unreadNotified;

    /**
     * Selection callback from ConversationDetailAdapter. The count is not used; on KitKat and
     * later, when this app is not the default SMS app, it shows the snackbar offering to become
     * default, since only the default app may change messages there.
     */
    @Override
    public void onItemAction(int selectCount) {
        if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            showDefaultSmsSnackbar();
        }
    }


    /**
     * Click handler for the second send button, which always sends on sim slot 1. After the
     * default-app and length checks, text without an attachment goes straight to SmsSender;
     * anything with an attachment is queued for sendWithRoamingCheck 500 ms later; an empty
     * composer only shows a toast.
     */
    protected class SendButton2Listener implements View.OnClickListener {
        /**
         * Copies taken at construction and used only for logging; the actual send reads the static
         * ConversationActivity.nonContactNumber and threadId when the handler runs, so listeners
         * must be rebuilt whenever the contact changes, as setViewForContactOrNonContact does.
         */
        String nonContactNumber;
        int contactId;

        /**
         * Bound to the looper of the thread that creates the listener, normally the main thread,
         * so the delayed send runs there; code 11 is the only one acted on, all others go to the
         * base Handler.
         */
        private final Handler sendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Log2.Logger2.debug(ConversationActivity.TAG, "sendMMSHandler called : msg.what : " + msg.what);
                switch (msg.what) {
                    case 11:
                        Log2.Logger2.info(ConversationActivity.TAG, "handleMessage : SEND_MESSAGE2");
                        // Slot 1 is passed on; for an attachment sendMessage2 refuses any slot
                        // other than 0 with a toast, though it still clears the composer.
                        sendWithRoamingCheck(ConversationActivity.nonContactNumber, threadId, 1);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        protected SendButton2Listener(String nonContactNumber, int contactId) {
            this.nonContactNumber = nonContactNumber;
            this.contactId = contactId;
        }


        @Override
        public void onClick(View v) {
            Log2.Logger2.debug(TAG, "SendButton2Listner : onClick() : mNonContactNumber : " + nonContactNumber + " mContactId : " + contactId);
            Log2.Logger2.info(TAG, "isSoftKBVisible : " + softKeyboardVisible + " isTextInTypeMessage : " + textInTypeMessage + " hasAttachment : " + hasAttachment);

            // On KitKat and later only the default SMS app may write messages, so without that
            // role the click only shows the snackbar and sends nothing.
            if ((PhoneUtils.isKitKatOrHigher()) && !(PhoneUtils.isDefaultSmsApp())) {
                showDefaultSmsSnackbar();

            } else {
                // messageLength is maintained elsewhere; reaching maxValue stops here with a
                // toast, before any flag is set or the composer is touched.
                if (messageLength >= ConversationDetailUtil.maxValue) {
                    Toast.makeText(ConversationActivity.this, R.string.message_too_long_to_send, Toast.LENGTH_SHORT).show();
                    return;

                }
                // Set before the path is known; the next MMS_SEND_PROGRESS broadcast with a
                // positive id then adds an outgoing MMS row in updateMmsConversation, which clears
                // the flag again.
                mmsFlag = true;
                String message = (typeMessage.getText().toString() + attachmentText.getText().toString());
                Context context = AppContext.getContext();

                // Plain text goes straight to SmsSender with Wi-Fi SMS off and slot 1, without
                // passing through sendWithRoamingCheck or sendMessage2, so no invalid-recipient
                // dialog and no provisional list row; the composer and the stored draft are
                // cleared immediately.
                if (textInTypeMessage && !hasAttachment) {
                    scrollToEnd = true;
                    SmsSender.sendSms(context, ConversationActivity.nonContactNumber, message, false, 1);

                    clearMessageComposer();
                    deleteDraftMessage();
                } else if (hasAttachment || textInTypeMessage) {
                    scrollToEnd = true;


                    // While a call session is active and the pull-back service is enabled, an
                    // attachment cannot be sent; the toast explains and nothing is queued.
                    if (CallController.hasActiveSession() && RegistrationRules.isPullBackServiceEnabled()) {
                        Toast.makeText(ConversationActivity.this, R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
                        Log2.Logger2.info(TAG, "MMS feature is not available during WiFi call.");
                        return;
                    }

                    Log2.Logger2.debug(TAG, "App registered state : " + SipService.registered);

                    if (UiUtils.isValidNumber(ConversationActivity.nonContactNumber)) {
                        Log2.Logger2.debug(TAG, "Valid number");
                    }
                    // The send is posted 500 ms later rather than called directly; when it runs,
                    // sendMessage2 reads both composer fields again, so text typed during the
                    // delay is included.
                    Message msgSend = sendHandler.obtainMessage(11);
                    sendHandler.sendMessageDelayed(msgSend, 500);
                } else {
                    Toast.makeText(ConversationActivity.this, getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Handler on the looper passed in, so the database update runs on whatever thread owns that
     * looper. Every message, whatever its what code, marks the current thread read for the number
     * from getCdvUri, sets conversationDirty when at least one row changed, broadcasts a
     * notification update and clears this app's notifications.
     */
    protected class MarkReadHandler extends Handler {

        public MarkReadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // getCdvUri returns null when there is no number list or a multi-number contact has no
            // default number; that null is passed to markAsRead as it is.
            if (SmartChatEngine.getInstance().getMessagingService().markAsRead(contactId, getCdvUri(), threadId) > 0) {
                conversationDirty = true;
            }
            Log2.Logger2.info(TAG, "marked message as read conversationdetail");
            MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
            UiUtils.clearNotifications(SmartChatApplication.getContext());
        }
    }


    /**
     * Click handler for the primary send button, which always sends on sim slot 0. After the
     * default-app and length checks it scrolls to the end and then chooses a path from MMTEL
     * registration, the pull-back service flag and AppConfig; most paths call sendWithRoamingCheck
     * at once, and only the path with both flags on records analytics, may rove out and sends 500
     * ms later.
     */
    protected class SendButton1Listener implements View.OnClickListener {
        String nonContactNumber;
        int contactId;

        private final Handler sendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Log2.Logger2.debug(TAG, "sendMMSHandler called : msg.what : " + msg.what);
                switch (msg.what) {
                    case 11:
                        Log2.Logger2.info(TAG, "handleMessage : SEND_MESSAGE");
                        sendWithRoamingCheck(ConversationActivity.nonContactNumber, threadId, 0);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        protected SendButton1Listener(String nonContactNumber, int contactId) {
            this.nonContactNumber = nonContactNumber;
            this.contactId = contactId;
        }


        @Override
        public void onClick(View v) {
            Log2.Logger2.debug(TAG, "SendButton1Listner : onClick() : mNonContactNumber : " + nonContactNumber + " mContactId : " + contactId);
            Log2.Logger2.info(TAG, "isSoftKBVisible : " + softKeyboardVisible + " isTextInTypeMessage : " + textInTypeMessage + " hasAttachment : " + hasAttachment);

            if ((PhoneUtils.isKitKatOrHigher()) && !(PhoneUtils.isDefaultSmsApp())) {
                showDefaultSmsSnackbar();

            } else {
                if (messageLength >= ConversationDetailUtil.maxValue) {
                    Toast.makeText(ConversationActivity.this, R.string.message_too_long_to_send, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Selecting position getCount() targets the slot just past the last message, which
                // is the footer the refresh tasks add, so the newest message is in view before
                // sending.
                listView.setSelection(conversationAdapter.getCount());

                // && binds tighter than ||, so the test reads (MMTEL registered and text without
                // attachment) or (attachment and AppConfig enabled). Example: MMTEL not
                // registered, attachment present, AppConfig enabled: sent at once.
                if ((RegistrationRules.FeatureTags.mmtelRegistered) && textInTypeMessage && !hasAttachment
                        || (hasAttachment && AppConfig.getInstance().isEnabled())) {
                    scrollToEnd = true;
                    sendWithRoamingCheck(ConversationActivity.nonContactNumber, threadId, 0);
                } else {
                    // Reached when the first test failed. If MMTEL is not registered or pull-back
                    // is off, any content is sent at once and the method returns; only with both
                    // on does content reach the next block, so the else-toasts below fire just for
                    // an empty composer.
                    if (!RegistrationRules.FeatureTags.mmtelRegistered || !RegistrationRules.isPullBackServiceEnabled()) {
                        if (hasAttachment || textInTypeMessage) {
                            scrollToEnd = true;
                            sendWithRoamingCheck(ConversationActivity.nonContactNumber, threadId, 0);
                            Log2.Logger2.info(TAG, "onClick exit");
                            return;
                        }
                    }
                    if (RegistrationRules.FeatureTags.mmtelRegistered || RegistrationRules.isPullBackServiceEnabled()) {
                        if (hasAttachment || textInTypeMessage) {
                            scrollToEnd = true;

                            if (CallController.hasActiveSession() && RegistrationRules.isPullBackServiceEnabled()) {
                                Toast.makeText(ConversationActivity.this, R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
                                Log2.Logger2.info(TAG, "MMS feature is not available during WiFi call.");
                                return;
                            }

                            Log2.Logger2.debug(TAG, "App registered state : " + SipService.registered);

                            // Analytics is recorded only while SIP is registered, tagged as
                            // mobile-originated with the current network type, and only when this
                            // app is the default SMS app or the OS predates KitKat.
                            if (SipService.registered) {
                                int connNetType = ConnectivityState.getNetworkType();
                                Log2.Logger2.info(TAG, "connNetType " + connNetType);
                                if ((PhoneUtils.isKitKatOrHigher()) && !(PhoneUtils.isDefaultSmsApp())) {

                                } else {
                                    AnalyticsUtil.sendEvent(AnalyticsUtil.CallDirection.MO, connNetType);
                                }
                            }

                            // With AppConfig disabled and a number that passes
                            // UiUtils.isValidNumber, RegistrationRules.handleRoveOut runs before
                            // the delayed send is posted.
                            if (!AppConfig.getInstance().isEnabled() && UiUtils.isValidNumber(ConversationActivity.nonContactNumber)) {
                                Log2.Logger2.debug(TAG, "Valid number so deregistering");
                                RegistrationRules.handleRoveOut();
                            }
                            Message msgSend = sendHandler.obtainMessage(11);
                            sendHandler.sendMessageDelayed(msgSend, 500);
                        } else {
                            Toast.makeText(ConversationActivity.this, getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ConversationActivity.this, getString(R.string.str_attachments_not_supported), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            Log2.Logger2.info(TAG, "onClick exit");
        }
    }

    /**
     * Splits the current body into SMS parts on a worker thread with
     * SmsSender.divideMessageInChunks, then on the main thread reads the body again and passes it
     * to updateCharacterCount.
     */
    protected class CharacterCountTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... params) {

            ArrayList<String> result = new ArrayList<>();
            try {
                // Any exception leaves the empty list, so onPostExecute still runs and the counter
                // is still updated.
                result = SmsSender.divideMessageInChunks(bodyEditText.getText().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            Log2.Logger2.info(TAG, "result for characterUpdate: " + result);
            // The text is read again on the main thread, so characters typed while the task ran
            // are counted too.
            String msg = bodyEditText.getText().toString();
            updateCharacterCount(msg);
        }

    }

    /**
     * Derives the part count and the characters left in the last part from the length and the part
     * size that SmsSender reports for that length. Worked example, if getChunkSize returned 153:
     * 200 characters give 200 % 153 = 47, so 2 parts and 153 - 47 = 106 left, shown "106/2"; 306
     * characters divide exactly into 2 parts with 0 left, shown "0/2".
     */
    private void updateCharacterCount(String msg) {
        int charCount = msg.length();
        int sizePerSegment = SmsSender.getChunkSize(charCount);
        int segCount;
        int textCount;
        int remTextCnt;

        // The modulo and division need getChunkSize to return a positive size; a zero would throw
        // an ArithmeticException.
        textCount = charCount % sizePerSegment;
        if (textCount == 0) {
            segCount = charCount / sizePerSegment;
            segCount = segCount - 1;
            segCount = segCount + 1;
            remTextCnt = textCount;
        } else {
            segCount = (charCount / sizePerSegment) + 1;
            remTextCnt = sizePerSegment - textCount;
        }
        Log2.Logger2.info(TAG, "msg.length(): " + msg.length());
        Log2.Logger2.info(TAG, "charCount: " + charCount);
        Log2.Logger2.info(TAG, "sizePerSegment: " + sizePerSegment);
        Log2.Logger2.info(TAG, "segCount: " + segCount);
        Log2.Logger2.info(TAG, "textCount: " + textCount);
        Log2.Logger2.info(TAG, "remTextCnt " + remTextCnt);

        // An empty body hides the counter, several parts always show "left/parts", and a single
        // part shows only the bare number left once it is at most
        // ConversationDetailUtil.batchSize. Example with part size 160 and batchSize 10: 155
        // characters leave 5 and show "5", while 100 characters leave 60 and the counter is
        // hidden.
        if (charCount == 0) {
            segmentCounter.setVisibility(View.GONE);
        } else if (segCount > 1) {
            String cnt = remTextCnt + "/" + segCount;
            Log2.Logger2.info(TAG, "cnt: " + cnt);
            segmentCounter.setVisibility(View.VISIBLE);
            segmentCounter.setText(cnt);
        } else if (segCount == 1 && remTextCnt <= ConversationDetailUtil.batchSize) {
            segmentCounter.setVisibility(View.VISIBLE);
            String cnt = remTextCnt + "";
            segmentCounter.setText(cnt);
        } else {
            segmentCounter.setVisibility(View.GONE);
        }
    }

    /**
     * The what codes handled by progressDialogHandler.
     */
    protected static final int SHOW_PROGRESS_DIALOG = 9;
    protected static final int DISMISS_PROGRESS_DIALOG = 10;
    /*
    * Goes through GCDV to form and update the contents
    */

    private ArrayList<ConversationDetail> formGroupConversationDetailList() {

        // Runs on a GroupRefreshTask worker thread. It rebuilds conversationDetailCache for
        // groupId and threadId from the member numbers in bulk mode, tells the group adapter the
        // selected group when groupId is positive, then walks the rows to record rowId's index in
        // scrollRowPosition. The returned list is the same object now held in the field.
        Log2.Logger2.info(TAG, "formGroupConversationDetailList");
        long durationAtFormCDV = System.currentTimeMillis();

        // The block below locks on this field, and locking on null would throw, so an empty list
        // is put in first.
        if (null == conversationDetailCache) {
            conversationDetailCache = new ArrayList<ConversationDetail>();
        }

        // Locks the current list while the utility returns the new one; the field is then
        // replaced, so later callers lock on the new object.
        synchronized (conversationDetailCache) {
            conversationDetailCache = ConversationDetailUtil.formGroupConversationDetail(conversationDetailCache, -1, -1, DatabaseOperation.BULK.ordinal(), groupId, phoneNumbers, threadId);
        }
        SimpleDateFormat simpleDateFormat = ConversationListUtil.getDateFormat2();

        if (groupId > 0) {
            groupAdapter.onPositionSelected(groupId);
        }


        if (conversationDetailCache.size() != 0) {
            long prevTimestamp = 0;
            int i = 0;
            for (ConversationDetail conversationDetitem : conversationDetailCache) {
                Log2.Logger2.debug(TAG, "eventDirection: " + conversationDetitem.direction);
                // Rows with direction 3 are skipped and do not advance i, so scrollRowPosition
                // counts only the other rows.
                if (conversationDetitem.direction != 3) {
                    final long timestamp = conversationDetitem.timestamp;
                    Date date = new Date(timestamp);
                    simpleDateFormat.format(date);
                    if (PhoneUtils.isPrevDateBefore(timestamp, prevTimestamp)) {

                        ConversationDetail separatorDetail = new ConversationDetail();
                        separatorDetail.eventType = 2;

                    }
                    // Only a positive rowId is searched for; if several rows carry that id, the
                    // last one found sets scrollRowPosition.
                    if (rowId > 0 && rowId == conversationDetitem.nativeEventId) {
                        scrollRowPosition = i;
                        Log2.Logger2.info(TAG, "Found mRowID = " + conversationDetitem.nativeEventId + " scroll to position = " + scrollRowPosition);
                    } else {
                        Log2.Logger2.verbose(TAG, "mRowId = " + rowId + "nativeEventId = "
                                + conversationDetitem.nativeEventId + " evenId = " + conversationDetitem.eventId + "id = " + conversationDetitem.id + "pduId = " + conversationDetitem.pduId);
                    }
                    i++;
                    prevTimestamp = timestamp;
                }
            }
        } else {
            Log2.Logger2.info(TAG, "Empty Thread. Displaying empty GCDV");
        }
        long durationAtFormCDVE = System.currentTimeMillis();
        Log2.Logger2.debug(TAG, "BENCHMARKING: durationAtFormCDV : Duration (ms) : " + (durationAtFormCDVE - durationAtFormCDV));
        Log2.Logger2.info(TAG, "Exit formConversationDetailList");
        return conversationDetailCache;
    }

    private String getCdvUri() {
        // Picks the number used to mark the thread read: nonContactNumber when set, otherwise the
        // contact's only number, otherwise the messaging service's default call number for
        // threadId. Returns null when there is no number list or no default number exists.
        Log2.Logger2.debug(TAG, "Enter getCDVUri");
        String number = nonContactNumber;
        if (null == number) {
            if (null == numberList) {
                return null;
            } else if (numberList.size() == 1) {
                number = numberList.get(0).getNumber();
            } else {
                String defaultNumber = SmartChatEngine.getInstance().getMessagingService().getDefaultCallNumber(threadId);
                if (null == defaultNumber) {
                    Log2.Logger2.debug(TAG, "defaultNumber is null, not sending options request");
                    return null;
                }
                number = defaultNumber;
            }
        }
        Log2.Logger2.debug(TAG, "Exit getCDVUri: " + number + " nonContactNumber: " + nonContactNumber);
        return number;
    }

    private void launchAppPermissionSettings() {
        // Opens this app's page in system settings so the user can grant the camera permission;
        // the request code REQUEST_CODE_SETTINGS lets onActivityResult retry the camera capture.
        Log2.Logger2.info(TAG, "launchApppermissionSettings");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    /*
    * Sets the text hint to be displayed in typeMessage
    */
    private void setTextHintEllo2() {
        // The Wi-Fi SMS hint appears only while Wi-Fi SMS is registered, SIP is registered and
        // cellular is not preferred; in every other case the carrier helper supplies the hint
        // resource.
        Log2.Logger2.debug(TAG, "setTextHintEllo()");
        if (RegistrationRules.FeatureTags.wifiSmsRegistered && SipService.registered && !RegistrationRules.isCellularPreferred()) {
            Log2.Logger2.debug(TAG, "setTextHintEllo() set hint text_message_hint_wifi");
            typeMessage.setHint(R.string.text_sms_hint);
        } else {
            Log2.Logger2.debug(TAG, "setTextHintEllo() set hint text_message_hint");
            typeMessage.setHint(CarrierCustomizeUiHelper.getInstance((Context) this).getSmsHintTextId());
        }
    }

    private void setTransitionText2() {
        Log2.Logger2.debug(TAG, "setTransitionText()");

        // Reads the group MMS setting with NgnConfig.groupMessagingEnabled as the default. Both
        // branches apply the same rule, so the result depends only on hasAttachment: with an
        // attachment the MMS hint and MMS label, without one the hint from setTextHintEllo2 and
        // the SMS label.
        boolean mIsGroupMessaging = SmartChatEngine.getInstance().getConfigService().getBoolean("MMS_GROUP_MMS", NgnConfig.groupMessagingEnabled);
        Log2.Logger2.debug(TAG, "isGroupMessaging : " + mIsGroupMessaging + " hasAttachment : " + hasAttachment);
        if (mIsGroupMessaging) {
            if (hasAttachment) {
                // typeMessage is checked for null but transitionText is not, so transitionText
                // must be bound before this runs.
                if (typeMessage != null)
                    typeMessage.setHint(R.string.text_mms_hint);
                transitionText.setText(R.string.transition_text_mms);
            } else {
                setTextHintEllo2();
                transitionText.setText(R.string.transition_text_sms);
            }
        } else if (!mIsGroupMessaging) {
            if (hasAttachment) {
                if (typeMessage != null)
                    typeMessage.setHint(R.string.text_mms_hint);
                transitionText.setText(R.string.transition_text_mms);
            } else {
                setTextHintEllo2();
                transitionText.setText(R.string.transition_text_sms);
            }
        }
    }

    private void updateDisplayInfoOnContactUpdate() {
        // Re-resolves the contact for nonContactNumber after a contact change, on the main thread.
        // With a contact it takes the first id, loads its numbers, closes the screen when none
        // remain, and aligns nonContactNumber with the matching stored number; with none it falls
        // back to the raw number. It then rebuilds the header and both send listeners so they
        // capture the new values.
        Log2.Logger2.info(TAG, "updateDisplayInfoOnContactUpdate");
        ConversationActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String number = nonContactNumber;
                List<Integer> contactIds = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(number));
                if (contactIds != null && contactIds.size() > 0) {
                    // When several contacts share the number, the first id in the returned list is
                    // used.
                    contactId = contactIds.iterator().next();
                    contact = contactService.getContact(contactId);
                    if (contact != null) {
                        numberList = contact.getPhoneNumbers();
                        // A contact without numbers cannot be messaged, so a toast is shown,
                        // isActivityFinished is set so the receivers stop acting, and the activity
                        // finishes; the rest of this block still runs once.
                        if (numberList.size() == 0 || null == contact.getPhoneNumbers() || contact.getPhoneNumbers().size() == 0) {
                            Log2.Logger2.debug(TAG, "numberListnumberList in the contact is zero....displaying toast and exiting.");
                            Toast.makeText(ConversationActivity.this, getString(R.string.no_contact), Toast.LENGTH_LONG).show();
                            isActivityFinished = true;
                            ConversationActivity.this.finish();
                        }
                        displayName = contact.getDisplayName();

                        NgnContact contactObj = SmartChatEngine.getInstance().getContactService().getContact(contactId);
                        // For a multi-number contact, an entry matches when either string contains
                        // the other, so a stored number and a shorter form of it match. Example:
                        // stored "+15551234567" contains "5551234567", so nonContactNumber becomes
                        // "+15551234567". If several entries match, the last one wins.
                        if (contactObj != null && numberList != null && numberList.size() > 1) {
                            for (int i = 0; i < numberList.size(); i++) {
                                if (numberList.get(i).getNumber().contains(nonContactNumber)) {
                                    nonContactNumber = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers().get(i).getNumber();
                                } else if (nonContactNumber.contains(numberList.get(i).getNumber())) {
                                    nonContactNumber = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers().get(i).getNumber();
                                }
                            }
                        } else {
                            // A contact with a single number has that number copied into
                            // nonContactNumber.
                            if (contactId > 0) {
                                nonContactNumber = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers().get(0).getNumber();
                            }
                        }
                    }
                } else {
                    // No contact: -1 marks a non-contact and the raw number becomes the display
                    // name.
                    contactId = -1;
                    displayName = nonContactNumber;
                }
                setViewForContactOrNonContact();
                // New listeners are needed because each copies the number and id at construction.
                sendButton1.setOnClickListener(new SendButton1Listener(nonContactNumber, contactId));
                sendButton2.setOnClickListener(new SendButton2Listener(nonContactNumber, contactId));
                draftText = null;

            }
        });
    }

    /*
    * Updates the display name, title and send listeners depending on whether the number belongs to a contact
    */
    protected boolean setViewForContactOrNonContact() {
        // Resolves displayName and nonContactNumber, replaces both send listeners, then sets the
        // action bar title, subtitle, add-contact flag and a colour derived from the number. It
        // always returns true.
        Log2.Logger2.info(TAG, "setViewForContactOrNonContact " + contactId);
        // Contacts matching the raw number; the result is used only when contactId is not
        // positive.
        ArrayList<NgnContact> matchingContacts = SmartChatEngine.getInstance().getContactService().findContacts(new NgnPhoneNumber(nonContactNumber));
        if (contactId > 0) {
            NgnContact currentContact = SmartChatEngine.getInstance().getContactService().getContact(contactId);
            if (currentContact != null) {
                currentContact.loadPhoto();
                displayName = currentContact.getDisplayName();
                if (SmartChatEngine.getInstance().getContactService().getContact(contactId) != null) {
                    numberList = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers();
                    if (numberList != null && numberList.size() > 1) {
                        for (int i = 0; i < numberList.size(); i++) {
                            if (numberList.get(i).getNumber().contains(nonContactNumber)) {
                                nonContactNumber = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers().get(i).getNumber();
                            } else if (nonContactNumber.contains(numberList.get(i).getNumber())) {
                                nonContactNumber = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers().get(i).getNumber();
                            }
                        }
                    } else if (contactId > 0) {
                        nonContactNumber = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers().get(0).getNumber();
                    }
                } else if (contactId > 0) {
                    nonContactNumber = SmartChatEngine.getInstance().getContactService().getContact(contactId).getPhoneNumbers().get(0).getNumber();
                }
                Log2.Logger2.info(TAG, "nonContactNumber :  " + nonContactNumber);
            } else {
                displayName = nonContactNumber;
            }
        } else {
            Log2.Logger2.info(TAG, "ContactId is less than 0");
            // When more than one contact shares the number, the first contact's name and photo are
            // used; a single match or none shows the number itself.
            if (matchingContacts != null && matchingContacts.size() > 1) {
                displayName = matchingContacts.iterator().next().getDisplayName();
                matchingContacts.iterator().next().loadPhoto();
                Log2.Logger2.info(TAG, "Fetching contactPhoto for Multi-Contact");
            } else {
                displayName = nonContactNumber;
            }
        }
        sendButton1.setOnClickListener(new SendButton1Listener(nonContactNumber, contactId));
        sendButton2.setOnClickListener(new SendButton2Listener(nonContactNumber, contactId));
        draftText = null;
        PhoneUtils phoneUtils = new PhoneUtils();
        // Prefixing "" turns a null nonContactNumber into the text "null" instead of throwing in
        // NgnPhoneNumber.
        String number = new NgnPhoneNumber("" + nonContactNumber).getNumber();
        Log2.Logger2.info(TAG, "number :  " + number);
        // A lettered display name over a number without letters gives the name as title and the
        // number as subtitle, and hides the add-contact option. Example: displayName "Ann", number
        // "5551234": title Ann, subtitle 5551234. Otherwise the title is displayName alone and the
        // option depends on the lookup below.
        if (!number.matches(alphaPattern) && displayName.matches(alphaPattern)) {
            if (displayName.matches(alphaPattern) && displayName.matches(alphaPattern)) {
                getSupportActionBar().setTitle(phoneUtils.replaceAllNumbers(displayName));
                getSupportActionBar().setSubtitle(phoneUtils.replaceAllNumbers(number));
            } else {
                getSupportActionBar().setTitle(phoneUtils.replaceAllNumbers(number));
            }
            showAddContactOption = false;
            invalidateOptionsMenu();
        } else {
            getSupportActionBar().setTitle(phoneUtils.replaceAllNumbers(displayName));
            List<Integer> contactIds = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(nonContactNumber));
            // Counts as a contact when contactId is positive or the lookup returned any list, even
            // an empty one; several matching contacts also hide the option.
            boolean isContactExists = ((contactId > 0 || null != contactIds));
            Log2.Logger2.debug(TAG, "isContactExists : " + isContactExists);
            if (contactIds != null && contactIds.size() > 1) {
                showAddContactOption = false;
                invalidateOptionsMenu();
            } else if (isContactExists) {
                showAddContactOption = false;
                invalidateOptionsMenu();
            } else {
                showAddContactOption = true;
                invalidateOptionsMenu();
            }
        }
        // The colour comes from the number alone, so the same number gets the same header and
        // status bar colour on every visit.
        headerColor = PhoneUtils.getIndexedValue(number);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(PhoneUtils.getIndexedValue(number)));
        UiUtils.setStatusBarTint(this, PhoneUtils.getIndexedValue(number));
        return true;
    }

    /*
    * Receiver for contact update. It will recieve action for contact update and accordingly update the contactID & display Name
    * It will also recieve the actions for changes in cellular service status, network service state and date/time changes.
    */
    protected final BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
        // Re-posts each broadcast to the main thread and drops it once isActivityFinished is set.
        // registerForEvents2 also subscribes actions with no branch here; those pass through every
        // test and do nothing.
        @Override
        public void onReceive(Context context, final Intent intent) {
            ConversationActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log2.Logger2.info(TAG, "mEventReceiver : onReceive Enter; isActivityFinished : " + isActivityFinished);

                    if (!isActivityFinished) {
                        String action = intent.getAction();
                        Log2.Logger2.debug(TAG, "mEventReceiver onReceive : action : " + action);
                        // A contact update marks the contact cache stale, updates contactId from
                        // the bundled number list, re-resolves the display info, and applies a
                        // separate display-name bundle the same way before rebuilding the header.
                        if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
                            ContactService.cacheUpdated = true;
                            Log2.Logger2.info(TAG, "ACTION_CONTACT_UPDATE");
                            Bundle contactUpdate = intent.getBundleExtra("contact_update");
                            if (contactUpdate != null) {
                                Log2.Logger2.info(TAG, "contactUpdate recieved so updating contact Id");
                                // updateContactId changes contactId only when one of the bundled
                                // numbers equals the current number, or sets it to -1 when the
                                // list is empty.
                                int updatedContactId = contactUpdate.getInt("contactId");
                                ArrayList<NgnPhoneNumber> numberList = contactUpdate.getParcelableArrayList("numberList");
                                updateContactId(numberList, updatedContactId);
                            }
                            updateDisplayInfoOnContactUpdate();
                            final Bundle displayNameUpdate = intent.getBundleExtra("display_name_update");
                            if (displayNameUpdate != null) {
                                Log2.Logger2.debug(TAG, "displayNameUpdate recieved so updating contact Id : " + displayNameUpdate);
                                int updatedContactId = displayNameUpdate.getInt("contactId");
                                ArrayList<NgnPhoneNumber> numberList = displayNameUpdate.getParcelableArrayList("numberList");
                                updateContactId(numberList, updatedContactId);
                                setViewForContactOrNonContact();
                            }

                            boolean contactPicktureUpdate = intent.getBooleanExtra("contact_picture", false);
                        } else if (action.equals("CELLULAR_SERVICE_STATUS")) {
                            boolean activated = intent.getBooleanExtra("isCellularServiceAvailable", false);
                            if (activated) {
                                viewUpdateHandler.sendMessage(viewUpdateHandler.obtainMessage(5));
                            } else {
                                viewUpdateHandler.sendMessage(viewUpdateHandler.obtainMessage(6));
                            }
                        } else if (action.equals("SmartChat:PhoneStateListener.network_service_state")) {
                            // networkButton follows isMmsEnabled: enabled only when an MMS server
                            // URL fits the current registration state.
                            boolean mmsEnabled = isMmsEnabled();

                            if (null != networkButton && mmsEnabled) {
                                networkButton.setEnabled(true);
                            } else if (null != networkButton) {
                                networkButton.setEnabled(false);
                            }
                        } else if (action.equals(Intent.ACTION_TIME_CHANGED)
                                || action.equals(Intent.ACTION_DATE_CHANGED)) {
                            Message refreshMsg = viewUpdateHandler.obtainMessage(4);
                            Bundle refreshData = new Bundle();
                            refreshData.putBoolean("needs_refresh", true);
                            refreshMsg.setData(refreshData);
                            viewUpdateHandler.sendMessage(refreshMsg);
                        }

                    } else {
                        Log2.Logger2.info(TAG, "mEventReceiver : out of loop :: isActivityFinished : " + isActivityFinished);
                    }
                }
            });
        }
    };

    /*
    * Receiver for SIP registration changes and invites.
    */
    protected final BroadcastReceiver sipReceiver = new BroadcastReceiver() {
        // Receives SIP registration and invite broadcasts and handles them on the main thread.
        // Registration success posts code 0; failure and unregistration both post code 1; both
        // codes refresh the hint and send buttons through updateMenuItemStatus.
        @Override
        public void onReceive(Context context, final Intent intent) {
            ConversationActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log2.Logger2.info(TAG, "mSipReceiver : onReceive Enter; isActivityFinished : " + isActivityFinished);

                    if (!isActivityFinished) {
                        String action = intent.getAction();
                        Log2.Logger2.debug(TAG, "mSipReceiver onReceive : action : " + action);
                        if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
                            // Events without the embedded arguments are logged and dropped.
                            NgnRegistrationEventArgs args = (NgnRegistrationEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                            if (args == null) {
                                Log2.Logger2.warn(TAG, "Invalid event args");
                                return;
                            }
                            Log2.Logger2.debug(TAG, "Inside onReceive event type = " + args.getEventType());
                            switch (args.getEventType()) {
                                case REGISTRATION_OK: {
                                    viewUpdateHandler.sendMessage(viewUpdateHandler.obtainMessage(0));
                                    break;
                                }
                                case REGISTRATION_NOK: {
                                    viewUpdateHandler.sendMessage(viewUpdateHandler.obtainMessage(1));
                                    break;
                                }
                                case UNREGISTRATION_OK: {
                                    viewUpdateHandler.sendMessage(viewUpdateHandler.obtainMessage(1));
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        } else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                            NgnInviteEventArgs args = (NgnInviteEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                            if (args == null) {
                                Log2.Logger2.warn(TAG, "Invalid event args");
                                return;
                            }
                            Log2.Logger2.debug(TAG, "Intent ACTION_INVITE_EVENT received for other session Id " + args.getSessionId() + " My SessionId" + sessionId);
                            // The first invite adopts its session id when none is set; invites for
                            // other sessions are ignored from then on. Each accepted invite only
                            // refreshes the send buttons.
                            if (sessionId != 0 && sessionId != args.getSessionId()) {
                                //Invite received for other session
                                return;
                            } else if (sessionId == 0) {
                                sessionId = args.getSessionId();
                            }

                            Log2.Logger2.debug(TAG, "mediaType : " + args.getMediaType() + "args.getEventType() : " + args.getEventType());

                            updateSendButton2();

                            switch (args.getEventType()) {
                                default: {
                                    break;
                                }
                            }
                        }

                    } else {
                        Log2.Logger2.info(TAG, "mSipReceiver : out of loop :: isActivityFinished : " + isActivityFinished);
                    }
                }
            });
        }
    };

    /*
    * viewUpdateHandler recieves messages from the broadcasts. It is the glue between these broadcasts and the UI
    * display.
    */
    final Handler viewUpdateHandler = new Handler() {
        // Main-thread handler that applies broadcast results to the screen. Codes: 0 registration
        // ok, 1 not registered, 5 and 6 cellular service on or off, 4 list refresh with bundle
        // extras, 3 hide the keyboard; any other code is ignored.
        @Override
        public void handleMessage(Message msg) {
            Log2.Logger2.debug(TAG, "myViewUpdateHandler handleMessage : " + msg.what);

            // Looked up on every message but used only by code 3, as the fallback window when
            // typeMessage is not shown.
            RelativeLayout editTextLayout = (RelativeLayout) findViewById(com.rbbn.wfc.R.id.editTextLayout);

            switch (msg.what) {
                case 0: {
                    updateMenuItemStatus(0);
                    setTransitionText2();
                }
                break;
                case 1: {
                    updateMenuItemStatus(1);
                    setTransitionText2();
                }
                break;
                case 5: {
                    updateSendButton2();
                }
                break;
                case 6: {
                    updateSendButton2();
                }
                break;
                case 4: {
                    // A forward in progress suppresses the refresh. Missing extras fall back to
                    // false flags, ids of -1 and a bulk change type.
                    if (!forwardSmsFlag) {
                        Log2.Logger2.info(TAG, "REFRESH_LIST called");
                        Bundle bundle = msg.getData();
                        boolean needsRefresh = bundle.getBoolean("needs_refresh");
                        boolean noRefresh = bundle.getBoolean("no_refresh");
                        int eventId = bundle.getInt("event_id", -1);
                        int eventType = bundle.getInt("event_type", -1);
                        int dbChangeType = bundle.getInt("db_change_type", DatabaseOperation.BULK.ordinal());
                        // Set before the task starts; ConversationRefreshTask clears it when it
                        // completes.
                        groupRefreshInProgress = true;
                        // Only the one-to-one refresh is started here; eventId, eventType and
                        // dbChangeType are passed to ConversationRefreshTask, whose constructor
                        // takes them as offset, limit and mode.
                        refreshAllConversationDetailView2(needsRefresh, noRefresh, eventId, eventType, dbChangeType);
                        Log2.Logger2.info(TAG, "REFRESH_LIST called==> isNeedsRefresh==>" + needsRefresh + " isNoRefresh =>" + noRefresh + " eventId=>" + eventId + " eventType=>" + eventType + " dbChangeType=>" + dbChangeType);
                    }
                }
                break;
                case 3: {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard from typeMessage when it is shown, otherwise from
                    // editTextLayout; if neither is shown nothing happens.
                    if (typeMessage.isShown()) {
                        imm.hideSoftInputFromWindow(typeMessage.getWindowToken(), 0);
                    } else if (editTextLayout.isShown()) {
                        imm.hideSoftInputFromWindow(editTextLayout.getWindowToken(), 0);
                    }
                }
                break;

            }
        }
    };

    /*
    * Remove the attachment and revert back to normal composer
    */
    protected void removeAttachment2() {
        // Clears hasAttachment before resetting the views, so updateSendButton2 and
        // setTransitionText2 inside resetAttachmentViews already see no attachment and switch to
        // the SMS hint and label. The caption is moved into the main field there before
        // attachmentInfo is dropped.
        Log2.Logger2.info(TAG, "Enter removeAttachment()");
        hasAttachment = false;
        resetAttachmentViews();

        attachmentInfo = null;
        conversationDirty = true;
        pendingText = null;
    }


    private void updateMenuItemStatus(int msg) {
        // Status 0 clears the activation flag and status 1 releases call resources; both then
        // reset the hint and the send buttons, and any other value does only those two steps.
        Log2.Logger2.debug(TAG, "updateMenuItemStatus: status " + msg);
        switch (msg) {
            case 0://MESSAGE_REGISTRATION_OK
                RegistrationRules.activationFlag = false;
                break;
            case 1://MESSAGE_REGISTRATION_NOK
                handleDeviceDeregistered();
                break;
        }

        setTextHintEllo2();

        updateSendButton2();
    }

    /*
    * Receivers for MMS events
    */

    protected final BroadcastReceiver mmsReceiver = new BroadcastReceiver() {
        // Handles MMS library broadcasts on the main thread. Send progress adds the sent MMS to
        // the list; errors show a toast for three known codes and then rewrite MMS rows in the
        // provider; a received or downloaded message belonging to the open conversation schedules
        // mark-as-read two seconds later. Saved and sent events are only logged.
        @Override
        public void onReceive(final Context bcontext, final Intent intent) {
            ConversationActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log2.Logger2.info(TAG, "mMMSUpdateReceiver : onReceive Enter; isActivityFinished : " + isActivityFinished);

                    if (!isActivityFinished) {
                        String action = intent.getAction();
                        Log2.Logger2.debug(TAG, "mMMSUpdateReceiver onReceive : action : " + action);
                        if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
                            String mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
                            Log2.Logger2.debug(TAG, "mMMSUpdateReceiver onReceive : mmsMsgId : " + mmsMsgId);
                            // Integer.parseInt throws on a missing or non-numeric id; only
                            // positive ids reach updateMmsConversation.
                            int msgId = Integer.parseInt(mmsMsgId);
                            if (msgId > 0) {
                                updateMmsConversation(msgId);
                            } else {
                                Log2.Logger2.debug(TAG, "Ignoring INTENT_MMS_SEND_PROGRESS as msgId is " + msgId);
                            }
                        } else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
                            String mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
                            if (!(mmsMsgId == null || mmsMsgId.isEmpty())) {
                                Log2.Logger2.debug(TAG, "MSG_SAVED mmsMsgId : " + mmsMsgId);
                            } else {
                                Log2.Logger2.debug(TAG, " MSG_SAVED mmsMsgId is null or empty");
                            }
                        } else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {
                            String mmsMsgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
                            if (!(mmsMsgId == null || mmsMsgId.isEmpty())) {

                                Log2.Logger2.debug(TAG, "INTENT_MMS_SENT mmsMsgId : " + mmsMsgId);
                            } else {
                                Log2.Logger2.debug(TAG, "INTENT_MMS_SENT mmsMsgId is null or empty");
                            }
                        }
                        else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
                            Log2.Logger2.debug(TAG, "MMS Error MMSLibWrapper.INTENT_MMS_ERROR");
                            // Each of the three error codes has its own toast; any other code
                            // shows none but still reaches the provider update below.
                            if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 5310) {
                                Toast.makeText(AppContext.getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.toast_mms_expired_will_be_deleted), Toast.LENGTH_LONG).show();
                            } else if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 1520) {
                                Log2.Logger2.debug(TAG, "Here in MMSC_NOT_REACHABLE uri = " + intent.getStringExtra("com.ixvolia.mms.MSG_URI"));
                                Toast.makeText(AppContext.getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.toast_mmsc_not_reachable), Toast.LENGTH_LONG).show();
                            } else if (intent.getIntExtra("com.ixvolia.mmslib.ERROR_CODE", 0) == 5510) {
                                Toast.makeText(AppContext.getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.mms_download_err_text), Toast.LENGTH_LONG).show();
                            }
                            // Whatever the error code, every MMS row whose m_type is 8 gets m_type
                            // 7 in the system MMS provider, and the number of changed rows is
                            // logged.
                            ContentValues values = new ContentValues();
                            values.put("m_type", Integer.valueOf(7));
                            Log2.Logger2.debug(TAG, "MMS Error MMSLibWrapper.INTENT_MMS_ERROR conversationDetailItem.status updating result=>" + AppContext.getContext().getContentResolver().update(Uri.parse("content://mms/"), values, "m_type = ? ", new String[]{"8"}));
                        } else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED") || action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
                            String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
                            Log2.Logger2.info(TAG, "msgUri : " + msgUri);
                            if (msgUri != null) {
                                // The row id is the numeric last segment of the message URI.
                                long id = ContentUris.parseId(Uri.parse(msgUri));
                                String selfNumber = AppContext.selfNumber;
                                // When the app context holds no own number, UiUtils supplies it
                                // before the message's addresses are read.
                                if (null == selfNumber) {
                                    selfNumber = UiUtils.getSelfNumber();
                                }
                                Log2.Logger2.info(TAG, "selfNumber : " + selfNumber);
                                LinkedHashSet<NgnPhoneNumber> memberList = MessagingUtil.getMmsAddresses((int) id, bcontext, 2, selfNumber);
                                boolean isNumberFromActiveCdv = false;
                                // One address is checked as the sender number; several are joined
                                // into a group name with UiUtils.createGroupNameFromMemberList
                                // before the same check.
                                if (memberList.size() == 1) {
                                    NgnPhoneNumber number = memberList.iterator().next();
                                    String senderNumber = number.getNumber();
                                    isNumberFromActiveCdv = PhoneUtils.isNumberFromActiveCdv(senderNumber);
                                } else {
                                    isNumberFromActiveCdv = PhoneUtils.isNumberFromActiveCdv(UiUtils.createGroupNameFromMemberList(memberList));
                                }

                                Log2.Logger2.info(TAG, "isNumberFromActiveCdv : " + isNumberFromActiveCdv);

                                if (isNumberFromActiveCdv) {
                                    // Mark-as-read runs 2000 ms later on the MarkReadHandler's
                                    // looper; code 10 is not inspected by that handler.
                                    handler.sendEmptyMessageDelayed(10, 2000);
                                }
                            }
                        } else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
                            // nothing is done on download progress
                        }
                    } else {
                        Log2.Logger2.info(TAG, "mMMSUpdateReceiver : out of loop :: isActivityFinished : " + isActivityFinished);
                    }
                }
            });
        }
    };

    private void updateMmsConversation(int msgId) {
        // Adds one outgoing MMS row only after a send from this screen set mmsFlag. The flag is
        // cleared before the lookup, so later progress broadcasts add nothing; the row takes id,
        // time, body, address, content URI and status from the MMS event, and nothing is added if
        // the event cannot be found.
        Log2.Logger2.debug(TAG, "mMMSFlag==>" + mmsFlag);

        if (mmsFlag) {
            mmsFlag = false;
            Log2.Logger2.info(TAG, "updateConversationDetailList : msgId : " + msgId + " mConversationDetailAdapter.getCount() : " + conversationAdapter.getCount());
            NgnEventMms mms = SmartChatEngine.getInstance().getMessagingService().getMmsEvent(AppContext.getContext(), msgId);

            if (mms != null) {
                ConversationDetail conversationDetItem = new ConversationDetail();
                conversationDetItem.nativeEventId = msgId;
                conversationDetItem.timestamp = mms.timestamp;
                conversationDetItem.direction = 1;
                conversationDetItem.eventType = 3;
                conversationDetItem.messageType = 3;
                conversationDetItem.body = mms.bodyText;
                conversationDetItem.eventStatus = 3;
                conversationDetItem.number = mms.address;
                int simslot = mms.simSlot;
                conversationDetItem.mmsContent = mms.contentUri;
                conversationDetItem.pduId = msgId;
                conversationDetItem.mmsStatus = mms.status;
                conversationAdapter.add(conversationDetItem);
                conversationAdapter.notifyDataSetChanged();
            }
        }
    }
    /*
    * Receiver for UI changes events
    */

    protected final BroadcastReceiver messageUpdateReceiver = new BroadcastReceiver() {
        // For a receiver registered with a Context, onReceive runs on the main thread by default.
        // A finished MMS (sent, error or downloaded) hands control back to RegistrationRules; any
        // messaging-event broadcast marks the list dirty and posts a refresh.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.Logger2.info(TAG, "mMessageUpdateReceiver : onReceive Enter; isActivityFinished : " + isActivityFinished);
            if (!isActivityFinished) {
                String action = intent.getAction();
                Log2.Logger2.debug(TAG, "mMessageUpdateReceiver onReceive : action : " + action);
                String status = intent.getStringExtra("message_status");
                String type = intent.getStringExtra("MMS");
                Log2.Logger2.info(TAG, "messageStatus : " + status);
                Log2.Logger2.info(TAG, "messageType : " + type);
                // Senders must include both the MMS and message_status extras, since both strings
                // are dereferenced here.
                if (type.equalsIgnoreCase("MMS")
                        && (status.equals("sent") || status.equals("error") || status.equals("downloaded"))) {
                    Log2.Logger2.debug(TAG, "Start registration as MMS sent successfully");
                    RegistrationRules.handleMmsProcessingEnded();
                }

                if (action.equals(IntentActions.messagingEventUpdateAction)) {
                    if (conversationAdapter != null) {
                        conversationDirty = true;
                        Message refreshMsg = viewUpdateHandler.obtainMessage(4);
                        Bundle bundle = new Bundle();
                        bundle.putString("message_status", status);
                        bundle.putBoolean("needs_refresh", true);
                        refreshMsg.setData(bundle);
                        // Before KitKat both mark-as-read and the refresh wait 2000 ms; from
                        // KitKat on the refresh is posted at once and nothing is marked read here.
                        if (!PhoneUtils.isKitKatOrHigher()) {
                            handler.sendEmptyMessageDelayed(10, 2000);
                            viewUpdateHandler.sendMessageDelayed(refreshMsg, 2000);
                        } else {
                            viewUpdateHandler.sendMessageDelayed(refreshMsg, 0);
                        }
                    }
                }
            } else {
                Log2.Logger2.warn(TAG, "Activity does not exists to handle the intent");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings page retries the camera capture (case 0) if the camera
        // permission is now granted; every other request code goes straight to the superclass.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (PhoneUtils.isCameraPermGranted()) {
                handleShareNewOnButtonClick(0);
            } else {
                Log2.Logger2.info(TAG, "Permission not granted");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A refresh still queued or running is cancelled. forceRefresh is set first; while it
        // stays set, doInBackground of every refresh task returns null at once.
        if (conversationRefreshTask != null && (conversationRefreshTask.getStatus() == AsyncTask.Status.RUNNING || conversationRefreshTask.getStatus() == AsyncTask.Status.PENDING)) {
            ConversationListActivity.forceRefresh = true;
            conversationRefreshTask.cancel(true);
            Log2.Logger2.info(TAG, "mRefreshCDVTask cancelled");
        } else {
            Log2.Logger2.info(TAG, "mRefreshCDVTask not cancelled");
        }
        // Notifications are cleared both here and in onStop.
        UiUtils.clearNotifications(SmartChatApplication.getContext());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // threadId is shared by the thread screens: one opened on top set its own, so coming back
        // this screen takes its thread again.
        threadId = getIntent().getIntExtra("thread_id", threadId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target that onSaveInstanceState stored.
        if (null != savedInstanceState) {
            cameraImageUri = (Uri) savedInstanceState.getParcelable("cameraPictureUri");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera URI is saved here, and only when one is set.
        if (null != cameraImageUri) {
            Log2.Logger2.debug(TAG, "mCameraImageUri != null");
            outState.putParcelable("cameraPictureUri", cameraImageUri);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UiUtils.clearNotifications(SmartChatApplication.getContext());
    }

    protected void registerForEvents2() {
        // Registers contactUpdateReceiver for contact, cellular, network-state and clock actions.
        // Like the other register methods it must be matched by an unregisterReceiver call before
        // the activity is destroyed.
        Log2.Logger2.info(TAG, "registerForEvents()");
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        filter.addAction("ACTION_IP_DISCONNECT_EVENT");
        filter.addAction("CELLULAR_SERVICE_STATUS");
        filter.addAction("DATA_CONNECTION_STATUS");
        filter.addAction("com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING");
        filter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
        filter.addAction("SmartChat:PhoneStateListener.network_service_state");
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);

        this.registerReceiver(contactUpdateReceiver, filter);
    }

    protected void registerForSipEvents2() {
        // Registers sipReceiver for registration changes and invite events.
        Log2.Logger2.info(TAG, "registerForSipEvents()");

        IntentFilter filter = new IntentFilter();
        filter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);

        this.registerReceiver(sipReceiver, filter);
    }

    protected void registerMmsReceiver() {
        // Registers mmsReceiver for the seven MMS library actions it inspects.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvolia.mmslib.MMS_SEND_PROGRESS");
        filter.addAction("com.ixvolia.mmslib.MMS_SAVED");
        filter.addAction("com.ixvolia.mmslib.MMS_SENT");
        filter.addAction("com.ixvolia.mmslib.MMS_ERROR");
        filter.addAction("com.ixvolia.mmslib.MMS_RECEIVED");
        filter.addAction("com.ixvolia.mmslib.MMS_DOWNLOADED");
        filter.addAction("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS");

        this.registerReceiver(mmsReceiver, filter);
    }

    protected void registerMessageUpdateReceiver2() {
        // Registers messageUpdateReceiver for the messaging-event update action.
        Log2.Logger2.info(TAG, "registerMessageUpdateReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.messagingEventUpdateAction);
        this.registerReceiver(messageUpdateReceiver, filter);
    }

    /*
    * Resets attachment views
    */

    protected void resetAttachmentViews() {
        // Hides the attachment frame, moves any caption into the main field on a new line, hides
        // the caption field, and makes typeMessage the counted field again with the cursor at the
        // end. Example: main "Hi" and caption "see pic" become main "Hi\nsee pic".
        if (null != composerFrame) {
            composerFrame.setVisibility(View.GONE);
        }

        if (null != attachmentText) {
            if (attachmentText.getText() != null && !attachmentText.getText().toString().isEmpty()) {
                Log2.Logger2.debug(TAG, "textMessageAttachment.getText().toString() : " + attachmentText.getText().toString());
                Log2.Logger2.debug(TAG, "typeMessage.getText().toString() : " + typeMessage.getText().toString());
                String str = attachmentText.getText().toString();

                if (0 < typeMessage.getText().length()) {
                    typeMessage.append("\n");
                }
                typeMessage.append(str);

                attachmentText.setText("");
            }
            attachmentText.setVisibility(View.GONE);
        }
        if (null != typeMessage) {
            setBodyEditText(typeMessage);
            typeMessage.setVisibility(View.VISIBLE);
            // setText replaces the Editable, so the text is fetched again below before the cursor
            // is placed at its end.
            typeMessage.setText("" + typeMessage.getText());
            int position = typeMessage.length();
            Editable etext = typeMessage.getText();
            // Focus and keyboard are requested again only if the keyboard was already up.
            if (softKeyboardVisible) {
                updateViewFocus(typeMessage, true);
            }
            Selection.setSelection(etext, position);
        }

        updateSendButton2();
    }

    protected void refreshDisplayName() {
        // Header refresh that does not resolve the contact: the title is the number, or the
        // contact id as text when there is no number; the subtitle, add-contact flag and colour
        // follow the same rules as setViewForContactOrNonContact.
        Log2.Logger2.info(TAG, "refreshDisplayName");
        String number;

        if (nonContactNumber != null) {
            NgnPhoneNumber phn = new NgnPhoneNumber("" + nonContactNumber);
            number = phn.getNumber();
        } else {
            // Without a number, the contact id is wrapped in a phone-number object and its text is
            // used to choose the colour.
            NgnPhoneNumber phn = new NgnPhoneNumber("" + contactId);
            number = phn.getNumber();
        }

        PhoneUtils phoneUtils = new PhoneUtils();
        if (nonContactNumber != null) {
            getSupportActionBar().setTitle(phoneUtils.replaceAllNumbers(nonContactNumber));
        } else {
            getSupportActionBar().setTitle("" + contactId);
        }

        // displayName must already be set, because it is matched against alphaPattern here.
        if (!number.matches(alphaPattern) && displayName.matches(alphaPattern)) {
            getSupportActionBar().setSubtitle(phoneUtils.replaceAllNumbers(number));
            showAddContactOption = false;
            invalidateOptionsMenu();
        } else {
            List<Integer> contactIds = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(nonContactNumber));
            boolean isContactExists = ((contactId > 0 || null != contactIds));
            Log2.Logger2.debug(TAG, "isContactExists : " + isContactExists);
            if (contactIds != null && contactIds.size() > 1) {
                showAddContactOption = false;
                invalidateOptionsMenu();
            } else if (isContactExists) {
                showAddContactOption = false;
                invalidateOptionsMenu();
            } else {
                showAddContactOption = true;
                invalidateOptionsMenu();
            }
        }

        headerColor = PhoneUtils.getIndexedValue(number);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(PhoneUtils.getIndexedValue(number)));
        UiUtils.setStatusBarTint(this, PhoneUtils.getIndexedValue(number));
    }


    /**
     * Rebuilds the one-to-one list on a worker thread and reloads conversationAdapter when done.
     * The constructor's offset, limit and mode go to formConversationDetailList. A null or empty
     * result, which is also what a set forceRefresh produces, finishes the activity.
     */
    protected class ConversationRefreshTask extends AsyncTask<Void, Void, ArrayList<ConversationDetail>> {
        private boolean isNeedsRefreshCdv;
        private boolean isNoRefreshCdv;
        private int offset, limit;
        private int mode;

        ConversationRefreshTask(boolean isNeedsRefresh, boolean isNoRefresh, int offset, int limit, int mode) {
            this.isNeedsRefreshCdv = isNeedsRefresh;
            this.isNoRefreshCdv = isNoRefresh;
            this.offset = offset;
            this.limit = limit;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ConversationDetail> doInBackground(Void... params) {
            Log2.Logger2.debug(TAG, "mRefreshCDVTask doInBackground ConversationLists.sTaskIsCancled : " + ConversationListActivity.forceRefresh);
            if (!ConversationListActivity.forceRefresh) {
                NgnPhoneNumber phone = new NgnPhoneNumber(nonContactNumber);
                return formConversationDetailList(phone, offset, limit, mode);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<ConversationDetail> result) {
            super.onPostExecute(result);
            // onPostExecute already runs on the main thread, so runOnUiThread runs the block
            // immediately.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Cleared on every completion, empty or not.
                    groupRefreshInProgress = false;
                    if (null != result && result.size() > 0) {
                        int index;
                        Log2.Logger2.debug(TAG, "onPostExecute result.size() : " + result.size());
                        // The adapter is refilled from the result, which is the shared cache list
                        // itself.
                        conversationAdapter.clear();
                        conversationAdapter.addAll(result);
                        listView = (ListView) findViewById(com.rbbn.wfc.R.id.conversation_list);
                        scrollPosition = listView.getFirstVisiblePosition();
                        int index1 = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop();

                        final View footerView = getLayoutInflater().inflate(com.rbbn.wfc.R.layout.list_footer, null);
                        Log2.Logger2.debug(TAG, "listView.getFooterViewsCount() : " + listView.getFooterViewsCount());

                        // A footer is added only when the list has none, so it is attached once
                        // and before setAdapter.
                        if (null != listView && 0 >= listView.getFooterViewsCount()) {
                            listView.addFooterView(footerView);
                        }

                        if (listView != null) {
                            listView.setAdapter(conversationAdapter);
                        }

                        // A pending rowId target takes priority: scrollToPosition moves there
                        // after 100 ms.
                        if (null != conversationAdapter) {
                            if (scrollRowPosition > -1) {
                                scrollToPosition(100, scrollRowPosition);
                                Log2.Logger2.verbose(TAG, "xxx1 setting scroll to " + scrollRowPosition + " adapterCount = " + conversationAdapter.getCount());
                            } else {

                                Log2.Logger2.debug(TAG, "isNeedsRefresh() " + isNeedsRefreshCdv + " isNoRefresh : " + isNoRefreshCdv);

                                if (conversationAdapter.getCount() > 0) {
                                    if (isNeedsRefreshCdv) {
                                        Log2.Logger2.info(TAG, "setSelection # 1 @ " + conversationAdapter.getCount());
                                    } else if (isNoRefreshCdv) {
                                        index = index1;
                                        Log2.Logger2.info(TAG, "index " + index + " top : " + top);
                                    } else {
                                        Log2.Logger2.info(TAG, "Scroll To Top Position Hit");
                                    }
                                }
                            }
                        }
                        // Selections survive the reload by matching nativeEventId: the fresh cache
                        // rows that match replace the old objects in the selected set and are
                        // marked checked. If the counts differ, select-all is cleared and its
                        // dialog dismissed. Example: 3 of 10 rows selected: allSelected becomes
                        // false and the 3 matching cache rows become the new selection.
                        if (conversationAdapter.getSelectedItems().size() > 0) {
                            if (conversationDetailCache.size() != conversationAdapter.getSelectedItems().size()) {
                                conversationAdapter.allSelected = false;
                                if (null != selectAllCheckBox) {
                                    selectAllCheckBox.setChecked(false);
                                    if (selectionDialog != null) {
                                        selectionDialog.dismiss();
                                        selectionDialog = null;
                                    }
                                }
                            }
                            HashSet<ConversationDetail> selection = new HashSet<ConversationDetail>();
                            //taking ref of items in cache to find selected items out of cache

                            for (ConversationDetail cacheItem : conversationDetailCache) {
                                HashSet<ConversationDetail> selectedItems = conversationAdapter.getSelectedItems();
                                if (selectedItems != null && selectedItems.size() > 0) {
                                    for (ConversationDetail item : selectedItems) {
                                        if (item.nativeEventId == cacheItem.nativeEventId) {
                                            selection.add(cacheItem);
                                            cacheItem.checked = true;
                                        }
                                    }
                                }
                            }

                            conversationAdapter.clearSelectedItems();
                            conversationAdapter.addSelectedItems(selection);
                        }
                        conversationAdapter.notifyDataSetChanged();
                        if (conversationAdapter.getCount() != 0) {
                            if (pendingScroll)
                                conversationAdapter.selectable = false;
                        }
                        // The final position is the first visible row unless scrollToEnd is set,
                        // then the last row; scrollToEnd is then set to true for every later load.
                        if (scrollToEnd)
                        {
                            index = conversationAdapter.getCount() - 1;
                            scrollPosition = index;
                        }
                        scrollToEnd = true;
                        listView.setSelection(scrollPosition);

                    } else {
                        Log2.Logger2.info(TAG, "Empty Thread. Finishing activity and returning from here");
                        // An empty or null result closes the screen.
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Group counterpart of ConversationRefreshTask: builds the list with
     * formGroupConversationDetailList on a worker thread and reloads groupAdapter in
     * onPostExecute, which already runs on the main thread. Only the two refresh flags are stored.
     * An empty or null result shows a toast and finishes the activity.
     */
    protected class GroupRefreshTask extends AsyncTask<Void, Void, ArrayList<ConversationDetail>> {
        private boolean isNeedsRefresh;
        private boolean isNoRefresh;

        GroupRefreshTask(boolean isNeedsRefresh, boolean isNoRefresh, int eventId, int eventType, int dbChangeType) {
            this.isNeedsRefresh = isNeedsRefresh;
            this.isNoRefresh = isNoRefresh;
        }

        @Override
        protected ArrayList<ConversationDetail> doInBackground(Void... params) {
            Log2.Logger2.debug(TAG, "RefreshGCDVTask doInBackground ConversationLists.sTaskIsCancled : " + ConversationListActivity.forceRefresh);
            if (!ConversationListActivity.forceRefresh) {
                return formGroupConversationDetailList();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<ConversationDetail> result) {
            super.onPostExecute(result);

            groupRefreshInProgress = false;

            if (null != result && result.size() > 0) {
                int index;
                Log2.Logger2.debug(TAG, "onPostExecute result.size() : " + result.size());
                groupAdapter.clear();
                groupAdapter.addAll(result);
                // The group layout must contain group_conversation_list; the footer and scroll
                // handling match the one-to-one task.
                listView = (ListView) findViewById(com.rbbn.wfc.R.id.group_conversation_list);
                scrollPosition = listView.getFirstVisiblePosition();
                int index1 = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                final View footerView = getLayoutInflater().inflate(com.rbbn.wfc.R.layout.list_footer, null);
                Log2.Logger2.debug(TAG, "listView.getFooterViewsCount() : " + listView.getFooterViewsCount());

                if (null != listView && 0 >= listView.getFooterViewsCount()) {
                    listView.addFooterView(footerView);
                }

                if (listView != null) {
                    listView.setAdapter(groupAdapter);
                }

                if (null != groupAdapter) {
                    if (scrollRowPosition > -1) {
                        scrollToPosition(100, scrollRowPosition);
                        Log2.Logger2.verbose(TAG, "xxx4 setting scroll to " + scrollRowPosition + " adapterCount = " + groupAdapter.getCount());
                    } else {

                        Log2.Logger2.debug(TAG, "isNeedsRefresh() " + isNeedsRefresh + " isNoRefresh : " + isNoRefresh);

                        if (groupAdapter.getCount() > 0) {
                            if (isNeedsRefresh) {
                                Log2.Logger2.info(TAG, "setSelection # 1 @ " + groupAdapter.getCount());
                            } else if (isNoRefresh) {
                                index = index1;
                                Log2.Logger2.info(TAG, "index " + index + " top : " + top);
                            } else {
                                Log2.Logger2.info(TAG, "Scroll To Top Position Hit");
                            }
                        }
                    }
                }
                // Same selection carry-over as the one-to-one task, using the selected field and
                // the group adapter's selectAll flag, then clearSelection and restoreSelection.
                if (groupAdapter.getSelectedItems().size() > 0) {
                    if (conversationDetailCache.size() != groupAdapter.getSelectedItems().size()) {
                        groupAdapter.selectAll = false;
                        CheckBox box = selectAllCheckBox;
                        if (null != box) {
                            box.setChecked(false);
                            if (selectionDialog != null) {
                                selectionDialog.dismiss();
                                selectionDialog = null;
                            }
                        }
                    }
                    HashSet<ConversationDetail> selection = new HashSet<ConversationDetail>();
                    //taking ref of items in cache to find selected items out of cache

                    for (ConversationDetail cacheItem : conversationDetailCache) {
                        HashSet<ConversationDetail> selectedItems = groupAdapter.getSelectedItems();
                        if (selectedItems != null && selectedItems.size() > 0) {
                            for (ConversationDetail item : selectedItems) {
                                if (item.nativeEventId == cacheItem.nativeEventId) {
                                    selection.add(cacheItem);
                                    cacheItem.selected = true;
                                }
                            }
                        }
                    }

                    groupAdapter.clearSelection();
                    groupAdapter.restoreSelection(selection);
                }
                groupAdapter.notifyDataSetChanged();
                if (groupAdapter.getCount() != 0) {
                    // Turns off needsRefresh, so refreshGroupConversationDetailView2 skips until
                    // something turns it on again.
                    if (pendingScroll)
                        groupAdapter.needsRefresh = false;
                }
                if (scrollToEnd) {

                    index = groupAdapter.getCount() - 1;
                    scrollPosition = index;
                }
                scrollToEnd = true;
                listView.setSelection(scrollPosition);

            } else {
                Toast.makeText(ConversationActivity.this, R.string.no_group, Toast.LENGTH_SHORT).show();
                Log2.Logger2.info(TAG, "Empty Thread. Finishing activity and returning from here");
                finish();
            }
        }
    }

    protected Uri createUriFromPhotoIntent(Intent data) {
        // Writes the bitmap from the camera result's data extra as a JPEG at quality 90 to a new
        // temp file in the cache directory and returns its file URI. Returns null if the file
        // cannot be created or written; the stream is closed in every case.
        Log2.Logger2.debug(TAG, "createUriFromPhotoIntent");
        Uri uri = null;
        FileOutputStream fos = null;
        try {
            // The data extra of ACTION_IMAGE_CAPTURE holds only a small preview bitmap; the full
            // image goes to EXTRA_OUTPUT when handleShareNewOnButtonClick supplied one.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            Log2.Logger2.debug(TAG, "bitmap : " + bitmap);

            File file = File.createTempFile("Photo-", ".jpg", SmartChatApplication.getContext().getCacheDir());
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            uri = Uri.fromFile(file);

            Log2.Logger2.debug(TAG, "uri : " + uri);
        } catch (IOException e) {
            Log2.Logger2.error(TAG, "Error creating temp file");
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log2.Logger2.error(TAG, "Error closing temp file");
                }
            }
        }

        return uri;
    }

    /**
     * Enable or disable the second send button when it is visible
     *
     * @param enabled
     */
    protected synchronized void setSendButtonEnabled(boolean enabled) {
        // A hidden second button keeps its state; only a visible one follows the enabled flag.
        if (sendButton2.getVisibility() == View.VISIBLE) {
            sendButton2.setEnabled(enabled);
        }
    }

    /**
     * Show alert if device is on Roaming before sending the message
     *
     * @param nonContactNumber
     * @param threadId
     * @param simSlot
     */
    private void sendWithRoamingCheck(final String nonContactNumber, final int threadId, final int simSlot) {
        // When registered over SIP the message is sent at once. Otherwise, if the carrier enables
        // the roaming warning, a non-cancelable dialog asks first: Send continues to sendMessage2,
        // Cancel drops the send and leaves the composer as it is. With no warning configured it
        // sends directly.
        AccountInfo accountInfo = SmartChatEngine.getInstance().getSipService();
        if (null != accountInfo && SipService.registered) {
            sendMessage2(nonContactNumber, threadId, simSlot);
        } else if (CarrierCustomizeUiHelper.roamingWarningEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.roaming_charges)
                    .setMessage(R.string.roaming_charges_sms_warning)
                    .setCancelable(false);

            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log2.Logger2.debug(TAG, "user agreed to send SMS on advise on charge alert box");
                    sendMessage2(nonContactNumber, threadId, simSlot);
                }
            });

            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log2.Logger2.debug(TAG, "user chose not to send SMS on advise on charge alert box");
                }
            });

            builder.show();
        } else {
            sendMessage2(nonContactNumber, threadId, simSlot);
        }
    }


    protected String stripNonDialChars(String phoneNumber) {
        String strippedPhn = null;
        // Keeps only digits and plus signs. Example: "(555) 123-4567" becomes "5551234567" and "+1
        // 555 123" becomes "+1555123".
        strippedPhn = phoneNumber.replaceAll("[^0-9+]", "");
        return strippedPhn;
    }


    private void updateContactId(ArrayList<NgnPhoneNumber> updateList, int updatedContactId) {
        // Adopts updatedContactId only when a bundled number equals the current number after
        // NgnPhoneNumber normalisation and the id is positive; the first match ends the loop. A
        // null or empty list marks the number as a non-contact with -1, and no match leaves
        // contactId unchanged.
        Log2.Logger2.info(TAG, "updatedContactId : " + updatedContactId + " oldContactId : " + contactId);
        if (null != updateList && updateList.size() > 0) {
            for (NgnPhoneNumber number : updateList) {
                NgnPhoneNumber number1 = new NgnPhoneNumber(nonContactNumber);
                String currentNumber = number1.getNumber();
                String numberUpdate = number.getNumber();
                Log2.Logger2.debug(TAG, "number from updateList : " + numberUpdate + " current number: " + currentNumber);
                if (numberUpdate.equals(currentNumber)) {
                    if (updatedContactId > 0) {
                        contactId = updatedContactId;
                        break;
                    }
                }
            }
        } else {
            contactId = -1;
        }
        Log2.Logger2.info(TAG, "Contact updated contactId: " + contactId);
    }

    protected void makeCall(final String nonContactNumber, int simSlot) {
        // Chooses how to place a call. Emergency numbers, and * or # codes when Wi-Fi calling is
        // off, open the system dialer; a cellular call already in progress forces cellular; SIP
        // registration with Wi-Fi calling gives a Wi-Fi call; MMTEL without SIP shows a line
        // chooser; anything else is a cellular call. Dual-SIM devices route cellular calls through
        // DeviceManager with the given slot.
        Log2.Logger2.info(TAG, "Enter  makeCall num : " + nonContactNumber + " simSlot : " + simSlot);

        boolean isWiFiCallingFeatureEnabled = false;
        // Wi-Fi calling counts only when the feature is on and MMTEL is registered.
        if (FeaturesUtil.isWiFiCallingEnabled(getApplicationContext()) && RegistrationRules.FeatureTags.mmtelRegistered) {
            isWiFiCallingFeatureEnabled = true;
        }

        boolean isFeatureCode = (nonContactNumber.contains("*") || nonContactNumber.contains("#")) ? true : false;
        Log2.Logger2.info(TAG, "makeCall featureCodeDialed : " + isFeatureCode);
        /*
         * Emergency number is to be dialed by Cellular/GSM App
         */
        CarrierRules carrierRules = AppLibBridge.getAppLib();
        // The emergency test applies only when AppLibBridge returns an app library. Example: "*72"
        // with Wi-Fi calling off opens the dialer rather than calling.
        if ((null != carrierRules && PhoneNumberUtils.isEmergencyNumber(nonContactNumber))
                || (false == isWiFiCallingFeatureEnabled && isFeatureCode)) {
            Log2.Logger2.info(TAG, "EmergencyNumber : Place over Cellular");
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + nonContactNumber));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(i);

        } else if (CallController.isCallInProgress) {
            Log2.Logger2.debug(TAG, "Call established via Cellular if a cellular call is already in progress (irrespective of registered or not");
            if (!PhoneUtils.isDualSim()) {
                initiateCall(nonContactNumber);
            } else {
                DeviceManager dualSimManger = DeviceManager.getInstance(ConversationActivity.this);
                dualSimManger.sendMessage(ConversationActivity.this, nonContactNumber, simSlot);
                PhoneUtils.startCallRouteExpiryTimer(ConversationActivity.this);
            }

        } else if (true == isWiFiCallingFeatureEnabled
                && SipService.registered) {
            Log2.Logger2.info(TAG, "makeCall : Wi-Fi Calling");
            initiateVoiceChat(nonContactNumber, 2);

        } else if (true == isWiFiCallingFeatureEnabled
                && RegistrationRules.FeatureTags.mmtelRegistered) {

            String[] entries = {AppContext.getContext().getResources().getString(R.string.mobile_line, GeolocationUtils.getCarrierName())};
            Bitmap[] icons = new Bitmap[]{BitmapFactory.decodeResource(ConversationActivity.this.getResources(), com.rbbn.wfc.R.drawable.home),
                    BitmapFactory.decodeResource(ConversationActivity.this.getResources(), com.rbbn.wfc.R.drawable.phone)};

            // Kept in a static field so the item listener can dismiss it after a choice.
            simChooserDialog = (AlertDialog) DialogFactory.createListDialog(ConversationActivity.this, new IconMenuAdapter(ConversationActivity.this, entries, icons),

                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
                                            // Position 0 is the mobile line and position 1 Wi-Fi;
                                            // the dialog is dismissed after either.
                                            if (pos == 0) {
                                                Log2.Logger2.info(TAG, "makeCall : Mobile Line Calling with Disambigous");
                                                if (!PhoneUtils.isDualSim()) {
                                                    initiateCall(nonContactNumber);
                                                } else {
                                                    DeviceManager.getInstance(ConversationActivity.this).sendMessage(ConversationActivity.this, nonContactNumber, simSlot);
                                                    PhoneUtils.startCallRouteExpiryTimer(ConversationActivity.this);
                                                }
                                                simChooserDialog.dismiss();
                                            }
                                            if (pos == 1) {
                                                Log2.Logger2.info(TAG, "makeCall : Wi-Fi Line Calling with Disambigous");
                                                initiateVoiceChat(nonContactNumber, 2);
                                                simChooserDialog.dismiss();
                                            }
                                        }
                                    },
                            getResources().getString(R.string.home_line_header)
                            );

            simChooserDialog.show();

        } else {
            Log2.Logger2.info(TAG, "makeCall : Cellular Call");
            if (!PhoneUtils.isDualSim()) {
                initiateCall(nonContactNumber);
            } else {
                DeviceManager dualSimManger = DeviceManager.getInstance(ConversationActivity.this);
                dualSimManger.sendMessage(ConversationActivity.this, nonContactNumber, simSlot);
                PhoneUtils.startCallRouteExpiryTimer(ConversationActivity.this);
            }
        }
    }

    protected void sendMmsAsDefaultApp(String nonContactNumber) {
        // Sends an image MMS through MmsManager. The body is the caption when there is an
        // attachment, else the main text. The bitmap is the model's thumbnail when attachmentInfo
        // has no file name (camera case), otherwise it is decoded from the named file;
        // attachmentInfo must be set before calling.
        Log2.Logger2.debug(TAG, "sendMMSAsDefaultApp");
        String message = (!hasAttachment) ? typeMessage.getText().toString() : attachmentText.getText()
                .toString();

        Bitmap image;
        //Cases: 1. Image set after pressing Camera(Bitmap) 2. Image set after pressing Attachment button(URI)
        if (attachmentInfo.name == null) {
            Log2.Logger2.debug(TAG, "mAttachmentInfo.mAttachmentImagePath is null: ");
            //Case 1
            image = attachmentInfo.model.getThumbnail();
        }
        else {
            Log2.Logger2.debug(TAG, "mAttachmentInfo.mAttachmentImagePath : " + attachmentInfo.name);
            //Case 2
            image = UiUtils.getBitmapFromFile(SmartChatApplication.getContext(), attachmentInfo.name);
        }

        Log2.Logger2.debug(TAG, "image : " + image);
        MmsManager mmsManager = MmsManager.getInstance();
        Log2.Logger2.info(TAG, "sendMMSAsDefaultApp : this : " + ConversationActivity.this);
        mmsManager.sendMms(ConversationActivity.this, image, nonContactNumber, null, message, CellularSignalListener.serviceAvailable);
    }


    protected AttachmentInfo createOrReplaceAttachment(IAttachmentModel attachmentModel) {
        // Sets hasAttachment and fills one shared AttachmentInfo from the model. The name is
        // cleared, so sendMmsAsDefaultApp uses the model's thumbnail unless a name is set
        // afterwards.
        Log2.Logger2.info(TAG, "Enter createOrReplaceAttachment ");
        hasAttachment = true;
        if (attachmentInfo == null) {
            attachmentInfo = new AttachmentInfo();
        }

        attachmentInfo.contentType = attachmentModel.getContentType();
        attachmentInfo.model = attachmentModel;
        attachmentInfo.name = null;

        return attachmentInfo;
    }

    /**
     * Places a cellular call or opens the dialer for emergency numbers
     *
     * @param strNumber
     */
    protected void initiateCall(String strNumber) {
        // Places a cellular call; emergency numbers open the dialer with ACTION_DIAL instead of
        // ACTION_CALL. '#' is encoded as %23 because in a tel: URI it would start the fragment and
        // cut the number. A null number does nothing, and a missing dialer is only logged.
        Log2.Logger2.debug(TAG, "initiateCall :");
        if (null == strNumber) {
            return;
        }

        try {
            if (strNumber.contains("#")) {
                strNumber = strNumber.replace("#", Uri.encode("#"));
            }
            Intent callIntent;

            if (PhoneNumberUtils.isEmergencyNumber(strNumber)) {
                Log2.Logger2.info(TAG, "EmergencyNumber : Place over Cellular");
                callIntent = new Intent(Intent.ACTION_DIAL);
            } else {
                callIntent = new Intent(Intent.ACTION_CALL);
            }

            callIntent.setData(Uri.parse("tel:" + strNumber));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(callIntent);
            Analytics.trackCall();
        } catch (ActivityNotFoundException activityException) {
            Log2.Logger2.error("Calling a Phone Number", "Call failed" + activityException.toString());
        }
    }

    protected void setBodyEditText(EditTextBackEvent bodyEditText) {
        this.bodyEditText = bodyEditText;
    }

    protected void restoreCameraPictureUri(Bundle savedInstanceState) {
        // Same restore as onRestoreInstanceState but callable with the onCreate bundle;
        // cameraImageUri is overwritten only when a URI was actually saved.
        if (null != savedInstanceState) {
            Log2.Logger2.debug(TAG, "savedinstance state is not null " + String.valueOf(savedInstanceState.getParcelable("cameraPictureUri")));

            if (null != savedInstanceState.getParcelable("cameraPictureUri")) {
                cameraImageUri = (Uri) savedInstanceState.getParcelable("cameraPictureUri");
                Log2.Logger2.debug(TAG, "restoreCameraPictureUri : mCameraImageUri: " + cameraImageUri);
            }
        } else {
            Log2.Logger2.debug(TAG, "restoreCameraPictureUri : savedinstance state is null");
        }
    }

    /**
     * @param strNumber
     * @param strMessage
     * @param simSlot
     */
    @SuppressLint("NewApi")
    private void sendMsgAsIntent(String strNumber, String strMessage
            , int simSlot) {

        // Hands the text to the system default SMS app with an smsto: URI and an sms_body extra;
        // sendSms uses this when this app is not the default. On dual SIM the device-specific
        // subscription extra is added when DeviceManager reports both a slot id and a column name,
        // and the intent is pinned to the default SMS package when one is known.
        Log2.Logger2.info(TAG, "Enter sendMsgAsIntent");
        String smsToUri = "smsto:" + strNumber;
        String defaultSmsAppPackageName = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());

        Uri smsUri = Uri.parse(smsToUri);

        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", strMessage);

        if (PhoneUtils.isDualSim()) {
            DeviceManager dualSimManger = DeviceManager.getInstance(ConversationActivity.this);
            int smsSimSlotId = dualSimManger.getStatusForCode(simSlot);
            String smsSubscriptionColumn = dualSimManger.getStatusName();
            if (-1 != smsSimSlotId && !(smsSubscriptionColumn.equals(""))) {
                intent.putExtra(smsSubscriptionColumn, smsSimSlotId);
            }
        }

        if (null != defaultSmsAppPackageName) {
            intent.setPackage(defaultSmsAppPackageName);
        }
        startActivity(intent);
        Log2.Logger2.info(TAG, "Exit sendMsgAsIntent");
    }

    /*
   * Updates the focus of views depending on incoming flag.
   * show / hide keyboard
   */
    protected void updateViewFocus(View view, boolean enabled) {
        // true makes the view focusable and, if it gains focus, shows the keyboard implicitly;
        // false removes focusability and hides the keyboard from whichever view holds focus.
        // Without an input method manager nothing happens.
        Log2.Logger2.debug(TAG, "Enter updateViewFocus view:" + view + " enable:" + enabled);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (null != imm) {
            if (enabled) {
                view.setFocusable(enabled);
                view.setFocusableInTouchMode(enabled);
                boolean isSuccess = view.requestFocus();
                if (isSuccess) {
                    Log2.Logger2.debug(TAG, "Enter updateViewFocus requestFocus success");
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            } else {
                view.setFocusable(enabled);
                view.setFocusableInTouchMode(enabled);
                if (null != getCurrentFocus()) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    private void defaultAppSelected(boolean bFlag) {
        // Both branches store the default-SMS preference flag and commit it. true then asks the
        // system to make this app the default SMS app and sets the tone and vibrate flag after
        // that commit; false lets RegistrationRules react to messaging being disabled.
        Log2.Logger2.info(TAG, "defaultAppSelected : isDefaultAppSelected : " + bFlag);
        if (bFlag) {
            SmartChatEngine.getInstance().getConfigService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getConfigService().commit();
            PhoneUtils.requestDefaultSmsApp(this);

            SmartChatEngine.getInstance().getConfigService().putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
        } else {
            SmartChatEngine.getInstance().getConfigService().putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getConfigService().commit();
            RegistrationRules.onDefaultMessagingDisabled(this);
        }
    }

    /*
    * Goes through CDV to form and update the contents
    */

    protected ArrayList<ConversationDetail> formConversationDetailList(NgnPhoneNumber number, int offset, int limit, int mode) {
        // Worker-thread builder for the one-to-one list: rebuilds conversationDetailCache from the
        // number, contactId, nonContactNumber and threadId with the given offset and limit in bulk
        // mode, then records rowId's index in scrollRowPosition the same way as the group builder.
        Log2.Logger2.info(TAG, "Enter formConversationDetailList");
        long durationAtFormCDV = System.currentTimeMillis();

        if (null == conversationDetailCache) {
            conversationDetailCache = new ArrayList<ConversationDetail>();
        }

        synchronized (conversationDetailCache) {
            conversationDetailCache = ConversationDetailUtil.formConversationDetailList(conversationDetailCache, number, offset, limit, DatabaseOperation.BULK.ordinal(), contactId, nonContactNumber, threadId);
        }
        SimpleDateFormat simpleDateFormat = ConversationListUtil.getDateFormat2();
        // The utility may return null; that null is returned unchanged, and the refresh task then
        // finishes the activity.
        if (null != conversationDetailCache) {
            if (conversationDetailCache.size() != 0) {
                long prevTimestamp = 0;
                int i = 0;
                for (ConversationDetail conversationDetitem : conversationDetailCache) {
                    Log2.Logger2.debug(TAG, "eventDirection: " + conversationDetitem.direction);
                    if (conversationDetitem.direction != 3) {

                        final long timestamp = conversationDetitem.timestamp;
                        Date date = new Date(timestamp);
                        simpleDateFormat.format(date);
                        if (PhoneUtils.isPrevDateBefore(timestamp, prevTimestamp)) {

                            ConversationDetail separatorDetail = new ConversationDetail();
                            separatorDetail.eventType = 2;

                        }
                        if (rowId > 0 && rowId == conversationDetitem.nativeEventId) {
                            scrollRowPosition = i;
                            Log2.Logger2.info(TAG, "Found mRowID = " + conversationDetitem.nativeEventId + " scroll to position = " + scrollRowPosition);
                        } else {
                            Log2.Logger2.verbose(TAG, "mRowId = " + rowId + "nativeEventId = "
                                    + conversationDetitem.nativeEventId + " evenId = " + conversationDetitem.eventId + "id = " + conversationDetitem.id + "pduId = " + conversationDetitem.pduId);
                        }
                        i++;
                        prevTimestamp = timestamp;
                    }
                }
                Log2.Logger2.debug(TAG, "mNgnConversationDetail size before updating cache : " + conversationDetailCache.size());
            } else {
                Log2.Logger2.info(TAG, "Empty Thread. Displaying empty CDV");
            }
        }
        long durationAtFormCDVE = System.currentTimeMillis();
        Log2.Logger2.debug(TAG, "BENCHMARKING: durationAtFormCDV : Duration (ms) : " + (durationAtFormCDVE - durationAtFormCDV));
        Log2.Logger2.info(TAG, "Exit formConversationDetailList");
        return conversationDetailCache;
    }



    /*
   * Sends the SMS or MMS.
   *
   * @param nonContactNumber
   * @param threadId
   * @param simSlot
   */
    protected void sendMessage2(String nonContactNumber, int threadId, int simSlot) {
        // Final send step. Invalid numbers get the invalid-recipient dialog; otherwise the number
        // is stripped to dial characters and the body taken from both fields, or from draftText
        // when they are empty. An attachment goes to sendMms and the whole composer is cleared;
        // text goes to sendSms, gets a provisional row unless forwarding, and only the text is
        // cleared. The draft is deleted either way.
        Log2.Logger2.debug(TAG, "sendMessage() : threadId : " + threadId + " phone number : " + nonContactNumber);


        if (!UiUtils.isValidNumber(nonContactNumber)) {
            Log2.Logger2.debug(TAG, "Invalid recipient found while sending the message");
            displayInvalidRecipientDialog();
            return;
        }
        nonContactNumber = stripNonDialChars(nonContactNumber);
        String msgStr = null;

        Log2.Logger2.debug(TAG, "mSipService.isRegistered() : " + SmartChatEngine.getInstance().getSipService().isRegistered() + " ; NgnSipService.isAppRegistered : " + SipService.registered);

        // The body is read again here, so text typed during a listener's 500 ms delay is included.
        String strBodyMsg = typeMessage.getText().toString() + attachmentText.getText().toString();
        msgStr = strBodyMsg;
        if (msgStr.isEmpty()) {
            if (null != draftText) {
                msgStr = draftText;
            }
        }

        // For MMS without Wi-Fi MMS, a toast warns when mobile data is off, airplane mode is on or
        // there is no cellular service; these only warn, and the send below still runs.
        if (hasAttachment) {
            if (!MmsManager.getInstance().isWifiMmsEnabled()) {
                if (!MmsManager.isMobileDataEnabled(ConversationActivity.this.getApplicationContext())) {
                    Log2.Logger2.debug(TAG, "Mobile data is off");
                    Toast.makeText(ConversationActivity.this, getString(R.string.toast_send_mms_with_mobile_data_disabled), Toast.LENGTH_LONG).show();
                } else if (ConnectivityState.isAirplaneModeOn()) {
                    Toast.makeText(ConversationActivity.this, getString(R.string.toast_send_mms_with_airplane_mode), Toast.LENGTH_LONG).show();
                } else if (!CellularSignalListener.serviceAvailable) {
                    Toast.makeText(ConversationActivity.this, getString(R.string.toast_send_mms_with_no_cellular_service), Toast.LENGTH_LONG).show();
                }
            }
        }
        if (hasAttachment) {
            // A URI path containing the app's own package name marks a file the app created and is
            // passed to sendMms as true. Any slot other than 0 gets a toast instead of an MMS, and
            // the composer is still cleared after it.
            if (attachmentInfo.model.getUri().getPath().contains("com.ixvolia.ello"))
            {
                if (0 == simSlot) {
                    sendMms(nonContactNumber, true, simSlot);
                } else {
                    Toast.makeText(ConversationActivity.this
                            , getString(R.string.mms_not_supported_sim2)
                            , Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                if (0 == simSlot) {
                    sendMms(nonContactNumber, false, simSlot);
                } else {
                    Toast.makeText(ConversationActivity.this
                            , getString(R.string.mms_not_supported_sim2)
                            , Toast.LENGTH_LONG
                    ).show();
                }
            }
            clearComposer();
            deleteDraftMessage();
        } else {
            sendSms(nonContactNumber, msgStr, simSlot);
            conversationDirty = true;

            Log2.Logger2.debug(TAG, "mForwardSMSFlag==>" + forwardSmsFlag);
            if (!forwardSmsFlag) {
                long timestamp = System.currentTimeMillis();
                ConversationDetail conversationDetItem = new ConversationDetail();
                // Provisional outgoing row with a fixed native id, added to the adapter only; it
                // stays until the next refresh reloads the adapter from the cache.
                conversationDetItem.nativeEventId = 143;
                conversationDetItem.eventType = 1;
                conversationDetItem.eventStatus = 1;
                conversationDetItem.direction = 1;
                conversationDetItem.body = msgStr;
                conversationDetItem.timestamp = timestamp;
                conversationDetItem.eventState = 0;
                conversationDetItem.messageType = 2;
                conversationDetItem.number = nonContactNumber;
                conversationDetItem.simSlot = simSlot;

                // On dual SIM the stored slot depends on DeviceManager's subscription column: the
                // four listed names store 0, any other name stores the reported id, and a table
                // with a separate phone_id column forces 0 again. Example: column "sub_id" with id
                // 2 stores 0; column "x" with id 2 and no phone_id column stores 2.
                if (PhoneUtils.isDualSim()) {
                    DeviceManager dualSimManger = DeviceManager.getInstance(getApplicationContext());
                    int smsSimSlotId = dualSimManger.getStatusForCode(simSlot);
                    String smsSubscriptionColumn = dualSimManger.getStatusName();
                    Log2.Logger2.debug(TAG, "subscriptionId : " + smsSimSlotId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                    if (-1 != smsSimSlotId && !(smsSubscriptionColumn.equals(""))) {
                        if (smsSubscriptionColumn.equals("sim_slot")
                                || smsSubscriptionColumn.equals("phone_id")
                                || smsSubscriptionColumn.equals("sim_id")
                                || smsSubscriptionColumn.equals("sub_id")) {
                            conversationDetItem.simSlot = 0;
                        } else {
                            conversationDetItem.simSlot = smsSimSlotId;
                        }
                    }

                    //Inserting phone_id in case the subscription column is not phone_id
                    if (dualSimManger.hasPhoneIdInSmsTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                        Log2.Logger2.debug(TAG, "Phone ID and Subscription columns are different so insert phone_id");
                        conversationDetItem.simSlot = 0;
                    }
                }
                Log2.Logger2.debug(TAG, "ngnConversationDetail.simSlot : " + conversationDetItem.simSlot);
                conversationAdapter.add(conversationDetItem);
                conversationAdapter.notifyDataSetChanged();
            }
            // Only the text fields are cleared on this path, since there is no attachment.
            clearMessageComposer();
            deleteDraftMessage();
        }
        Log2.Logger2.info(TAG, "Exit sendMessage");
    }

    /*
  *Sends MMS message with attachments
  *
  * @param nonContactNumber
  * @param fIncludeCamMakeInInent
  * @param simSlot
  */
    protected void sendMms(String nonContactNumber, boolean fIncludeCamMakeInInent, int simSlot) {
        // Only media types 1, 2 and 3 from AttachmentInfo.getAttachmentType are sent; other types
        // do nothing. As default SMS app, or before KitKat, MmsManager sends it; otherwise an
        // intent (SEND_MSG when AppContext.usesSendMsgAction() is true, else ACTION_SEND) hands
        // the attachment, text, address and exit_on_sent to another app.
        Log2.Logger2.debug(TAG, "Enter sendMms for number : " + nonContactNumber + " simSlot : " + simSlot);


        // getAttachmentType runs before the null test on attachmentInfo, so attachmentInfo must be
        // set when this is called.
        int mediaType = AttachmentInfo.getAttachmentType(attachmentInfo.contentType);
        if (null != attachmentInfo && (mediaType == 1 || mediaType == 2 || mediaType == 3)) {
            if (PhoneUtils.isKitKatOrHigher())
            {
                if (PhoneUtils.isDefaultSmsApp())
                {
                    sendMmsAsDefaultApp(nonContactNumber);
                } else
                {
                    Log2.Logger2.debug(TAG, "buildModel : " + Build.MODEL);
                    final Intent intent;
                    if (AppContext.usesSendMsgAction()) {
                        intent = new Intent("android.intent.action.SEND_MSG");
                    } else {
                        intent = new Intent(Intent.ACTION_SEND);
                    }

                    intent.putExtra(Intent.EXTRA_STREAM, attachmentInfo.model.getUri());
                    String messageText = typeMessage.getText().toString() + attachmentText.getText().toString();
                    Log2.Logger2.debug(TAG, "messageText: " + messageText);
                    if (messageText != null && !messageText.isEmpty()) {
                        intent.putExtra("sms_body", messageText);
                    } else {
                        // A single space is sent as the body when both fields are empty.
                        intent.putExtra("sms_body", " ");
                    }
                    intent.putExtra("address", nonContactNumber);
                    intent.putExtra("exit_on_sent", true);
                    String mms_type = attachmentInfo.contentType;
                    intent.setType(mms_type);

                    startActivity(intent);

                    Log2.Logger2.debug(TAG, "mAttachmentInfo.mAttachmentModel.getUri() :: " + attachmentInfo.model.getUri());

                }
            } else
            {
                sendMmsAsDefaultApp(nonContactNumber);

            }


            // attachmentModel is cleared here; attachmentInfo stays until the caller clears the
            // composer.
            attachmentModel = null;
            Analytics.trackMms();
        }
    }

    /**
     * Starts a Wi-Fi voice call to the given number
     *
     * @param strNumber
     * @param simSlot
     */
    protected void initiateVoiceChat(String strNumber, final int simSlot) {

        // Starts a Wi-Fi (SIP) audio call when the stack is running and registered, then starts
        // TelephoneService with the number and session id. Two existing sessions, numbers over 32
        // characters and a null number are refused, and an incoming, in-progress or waiting
        // session blocks the call with a toast.
        Log2.Logger2.debug(TAG, "initiateVoiceChat : Innumber : " + strNumber);

        CarrierRules carrierRules = AppLibBridge.getAppLib();
        if (SipStack2.isStarted() && SipService.registered) {
            if (AvSession.getSessionCount() == 2) {
                Log2.Logger2.info(TAG, "Can't allow more than 2 Call");
                Toast.makeText(ConversationActivity.this
                        , getString(R.string.toast_cannot_add_call)
                        , Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (!(CallController.hasIncomingSession()) &&
                    !(CallController.hasInProgressSession()) &&
                    !(CallController.hasCallWaitingSession())) {

                if (strNumber == null) {
                    Log2.Logger2.debug(TAG, "initiateVoiceChat : Innumber is null");
                    return;
                }
                //To check for the 32 digit number
                if (strNumber.length() > 32) {
                    Toast.makeText(ConversationActivity.this
                            , getResources().getString(R.string.str_max_digit_crossed)
                            , Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // With a session present and concurrent calls allowed, a positive active id means
                // that call is put on hold and sessionId set to 0, so TelephoneService starts with
                // session 0; otherwise a new session comes from CallController.makeCall2.
                if ((AvSession.getSessionCount() >= 1) && carrierRules.allowsConcurrentCalls()) {
                    long callsessionid = AvSession.getActiveSessionId();

                    if (callsessionid > 0) {
                        sessionId = 0; //Invite session is not created, Call is kept on Hold
                        Log2.Logger2.debug(TAG, "Active session id: " + callsessionid);
                        final AvSession avSession = AvSession.findSessionById(callsessionid);
                        if (null != avSession) {
                            avSession.hold();
                            avSession.setState(NgnInviteSession.CallState.HOLD_INPROGRESS);
                        }
                    }
                    else {
                        sessionId = CallController.makeCall2(strNumber, MediaType.Audio, simSlot, false);
                    }
                }
                else {
                    sessionId = CallController.makeCall2(strNumber, MediaType.Audio, simSlot, false);
                }

                Intent inviteIntent = new Intent(
                        "com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
                inviteIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", strNumber);
                inviteIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
                inviteIntent.setClass(SmartChatApplication.getContext(),
                        TelephoneService.class);

                SmartChatApplication.getContext().startService(inviteIntent);
                Log2.Logger2.info(TAG, "Exit on initiateVoiceChat");
            } else {
                Toast.makeText(ConversationActivity.this
                        , getString(R.string.toast_incorrect_state)
                        , Toast.LENGTH_LONG).show();
            }
        } else {
            Log2.Logger2.warn(TAG, "initiateVoiceChat : Stack is not started or app is not registered");
            return;
        }
    }

    /*
* Sends SMS
*/

    protected void sendSms(String nonContactNumber, String strMessage, int simSlot) {
        // Numbers longer than 20 characters are refused with a toast; from sendMessage2 the count
        // is taken after stripNonDialChars. When this app is not the default SMS app the text goes
        // through sendMsgAsIntent, otherwise SmsSender sends it, over Wi-Fi only when the Wi-Fi
        // SMS feature is on and registered.
        Log2.Logger2.info(TAG, "Enter sendSMS message: " + strMessage + " simSlot : " + simSlot);

        if (nonContactNumber.length() > 20) {
            Toast.makeText(ConversationActivity.this
                    , getResources().getString(R.string.str_max_digit_crossed)
                    , Toast.LENGTH_LONG
            ).show();
            return;
        }

        final String strNumberval = nonContactNumber;
        final String strMessageval = strMessage;
        final int simSlotval = simSlot;

        boolean mWiFiSmsFlag = false;
        if (FeaturesUtil.isWiFiSMSEnabled(ConversationActivity.this.getApplicationContext()) &&
                RegistrationRules.FeatureTags.wifiSmsRegistered) {
            mWiFiSmsFlag = true;
        }
        final boolean mWiFiSms = mWiFiSmsFlag;
        if (!PhoneUtils.isDefaultSmsApp()) {
            sendMsgAsIntent(nonContactNumber, strMessage, simSlot);
        } else {
            SmsSender.sendSms(ConversationActivity.this, strNumberval, strMessageval, mWiFiSms, simSlotval);
        }
    }

    protected void showDefaultSmsSnackbar() {
        // Short snackbar inviting the user to make this app the default SMS app; its action calls
        // defaultAppSelected(true). rootLayout must be set before this runs.
        String mSnackBarTitle = String.format(getResources().getString(R.string.snackbar_title), getString(R.string.app_name));
        snackbar = Snackbar.make(rootLayout, String.format(mSnackBarTitle), Snackbar.LENGTH_SHORT)
                .setAction(R.string.snackbar_action_button_title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                defaultAppSelected(true);
                            }
                        });

        // Changing message snackbar text color
        snackbar.setActionTextColor(Color.YELLOW);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(com.rbbn.wfc.R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.light_primary_text));
        snackbar.show();
    }

    protected void refreshGroupConversationDetailView2(boolean isNeedsRefresh, boolean isNoRefresh, int eventId, int eventType, int dbChangeType) {
        // Starts a GroupRefreshTask on the thread pool unless the group adapter's needsRefresh is
        // off; groupAdapter must exist when this is called.
        Log2.Logger2.debug(TAG, "refreshGroupConversationDetailView() : groupId " + groupId);


        if (!groupAdapter.needsRefresh) {
            Log2.Logger2.debug(TAG, "Skip refreshing GCDV");
            return;
        }
        Log2.Logger2.info(TAG, "null != mmGroupConversationDetailAdapter");

        groupRefreshTask = new GroupRefreshTask(isNeedsRefresh, isNoRefresh, eventId, eventType, dbChangeType);
        groupRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log2.Logger2.debug(TAG, "refreshAllConversationDetailView() FINISH");
    }

    protected void scrollToPosition(final long numberOfSecondsToGo, final int position) {
        // Negative positions are ignored. postDelayed takes the delay in milliseconds, and the
        // refresh tasks pass 100. When it fires, the list scrolls to the row, selects it, records
        // it in scrollPosition and clears both scrollRowPosition and rowId so later refreshes do
        // not jump back.
        if (position <= -1) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception while scrolling is logged and ignored.
                try {
                    listView.smoothScrollToPosition(position);
                    listView.setSelection(position);
                    Log2.Logger2.info(TAG, "scroll to poistion = " + position);
                    scrollPosition = position;
                    scrollRowPosition = -1;
                    rowId = -1;
                } catch (Exception ex) {
                    Log2.Logger2.info(TAG, "Can't scroll in CDV because " + ex.getMessage());
                }
            }
        }, numberOfSecondsToGo);
    }

    protected void deleteImage() {

        // Asks before removing the attachment. Yes dismisses and calls removeAttachment2; No
        // dismisses and clears the thumbnail background. The key listener consumes every key, Back
        // included, so only the two buttons close the dialog.
        Log2.Logger2.debug(TAG, "Enter deleteImage");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.delete_msg_title));
        builder.setMessage(getString(R.string.delete_msg));

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log2.Logger2.info(TAG, "Positive Button clicked");
                        // deleteImageDialog is assigned before show, so the field is already set
                        // when a button is clicked.
                        deleteImageDialog.dismiss();
                        Log2.Logger2.debug(TAG, "yesButton onClick");
                        removeAttachment2();
                    }
                });
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log2.Logger2.info(TAG, "Negative Button clicked");
                        deleteImageDialog.dismiss();
                        attachmentThumb.setBackgroundResource(0);
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log2.Logger2.info(TAG, "Back Button clicked");
                    return true;
                } else {
                    return true;
                }
            }
        });

        deleteImageDialog = builder.create();
        deleteImageDialog.show();
    }


    /*
    * Updates send button state depending on the soft keyboard, the composer content and the calling feature.
    */
    protected synchronized void updateSendButton2() {
        // Sets the enabled state of both send buttons. Compression in progress disables both. In
        // either feature branch the first block adds a keyboard-visible condition from KitKat on,
        // and the block after it enables both whenever there is content, so the net result is
        // enabled exactly when there is text or an attachment. Example: KitKat, keyboard hidden,
        // text present: the first block disables, the second enables.
        Log2.Logger2.info(TAG, "updateSendButton()");

        if (isActivityFinished) {
            Log2.Logger2.warn(TAG, "Activity is finished so ignoring updating send button and returning from here");
            return;
        }

        if (compressingImage) {
            Log2.Logger2.info(TAG, "Image compression in progress");
            sendButton1.setEnabled(false);
            setSendButtonEnabled(false);
            return;
        }

        setTransitionText2();

        // Separate branches for cellular-only calling and Wi-Fi calling; both end in the same
        // button state described above.
        if (!FeaturesUtil.isWiFiCallingEnabled(AppContext.getContext())) { //Only for Cellular Calling
            Log2.Logger2.info(TAG, "WiFiCallingFeature NOT Enabled");
            if (!PhoneUtils.isKitKatOrHigher()) {

                if (!(textInTypeMessage || hasAttachment)) {
                    sendButton1.setEnabled(false);
                    setSendButtonEnabled(false);
                } else {
                    sendButton1.setEnabled(true);
                    setSendButtonEnabled(true);
                }

                setSendImage2();
            } else {
                if (softKeyboardVisible && (textInTypeMessage || hasAttachment)) {
                    sendButton1.setEnabled(true);
                    setSendButtonEnabled(true);
                } else {
                    sendButton1.setEnabled(false);
                    setSendButtonEnabled(false);
                }
                setSendImage2();
            }

            if (softKeyboardVisible || textInTypeMessage || hasAttachment) {
                if (!(textInTypeMessage || hasAttachment)) {
                    sendButton1.setEnabled(false);
                    setSendButtonEnabled(false);
                } else {
                    sendButton1.setEnabled(true);
                    setSendButtonEnabled(true);
                    setSendImage2();
                }

            }
        } else {
            Log2.Logger2.info(TAG, "WiFiCallingFeature Enabled");
            Log2.Logger2.info(TAG, "isSoftKBVisible : " + softKeyboardVisible + " isTextInTypeMessage : " + textInTypeMessage + " hasAttachment : " + hasAttachment);

            if (!PhoneUtils.isKitKatOrHigher()) {
                if (!(textInTypeMessage || (hasAttachment && !CallController.hasActiveSession()))) {
                    sendButton1.setEnabled(false);
                    setSendButtonEnabled(false);
                } else {
                    sendButton1.setEnabled(true);
                    setSendButtonEnabled(true);
                }
                setSendImage2();
            } else {
                if (softKeyboardVisible && (textInTypeMessage || hasAttachment)) {
                    sendButton1.setEnabled(true);
                    setSendButtonEnabled(true);
                } else {
                    sendButton1.setEnabled(false);
                    setSendButtonEnabled(false);
                }
                setSendImage2();
            }

            if (softKeyboardVisible || textInTypeMessage || hasAttachment) {
                if (!(textInTypeMessage || hasAttachment)) {
                    sendButton1.setEnabled(false);
                    setSendButtonEnabled(false);
                    setSendImage2();
                } else {
                    sendButton1.setEnabled(true);
                    setSendButtonEnabled(true);
                    setSendImage2();
                }

            } else {
                if (SipService.registered) {
                    RegistrationRules.isCellularPreferred();
                }
            }
        }
    }

    protected void setSendImage2() {
        // Both buttons get the same SMS send drawable whatever the current state.
        Log2.Logger2.debug(TAG, "setSendImage()");

        sendButton1.setImageResource(com.rbbn.wfc.R.drawable.button_send_sms_bg);
        sendButton2.setImageResource(com.rbbn.wfc.R.drawable.button_send_sms_bg);
    }

    protected void handleShareNewOnButtonClick(int which) {
        // Launches the source picker chosen by which: 0 camera photo, 1 image pick, 2 video
        // capture, 3 video pick, 4 sound recorder, 5 ringtone picker, 6 contact pick, each with
        // its own request code; any other value does nothing.
        Log2.Logger2.info(TAG, "Enter handleShareNewOnButtonClick");
        switch (which) {
            case 0:
                Log2.Logger2.info(TAG, "Take picture");
                final Intent unspecifiedCameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // From Jelly Bean on, an empty MediaStore image row is created and passed as
                // EXTRA_OUTPUT so the camera writes the full image there; cameraImageUri keeps it
                // for the result and across recreation.
                if (PhoneUtils.isJellyBeanOrHigher()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "camera.png");
                    cameraImageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    unspecifiedCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    Log2.Logger2.info(TAG, "Take picture mImageUri" + cameraImageUri.getPath());
                }
                startActivityForResult(unspecifiedCameraIntent, REQUEST_CODE_IMAGE_CAPTURE);
                break;

            case 1:
                Log2.Logger2.info(TAG, "Choose picture");
                Intent unSpecCamPickIntent;
                // KitKat and later use the document picker with multi-select and a persistable
                // permission grant; earlier versions use GET_CONTENT.
                if (PhoneUtils.isKitKatOrHigher()) {
                    unSpecCamPickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    unSpecCamPickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    unSpecCamPickIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                } else {
                    unSpecCamPickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                }
                unSpecCamPickIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(unSpecCamPickIntent, null),
                        REQUEST_CODE_IMAGE_PICKER);
                break;

            case 2:
                Log2.Logger2.info(TAG, "Shoot Video");
                // Low quality (0), a size cap of 256000 bytes and the low camcorder profile's
                // duration limit bound the recorded clip.
                int videoLimit = getVideoDurationLimit();
                final Intent videoCamIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                videoCamIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                videoCamIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 256000);
                videoCamIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoLimit);
                startActivityForResult(videoCamIntent, REQUEST_CODE_VIDEO_CAPTURE);
                break;

            case 3:
                Log2.Logger2.info(TAG, "Choose Video");
                final Intent unSpecCamVideoIntent = new Intent(
                        Intent.ACTION_GET_CONTENT);
                unSpecCamVideoIntent.setType("video/*");
                startActivityForResult(Intent.createChooser(unSpecCamVideoIntent, null),
                        REQUEST_CODE_VIDEO_PICKER);
                break;

            case 4:
                Log2.Logger2.info(TAG, "Record audio");
                startActivityForResult(new Intent(
                        MediaStore.Audio.Media.RECORD_SOUND_ACTION), REQUEST_CODE_RECORD_SOUND);
                break;

            case 5:
                Log2.Logger2.info(TAG, "Send song");
                final Intent songIntent = new Intent(
                        RingtoneManager.ACTION_RINGTONE_PICKER);
                songIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                songIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                songIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
                songIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");
                startActivityForResult(Intent.createChooser(songIntent, null),
                        REQUEST_CODE_AUDIO_PICKER);
                break;

            case 6:
                Log2.Logger2.info(TAG, "Contact");
                Intent inVc = new Intent(Intent.ACTION_PICK);
                inVc.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(Intent.createChooser(inVc, null), REQUEST_CODE_CONTACT_PICKER);

                break;
            default:
                break;
        }
    }

    public void showProgressDialog() {
        Log2.Logger2.info(TAG, "showProgressDialog()");
        // Non-cancelable and dims the screen behind it; progressDialog must already have been
        // created.
        if (null != progressDialog) {
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            Log2.Logger2.warn(TAG, "progressDialog == null : cannot show progress dialog");
        }
    }

    protected void showCameraPermissionSnackbar() {
        // Long snackbar whose action opens this app's settings page; the return arrives in
        // onActivityResult with REQUEST_CODE_SETTINGS.
        String snackbarTitle = String.format(getResources().getString(R.string.snackbar_title_camera_perm), getString(R.string.app_name));
        snackbar = Snackbar.make(rootLayout, String.format(snackbarTitle), Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_action_button_title_camera_perm,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchAppPermissionSettings();
                            }
                        });

        // Changing message snackbar text color
        snackbar.setActionTextColor(Color.YELLOW);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(com.rbbn.wfc.R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.light_primary_text));
        snackbar.show();
    }

    protected void clearMessageComposer() {
        // Empties each text field only when it holds text, and drops draftText; the attachment is
        // kept.
        Log2.Logger2.info(TAG, "clearMessageComposer");
        if (null != typeMessage && !typeMessage.getText().toString().isEmpty()) {
            typeMessage.setText("");
        }
        if (null != attachmentText && !attachmentText.getText().toString().isEmpty()) {
            attachmentText.setText("");
        }

        draftText = null;
    }

    private void clearComposer() {
        // Unlike clearMessageComposer this also removes the attachment, and it is used after an
        // MMS send.
        if (null != typeMessage)
            typeMessage.setText("");
        if (null != attachmentText)
            attachmentText.setText("");
        removeAttachment2();
        draftText = null;
    }

    /*
    * Delete the draft message on SMS sent case
    */
    private void deleteDraftMessage() {
        // Asks DraftHelperService with command 3 to delete the draft for threadId. The key number
        // is the thread's messaging number for a multi-number contact, the contact's only number,
        // or nonContactNumber; when none applies the model carries only the thread id.
        Log2.Logger2.debug(TAG, "Enter deleteDraftMessage");
        final DraftsMessageModel draftsDataModel = new DraftsMessageModel();
        draftsDataModel.setGroupId(threadId);

        if (numberList != null && numberList.size() > 0 && numberList.get(0) != null) {
            if (numberList.size() > 1) //Group conversation
            {
                String messagingNumber;
                try {
                    messagingNumber = SmartChatEngine.getInstance().getMessagingService().getMessagingNumber(threadId);
                    Log2.Logger2.info(TAG, "getDraftMessage messagingNumber: " + messagingNumber);
                    NgnPhoneNumber phn = new NgnPhoneNumber(messagingNumber);
                    draftsDataModel.setPhoneNumber(phn);
                } catch (NumberFormatException e) {
                    Log2.Logger2.warn(TAG, "getDraftMessage Invalid thread Id so not proceeding.");
                    e.printStackTrace();
                }

            } else //Non group conversation
            {
                Log2.Logger2.info(TAG, "getDraftMessage contactNumber: " + String.valueOf(numberList.get(0)));
                draftsDataModel.setPhoneNumber(numberList.get(0));
            }
        } else if (nonContactNumber != null) {
            NgnPhoneNumber phn = new NgnPhoneNumber(nonContactNumber);
            draftsDataModel.setPhoneNumber(phn);
        }
        Intent draftsIntent = new Intent(ConversationActivity.this, DraftHelperService.class);
        draftsIntent.putExtra("command", 3);
        draftsIntent.putExtra("draftsDataModel", draftsDataModel);
        startService(draftsIntent);
    }

    /*
    * Dialog for invalid recipients
    */

    protected void displayInvalidRecipientDialog() {
        // Shows the dialog only when neither alertDialog nor invalidRecipientDialog is set, so at
        // most one appears. OK dismisses it and clears the field, allowing the next invalid send
        // to show it again.
        Log2.Logger2.debug(TAG, "Enter displayInvalidRecipientDialog");
        if (alertDialog == null && invalidRecipientDialog == null) {
            Log2.Logger2.debug(TAG, "Creating alert dialog.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_invalid_recipient_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    invalidRecipientDialog = null;
                                }
                            });

            invalidRecipientDialog = builder.create();

            if (!invalidRecipientDialog.isShowing()) {
                invalidRecipientDialog.show();
            }
        }
    }

    /*
   * Checks the conditions for enabling MMS
   */
    protected boolean isMmsEnabled() {
        // True in three cases: a cellular MMS server URL while not registered; a cellular URL,
        // registered, with Wi-Fi MMS auth off; or a Wi-Fi MMS URL, registered, with Wi-Fi MMS auth
        // on. Registered means STATUS_REGISTERED or STATUS_REGISTERED_WIFI_OR_LTE. Example:
        // registered with auth on and no Wi-Fi URL gives false, even with a cellular URL.
        String mmscURL = ConfigStore.Messaging.MmsLimits.getMmscUrl();
        Log2.Logger2.debug(TAG, "enableAttachment mmscURL: " + mmscURL);

        String wifimmscURL = ConfigStore.Messaging.MmsWifi.getUrl();
        Log2.Logger2.debug(TAG, "enableAttachment wifimmscURL: " + wifimmscURL);

        boolean mIsMMSWiFi1 = ConfigStore.Messaging.MmsWifi.isAuthEnabled();
        Log2.Logger2.debug(TAG, "enableAttachment mIsMMSWiFi: " + mIsMMSWiFi1);
        final RegistrationRules.RegistrationStatus RegState = RegistrationRules.getCurrentRegStatus();

        Log2.Logger2.debug(TAG, "RegState: " + RegState);
        if ((!TextUtils.isEmpty(mmscURL) && (RegState != RegistrationRules.RegistrationStatus.STATUS_REGISTERED &&
                RegState != RegistrationRules.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE)) ||
                (!TextUtils.isEmpty(mmscURL) && (!mIsMMSWiFi1) &&
                        (RegState == RegistrationRules.RegistrationStatus.STATUS_REGISTERED ||
                                RegState == RegistrationRules.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE)) ||
                (!TextUtils.isEmpty(wifimmscURL) && mIsMMSWiFi1 &&
                        (RegState == RegistrationRules.RegistrationStatus.STATUS_REGISTERED ||
                                RegState == RegistrationRules.RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE))) {
            Log2.Logger2.debug(TAG, "MMS : Enable Attachment button");
            return true;
        } else {
            Log2.Logger2.debug(TAG, "MMS : Disable Attachment button");
            return false;
        }
    }

    /*
    * Get the max video duration limit for recording
    */
    protected int getVideoDurationLimit() {
        // Duration of the low-quality camcorder profile for the default camera, in seconds, which
        // is the unit EXTRA_DURATION_LIMIT takes.
        return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW).duration;
    }


    /*
    * Refreshes the Conversation Detail View
    */
    protected void refreshAllConversationDetailView2(boolean isNeedsRefresh, boolean isNoRefresh, int eventId, int eventType, int dbChangeType) {

        // Starts a ConversationRefreshTask on the thread pool unless there is nothing to load
        // (contactId 0 and no number) or the adapter's selectable flag is off. eventId, eventType
        // and dbChangeType become the task's offset, limit and mode.
        Log2.Logger2.debug(TAG,
                "refreshAllConversationDetailView() : contactId " + contactId
                + " nonContactNumber : " + nonContactNumber);

        if (0 == contactId && null == nonContactNumber) {
            Log2.Logger2.warn(TAG, "contactId == 0 || number == null : return from here");
            return;
        }


        Log2.Logger2.info(TAG, "null != mConversationDetailAdapter");

        if (!conversationAdapter.selectable) {
            Log2.Logger2.debug(TAG, "Skip refreshing CDV");
            return;
        }

        conversationRefreshTask = new ConversationRefreshTask(isNeedsRefresh, isNoRefresh, eventId, eventType, dbChangeType);
        conversationRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log2.Logger2.debug(TAG, "refreshAllConversationDetailView() FINISH");

    }

    protected void handleDeviceDeregistered() {
        // With an active call session it releases the shared wake lock, clears the
        // show-when-locked and dismiss-keyguard window flags, and resets and releases the call
        // service's media; without one nothing changes.
        Log2.Logger2.info(TAG, "Enter handleDeviceDeregistered");
        if (CallController.hasActiveSession()) {
            Log2.Logger2.info(TAG, "Active Session is present, reset the resources");
            if (null != wakeLock && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            SmartChatEngine.getInstance().getCallService().resetMediaResources();
            SmartChatEngine.getInstance().getCallService().releaseResources();
        } else {
            Log2.Logger2.info(TAG, "No Active Session");
        }
        Log2.Logger2.info(TAG, "Exit handleDeviceDeregistered");
    }
}
