/*
 * Builds one chat-bubble row per ConversationDetail in a group conversation list.
 * getConversationViewType maps each item's event type, direction and category to a numeric row
 * type, and getView inflates and fills the layout for that type. Selection state is shared across
 * rows through selectedItems, selectionMode and selectAll, and the checkbox handlers also write to
 * the count view and select-all box handed in by setSelectionViews, which therefore must be called
 * before any checkbox can be clicked. Thumbnails are kept in a 25-entry access-ordered cache that
 * notifyDataSetChanged empties. Package-private helpers resend, save, copy, delete and open items
 * for other classes in the package.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.touch.SdkVersion;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CountryCodes;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.messaging.store.MessagingService;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.ContactStore;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A new row view and a new ViewHolder are created on every getView call; convertView is only
 * logged, so no row state carries over between calls.
 */
public class GroupConversationDetailAdapter extends ArrayAdapter<ConversationDetail> {
    /**
     * Kept separately from getContext() and used by DeleteMessageTask for its progress dialog and
     * toasts, and by saveAttachment for its success toast.
     */
    Context context;
    AlertDialog alertDialog;
    private LayoutInflater inflater = null;
    /**
     * Receives the item in resendMessage; it is stored from the constructor and never replaced.
     */
    private ConversationDetailActivity.ResendListener messageResender;

    public boolean needsRefresh = true;
    /**
     * Read only while a row is built: true shows each row's selection checkbox, false hides it.
     * Rows already on screen change only after they are rebuilt.
     */
    public boolean selectionMode = false;
    /**
     * While true, every row built adds its item to selectedItems and shows it checked. Unchecking
     * any row's box sets it back to false, so rows built later stop being added automatically.
     */
    public boolean selectAll = false;

    /**
     * Holds the checked items. Because it is a HashSet, an item added twice (by selectAll and by a
     * click) is counted once, and membership depends on how ConversationDetail defines equality.
     * Its size is what the selection count view shows.
     */
    private HashSet<ConversationDetail> selectedItems = new HashSet<ConversationDetail>();

    /**
     * One shared instance, reset to each row's timestamp before formatting, so the display string
     * is built without allocating a calendar per row.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView selectionCountView;
    private AppCompatCheckBox selectAllCheckBox;
    /**
     * ISO country code that resolveRecipient uses to strip the country prefix before looking up
     * contact names.
     */
    private String countryCode = null;

    Dialog dialog, secondaryDialog;
    private String highlightText;
    ConversationDetailAdapter.ItemActionListener callback;
    /**
     * Row thumbnails keyed by eventId, guarded by synchronizing on the map itself in both
     * getCachedMessageBitmap and notifyDataSetChanged.
     */
    private LinkedHashMap<Integer, Bitmap> bitmapCache;

    /**
     * layoutId and fragmentManager are accepted but not stored; the resource passed to super
     * matters little because getView inflates its own layouts.
     */
    public GroupConversationDetailAdapter(Context context, int layoutId, ConversationDetailActivity.ResendListener listener,
                                          FragmentManager fragmentManager,String highlightText,ConversationDetailAdapter.ItemActionListener callback) {
        super(context, R.layout.conversation_detail_item_sms_send_layout);
        Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "GroupConversationDetailAdapter()");
        this.highlightText = highlightText;
        this.context=context;
        this.callback=callback;

        messageResender = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The third argument true makes the map access-ordered, so every get moves an entry to the
        // young end. With the 25-entry limit below, the 26th put removes the entry read or written
        // longest ago; for example, after caching ids 1 to 25 and reading id 1, adding id 26
        // evicts id 2.
        bitmapCache = new LinkedHashMap<Integer, Bitmap>(10, 1f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
                return size() > 25;
            }
        };
        // After activation the configured country code is converted to ISO form; before it, the
        // SIM of slot 0 supplies the ISO code directly.
        if (ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
            countryCode = CountryCodes.toIsoCode(ConfigStore.Identity.getCountryCode());
        } else {
            TelephonyInfo telephony = TelephonyInfo.getInstance(AppContext.getContext());
            countryCode = telephony.getSimCountryIso(0);
        }
    }
    
    /**
     * Has no body, so the call to it at the start of getView has no effect.
     */
    public static void onSelectionChanged(int position) {
    }

    /**
     * Pairs a sender's number with the name to show and a contact id. resolveRecipient leaves
     * contactId at -1 unless exactly one contact matches the number, and openConversationDetail
     * branches on that value.
     */
    class RecipientInfo {
        int contactId;
        String number;
        String displayName;

        RecipientInfo(int contactId, String number, String displayName) {
            this.contactId = contactId;
            this.number = number;
            this.displayName = displayName;
        }

        public int getContactId() {
            return contactId;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * Picks the row type, inflates the matching layout, and binds date, lock, selection, text,
     * attachment and status from the item. Three branches cover MMS rows (10, 11), SMS and chat
     * rows (1, 2, 15, 16), and everything else; a date-breaker row (3) is only inflated, with no
     * fields bound. The final step, after all branches, is what sets the body text on SMS and chat
     * rows.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "getView() : position " + position + " convertView : " + convertView);
        // Set on every row build; nothing in this class reads it back.
        needsRefresh = true;
        onSelectionChanged(position);
        final ConversationDetail conversationDetail = getItem(position);
        // Stays null for outgoing rows; it is filled only for incoming types 2, 11 and 16, which
        // are the ones that show or need a sender name.
        RecipientInfo information = null;
        long time = conversationDetail.timestamp;
        GeolocationUtils.formatTime(time);
        
        // The formatted string is computed for every row, including rows whose timestamp is 0 and
        // which later hide the date view.
        calendar.setTimeInMillis(conversationDetail.timestamp);
        String dateFormatString = UiUtils.getDisplayDateTime(calendar.getTime());
        View view = null;
        int viewType = getConversationViewType(position, conversationDetail);
        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "viewType : " + viewType);
        final ViewHolder holder = new ViewHolder();
        
        // Type 3 comes from category 5 and overrides the event type: a date-breaker row.
        if (viewType == 3) {
            Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_date_breaker_layout");
            view = inflater.inflate(R.layout.conversation_detail_item_date_breaker_layout, parent, false);
        } else if (viewType == 10 || viewType == 11) {
            if (viewType == 10) {
                Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_mms_send_layout");
                view = inflater.inflate(R.layout.conversation_detail_item_mms_send_layout, parent, false);
            } else if (viewType == 11) {
                Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_mms_receive_layout");
                view = inflater.inflate(R.layout.conversation_detail_item_mms_receive_layout, parent, false);
            } else {
                view = null;
            }
            
            // The recipient view is looked up only for incoming rows, so holder.recipientView
            // stays null for type 10 and must not be touched there.
            if (viewType == 11) {
                holder.recipientView = (TextView) view.findViewById(R.id.recepient);
                holder.recipientView.setVisibility(View.VISIBLE);
            }          
            holder.dateView = (TextView) view.findViewById(R.id.date_view);
            holder.snippetView = (TextView) view.findViewById(R.id.attachment_text);
            holder.lockedIndicator = (ImageView) view.findViewById(R.id.locked_indicator);
            holder.deliveryFailIndicator = (ImageView) view.findViewById(R.id.delivery_fail_indicator);
            holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
            holder.selectCheckBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);

            if (viewType == 11) {
                holder.messageBlock.setBackgroundDrawable(getContext().getResources().getDrawable(
                        R.drawable.wfc_mt_bubble_black));
                // Resolving the sender here, before the listeners are built, lets the context menu
                // listener below receive it; for type 10 it stays null.
                information = resolveRecipient(conversationDetail.number);
            } else if (viewType == 10) {
                holder.messageBlock.setBackgroundDrawable(getContext().getResources().getDrawable(
                        R.drawable.wfc_mo_bubble_black));
            }
            holder.videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
            holder.attachedVideo = (ImageView) view.findViewById(R.id.attached_video);
            holder.attachedThumbnail = (ImageView) view.findViewById(R.id.attached_thumbnail);
            
            // tint list where supported, otherwise tint the background drawable directly
            if (viewType == 10) {
                if (SdkVersion.isAtLeastLollipop()) {
                    holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext()
                            .getResources().getColor(R.color.white)));
                } else {
                    UiUtils.setAndTintViewBackground(holder.messageBlock,
                            holder.messageBlock.getBackground(), AppContext.getContext().getResources().getColor(R.color.white));
                }
            } else {
                if (SdkVersion.isAtLeastLollipop()) {
                    holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(ConversationActivity.headerColor));
                } else {
                    UiUtils.setAndTintViewBackground(holder.messageBlock,
                            holder.messageBlock.getBackground(), ConversationActivity.headerColor);
                }
            }
            // Visibility reflects the adapter flag at build time; toggling selectionMode needs the
            // list to rebuild its rows before the boxes appear or disappear.
            if (selectionMode) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
            }
            // The item's own selected flag restores the checked state when a row is rebuilt after
            // scrolling.
            if (conversationDetail.selected) {
                holder.selectCheckBox.setChecked(true);
                tintSelectionCheckBox(holder, true);
            } else {
                holder.selectCheckBox.setChecked(false);
                tintSelectionCheckBox(holder, false);
            }
            
            
            // Adding inside getView means only rows that have actually been built join the set
            // while select-all is on.
            if(selectAll) {
				selectedItems.add(conversationDetail);
				holder.selectCheckBox.setChecked(true);
	    		tintSelectionCheckBox(holder, true);
            }

            // The listener reads the item's attachment fields at click time, not now, so the
            // values overwritten by the MMS part lookup further down are the ones used.
            holder.messageBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != conversationDetail.attachmentUri && null != conversationDetail.attachmentType) {

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        // Items with event type 7 are opened through the long-chat content
                        // provider, addressed by eventId, rather than by their stored attachment
                        // URI.
                        if (conversationDetail.eventType == 7) {
                            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "ACTION_VIEW conversationDetailItem.eventId"
                                    + conversationDetail.eventId);
                            Uri dataUri = Uri.withAppendedPath(ProviderUris.LongChatUris.CONTENT_URI, conversationDetail.eventId + "");
                            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "ACTION_VIEW dataUri : dataUri : " + dataUri);
                            intent.setDataAndType(dataUri, conversationDetail.attachmentType);
                            // Read and write grants let the receiving app open the content URI
                            // without holding provider permissions of its own.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "dataUri = " + dataUri + " attachmentType = "
                                    + conversationDetail.attachmentType);
                        } else {
                            Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "attachmentUri = " + conversationDetail.attachmentUri
                                    + " attachmentType = " + conversationDetail.attachmentType);
                            intent.setDataAndType(conversationDetail.attachmentUri, conversationDetail.attachmentType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        // Every activity that can handle the intent is checked, and when its
                        // package is one of the six listed gallery packages the intent is pinned
                        // to that activity. If several match, the last one in the list wins
                        // because each match overwrites the class name.
                        PackageManager manager = SmartChatApplication.getContext().getPackageManager();
                        List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);
                        for (ResolveInfo info : infoList) {
                            ActivityInfo activityInfo = info.activityInfo;
                            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "activityInfo.packageName : " + activityInfo.packageName
                                    + " activityInfo.name : " + activityInfo.name);
                            if (null != activityInfo && null != activityInfo.packageName && null != activityInfo.name) {
                                if (activityInfo.packageName.equalsIgnoreCase("com.google.android.gallery3d")
                                        || activityInfo.packageName.equalsIgnoreCase("com.android.gallery3d")
                                        || activityInfo.packageName.equalsIgnoreCase("com.htc.album")
                                        || activityInfo.packageName.equalsIgnoreCase("com.cooliris.media")
                                        || activityInfo.packageName.equalsIgnoreCase("com.sec.android.gallery3d")
                                        || activityInfo.packageName.equalsIgnoreCase("com.intel.android.gallery.media")) {
                                    intent.setClassName(activityInfo.packageName, activityInfo.name);
                                }
                            }
                        }

                        // No match leaves the intent implicit; if nothing handles it at all, the
                        // failure is logged and the user sees a short toast instead of a crash.
                        try {
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter", "Could not view image : " + e.toString());
                            Toast.makeText(getContext(), getContext().getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log2.Logger2.warn("SmartChat:GroupConversationDetailAdapter", "attachmentUri and attachmentType is NULL. Do not handle Onclick event");
                    }
                }
            });
            // Copied into a separate local because the context-menu listener is built from this
            // reference.
            RecipientInfo recipientInfo = information;
            holder.messageBlock.setOnCreateContextMenuListener(
                    new ContextMenuListener2(this,conversationDetail, viewType, recipientInfo));
            // Keeps the item flag, the shared set, the count text and the select-all box in step
            // with one click. Both selectionCountView and selectAllCheckBox come from
            // setSelectionViews and are used without a null check.
            holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked()) {
                        conversationDetail.selected = true;
                        selectedItems.add(conversationDetail);
                        if (selectedItems.size() > 0) {
                            selectionCountView.setText("" + selectedItems.size());
                        } else {
                            selectionCountView.setText("");
                        }
                        // When every row is selected the select-all box is checked too; for
                        // example, with 5 rows, checking the fifth makes the set size equal
                        // getCount() and ticks it.
                        if (selectedItems.size() == getCount()) {
                            selectAllCheckBox.setChecked(true);
                        }
                        tintSelectionCheckBox(holder, true);
                    } else {
                        // Unchecking also clears selectAll, otherwise the next rebuild of this row
                        // would add the item back and show it checked again.
                        selectedItems.remove(conversationDetail);
                        selectAllCheckBox.setChecked(false);
                        selectAll=false;
                        conversationDetail.selected = false;
                        if (selectedItems.size() > 0) {
                            selectionCountView.setText("" + selectedItems.size());
                        } else {
                            selectionCountView.setText("");
                        }
                        tintSelectionCheckBox(holder, false);
                    }
                }
            });

            // Attachment rows always show the frame; which of the thumbnail or video views inside
            // it stays visible is decided by the attachment switch below.
            holder.attachmentFrame = (FrameLayout) view.findViewById(R.id.attachment_frame);
            holder.attachmentFrame.setVisibility(View.VISIBLE);
            holder.videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
            holder.attachedVideo = (ImageView) view.findViewById(R.id.attached_video);
            holder.attachedThumbnail = (ImageView) view.findViewById(R.id.attached_thumbnail);

            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.locked : " + conversationDetail.locked);
            // Only the value 1 counts as locked; any other value hides the indicator.
            if (conversationDetail.locked == 1) {
                holder.lockedIndicator.setVisibility(View.VISIBLE);
                holder.lockedIndicator.setImageResource(R.drawable.ic_message_status_locked);
            } else {
                holder.lockedIndicator.setVisibility(View.GONE);
            }
            
            // A zero timestamp is treated as missing, so the date line is hidden instead of
            // showing a formatted epoch time.
            if (0L == time) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(dateFormatString);
            }

            if (viewType == 10 || viewType == 11) {
                // Loads the MMS parts synchronously on every row build and writes subject, content
                // URI and type back into the item, so the body, the click target and the
                // attachment switch below all use the freshly loaded values.
                if (null != conversationDetail.partUri) {
                    NgnEventMms ngnEventMms = MessagingUtil.getMmsParts(conversationDetail.partUri,
                            conversationDetail.pduId);
                    conversationDetail.body = ngnEventMms.subject;
                    conversationDetail.attachmentUri = ngnEventMms.contentUri;
                    conversationDetail.attachmentType = ngnEventMms.text;
                    Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "getMMSParts : " + ngnEventMms.subject
                            + ngnEventMms.contentUri + "-" + ngnEventMms.text);
                } else {
                    Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "partUri is null");
                }
                // When no subject was found, the text parts are concatenated as a fallback body;
                // an empty part list leaves the body null.
                if (null == conversationDetail.body) {
                    if (null != conversationDetail.partUris && conversationDetail.partUris.size() > 0) {
                        Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "getting snippet from uri");
                        conversationDetail.body = buildSnippetFromUris(conversationDetail.partUris);
                        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "after getting snippet from uri"
                                + conversationDetail.body);
                    }
                }
            }
            // Without text the snippet is hidden; for incoming rows the date view gets new
            // wrap-content parameters aligned right so it sits at the bubble's edge instead of
            // where the text was.
            if (null == conversationDetail.body || conversationDetail.body.isEmpty()) {
                Log2.Logger2.warn("SmartChat:GroupConversationDetailAdapter", "null == holder.snippet");
                if (viewType == 10) {
                    holder.snippetView.setVisibility(View.GONE);
                } else {
                    holder.snippetView.setVisibility(View.GONE);
                    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.gravity = Gravity.RIGHT;
                    holder.dateView.setLayoutParams(timeParams);
                }
            } else {
                if (viewType == 10 || viewType == 11) {
                    holder.snippetView.setVisibility(View.VISIBLE);
                    setHighlightedText(holder.snippetView,conversationDetail.body);
                    UiUtils.addLinks(holder.snippetView, getContext());
                    if (viewType == 10) {
                        holder.snippetView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                    } else if (viewType == 11) {
                        holder.snippetView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                    }
                    Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.body : " + conversationDetail.body);
                } else {
                    holder.snippetView.setVisibility(View.GONE);
                }
            }
            
            // AttachmentInfo turns the MIME type into the small integer cases below: 1 image, 2
            // video, 3 audio, 4 contact, 5 location, 6 generic file, 7 and unknown values show
            // nothing.
            if (null != conversationDetail.attachmentType) {
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.attachmentType = "
                                + conversationDetail.attachmentType + " conversationDetailItem.attachmentUri = "
                                + conversationDetail.attachmentUri);
                switch (AttachmentInfo.getAttachmentType(conversationDetail.attachmentType)) {
                    case 1: { // image

                        // The thumbnail is fitted inside the device's scaled width and height,
                        // keeping its aspect ratio.
                        int deviceScaledWidth = PhoneUtils.getDeviceScaledWidth(getContext());
                        int deviceScaledHeight = PhoneUtils.getDeviceScaledHeight(getContext());

                        // Items with a positive eventId go through the shared cache; others decode
                        // a fresh thumbnail each time and do not cache it.
                        if (conversationDetail.eventId > 0) {
                            Bitmap imageBitmap = getCachedMessageBitmap(
                                    conversationDetail.eventId,
                                    conversationDetail.attachmentType,
                                    conversationDetail.attachmentUri,
                                    viewType);
                            if (null != imageBitmap) {
                                int imageWidth = imageBitmap.getWidth();
                                int imageHeight = imageBitmap.getHeight();
                                int targetImageWidth = deviceScaledWidth;
                                int targetImageHeight = deviceScaledHeight;

                                // The longer side is fitted to the screen. With a 600x800 scaled
                                // screen, a 400x200 image becomes 600 wide and 200*600/400 = 300
                                // high; a 300x600 image becomes 300*800/600 = 400 wide and 800
                                // high. Integer division truncates, and a 0-pixel side here would
                                // divide by zero.
                                if (imageWidth > imageHeight) {
                                    targetImageHeight = (imageHeight * deviceScaledWidth)
                                            / imageWidth;
                                } else {
                                    targetImageWidth = (imageWidth * deviceScaledHeight)
                                            / imageHeight;
                                }
                                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "imageWidth : "
                                                + imageWidth + " imageHeight : " + imageHeight
                                                + " targetImageWidth : " + targetImageWidth
                                                + " targetImageHeight : "
                                                + targetImageHeight);
                                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(targetImageWidth,
                                        targetImageHeight);
                                holder.attachedThumbnail.setLayoutParams(imageLayoutParams);
                                holder.attachedThumbnail.setImageBitmap(imageBitmap);
                            } else {
                                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter",
                                        "getCachedMessageItem()  returns null");
                            }
                        } else {
                            ImageAttachmentModel imageModel = null;
                            // Type 7 items hand the full URI to the model; other items hand only
                            // the URI's last path segment.
                            if (conversationDetail.eventType == 7) {
                                imageModel = new ImageAttachmentModel(getContext(),
                                        conversationDetail.attachmentUri,
                                        conversationDetail.attachmentType);
                            } else {
                                imageModel = new ImageAttachmentModel(getContext(),
                                        conversationDetail.attachmentUri.getLastPathSegment(),
                                        conversationDetail.attachmentType);
                            }

                            // getThumbnail is called up to four times here, so the model is asked
                            // again for the same bitmap each time.
                            if (null != imageModel.getThumbnail()) {
                                int imageWidth = imageModel.getThumbnail().getWidth();
                                int imageHeight = imageModel.getThumbnail().getHeight();
                                int targetImageWidth = deviceScaledWidth;
                                int targetImageHeight = deviceScaledHeight;

                                if (imageWidth > imageHeight) {
                                    targetImageHeight = (imageHeight * deviceScaledWidth)
                                            / imageWidth;
                                } else {
                                    targetImageWidth = (imageWidth * deviceScaledHeight)
                                            / imageHeight;
                                }
                                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "imageWidth : "
                                                + imageWidth + " imageHeight : " + imageHeight
                                                + " targetImageWidth : " + targetImageWidth
                                                + " targetImageHeight : "
                                                + targetImageHeight);
                                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(targetImageWidth,
                                        targetImageHeight);
                                holder.attachedThumbnail.setLayoutParams(imageLayoutParams);
                                holder.attachedThumbnail.setImageBitmap(imageModel.getThumbnail());
                            } else {
                                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter",
                                        "imageModel.getAttachmentBitmap()   returns null");
                            }
                        }
                        holder.videoLayout.setVisibility(View.GONE);
                        holder.attachedThumbnail.setVisibility(View.VISIBLE);

                        break;
                    }
                    // The file icon is tinted dark on outgoing bubbles and light on incoming ones;
                    // SRC_IN keeps the icon's shape and replaces its colour.
                    case 6: { // generic file
                        holder.videoLayout.setVisibility(View.GONE);
                        holder.attachedThumbnail.setVisibility(View.VISIBLE);
                        if (viewType == 10) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_attach_file_black_48dp));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.dark_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        } else if (viewType == 11) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_attach_file_white_48dp));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.light_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        }
                        break;
                    }
                    // Audio uses the same white icon for both directions, so the colour filter
                    // alone decides how it looks.
                    case 3: { // audio

                        if (viewType == 10) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_volume_mute_white_48dp));
                            
                            holder.attachedThumbnail.setColorFilter(
                                    
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);

                        } else if (viewType == 11) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_volume_mute_white_48dp));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.light_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        }
                        holder.videoLayout.setVisibility(View.GONE);
                        holder.attachedThumbnail.setVisibility(View.VISIBLE);

                        break;
                    }
                    // The video frame goes into attachedVideo, but the end of this case hides
                    // videoLayout and shows attachedThumbnail with a camera icon, so the camera
                    // icon is what the row displays.
                    case 2: { // video
                        if (conversationDetail.eventId > 0) {
                            Bitmap videoBitmap = getCachedMessageBitmap(
                                    conversationDetail.eventId,
                                    conversationDetail.attachmentType,
                                    conversationDetail.attachmentUri,
                                    viewType);
                            if (null != videoBitmap) {
                                holder.attachedVideo.setImageBitmap(videoBitmap);
                            } else {
                                Log2.Logger2.warn(
                                        "SmartChat:GroupConversationDetailAdapter",
                                        "getCachedMessageItem()  returns null");
                            }
                        } else {
                            VideoAttachmentModel videoModel = null;
                            if (conversationDetail.eventType == 7) {
                                videoModel = new VideoAttachmentModel(getContext(),
                                        conversationDetail.attachmentUri,
                                        conversationDetail.attachmentType);
                            } else {
                                videoModel = new VideoAttachmentModel(getContext(),
                                        conversationDetail.attachmentUri.getLastPathSegment(),
                                        conversationDetail.attachmentType);
                            }
                            if (null != videoModel.getThumbnail()) {
                                holder.attachedVideo.setImageBitmap(videoModel.getThumbnail());
                            } else {
                                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter",
                                        "videoModel.getAttachmentBitmap()   returns null");
                            }
                        }
                        if (viewType == 10) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_videocam_white_48dp));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.dark_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        } else if (viewType == 11) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_videocam_white_48dp));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.light_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        }

                        holder.videoLayout.setVisibility(View.GONE);
                        holder.attachedThumbnail.setVisibility(View.VISIBLE);
                        break;
                    }
                    // This case sets only the icon and tint, not the visibility of the thumbnail
                    // or video views, so they keep whatever state the inflated layout gives them.
                    case 4: { // contact

                        if (viewType == 10) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_person_white_48dp));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.dark_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        } else if (viewType == 11) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_person_white_48dp));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.light_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        }
                        break;
                    }
                    case 5: { // location

                        if (viewType == 10) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_attachement_location));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.dark_primary_text),
                                    PorterDuff.Mode.SRC_IN);

                        } else if (viewType == 11) {
                            holder.attachedThumbnail.setImageDrawable(getContext().getResources()
                                    .getDrawable(R.drawable.ic_attachement_location));
                            holder.attachedThumbnail.setColorFilter(
                                    AppContext
                                            .getContext()
                                            .getResources()
                                            .getColor(R.color.light_primary_text),
                                    PorterDuff.Mode.SRC_IN);
                        }
                        holder.videoLayout.setVisibility(View.GONE);
                        holder.attachedThumbnail.setVisibility(View.VISIBLE);
                        break;
                    }
                    // Type 7 and unknown attachment codes hide both media views and leave only
                    // text and date.
                    case 7:
                        holder.videoLayout.setVisibility(View.GONE);
                        holder.attachedThumbnail.setVisibility(View.GONE);
                        break;
                    default:
                        holder.videoLayout.setVisibility(View.GONE);
                        holder.attachedThumbnail.setVisibility(View.GONE);
                        break;
                }
            } else {
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "AttachmentType is Null : ");
                holder.videoLayout.setVisibility(View.GONE);
                holder.attachedThumbnail.setVisibility(View.GONE);
            }
            // information was filled earlier for type 11, so the sender name is always available
            // here.
            if (viewType == 11) {
                PhoneUtils util = new PhoneUtils();
                holder.recipientView.setText(util.replaceAllNumbers(information.displayName));
            }
            // MMS status codes differ from the SMS ones further down: here 2 shows the failure
            // marker and 3 replaces the date with the sending text.
            if (viewType == 10) {
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "Mms.status : " + conversationDetail.status);
                switch (conversationDetail.status) {
                    case 1:
                        break;
                    case 2:
                        holder.deliveryFailIndicator.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        holder.dateView.setText(getContext().getResources().getString(
                                R.string.sending));
                        break;
                    default:
                        break;
                }
            }

        } else if (viewType == 1 ||
                viewType == 2 ||
                viewType == 15 ||
                viewType == 16) {
            if (viewType == 1 ||
                    viewType == 15) {
                Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_chat_send_layout");
                view = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent, false);
                // Wi-Fi indicator
                if (!FeaturesUtil.isIPCallingEnabled()) {
                    holder.wifiIndicator = (ImageView) view.findViewById(R.id.wifi_sms_indicator);
                }
            } else if (viewType == 16) {
                // Incoming chat rows show the sender name at once and take their Wi-Fi view from a
                // different id than outgoing rows.
                view = inflater.inflate(R.layout.conversation_detail_item_chat_receive_layout, parent, false);
                holder.recipientView = (TextView) view.findViewById(R.id.recepient);
                holder.recipientView.setVisibility(View.VISIBLE);
                information = resolveRecipient(conversationDetail.number);
                PhoneUtils util = new PhoneUtils();

                holder.recipientView.setText(util.replaceAllNumbers(information.displayName));
                holder.wifiIndicator = (ImageView) view.findViewById(R.id.wifi_call_indicator);
            } else if (viewType == 2) {
                Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_chat_receive_layout");
                // Incoming SMS rows resolve the sender only for the context-menu listener; no
                // recipient line is shown.
                view = inflater.inflate(R.layout.conversation_detail_item_sms_receive_layout, parent, false);
                information = resolveRecipient(conversationDetail.number);
            }

            holder.dateView = (TextView) view.findViewById(R.id.date_view);
            holder.snippetView = (TextView) view.findViewById(R.id.snippet);
            holder.lockedIndicator = (ImageView) view.findViewById(R.id.locked_indicator);
            holder.deliveryFailIndicator = (ImageView) view.findViewById(R.id.delivery_fail_indicator);
            holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
            holder.simLabel = (AppCompatTextView) view.findViewById(R.id.sim_label);
            holder.selectCheckBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);

            // The SIM badge appears only on dual-SIM devices; slot 0 shows "1", slot 1 shows "2",
            // each with its own tint, and any other slot value hides it. Layouts without the badge
            // skip this entirely.
            if (null != holder.simLabel) {
                if (PhoneUtils.isDualSim()) {
                    if (conversationDetail != null) {
                        holder.simLabel.setVisibility(View.VISIBLE);
                        Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Sim Slot : " + conversationDetail.simSlot);
                        if (conversationDetail.simSlot == 0) {
                            holder.simLabel.setText("1");
                            holder.simLabel.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext
                                    .getContext().getResources().getColor(R.color.sim1_color)));
                        } else if (conversationDetail.simSlot == 1) {
                            holder.simLabel.setText("2");
                            holder.simLabel.setSupportBackgroundTintList(ColorStateList.valueOf(AppContext
                                    .getContext().getResources().getColor(R.color.sim2_color)));
                        } else {
                            holder.simLabel.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.simLabel.setVisibility(View.GONE);
                }
            }
            // Outgoing bubbles are tinted white and incoming ones take the activity's header
            // colour, using a tint list from Lollipop on and a tinted background drawable before
            // that.
            if (viewType == 1
                    || viewType == 15) {
                if (SdkVersion.isAtLeastLollipop()) {
                    holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext()
                            .getResources().getColor(R.color.white)));
                } else {
                    UiUtils.setAndTintViewBackground(holder.messageBlock,
                            holder.messageBlock.getBackground(), AppContext.getContext().getResources().getColor(R.color.white));
                }
            } else {
                if (SdkVersion.isAtLeastLollipop()) {
                    holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(ConversationActivity.headerColor));
                } else {
                    UiUtils.setAndTintViewBackground(holder.messageBlock,
                            holder.messageBlock.getBackground(), ConversationActivity.headerColor);
                }
            }

            if (selectionMode) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
            }

            // Unlike the MMS branch, the checkbox tint is not reapplied here.
            if (conversationDetail.selected) {
                holder.selectCheckBox.setChecked(true);
            } else {
                holder.selectCheckBox.setChecked(false);
            }
            
            if(selectAll) {
				selectedItems.add(conversationDetail);
				holder.selectCheckBox.setChecked(true);
            }
            
            // SMS and chat rows use ContextMenuListener, while MMS rows use ContextMenuListener2;
            // both receive this adapter, the item, the row type and the resolved sender, which is
            // null for outgoing rows.
            RecipientInfo recipientInfo = information;
            holder.messageBlock.setOnCreateContextMenuListener(
            		new ContextMenuListener(this,conversationDetail, viewType,recipientInfo));
	        // Same bookkeeping as the MMS checkbox handler, without changing the checkbox tint.
	        holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked()) {
                        conversationDetail.selected = true;
                        selectedItems.add(conversationDetail);
                        if (selectedItems.size() > 0) {
                            selectionCountView.setText("" + selectedItems.size());
                        } else {
                            selectionCountView.setText("");
                        }
                        if (selectedItems.size() == getCount()) {
                            selectAllCheckBox.setChecked(true);
                        }
                    } else {
                        selectedItems.remove(conversationDetail);
                        selectAllCheckBox.setChecked(false);
                        selectAll=false;
                        conversationDetail.selected = false;
                        if (selectedItems.size() > 0) {
                            selectionCountView.setText("" + selectedItems.size());
                        } else {
                            selectionCountView.setText("");
                        }
                    }
                }
            });      
            
            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.locked : " + conversationDetail.locked);
            if (conversationDetail.locked == 1) {
                holder.lockedIndicator.setVisibility(View.VISIBLE);
                holder.lockedIndicator.setImageResource(R.drawable.ic_message_status_locked);
            } else {
                holder.lockedIndicator.setVisibility(View.GONE);
            }
            // Each path through this block ends with the indicator hidden, whatever the row type
            // or IP calling setting.
            if (holder.wifiIndicator != null) {
                if (viewType == 15
                        || viewType == 16) {
                    if (FeaturesUtil.isIPCallingEnabled()) {
                        holder.wifiIndicator.setVisibility(View.GONE);

                    } else {
                        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "visibility");
                        holder.wifiIndicator.setVisibility(View.GONE);
                    }
                }
                holder.wifiIndicator.setVisibility(View.GONE);
            }
            if (0L == time) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(dateFormatString);
            }

            // Links are applied before the body text is set by the final step of getView.
            if (null == holder.snippetView) {
                Log2.Logger2.warn("SmartChat:GroupConversationDetailAdapter", "null == holder.snippet");
            } else {
                UiUtils.addLinks(holder.snippetView, getContext());
                if (viewType == 1
                        || viewType == 15) {
                    holder.snippetView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                } else if (viewType == 2
                        || viewType == 16) {
                    holder.snippetView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                }
            }

            // A failed incoming chat row prefixes the sender name with the error text; information
            // is non-null here because type 16 resolved it above.
            if (viewType == 16 && null != conversationDetail.errorDescription) {
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "Error from  " + conversationDetail.errorDescription
                                + " Error from information.displayName: " + information.displayName);
                PhoneUtils util = new PhoneUtils();
                holder.recipientView.setText(getContext().getResources()
                		.getString(R.string.error_sending_sms_to) + util.replaceAllNumbers(information.displayName));
            }

            // SMS status mapping: 2 and 6 replace the date with the sending text, 3 shows the
            // failure marker, and 1, 4, 5 and other values leave the row as built.
            if (viewType == 1
                    || viewType == 15) {
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.status : " + conversationDetail.status);
                switch (conversationDetail.status) {
                    case 1:
                        break;
                    case 2:
                        holder.dateView.setText(getContext().getResources().getString(R.string.sending));
                        break;
                    case 3:
                        holder.deliveryFailIndicator.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "Group SMS delivered ");
                        break;
                    case 5:
                        break;
                    case 6:
                        holder.dateView.setText(getContext().getResources().getString(R.string.sending));

                        break;
                    default:
                        break;
                }
            }
        } else {
            Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Default: Inflating conversation_detail_item_sms_send_layout");
            view = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent, false);
            holder.dateView = (TextView) view.findViewById(R.id.date_view);
            holder.snippetView = (TextView) view.findViewById(R.id.snippet);
            holder.lockedIndicator = (ImageView) view.findViewById(R.id.locked_indicator);
            holder.deliveryFailIndicator = (ImageView) view.findViewById(R.id.delivery_fail_indicator);
            holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
            // The placeholder text is replaced by the final step below if the item still has a
            // non-empty body.
            setHighlightedText(holder.snippetView,getContext().getResources()
            		.getString( R.string.str_unknown_msg));
            holder.snippetView.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.GONE);
            holder.lockedIndicator.setVisibility(View.GONE);
        }

        // Reached by every branch. Date-breaker rows have no snippet view and skip it; for SMS and
        // chat rows this is the only place the body is written, with search highlighting applied.
        if(null!=holder.snippetView && null != conversationDetail.body && !conversationDetail.body.isEmpty()) {
        	setHighlightedText(holder.snippetView, conversationDetail.body);
        }
        return view;
    }


    /**
     * Clearing the cache after a data change drops thumbnails whose eventIds may no longer match
     * the new content, so they are decoded again on demand.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (null != bitmapCache) {
            // Locks on the same object as getCachedMessageBitmap so the map is never cleared in
            // the middle of a lookup and insert.
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
        }
    }

    /**
     * Only the fully mounted state counts as writable; a read-only mount and every other state
     * return false.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }else{
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            return true;
        }
        return false;
    }
    
    /**
     * Hands the item to the listener passed to the constructor; the resend itself happens there.
     */
    void resendMessage(ConversationDetail conversationDetail) {
        Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "resendMessage()");
        messageResender.onResend(conversationDetail);
    }

    /**
     * Picks the name to show for a sender. It starts from the contact name for the number without
     * its country code, or the raw number. If exactly one contact id matches, the stored contact's
     * name wins and that id is returned; if several ids match, the first of more than one contact
     * found by number supplies the name. Each fallback returns to the name lookup and then to the
     * raw number, and contactId stays -1 unless exactly one id matched.
     */
    private RecipientInfo resolveRecipient(String number) {
        String displayName = number;
        // The same lookup is repeated to fetch the value after testing it, so each fallback costs
        // two queries.
        if (PhoneUtils.getContactName(PhoneUtils.getNumberWithoutCC(number, countryCode)) != null) {
            displayName = PhoneUtils.getContactName(PhoneUtils.getNumberWithoutCC(number, countryCode));
        } else {
            displayName = number;
        }

        int contactId = -1;
        final ContactStore store = SmartChatEngine.getInstance().getContactStore();
        NgnPhoneNumber phoneNumber = new NgnPhoneNumber(number);

        List<Integer> contactList = PhoneUtils.getContactIdsForNumber(phoneNumber);

        if (contactList != null && contactList.size() > 0) {
            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "contactList != null");
            if (contactList.size() == 1) {
                contactId = contactList.iterator().next();

                NgnContact ngnContact = store.getContactById(contactId);
                if (ngnContact != null) {
                    displayName = ngnContact.getDisplayNameByOrder();
                } else if (PhoneUtils.getContactName(PhoneUtils.getNumberWithoutCC(
                        number, countryCode)) != null) {
                    displayName = PhoneUtils.getContactName(PhoneUtils
                            .getNumberWithoutCC(number, countryCode));
                } else {
                    displayName = number;
                }
            } else {
                List<NgnContact> ngnContactList = store.getContactsByNumber(phoneNumber);
                if (ngnContactList != null && ngnContactList.size() > 1) {
                    displayName = ngnContactList.iterator().next().getDisplayNameByOrder();

                } else if (PhoneUtils.getContactName(PhoneUtils.getNumberWithoutCC(
                        number, countryCode)) != null) {
                    displayName = PhoneUtils.getContactName(PhoneUtils
                            .getNumberWithoutCC(number, countryCode));
                } else {
                    displayName = number;
                }
            }
        }
        // A last guard: a null name from the contact store falls back to the lookup by number and
        // then to the number itself.
        if (null == displayName) {
            if (PhoneUtils.getContactName(PhoneUtils.getNumberWithoutCC(number, countryCode)) != null) {
                displayName = PhoneUtils.getContactName(PhoneUtils.getNumberWithoutCC(
                        number, countryCode));
            } else {
                displayName = number;
            }
        }
        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "contactList != null displayName =>"
                + PhoneUtils.getNumberWithoutCC(number, countryCode));
        return new RecipientInfo(contactId, number, displayName);
    }

    /**
     * Reads each part URI as text and joins the non-null results with newlines; parts that read as
     * null are skipped without adding a separator. For example, parts reading "hi", null and
     * "there" give "hi\nthere", and an empty list gives an empty string.
     */
    public String buildSnippetFromUris(List<Uri> partUris) {

        StringBuffer snippet = new StringBuffer();
        for (Uri uri : partUris) {
            String text = MessagingUtil.readTextFromUri(uri);

            if (text != null) {
                if (snippet.length() > 0) {
                    snippet.append("\n");
                }
                snippet.append(text);
            }
        }
        return snippet.toString();
    }

    /**
     * Returns the cached bitmap for an id, or on a miss decodes an image or video thumbnail from
     * the URI's last path segment and caches it. Lookups also refresh the entry's age because the
     * map is access-ordered. A miss with a null type or URI, a type other than image or video, or
     * a failed decode returns null and caches nothing. The decode runs while the cache lock is
     * held.
     */
    public Bitmap getCachedMessageBitmap(int id, String type, Uri uri, int viewType) {
        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "Enter getCachedMessageItem viewType =" + viewType);
        Bitmap item = null;
        if (bitmapCache != null) {
            synchronized (bitmapCache) {
                item = bitmapCache.get(id);
                if (null == item && null != type && null != uri) {
                    Log2.Logger2.warn("SmartChat:GroupConversationDetailAdapter", "item == null");
                    switch (AttachmentInfo.getAttachmentType(type)) {
                        case 1: // image
                            ImageAttachmentModel imageModel;
                            imageModel = new ImageAttachmentModel(getContext(), uri.getLastPathSegment(), type);
                            if (null != imageModel.getThumbnail()) {
                                item = imageModel.getThumbnail();
                            }
                            Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "AttachmentType.IMAGE");
                            break;
                        case 2: // video
                            VideoAttachmentModel videoModel = new VideoAttachmentModel(getContext(), uri.getLastPathSegment(), type);
                            if (null != videoModel.getThumbnail()) {
                                item = videoModel.getThumbnail();
                            }
                            break;
                        default:
                            break;
                    }
                    // Null results are never stored, so a failed decode is retried on the next
                    // call for the same id.
                    if (null != item) {
                        bitmapCache.put(id, item);
                    }
                }
            }
        }

        return item;
    }

    /**
     * References to one row's child views. Which fields are set depends on the layout inflated for
     * the row type, so for a given row some of them stay null.
     */
    private static class ViewHolder {
        TextView dateView;
        TextView recipientView;
        TextView snippetView;
        ImageView lockedIndicator;
        ImageView deliveryFailIndicator;
        FrameLayout attachmentFrame;
        FrameLayout videoLayout;
        ImageView attachedVideo;
        ImageView attachedThumbnail;
        LinearLayout messageBlock;
        ImageView wifiIndicator;
        AppCompatTextView simLabel;
        AppCompatCheckBox selectCheckBox;
    }

    /**
     * Returns the live set, not a copy, so callers see later changes and their changes affect the
     * adapter.
     */
    protected HashSet<ConversationDetail> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Deletes one message off the UI thread: onPreExecute shows a non-cancelable dimmed progress
     * dialog, doInBackground deletes and broadcasts a database update, and onPostExecute dismisses
     * the dialog and reports the result in a toast.
     */
    private class DeleteMessageTask extends AsyncTask<Void, Void, Boolean> {
        private ConversationDetail conversation;
        private Dialog progressDialog = null;
        
        DeleteMessageTask(ConversationDetail conversation) {
            this.conversation = conversation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success;
            MessagingService messagingService = SmartChatEngine.getInstance().getMessagingService();
            // The message is addressed by messageId together with eventType; the update broadcast
            // that follows always carries the "delete" and "MMS" values, whatever the event type.
            success = messagingService.deleteMessage(conversation.messageId,
                    conversation.eventType);
            MessagingUtil.sendDbUpdateBroadcast(null, "delete",
                    "MMS");
            return success;
        }

        @Override
        protected void onPreExecute() {
            
            progressDialog = DialogFactory.createProgressDialog(context, context.getResources()
                    .getString(R.string.deleting_messages));
            // If the dialog factory returns null the deletion still runs, only without visible
            // progress.
            if (progressDialog != null) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "progressDialog == null : cannot show progress dialog");
                
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "Enter onPostExecute deleteSuccess: " + result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A true result shows the success toast and anything else the error toast; the row is
            // not removed from this adapter here.
            if (result) {
                Toast.makeText(context, context.getResources()
                        .getString(R.string.delete_messages_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "DeleteMessage Failed");
                Toast.makeText(context, context.getResources()
                        .getString(R.string.error_deleting_messages),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Copies an item's attachment into a Download folder under the public Pictures directory and
     * asks the media scanner to index it. The file name is the current time in milliseconds plus
     * the MIME subtype, so "image/jpeg" becomes "<millis>.jpeg"; a type without a slash makes
     * indexOf return -1, so the whole type becomes the extension. Group chats read the attachment
     * through the long-chat provider by eventId instead of the stored URI.
     */
    void saveAttachment(ConversationDetail conversaionDetail, boolean isGroupChat) {
    	Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "saveAttachment()");
        if (!isExternalStorageWritable()) {
            Toast.makeText(AppContext.getContext(), R.string.toast_no_sdcard,Toast.LENGTH_LONG).show();
            return;
        }
        
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) 
        		+ File.separator + "Download";
        File myDir = new File(root);
        // mkdirs creates any missing parent folders; its result is not checked, so a failed
        // creation surfaces later as a FileNotFoundException when the output stream opens.
        if (!myDir.exists()) {
            myDir.mkdirs();
        }else{
            Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "directory already exists");
        }
        
        String type = conversaionDetail.attachmentType;
        String contentSubType = type.substring(type.indexOf("/") + 1, type.length());
        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter","contentType : " + type + " fileExtension : " + contentSubType);
        String fileName = System.currentTimeMillis() + "." + contentSubType;
        fileName = root + File.separator + fileName;
        Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "fileName = " + fileName);
        File outputFile = new File(fileName);
        InputStream fis = null;
        OutputStream fos = null;
        try {
            ContentResolver resolver = getContext().getContentResolver();
            if (!isGroupChat) {
                fis = resolver.openInputStream(conversaionDetail.attachmentUri);
            } else {
                Uri dataUri = Uri.withAppendedPath(ProviderUris.LongChatUris.CONTENT_URI, conversaionDetail.eventId + "");
                Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "saveAttachment dataUri : dataUri : " + dataUri);
                fis = resolver.openInputStream(dataUri);
            }

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            fos = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            
            Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "File copied.");
            Toast.makeText(getContext(),
            		context.getResources().getString(R.string.file_saved_successfully), Toast.LENGTH_SHORT).show();
        } catch(FileNotFoundException ex){
            Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter", ex +" in the specified directory.");
            Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return;
        }catch (IOException e) {
            Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter", e.getMessage());
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter", e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter", e.getMessage());
                }
            }
        }
        // From KitKat on, only the new file is scanned; on older releases a media-mounted
        // broadcast for the whole external storage triggers a rescan.
        if (PhoneUtils.isKitKatOrHigher()) {
            Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter","Kitkat version");
            MediaScannerConnection.scanFile(AppContext.getContext(), new String[] {fileName}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log2.Logger2.info("SmartChat:GroupConversationDetailAdapter", "Scanned:: " + path + " uri:: " 
                                    + uri);
                        }
                    });
        } else {
            getContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
    
    /**
     * Uses the platform clipboard's plain-text setter, replacing whatever the clipboard held.
     */
    void copyToClipboard(String msgText) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        clipboard.setText(msgText);
    }

    /**
     * Maps an item to a row type. Event type 1 gives 1 or 2, 3 gives 10 or 11, and 10 gives 15 or
     * 16; any other event type gives 0, which getView treats as unknown. Category 5 overrides all
     * of these with 3, the date-breaker row. For example, event type 3 with direction 2 gives 11,
     * and the same item in category 5 gives 3.
     */
    public int getConversationViewType(int position,ConversationDetail item) {
        final ConversationDetail conversationDetail = item;
        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "getItemViewType : position : " + position
                + " conversationDetailItem.conversationDetailEventType: " + conversationDetail.eventType);
        int viewType = 0;
        // direction 1 selects the outgoing layout of each pair
        if (conversationDetail.eventType == 1) {
            viewType = conversationDetail.direction == 1
                    ? 1
                    : 2;
        } else if (conversationDetail.eventType == 3) {
            viewType = conversationDetail.direction == 1
                    ? 10
                    : 11;
        } else if (conversationDetail.eventType == 10) {
            viewType = conversationDetail.direction == 1
                    ? 15
                    : 16;
        }
        if (conversationDetail.category == 5) {
            viewType = 3;
        }
        return viewType;
    }

    /**
     * Opens the per-contact detail screen. A contact id of 0 or less sends the number with id -1,
     * so the screen has something to identify the sender; otherwise only the id is sent.
     * information must be non-null, which holds for incoming rows.
     */
    void openConversationDetail(ConversationDetail conversationDetail,
            RecipientInfo information) {
        Log2.Logger2.debug("SmartChat:GroupConversationDetailAdapter", "conversationdetail.number : " + conversationDetail.number);
        try {
            Intent intent = new Intent(getContext(), ConversationDetailActivity.class);
            intent.putExtra("contact_name", conversationDetail.contactName);
            if (information.getContactId() <= 0) {
                intent.putExtra("contact_number", information.getNumber());
                intent.putExtra("contact_id", -1);
            } else {
                intent.putExtra("contact_id", information.getContactId());
            }
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter", "showConversationDetailScreen: " + e.toString());
        }
    }

    /**
     * Applies the accent tint only when SdkVersion.isAtLeastLollipop() returns true, and then for both states. Otherwise
     * it does nothing.
     */
    private void tintSelectionCheckBox(ViewHolder holder, boolean isChecked) {
        if (SdkVersion.isAtLeastLollipop()) {
            holder.selectCheckBox.setButtonTintList(ColorStateList.valueOf(AppContext
                    .getContext().getResources().getColor(R.color.accent)));
        }
    }
    
    /**
     * Does nothing for a null view or null or empty text, so the view keeps the text it already
     * had. A non-empty search term passes the text through the highlighting helper; otherwise the
     * text is set as is.
     */
    private void setHighlightedText(TextView snippetView,String snipText) {
        if(null != snippetView && null != snipText && !snipText.isEmpty()) {
    		if(highlightText != null && !highlightText.isEmpty()) {
    			snippetView.setText(UiUtils.highlightSearchText(snipText,highlightText));
    			
    		} else {
    			snippetView.setText(snipText);
    			
    		}
    	}
    }
    
    /**
     * Empties only the shared set; the selected flags on the items themselves are left as they
     * are.
     */
    protected void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Adds to the current set instead of replacing it, so callers wanting an exact restore should
     * clear it first.
     */
    void restoreSelection(HashSet<ConversationDetail> savedStates) {
        selectedItems.addAll(savedStates);

    }

    /**
     * Must be called before any row checkbox is clicked, because both click handlers write to
     * these views without checking for null.
     */
    void setSelectionViews(AppCompatCheckBox selectAllCheckBox, TextView selectionCountView) {
        this.selectAllCheckBox = selectAllCheckBox;
        this.selectionCountView = selectionCountView;
    }

    /**
     * Starts a background delete for one item; if execute throws, the exception is logged and the
     * same error toast as a failed deletion is shown.
     */
    void deleteMessage(ConversationDetail conversaionDetail){
        try {
            new DeleteMessageTask(conversaionDetail).execute();
        } catch (Exception e) {
            Log2.Logger2.error("SmartChat:GroupConversationDetailAdapter",
                    "Exception in handleDeleteMessageEvent: " + e.getMessage());
			Toast.makeText(context, context.getResources().getString(R.string.error_deleting_messages),
					Toast.LENGTH_SHORT).show();
        }
    }
    
    public void onPositionSelected(int position) {
    }
}
