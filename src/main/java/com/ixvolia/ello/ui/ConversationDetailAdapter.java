/*
 * Binds each ConversationDetail of one conversation to a list row. getView picks a row kind
 * through getItemViewType(int, ConversationDetail), inflates a fresh sent or received SMS or MMS
 * layout, and fills in the date, lock, SIM badge, delivery state and selection state. MMS rows are
 * first rewritten from MessagingUtil.getMmsParts. They then show either a download panel, whose
 * tap starts an MmsManager download and writes m_type 8 to the mms provider, or the attachment as
 * a thumbnail or icon that opens through an ACTION_VIEW intent. Row checkboxes share
 * selectedItems, the allSelected flag and the select-all and count views handed over by
 * setSelectAllViews. Image thumbnails go through an access-ordered cache of at most 25 bitmaps,
 * which notifyDataSetChanged empties; package-private helpers resend, save an attachment to public
 * storage, copy text and delete a message on a background task.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.ConversationDetailUtil;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

import app.mms.MmsManager;
import app.compat.touch.SdkVersion;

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
 * ArrayAdapter over ConversationDetail items. The suppression covers results that are ignored,
 * such as the boolean from File.mkdirs in saveAttachment2.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class ConversationDetailAdapter extends ArrayAdapter<ConversationDetail> {
    private static final String TAG = "SmartChat:ConversationDetailAdapter";

    /**
     * Row kinds that getItemViewType(int, ConversationDetail) returns and getView switches on. The
     * values are not contiguous. 0 also serves as the fallback for any event type or direction
     * that is not mapped.
     */
    private final static int DEFAULT_CONVERSATION_DETAIL_ITEM = 0;
    private final static int SMS_CONVERSATION_DETAIL_ITEM_SENT = 1;
    private final static int SMS_CONVERSATION_DETAIL_ITEM_RECEIVED = 2;
    private final static int MMS_CONVERSATION_DETAIL_ITEM_SENT = 6;
    private final static int MMS_CONVERSATION_DETAIL_ITEM_RECEIVED = 7;
    private final static int WIFI_SMS_CONVERSATION_DETAIL_ITEM_SENT = 8;
    private final static int WIFI_SMS_CONVERSATION_DETAIL_ITEM_RECEIVED = 9;
    /**
     * Upper bound on bitmapCache entries. removeEldestEntry drops the least recently accessed
     * bitmap as soon as a put brings the size to 26.
     */
    private final static int MAX_CACHED_BITMAPS = 25;
    /**
     * Reset to true at the start of every getView call.
     */
    public boolean selectable = true;
    /**
     * Read by getView each time a row is bound, so a change only reaches rows drawn afterwards,
     * for example after notifyDataSetChanged.
     */
    public boolean checkboxVisible = false;
    /**
     * While true, every row that getView draws is shown checked and added to selectedItems.
     * Unchecking any row's box sets the flag back to false.
     */
    public boolean allSelected = false;
    Dialog dialog;
    Dialog progressDialog;
    AlertDialog alertDialog;
    Context context;
    int threadId = -1;
    String recipients = null;
    ItemActionListener actionListener;
    /**
     * Keyed by event id (msgId in loadAttachmentBitmap). Reads and writes are synchronized on the
     * map itself, both in loadAttachmentBitmap and in notifyDataSetChanged.
     */
    private LinkedHashMap<Integer, Bitmap> bitmapCache;
    /**
     * Holds the last result of MessagingUtil.getMmsParts. getView overwrites it for each MMS row
     * that has a content URI, which is why the download click handler copies it into a local when
     * the row is bound.
     */
    private NgnEventMms mmsEvent;
    /**
     * Items the user has checked. Every row checkbox listener shares it. getSelectedItems exposes
     * it, and clearSelectedItems and addSelectedItems change it.
     */
    private HashSet<ConversationDetail> selectedItems = new HashSet<>();
    /**
     * A single Calendar that getView reuses for both the row date and the MMS expiry date. Each
     * formatted string must therefore be taken before the next setTimeInMillis call.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Set only through setSelectAllViews. The checkbox listeners dereference this field and
     * selectedCountView, so that call has to come before any row checkbox is tapped.
     */
    private AppCompatCheckBox selectAllCheckBox;
    private TextView selectedCountView;
    /**
     * Receives the item in resendMessage2.
     */
    private ConversationDetailActivity.ResendListener resendHandler;
    /**
     * When it is non-null and non-empty, the body text is shown through
     * UiUtils.highlightSearchText. Only the constructor sets it, so it stays fixed for the
     * adapter's lifetime.
     */
    private String searchQuery;

    /**
     * The layout id passed to super is only ArrayAdapter's default. getView inflates its own
     * layouts and never uses that default. The adapter starts with an empty item list that fills
     * through the inherited add methods.
     */
    public ConversationDetailAdapter(Context context, int threadId, String recipients, ConversationDetailActivity.ResendListener handler, String searchQuery, ItemActionListener actionListener) {
        super(context, R.layout.conversation_detail_item_sms_send_layout);
        Log2.Logger2.info(TAG, "ConversationDetailAdapter()");
        this.context = context;
        this.threadId = threadId;
        this.recipients = recipients;
        this.actionListener = actionListener;
        this.resendHandler = handler;
        this.searchQuery = searchQuery;
        // Access-ordered cache that evicts the least recently used bitmap.
        bitmapCache = new LinkedHashMap<Integer, Bitmap>(10, 1f, true) {

            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry eldest) {
                // LinkedHashMap calls this after each put. Because accessOrder is true, the eldest
                // entry is the one read or written longest ago. The 26th distinct key therefore
                // evicts whichever of the earlier 25 was touched least recently.
                return size() > MAX_CACHED_BITMAPS;
            }
        };
    }

    /**
     * Builds a brand-new row for every position. convertView is only logged, and the new
     * ViewHolder is never stored as a tag, so each call inflates and binds from scratch. The row
     * kind decides which layout and which binding block run. A shared step after the switch then
     * writes the body text into any row that has a snippet view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log2.Logger2.debug(TAG, "getView() : position " + position + " convertView : " + convertView);
        selectable = true;
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        noOp(position);
        // ArrayAdapter.getItem returns the stored object itself. The field writes below (checked,
        // body, attachmentUri, attachmentType, status) therefore change the adapter's item and
        // persist across redraws.
        ConversationDetail conversationDetailItem = getItem(position);

        // dateText is formatted here, before the MMS expiry branch reuses calendar for the expiry
        // date, so the row date is unaffected by that reuse.
        calendar.setTimeInMillis(conversationDetailItem.timestamp);
        String dateText = UiUtils.getDisplayDateTime(calendar.getTime());
        // Calls the two-argument overload defined below, not ArrayAdapter's getItemViewType(int).
        int viewType = getItemViewType(position, conversationDetailItem);
        Log2.Logger2.debug(TAG,
                "viewType : " + viewType + "  snippet :" + conversationDetailItem.body + " conversationDetailItem.isChecked : " + conversationDetailItem.checked);
        View view = null;
        holder = new ViewHolder();
        switch (viewType) {
            // Sent SMS rows share one layout and one binding block, whether they come from event
            // type 1 or from the WIFI_SMS event type 10.
            case SMS_CONVERSATION_DETAIL_ITEM_SENT:
            case WIFI_SMS_CONVERSATION_DETAIL_ITEM_SENT:
                Log2.Logger2.info(TAG, "Inflating conversation_detail_item_sms_send_layout");
                view = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent,
                        false);
                holder.wifiIndicator = (ImageView) view.findViewById(R.id.wifi_sms_indicator);
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.snippetView = (TextView) view.findViewById(R.id.snippet);
                holder.lockedIcon = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIcon = (ImageView) view
                        .findViewById(R.id.delivery_fail_indicator);
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
                holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);
                holder.simLabel = (AppCompatTextView) view.findViewById(R.id.sim_label);
                // Sent bubbles are tinted white. Lollipop and later use a tint list; older
                // versions go through UiUtils.setAndTintViewBackground.
                if (SdkVersion.isAtLeastLollipop()) {
                    holder.messageBlock.setBackgroundTintList(ColorStateList
                            .valueOf(AppContext.getContext().getResources().getColor(R.color.white)));
                } else {
                    UiUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(),
                            AppContext.getContext().getResources().getColor(R.color.white));
                }
                if (checkboxVisible) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                if (conversationDetailItem.checked) {
                    holder.checkBox.setChecked(true);
                    setCheckBoxTint(holder, true);
                } else {
                    holder.checkBox.setChecked(false);
                    setCheckBoxTint(holder, false);
                }
                // The item's own checked flag is applied first. allSelected then overrides it to
                // checked and puts the item into selectedItems. During select-all, drawing a row
                // is what adds it to the set, and drawing the same item object again does not grow
                // the set.
                if (allSelected) {
                    selectedItems.add(conversationDetailItem);
                    holder.checkBox.setChecked(true);
                    setCheckBoxTint(holder, true);
                }
                // The SIM badge shows only on dual-SIM devices. Slot 0 reads "1" tinted with
                // sim1_color, slot 1 reads "2" tinted with sim2_color, and any other slot hides
                // the badge. Layouts without a sim_label view skip this block.
                if (null != holder.simLabel) {
                    if (PhoneUtils.isDualSim()) {
                        if (conversationDetailItem != null) {
                            holder.simLabel.setVisibility(View.VISIBLE);
                            Log2.Logger2.debug(TAG, "Sim Slot : " + conversationDetailItem.simSlot);

                            if (conversationDetailItem.simSlot == 0) {
                                holder.simLabel.setText("1");
                                holder.simLabel
                                        .setSupportBackgroundTintList(ColorStateList.valueOf(AppContext
                                                        .getContext().getResources()
                                                        .getColor(R.color.sim1_color)
                                        )
                                        );
                            } else if (conversationDetailItem.simSlot == 1) {
                                holder.simLabel.setText("2");
                                holder.simLabel
                                        .setSupportBackgroundTintList(ColorStateList.valueOf(AppContext
                                                        .getContext().getResources()
                                                        .getColor(R.color.sim2_color)
                                        )
                                        );
                            } else {
                                holder.simLabel.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.simLabel.setVisibility(View.GONE);
                    }
                }
                // Each row gets its own long-press menu listener, built with this adapter and the
                // row's item.
                holder.messageBlock.setOnCreateContextMenuListener(
                        new SmsContextMenuListener(ConversationDetailAdapter.this,
                                conversationDetailItem));
                // Keeps selectedItems, the item's checked flag, the count text and the select-all
                // box in step. Checking adds the item and ticks select-all once the set size
                // equals getCount(), for example on the fifth of five rows. Unchecking removes the
                // item, clears both the select-all box and allSelected, and blanks the count when
                // the set empties, so going from 1 to 0 shows an empty string.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((AppCompatCheckBox) v).isChecked()) {
                            setCheckBoxTint(holder, true);
                            conversationDetailItem.checked = true;
                            selectedItems.add(conversationDetailItem);
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText("" + selectedItems.size());
                            } else {
                                selectedCountView.setText("");
                            }
                            if (selectedItems.size() == getCount()) {
                                selectAllCheckBox.setChecked(true);
                            }
                        } else {
                            setCheckBoxTint(holder, false);
                            selectedItems.remove(conversationDetailItem);
                            selectAllCheckBox.setChecked(false);
                            allSelected = false;
                            conversationDetailItem.checked = false;
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText("" + selectedItems.size());
                            } else {
                                selectedCountView.setText("");
                            }
                        }
                    }
                });
                Log2.Logger2.debug(TAG,
                        "conversationDetailItem.locked : " + conversationDetailItem.locked);
                // A locked value of exactly 1 shows the lock icon; any other value hides it.
                if (conversationDetailItem.locked == 1) {
                    holder.lockedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockedIcon.setVisibility(View.GONE);
                }
                if ((viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_SENT
                        || viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_RECEIVED)
                        && !FeaturesUtil.isIPCallingEnabled()) {
                    Log2.Logger2.debug(TAG, "visibility");
                    holder.wifiIndicator.setVisibility(View.GONE);
                } else {
                    holder.wifiIndicator.setVisibility(View.GONE);
                }
                // A zero timestamp hides the date view. Any other value shows the text formatted
                // from it.
                if (0L == conversationDetailItem.timestamp) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(dateText);
                }
                holder.wifiIndicator.setVisibility(View.GONE);

                // Only the link handling and its color are set here: sent rows use cdv_mo_msg_txt
                // and received rows use cdv_mt_msg_txt. The body text itself is written after the
                // switch.
                if (holder.snippetView == null) {
                    Log2.Logger2.debug(TAG, "null == holder.snippet");
                } else {
                    UiUtils.addLinks(holder.snippetView, getContext());

                    if ((viewType == SMS_CONVERSATION_DETAIL_ITEM_SENT
                            || viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_SENT)) {
                        holder.snippetView.setLinkTextColor(
                                getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                    } else if ((viewType == SMS_CONVERSATION_DETAIL_ITEM_RECEIVED
                            || viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_RECEIVED)) {
                        holder.snippetView.setLinkTextColor(
                                getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                    }
                }
                Log2.Logger2.debug(TAG, "SMS.status : " + conversationDetailItem.status);

                // Runs after the date has been set, so statuses 2 and 6 replace the date with the
                // sending string. Status 3 shows the delivery-fail icon. Statuses 1 and 4, and any
                // value not listed, leave the row as already bound.
                switch (conversationDetailItem.status) {
                    case 2: {
                        holder.dateView.setText(context.getResources().getString(R.string.sending));
                    }
                    break;
                    case 6: {

                        holder.dateView.setText(context.getResources().getString(R.string.sending));
                    }
                    break;
                    case 1: {
                        break;
                    }
                    case 3: {
                        holder.deliveryFailIcon.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 4: {
                        break;
                    }
                }
                break;
            // Received SMS rows repeat the sent binding. Only the layout and the bubble tint
            // differ: the tint follows ConversationActivity.headerColor instead of white.
            case SMS_CONVERSATION_DETAIL_ITEM_RECEIVED:
            case WIFI_SMS_CONVERSATION_DETAIL_ITEM_RECEIVED:
                Log2.Logger2.info(TAG, "Inflating conversation_detail_item_sms_receive_layout");
                view = inflater.inflate(R.layout.conversation_detail_item_sms_receive_layout,
                        parent, false);
                holder.wifiIndicator = (ImageView) view.findViewById(R.id.wifi_sms_indicator);
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.snippetView = (TextView) view.findViewById(R.id.snippet);
                holder.lockedIcon = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIcon = (ImageView) view
                        .findViewById(R.id.delivery_fail_indicator);
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
                holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);
                holder.simLabel = (AppCompatTextView) view.findViewById(R.id.sim_label);
                if (SdkVersion.isAtLeastLollipop()) {
                    holder.messageBlock
                            .setBackgroundTintList(ColorStateList.valueOf(ConversationActivity.headerColor));
                } else {
                    UiUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(),
                            ConversationActivity.headerColor);
                }
                if (checkboxVisible) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                if (conversationDetailItem.checked) {
                    holder.checkBox.setChecked(true);
                    setCheckBoxTint(holder, true);
                } else {
                    holder.checkBox.setChecked(false);
                    setCheckBoxTint(holder, false);
                }
                // Same select-all rule as for sent rows: the row is forced checked and its item
                // joins selectedItems.
                if (allSelected) {
                    selectedItems.add(conversationDetailItem);
                    holder.checkBox.setChecked(true);
                    setCheckBoxTint(holder, true);
                }
                if (null != holder.simLabel) {
                    if (PhoneUtils.isDualSim()) {
                        if (conversationDetailItem != null) {
                            holder.simLabel.setVisibility(View.VISIBLE);
                            Log2.Logger2.debug(TAG, "Sim Slot : " + conversationDetailItem.simSlot);

                            if (conversationDetailItem.simSlot == 0) {
                                holder.simLabel.setText("1");
                                holder.simLabel
                                        .setSupportBackgroundTintList(ColorStateList.valueOf(AppContext
                                                        .getContext().getResources()
                                                        .getColor(R.color.sim1_color)
                                        )
                                        );
                            } else if (conversationDetailItem.simSlot == 1) {
                                holder.simLabel.setText("2");
                                holder.simLabel
                                        .setSupportBackgroundTintList(ColorStateList.valueOf(AppContext
                                                        .getContext().getResources()
                                                        .getColor(R.color.sim2_color)
                                        )
                                        );
                            } else {
                                holder.simLabel.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.simLabel.setVisibility(View.GONE);
                    }
                }
                holder.messageBlock.setOnCreateContextMenuListener(
                        new SmsContextMenuListener(ConversationDetailAdapter.this,
                                conversationDetailItem));
                // Same selection bookkeeping as the sent-row listener, with the tint applied
                // before the set is updated.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((AppCompatCheckBox) v).isChecked()) {
                            setCheckBoxTint(holder, true);
                            conversationDetailItem.checked = true;
                            selectedItems.add(conversationDetailItem);
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText("" + selectedItems.size());
                            } else {
                                selectedCountView.setText("");
                            }
                            if (selectedItems.size() == getCount()) {
                                selectAllCheckBox.setChecked(true);
                            }
                        } else {
                            setCheckBoxTint(holder, false);
                            selectedItems.remove(conversationDetailItem);
                            selectAllCheckBox.setChecked(false);
                            allSelected = false;
                            conversationDetailItem.checked = false;
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText("" + selectedItems.size());
                            } else {
                                selectedCountView.setText("");
                            }
                        }
                    }
                });
                Log2.Logger2.debug(TAG,
                        "conversationDetailItem.locked : " + conversationDetailItem.locked);
                if (conversationDetailItem.locked == 1) {
                    holder.lockedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockedIcon.setVisibility(View.GONE);
                }
                if ((viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_SENT
                        || viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_RECEIVED)
                        && !FeaturesUtil.isIPCallingEnabled()) {
                    Log2.Logger2.debug(TAG, "visibility");
                    holder.wifiIndicator.setVisibility(View.GONE);
                } else {
                    holder.wifiIndicator.setVisibility(View.GONE);
                }
                if (0L == conversationDetailItem.timestamp) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(dateText);
                }
                holder.wifiIndicator.setVisibility(View.GONE);
                if (holder.snippetView == null) {
                    Log2.Logger2.debug(TAG, "null == holder.snippet");
                } else {
                    UiUtils.addLinks(holder.snippetView, getContext());

                    if ((viewType == SMS_CONVERSATION_DETAIL_ITEM_SENT)
                            || viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_SENT) {
                        holder.snippetView.setLinkTextColor(
                                getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                    } else if ((viewType == SMS_CONVERSATION_DETAIL_ITEM_RECEIVED
                            || viewType == WIFI_SMS_CONVERSATION_DETAIL_ITEM_RECEIVED)) {
                        holder.snippetView.setLinkTextColor(
                                getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                    }
                }
                Log2.Logger2.debug(TAG, "SMS.status : " + conversationDetailItem.status);
                // Same status mapping as for sent SMS rows: 2 and 6 show the sending text, and 3
                // shows the delivery-fail icon.
                switch (conversationDetailItem.status) {
                    case 2: {
                        holder.dateView.setText(context.getResources().getString(R.string.sending));
                    }
                    break;
                    case 6: {
                        holder.dateView.setText(context.getResources().getString(R.string.sending));
                    }
                    break;
                    case 1: {
                        break;
                    }
                    case 3: {
                        holder.deliveryFailIcon.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 4: {
                        break;
                    }
                }
                break;
            // Sent and received MMS rows share one binding block. They differ only in the inflated
            // layout, the bubble tint and the icon tints.
            case MMS_CONVERSATION_DETAIL_ITEM_SENT:
            case MMS_CONVERSATION_DETAIL_ITEM_RECEIVED:
                if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                    Log2.Logger2.info(TAG, "Inflating conversation_detail_item_mms_send_layout");
                    view = inflater.inflate(R.layout.conversation_detail_item_mms_send_layout,
                            parent, false);
                } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                    Log2.Logger2.info(TAG, "Inflating conversation_detail_item_mms_receive_layout");
                    view = inflater.inflate(R.layout.conversation_detail_item_mms_receive_layout,
                            parent, false);
                }

                // In MMS layouts the snippet view is the attachment_text view, so the shared body
                // step after the switch writes into that view.
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.snippetView = (TextView) view.findViewById(R.id.attachment_text);
                holder.lockedIcon = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIcon = (ImageView) view
                        .findViewById(R.id.delivery_fail_indicator);
                if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT
                        || viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                    // When the item has a content URI, it is rewritten from the parsed MMS parts:
                    // body takes mmsEvent.subject, attachmentUri takes mmsEvent.contentUri, and
                    // attachmentType takes mmsEvent.text. These writes land on the stored item, so
                    // the download test, the attachment switch and the final body step all see
                    // them. Without a URI, the item keeps its current values.
                    Uri uri = conversationDetailItem.contentUri;
                    if (uri != null) {
                        mmsEvent = MessagingUtil.getMmsParts(uri, conversationDetailItem.mmsId);
                        conversationDetailItem.body = mmsEvent.subject;
                        conversationDetailItem.attachmentUri = mmsEvent.contentUri;
                        conversationDetailItem.attachmentType = mmsEvent.text;
                        Log2.Logger2.debug(TAG,
                                "getMMSParts : " + mmsEvent.subject + mmsEvent.contentUri + mmsEvent.text);
                    } else {
                        Log2.Logger2.debug(TAG, "partUri is null");
                    }
                    holder.subjectView = (TextView) view.findViewById(R.id.attachment_subject);
                    Log2.Logger2.debug(TAG,
                            "MMS : mmsSubject: " + conversationDetailItem.subject + " snippet: " + conversationDetailItem.body);
                    // The subject view is shown only for a subject that is non-null and non-empty;
                    // otherwise it is hidden.
                    if (null != conversationDetailItem.subject) {
                        if (!conversationDetailItem.subject.isEmpty()) {
                            holder.subjectView.setText(conversationDetailItem.subject);
                            holder.subjectView.setVisibility(View.VISIBLE);
                        } else {
                            holder.subjectView.setVisibility(View.GONE);
                        }
                    } else {
                        holder.subjectView.setVisibility(View.GONE);
                    }
                }
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);
                holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);
                holder.attachmentFrame = (FrameLayout) view.findViewById(R.id.attachment_frame);
                holder.videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
                ImageView videoThumbnailImageView = (ImageView) view
                        .findViewById(R.id.attached_video);
                holder.thumbnail = (ImageView) view.findViewById(R.id.attached_thumbnail);
                holder.downloadLayout = (LinearLayout) view.findViewById(R.id.download_layout);
                holder.downloadTextLayout = (LinearLayout) view.findViewById(R.id.download_text_layout);
                holder.downloadImage = (ImageView) view.findViewById(R.id.download_image);
                holder.downloadText = (TextView) view.findViewById(R.id.download_text);
                holder.downloadSizeText = (TextView) view.findViewById(R.id.download_size_text);
                holder.errorLayout = (LinearLayout) view.findViewById(R.id.download_err_layout);
                holder.errorText = (TextView) view.findViewById(R.id.download_err_text);
                holder.buttonFrame = (FrameLayout) view.findViewById(R.id.button_frame_layout);
                holder.downloadSpinner = (ProgressBar) view.findViewById(R.id.download_spinner);
                // The spinner is tinted by applying light_primary_text to its indeterminate
                // drawable with SRC_IN, and only when the layout actually has a spinner.
                if (holder.downloadSpinner != null) {
                    holder.downloadSpinner.getIndeterminateDrawable()
                            .setColorFilter(getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                }
                // Sent MMS bubbles are white, and received ones take
                // ConversationActivity.headerColor. Lollipop and later use a tint list; older
                // versions go through UiUtils.setAndTintViewBackground.
                if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                    if (SdkVersion.isAtLeastLollipop()) {
                        holder.messageBlock.setBackgroundTintList(ColorStateList.valueOf(AppContext
                                .getContext().getResources().getColor(R.color.white)));
                    } else {
                        UiUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(),
                                AppContext.getContext().getResources().getColor(R.color.white));
                    }
                } else {
                    if (SdkVersion.isAtLeastLollipop()) {
                        holder.messageBlock
                                .setBackgroundTintList(ColorStateList.valueOf(ConversationActivity.headerColor));
                    } else {
                        UiUtils.setAndTintViewBackground(holder.messageBlock, holder.messageBlock.getBackground(),
                                ConversationActivity.headerColor);
                    }
                }
                if (checkboxVisible) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                // Unlike the SMS rows, the item's own checked flag sets the box state here without
                // calling setCheckBoxTint. The tint is applied only under allSelected or when the
                // box is tapped.
                if (conversationDetailItem.checked) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                if (allSelected) {
                    selectedItems.add(conversationDetailItem);
                    holder.checkBox.setChecked(true);
                    setCheckBoxTint(holder, true);
                }
                ProviderUtil.ContactInfo mmsInfo = createMmsDetail(conversationDetailItem.size, conversationDetailItem.mmsId);

                Log2.Logger2.debug(TAG, "MMS :conversationDetailItem.status: " + conversationDetailItem.status);
                Log2.Logger2.debug(TAG, "MMS : conversationDetailItem.attachmentUri : " + conversationDetailItem.attachmentUri);
                Log2.Logger2.debug(TAG, "MMS : conversationDetailItem.attachmentType : " + conversationDetailItem.attachmentType);

                // The download panel appears only for a received MMS that meets all three
                // conditions: status 7, 8 or 2; an attachment type that is null or equals
                // "Unknown" in any case; and a size in contactId above zero. Every other MMS row
                // takes the attachment branch further down.
                if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED &&
                        ((conversationDetailItem.status == 7) ||
                                (conversationDetailItem.status == 8) ||
                                (conversationDetailItem.status == 2)) &&
                        (conversationDetailItem.attachmentType == null || conversationDetailItem.attachmentType.equalsIgnoreCase("Unknown")) &&
                        mmsInfo.contactId > 0) {
                    Log2.Logger2.debug(TAG, "MMS : conversationDetailItem.attachmentUri : " + conversationDetailItem.attachmentUri);
                    Log2.Logger2.debug(TAG, "MMS : conversationDetailItem.attachmentType : " + conversationDetailItem.attachmentType);
                    Log2.Logger2.debug(TAG, "MMS : Enter to display Download button");
                    holder.downloadLayout.setVisibility(View.VISIBLE);
                    holder.subjectView.setVisibility(View.GONE);
                    holder.snippetView.setVisibility(View.GONE);
                    // Expiry is tested before status. A past expiry shows the expired text with
                    // the formatted expiry date, even when status is 2. Status 2 on its own shows
                    // the download error text. Either message hides the download controls and
                    // makes the panel unclickable.
                    long currentTime = System.currentTimeMillis();
                    String errString = null;
                    if (currentTime > conversationDetailItem.expiry) {
                        // Reuses the shared calendar. dateText was taken earlier, so the row's
                        // date string is not affected.
                        calendar.setTimeInMillis(conversationDetailItem.expiry);
                        String future = UiUtils.getDisplayDateTime(calendar.getTime());
                        errString = getContext().getResources().getString(R.string.mms_expired_text) + "\n" + future;
                        Log2.Logger2.debug(TAG, "Hit Expiry time");
                    } else if (conversationDetailItem.status == 2) {
                        errString = getContext().getResources().getString(R.string.mms_download_err_text);
                        Log2.Logger2.debug(TAG, "Hit error");
                    }
                    if (null != errString) {
                        holder.downloadTextLayout.setVisibility(View.GONE);
                        holder.downloadImage.setVisibility(View.GONE);
                        holder.buttonFrame.setVisibility(View.GONE);
                        Log2.Logger2.debug(TAG, "Handling error");
                        holder.errorLayout.setVisibility(View.VISIBLE);
                        holder.errorText.setText(errString);
                        holder.errorText.setVisibility(View.VISIBLE);
                        // With an error shown, the panel stops taking clicks, and no click
                        // listener is attached in this case.
                        holder.downloadLayout.setClickable(false);
                    } else {
                        Log2.Logger2.debug(TAG, "Message can be downloaded because current time = " + currentTime
                                + " expiry time = " + conversationDetailItem.expiry);
                        holder.errorLayout.setVisibility(View.GONE);
                        holder.downloadTextLayout.setVisibility(View.VISIBLE);
                        holder.downloadImage.setVisibility(View.VISIBLE);
                        holder.buttonFrame.setVisibility(View.VISIBLE);
                        // While the message awaits download, the panel takes the taps and the
                        // bubble is made unclickable.
                        holder.downloadLayout.setClickable(true);
                        holder.messageBlock.setClickable(false);

                        int attachmentSize = 0;

                        if (mmsInfo != null) {
                            Log2.Logger2.debug(TAG, "mmsObj.size : " + mmsInfo.contactId);
                            Log2.Logger2.debug(TAG, "mmsObj.uri : " + mmsInfo.displayName);

                            // createMmsDetail always sets displayName to a non-empty string, so
                            // this branch runs for every row that reaches it: the panel is enabled
                            // and the thumbnail is disabled. attachmentSize then takes the size
                            // stored in contactId.
                            if (mmsInfo.displayName != null && !mmsInfo.displayName.isEmpty()) {
                                Log2.Logger2.debug(TAG, "MMS : Disable download button");
                                holder.downloadLayout.setEnabled(true);
                                holder.thumbnail.setEnabled(false);
                            } else {
                                holder.downloadLayout.setEnabled(false);
                            }
                            attachmentSize = mmsInfo.contactId;
                        }

                        Log2.Logger2.debug(TAG, "MMS :Mms.Status ==>" + conversationDetailItem.status);

                        // Status 8 shows the spinner in place of the download image and makes the
                        // panel unclickable. From 1024 bytes up, the size is shown in whole
                        // kilobytes by integer division: 1536 shows 1 followed by the KB string,
                        // while 900 shows 900 followed by the bytes string.
                        if (conversationDetailItem.status == 8) {
                            Log2.Logger2.debug(TAG, "MMS :Mms.Status.DOWNLOAD_IN_PROGRESS =>" + conversationDetailItem.status);
                            holder.downloadSpinner.setVisibility(View.VISIBLE);
                            holder.downloadImage.setVisibility(View.GONE);
                            holder.downloadLayout.setClickable(false);
                            if (attachmentSize >= 1024){
                                holder.downloadText.setText(getContext().getResources().getString(R.string.mms_downloading));
                                holder.downloadSizeText.setText((attachmentSize / 1024) +  getContext().getResources().getString(R.string.str_size_KB));
                            } else {
                                holder.downloadText.setText(getContext().getResources().getString(R.string.mms_downloading));
                                holder.downloadSizeText.setText((attachmentSize) +  getContext().getResources().getString(R.string.str_size_bytes));
                            }
                        } else {
                            // Any other status shows the download image and the download label,
                            // using the same size rule as above.
                            Log2.Logger2.debug(TAG, "MMS :Mms.Status.NOTIFICATION");
                            if (attachmentSize >= 1024){
                                holder.downloadImage.setVisibility(View.VISIBLE);
                                holder.downloadText.setText(getContext().getResources().getString(R.string.mms_download));
                                holder.downloadSizeText.setText((attachmentSize / 1024) +  getContext().getResources().getString(R.string.str_size_KB));
                            } else {
                                holder.downloadImage.setVisibility(View.VISIBLE);
                                holder.downloadText.setText(getContext().getResources().getString(R.string.mms_download));
                                holder.downloadSizeText.setText((attachmentSize) +  getContext().getResources().getString(R.string.str_size_bytes));
                            }
                        }

                        // Copies the bound values into locals so the click handler sees this row's
                        // size and parsed MMS event, even after later getView calls overwrite the
                        // mmsEvent field.
                        final int finalAttachmentSize = attachmentSize;
                        final NgnEventMms rowMmsEvent = mmsEvent;
                        holder.downloadLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Checks run in this order. A row already at status 8 ignores the
                                // tap. If this app is not the default SMS app, onItemAction(0)
                                // goes to the listener. During an active session with the
                                // pull-back service enabled, a toast explains the restriction.
                                // Otherwise a download starts only with cellular service, mobile
                                // data on, a parsed event present and that event's expiry at or
                                // below zero. Any other case shows the download-failed toast.
                                if (conversationDetailItem.status == 8) {
                                    Log2.Logger2.debug(TAG, "MMS downloading already in-progress!");
                                    return;
                                }
                                if (!PhoneUtils.isDefaultSmsApp()) {
                                    actionListener.onItemAction(0);
                                    return;
                                } else if (CallController.hasActiveSession() && RegistrationRules.isPullBackServiceEnabled()) {
                                    Toast.makeText(getContext(), SmartChatApplication.getInstance().getResources().getString(R.string.toast_mms_attachment_during_wifi_call), Toast.LENGTH_LONG).show();
                                    Log2.Logger2.info(TAG, "MMS feature is not available during WiFi call.");
                                    return;
                                } else if (CellularSignalListener.serviceAvailable && PhoneUtils.isMobileDataEnabled() && rowMmsEvent != null && rowMmsEvent.expiry <= 0) {
                                    Log2.Logger2.debug(TAG, "Download click mmsObj.size : " + mmsInfo.contactId
                                            + " loc : " + mmsInfo.displayName);

                                    // The download timer starts only when its feature tag is on,
                                    // the pull-back service is enabled and Wi-Fi MMS is off.
                                    if (RegistrationRules.FeatureTags.mmsDownloadTimerEnabled && RegistrationRules.isPullBackServiceEnabled() &&
                                            !(MmsManager.getInstance().isWifiMmsEnabled())) {
                                        RegistrationRules.startMmsDownloadTimer();
                                    }

                                    if (mmsInfo != null) {
                                        Log2.Logger2.debug(TAG, "MMS not yet expired. Downloading ...");
                                        MmsManager.getInstance().downloadMms(getContext(), mmsInfo.displayName);
                                    }

                                    Log2.Logger2.debug(TAG, "conversationDetailItem.status updating" + " conversationDetailItem.eventId =>" + conversationDetailItem.eventId + " and ThreadID =>" + ConversationActivity.threadId);

                                    // The status is marked in memory first, so a second tap
                                    // returns early. It is then written as m_type 8 to the mms
                                    // provider row that matches ConversationActivity.threadId and
                                    // the item's messageId. The returned update count is only
                                    // logged.
                                    conversationDetailItem.status = 8;

                                    ContentValues values = new ContentValues();
                                    values.put("m_type", 8);
                                    int result = AppContext.getContext().getContentResolver().
                                            update(Uri.parse("content://mms/"), values, "thread_id = ? AND _id = ? ",
                                                    new String[]{("" + ConversationActivity.threadId), ("" + conversationDetailItem.messageId)});

                                    Log2.Logger2.debug(TAG, "conversationDetailItem.status updating result=>" + result);
                                    // Switches the panel to the in-progress look at once, matching
                                    // what getView draws for a row already at status 8.
                                    holder.downloadSpinner.setVisibility(View.VISIBLE);
                                    holder.downloadImage.setVisibility(View.GONE);
                                    holder.downloadLayout.setClickable(false);
                                    int attachmentSize = finalAttachmentSize;
                                    if (attachmentSize >= 1024){
                                        holder.downloadText.setText(ConversationDetailAdapter.this.getContext().getResources().getString(R.string.mms_downloading));
                                        holder.downloadSizeText.setText((attachmentSize / 1024) + ConversationDetailAdapter.this.getContext().getResources().getString(R.string.str_size_KB));
                                    } else {
                                        holder.downloadText.setText(ConversationDetailAdapter.this.getContext().getResources().getString(R.string.mms_downloading));
                                        holder.downloadSizeText.setText((attachmentSize) +  ConversationDetailAdapter.this.getContext().getResources().getString(R.string.str_size_bytes));
                                    }
                                } else {
                                    Log2.Logger2.debug(TAG, "MMS failed. Cannot download");
                                    Toast.makeText(getContext(),  ConversationDetailAdapter.this.getContext().getResources().getString(R.string.mms_download_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } else {
                    Log2.Logger2.debug(TAG, "conversationDetailItem.attachmentUri != null");

                    // MMS rows outside the download case show the subject and the body only when
                    // each is non-empty. Links in each are colored by direction, as in the SMS
                    // rows.
                    if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED
                            || viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                        if (null != conversationDetailItem.subject && !conversationDetailItem.subject.isEmpty()) {
                            holder.subjectView.setVisibility(View.VISIBLE);
                            UiUtils.addLinks(holder.subjectView, getContext());
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.subjectView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.subjectView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                            }
                            Log2.Logger2.debug(TAG, "conversationDetailItem.mmsSubject : " + conversationDetailItem.subject);
                        } else {
                            holder.subjectView.setVisibility(View.GONE);
                        }

                        if (null != conversationDetailItem.body && !conversationDetailItem.body.isEmpty()) {
                            holder.snippetView.setVisibility(View.VISIBLE);
                            UiUtils.addLinks(holder.snippetView, getContext());
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.snippetView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mo_msg_txt));
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.snippetView.setLinkTextColor(getContext().getResources().getColor(R.color.cdv_mt_msg_txt));
                            }
                            Log2.Logger2.debug(TAG, "conversationDetailItem.body : " + conversationDetailItem.body);
                        } else {
                            holder.snippetView.setVisibility(View.GONE);
                        }
                    }

                    // Tapping the bubble opens the attachment with an ACTION_VIEW intent that
                    // grants read and write permission on its URI.
                    holder.messageBlock.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            // Event type 7 takes its data from the long-chat provider row for
                            // eventId, typed with attachmentType. Every other event type uses the
                            // item's attachmentUri.
                            if (conversationDetailItem.eventType == 7) {
                                Log2.Logger2.debug(TAG, "ACTION_VIEW conversationDetailItem.eventId" + conversationDetailItem.eventId);
                                Uri dataUri = Uri.withAppendedPath(ProviderUris.LongChatUris.CONTENT_URI, conversationDetailItem.eventId + "");
                                Log2.Logger2.debug(TAG, "ACTION_VIEW dataUri : dataUri : " + dataUri);
                                intent.setDataAndType(dataUri, conversationDetailItem.attachmentType);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                Log2.Logger2.debug(TAG, "dataUri = " + dataUri + " attachmentType = " + conversationDetailItem.attachmentType);
                            } else {
                                String mimeType = conversationDetailItem.attachmentType;

                                // Normalize the vCard MIME type
                                if ("text/x-vcard".equalsIgnoreCase(mimeType)) {
                                    mimeType = "text/x-vcard";
                                }

                                Log2.Logger2.debug(TAG, "attachmentUri = " + conversationDetailItem.attachmentUri + " attachmentType = " + mimeType);

                                intent.setDataAndType(conversationDetailItem.attachmentUri, mimeType);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }

                            // Resolves the intent. If a resolving activity belongs to one of the
                            // listed gallery packages, the intent is pinned to that component;
                            // when several match, the last one in the query result wins. With no
                            // match, the system picks a handler as usual.
                            List<ResolveInfo> info = SmartChatApplication.getContext().getPackageManager().
                                    queryIntentActivities(intent, 0);

                            for (ResolveInfo r : info) {
                                ActivityInfo activityInfo = r.activityInfo;
                                Log2.Logger2.debug(TAG, "activityInfo.packageName : " + activityInfo.packageName + " activityInfo.name : " + activityInfo.name);
                                if (activityInfo != null && activityInfo.packageName != null && activityInfo.name != null) {
                                    if (activityInfo.packageName.equalsIgnoreCase("com.google.android.gallery3d") ||
                                            activityInfo.packageName.equalsIgnoreCase("com.android.gallery3d") ||
                                            activityInfo.packageName.equalsIgnoreCase("com.htc.album") ||
                                            activityInfo.packageName.equalsIgnoreCase("com.cooliris.media") ||
                                            activityInfo.packageName.equalsIgnoreCase("com.sec.android.gallery3d") ||
                                            activityInfo.packageName.equalsIgnoreCase("com.intel.android.gallery.media")) {
                                        intent.setClassName(activityInfo.packageName, activityInfo.name);
                                    }
                                }
                            }
                            // If nothing can handle the intent, ActivityNotFoundException is
                            // caught, logged and shown as a short toast.
                            try {
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log2.Logger2.error(TAG, "Could not view image : " + e.toString());
                                Toast.makeText(
                                        getContext(),
                                        getContext().getText(
                                                R.string.toast_activity_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                // MMS rows get a menu listener that also receives the row kind, besides the
                // adapter and the item.
                holder.messageBlock.setOnCreateContextMenuListener(
                        new MmsContextMenuListener(ConversationDetailAdapter.this,
                                conversationDetailItem, viewType));
                // Same selection bookkeeping as the SMS listeners, except that the tint is applied
                // after the set and the count are updated.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((AppCompatCheckBox) v).isChecked()) {
                            Log2.Logger2.debug(TAG, "Selected checkbox ");
                            conversationDetailItem.checked = true;
                            selectedItems.add(conversationDetailItem);
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText("" + selectedItems.size());
                            } else {
                                selectedCountView.setText("");
                            }
                            if (selectedItems.size() == ConversationDetailAdapter.this.getCount()) {
                                selectAllCheckBox.setChecked(true);
                            }
                            setCheckBoxTint(holder, true);
                        } else {
                            Log2.Logger2.debug(TAG, "UnSelected checkbox ");
                            selectedItems.remove(conversationDetailItem);
                            selectAllCheckBox.setChecked(false);
                            allSelected = false;
                            conversationDetailItem.checked = false;
                            if (selectedItems.size() > 0) {
                                selectedCountView.setText("" + selectedItems.size());
                            } else {
                                selectedCountView.setText("");
                            }
                            setCheckBoxTint(holder, false);
                        }
                    }
                });

                // The attachment frame is always visible on MMS rows. Its thumbnail and video
                // children, set below, decide what actually appears.
                holder.attachmentFrame.setVisibility(View.VISIBLE);

                if (conversationDetailItem.locked == 1) {
                    holder.lockedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockedIcon.setVisibility(View.GONE);
                }

                if (0L == conversationDetailItem.timestamp) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(dateText);
                }

                // When a received MMS has neither body nor subject, both text views are hidden and
                // the date gets new wrap-content params with right gravity, so it sits alone at
                // the right edge. A null body and an empty body are treated alike. Sent rows keep
                // their layout.
                if (null == conversationDetailItem.body) {
                    if (null == conversationDetailItem.subject || conversationDetailItem.subject.isEmpty()) {
                        Log2.Logger2.debug(TAG, "null == holder.snippet");
                        if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                            holder.snippetView.setVisibility(View.GONE);
                            holder.subjectView.setVisibility(View.GONE);
                            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            dateParams.gravity = Gravity.RIGHT;
                            holder.dateView.setLayoutParams(dateParams);
                        }
                    }
                } else if (conversationDetailItem.body.isEmpty()) {
                    if (null == conversationDetailItem.subject || conversationDetailItem.subject.isEmpty()) {
                        Log2.Logger2.debug(TAG, "null == holder.snippet");
                        if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                            holder.snippetView.setVisibility(View.GONE);
                            holder.subjectView.setVisibility(View.GONE);
                            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            dateParams.gravity = Gravity.RIGHT;
                            holder.dateView.setLayoutParams(dateParams);
                        }
                    }
                }

                if (null != conversationDetailItem.attachmentType) {
                    Log2.Logger2.debug(TAG,
                            "conversationDetailItem.attachmentType = " + conversationDetailItem.attachmentType);
                    Log2.Logger2.debug(TAG,
                            "conversationDetailItem.attachmentUri = " + conversationDetailItem.attachmentUri);
                    // AttachmentInfo.getAttachmentType turns the MIME string into a code. Code 1
                    // gets a scaled image thumbnail, codes 2 to 6 each get a fixed icon, and any
                    // other code gets the generic attachment icon. Icons are tinted with
                    // dark_primary_text on sent rows and light_primary_text on received rows.
                    switch (AttachmentInfo.getAttachmentType(conversationDetailItem.attachmentType)) {
                        case 1: {

                            int imageWidth, imageHeight, targetImageWidth, targetImageHeight;
                            // Starts from the device-scaled size, then the image's aspect ratio
                            // shrinks one side. A landscape 400x200 image with a target width of
                            // 720 gets height 200*720/400 = 360. A portrait or square 300x600
                            // image with a target height of 1280 gets width 300*1280/600 = 640.
                            // The other side keeps its device value.
                            targetImageWidth = PhoneUtils.getDeviceScaledWidth(getContext());
                            targetImageHeight = PhoneUtils.getDeviceScaledHeight(getContext());

                            // Rows with a positive eventId go through the bitmap cache keyed by
                            // that id. Other rows build the thumbnail directly on every bind, from
                            // the whole URI for event type 7 or from its last path segment
                            // otherwise.
                            if (conversationDetailItem.eventId > 0) {
                                Bitmap bitmap = loadAttachmentBitmap(conversationDetailItem.eventId, conversationDetailItem.attachmentType,
                                        conversationDetailItem.attachmentUri, viewType);
                                if (null != bitmap) {
                                    imageWidth = bitmap.getWidth();
                                    imageHeight = bitmap.getHeight();
                                    if (imageWidth > imageHeight) {
                                        targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
                                    } else {
                                        targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
                                    }
                                    Log2.Logger2.debug(TAG, "imageWidth : " + imageWidth +
                                            " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth +
                                            " targetImageHeight : " + targetImageHeight);

                                    FrameLayout.LayoutParams thumbImageview_vp = new FrameLayout.LayoutParams(
                                            targetImageWidth, targetImageHeight);
                                    holder.thumbnail.setLayoutParams(thumbImageview_vp);

                                    holder.thumbnail.setImageBitmap(bitmap);
                                }
                                else {
                                    Log2.Logger2.warn(TAG, "getCachedMessageItem()  returns null");
                                }

                            } else {
                                ImageAttachmentModel imageModel = null;
                                if (conversationDetailItem.eventType == 7) {
                                    imageModel = new ImageAttachmentModel(getContext(), conversationDetailItem.attachmentUri,
                                            conversationDetailItem.attachmentType);
                                } else {
                                    imageModel = new ImageAttachmentModel(getContext(),
                                            conversationDetailItem.attachmentUri.getLastPathSegment(), conversationDetailItem.attachmentType);
                                }
                                // getThumbnail is called again for width, height and the image
                                // itself. A null thumbnail leaves the view without an image or new
                                // size and only logs a warning.
                                if (null != imageModel.getThumbnail()) {
                                    imageWidth = imageModel.getThumbnail().getWidth();
                                    imageHeight = imageModel.getThumbnail().getHeight();
                                    if (imageWidth > imageHeight) {
                                        targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
                                    } else {
                                        targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
                                    }
                                    Log2.Logger2.debug(TAG, "imageWidth : " + imageWidth +
                                            " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth +
                                            " targetImageHeight : " + targetImageHeight);

                                    FrameLayout.LayoutParams imageThumbnailLp = new FrameLayout.LayoutParams(
                                            targetImageWidth, targetImageHeight);
                                    holder.thumbnail.setLayoutParams(imageThumbnailLp);

                                    holder.thumbnail.setImageBitmap(imageModel.getThumbnail());
                                }
                                else {
                                    Log2.Logger2.warn(TAG, "imageModel.getAttachmentBitmap()   returns null");
                                }
                            }
                            // Every case that draws a thumbnail or icon hides the video layout and
                            // shows the thumbnail view.
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 3: {
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_mute_white_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_volume_mute_white_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 2: {
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_videocam_white_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_videocam_white_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 4: {
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_person_white_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_person_white_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 5: {
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_location));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attachement_location));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }
                        break;

                        // This case also picks a black or a white file icon depending on
                        // direction, in addition to the tint.
                        case 6: {
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attach_file_black_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_attach_file_white_48dp));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                        }
                        break;

                        default:
                            holder.videoLayout.setVisibility(View.GONE);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            if (viewType == MMS_CONVERSATION_DETAIL_ITEM_SENT) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_menu_attachment));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.dark_primary_text), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == MMS_CONVERSATION_DETAIL_ITEM_RECEIVED) {
                                holder.thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_menu_attachment));
                                holder.thumbnail.setColorFilter(AppContext.getContext().getResources().getColor(R.color.light_primary_text), PorterDuff.Mode.SRC_IN);
                            }
                            break;
                    }
                } else {
                    Log2.Logger2.debug(TAG,
                            "conversationDetailItem.attachmentType = " + conversationDetailItem.attachmentType);
                    Log2.Logger2.debug(TAG,
                            "conversationDetailItem.attachmentUri = " + conversationDetailItem.attachmentUri);
                    // Without an attachment type, neither the thumbnail nor the video layout is
                    // shown.
                    holder.videoLayout.setVisibility(View.GONE);
                    holder.thumbnail.setVisibility(View.GONE);
                }

                // These MMS status codes differ from the SMS mapping: 3 shows the sending text, 2
                // shows the delivery-fail icon, and 1 or any other value changes nothing. The
                // block applies only to event type 3.
                if (conversationDetailItem.eventType == 3) {
                    Log2.Logger2.debug(TAG, "Mms.status : " + conversationDetailItem.status);
                    switch (conversationDetailItem.status) {
                        case 3: {
                            holder.dateView.setText(context.getResources().getString(R.string.sending));
                        }
                        break;
                        case 1: {
                            break;
                        }
                        case 2: {
                            holder.deliveryFailIcon.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
                break;


            // Event types or directions that are not mapped get the sent SMS layout, a fixed
            // unknown-message text, and no date or lock icon. The shared step below replaces that
            // text when the item has a non-empty body.
            case DEFAULT_CONVERSATION_DETAIL_ITEM:
            default:
                Log2.Logger2.info(TAG, "Default: Inflating conversation_detail_item_sms_send_layout");
                view = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, parent,
                        false);
                holder.dateView = (TextView) view.findViewById(R.id.date_view);
                holder.snippetView = (TextView) view.findViewById(R.id.snippet);
                holder.lockedIcon = (ImageView) view.findViewById(R.id.locked_indicator);
                holder.deliveryFailIcon = (ImageView) view
                        .findViewById(R.id.delivery_fail_indicator);
                holder.messageBlock = (LinearLayout) view.findViewById(R.id.message_block);

                holder.snippetView.setText(getContext().getResources().getString(R.string.str_unknown_msg));
                holder.snippetView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.GONE);
                holder.lockedIcon.setVisibility(View.GONE);
                break;
        }

        // Shared final step. A non-empty body is written into the snippet view, highlighted for
        // the search query when one is set. A null or empty body leaves whatever the branch set,
        // such as the unknown-message text.
        if (holder.snippetView != null) {
            if (null != conversationDetailItem.body) {
                if (!conversationDetailItem.body.isEmpty()) {
                    if (null == searchQuery || searchQuery.isEmpty()) {
                        holder.snippetView.setText(conversationDetailItem.body);
                    } else {
                        holder.snippetView.setText(UiUtils.highlightSearchText(conversationDetailItem.body, searchQuery));
                    }
                }
            }
        }

        return view;
    }

    /**
     * Empties the bitmap cache on every data change, under the same lock that loadAttachmentBitmap
     * uses. The next binds then load thumbnails afresh instead of reusing bitmaps keyed by event
     * id.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (null != bitmapCache) {
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
        }
    }

    /**
     * Method For checking SDCard Presence.
     *
     * @return boolean
     */
    public static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // Only MEDIA_MOUNTED yields true. A read-only mount sets available but not writeable, so
        // it returns false, as does every other state.
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Returns the live set, not a copy, so callers see the adapter's selection and can change it.
     */
    protected HashSet<ConversationDetail> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Returns the cached bitmap for msgId, and the lookup marks that entry as most recently used.
     * On a miss, it builds an image or video thumbnail from the URI's last path segment and caches
     * it if non-null. Other attachment codes, a null type or a null URI return null. A null result
     * is never cached, so a failed load is tried again on the next bind. The whole lookup and load
     * runs under the cache lock, so a concurrent caller waits while a thumbnail is built.
     */
    public Bitmap loadAttachmentBitmap(int msgId, String attachmentType, Uri attachmentUri, int viewType)
    {
        Log2.Logger2.debug(TAG, "Enter getCachedMessageItem viewType =" + viewType + " msgId:" + msgId +
                " attachmentType:" + attachmentType + " attachmentUri:" + attachmentUri);
        Bitmap bitmap = null;
        if (null != bitmapCache) {
            synchronized (bitmapCache) {
                bitmap = bitmapCache.get(msgId);

                if (null == bitmap && attachmentType != null && attachmentUri != null)
                {
                    int attachmentTypeInt = AttachmentInfo.getAttachmentType(attachmentType);

                    switch (attachmentTypeInt)
                    {
                        case 1:
                        {
                            ImageAttachmentModel imageModel = new ImageAttachmentModel(getContext(),
                                    attachmentUri.getLastPathSegment(), attachmentType);
                            if (null != imageModel.getThumbnail())
                                bitmap = imageModel.getThumbnail();
                            Log2.Logger2.info(TAG, "AttachmentType.IMAGE");
                        } break;

                        case 2: {
                            VideoAttachmentModel videoModel = new VideoAttachmentModel(getContext(),
                                    attachmentUri.getLastPathSegment(), attachmentType);

                            if (null != videoModel.getThumbnail()) {
                                bitmap = videoModel.getThumbnail();
                            }
                        } break;
                    }

                    if (bitmap != null) {
                        bitmapCache.put(msgId, bitmap);
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Forwards the item to the ResendListener given to the constructor; that listener must be
     * non-null.
     */
    void resendMessage2(ConversationDetail item)
    {
        Log2.Logger2.info(TAG, "resendMessage()");
        resendHandler.onResend(item);
    }

    /**
     * Copies the attachment into a Download folder under the public Pictures directory, named with
     * the current time in milliseconds and the MIME subtype. Long-chat messages read from the
     * long-chat provider row for eventId; others read from attachmentUri. A success toast follows
     * the copy. A failure to open or copy shows a failure toast and returns before the media scan.
     */
    void saveAttachment2(ConversationDetail item, boolean isLongChatMessage)
    {
        Log2.Logger2.info(TAG, "saveAttachment()");
        // Needs a writable mount. A read-only or absent volume shows the no-sdcard toast and
        // stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(AppContext.getContext(), R.string.toast_no_sdcard, Toast.LENGTH_LONG).show();
            return;
        }
        String saveToFilePath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "Download";

        File saveFileDirectory = new File(saveToFilePath);
        // If the folder cannot be created, opening the output file below throws
        // FileNotFoundException, which ends in the failure toast.
        if (!saveFileDirectory.exists()) {
            saveFileDirectory.mkdirs();
        } else {
            Log2.Logger2.info(TAG, "directory already exists");
        }
        String contentType = item.attachmentType;
        // The extension is everything after the first slash, so "image/jpeg" gives "jpeg". Without
        // a slash, indexOf returns -1, so the whole type becomes the extension. attachmentType
        // must be non-null.
        String fileExtension = contentType.substring(contentType.indexOf("/") + 1,
                contentType.length());

        Log2.Logger2.debug(TAG,
                "contentType : " + contentType + " fileExtension : "
                        + fileExtension);

        String fileName = System.currentTimeMillis() + "." + fileExtension;
        fileName = saveToFilePath + File.separator + fileName;

        Log2.Logger2.debug(TAG, "fileName = " + fileName);

        File saveFile = new File(fileName);
        InputStream in = null;
        OutputStream out = null;
        try {

            ContentResolver cr = getContext().getContentResolver();
            if (!isLongChatMessage) {
                in = cr.openInputStream(item.attachmentUri);
            } else {
                Uri dataUri = Uri.withAppendedPath(ProviderUris.LongChatUris.CONTENT_URI, item.eventId + "");
                Log2.Logger2.debug(TAG, "saveAttachment dataUri : dataUri : " + dataUri);
                in = cr.openInputStream(dataUri);
            }
            out = new FileOutputStream(saveFile);
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            Log2.Logger2.info(TAG, "File copied.");
            Toast.makeText(getContext(),
                    "File Saved Succesfully", Toast.LENGTH_SHORT)
                    .show();
        } catch (FileNotFoundException ex) {
            Log2.Logger2.error(TAG, ex.getMessage() + " in the specified directory.");
            Toast.makeText(getContext(),
                    "File could not be saved", Toast.LENGTH_SHORT)
                    .show();
            return;
        } catch (IOException e) {
            Log2.Logger2.error(TAG, e.getMessage());
            Toast.makeText(getContext(),
                    "File could not be saved", Toast.LENGTH_SHORT)
                    .show();
            return;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close. Close errors are only logged.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log2.Logger2.error(TAG, e.getMessage());
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log2.Logger2.error(TAG, e.getMessage());
            }
        }

        // On KitKat and later the new file is passed to the media scanner so the media store
        // indexes it. Earlier versions instead broadcast ACTION_MEDIA_MOUNTED for the external
        // storage root.
        if (PhoneUtils.isKitKatOrHigher()) {
            Log2.Logger2.error(TAG, "Kitkat version");

            MediaScannerConnection.scanFile(AppContext.getContext(), new String[]{fileName}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log2.Logger2.debug(TAG, "Scanned:: " + path
                                    + " uri:: " + uri);
                        }
                    });
        } else {
            getContext().sendBroadcast(
                    new Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://"
                                    + Environment
                                    .getExternalStorageDirectory())));
        }
    }

    /**
     * The setText method of android.content.ClipboardManager replaces the current clip with the
     * given plain text.
     */
    void copyToClipboard(String text) {
        ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                .setText(text);
    }

    /**
     * getView's download click sends action 0 through this listener when this app is not the
     * default SMS app.
     */
    public interface ItemActionListener {
        void onItemAction(int action);
    }

    /**
     * Runs ConversationDetailUtil.deleteEvent off the main thread, between a modal progress dialog
     * and a result toast, both handled on the main thread. The task keeps its own progressDialog,
     * separate from the adapter field of the same name.
     */
    private class DeleteMessagesTask extends AsyncTask<Void, Void, Boolean> {

        private int messageId;
        private String contentLocation;
        private ConversationDetail message;
        private Dialog progressDialog = null;

        DeleteMessagesTask(int messageId, String contentLocation, ConversationDetail message) {
            this.messageId = messageId;
            this.contentLocation = contentLocation;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Deletes by message id, content location and item. The Boolean result reaches
            // onPostExecute.
            return ConversationDetailUtil.deleteEvent(messageId, contentLocation, message);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled and dims the screen behind it. If DialogFactory
            // returns null, the deletion still runs, just without a dialog.
            progressDialog = DialogFactory.createProgressDialog(context, context.getResources().getString(R.string.deleting_messages));

            if (progressDialog != null) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else {
                Log2.Logger2.warn(TAG, "progressDialog == null : cannot show progress dialog");
            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean deleteSuccess) {
            Log2.Logger2.debug(TAG, "Enter onPostExecute deleteSuccess: " + deleteSuccess);

            // The dialog is dismissed before the toast and the reference cleared, so the finished
            // task keeps no hold on it.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A true result shows the success toast; false logs a warning and shows the error
            // toast.
            if (deleteSuccess) {
                Toast.makeText(context, context.getResources().getString(R.string.delete_messages_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Log2.Logger2.warn(TAG, "DeleteMessage Failed");
                Toast.makeText(context, context.getResources().getString(R.string.error_deleting_messages),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(deleteSuccess);
        }
    }

    /**
     * On Lollipop and later, the box button is tinted with the accent color whether isChecked is
     * true or false. Earlier versions keep the default tint.
     */
    private void setCheckBoxTint(ViewHolder holder, boolean isChecked) {
        if (SdkVersion.isAtLeastLollipop()) {
            holder.checkBox.setButtonTintList(ColorStateList.valueOf(
                    AppContext.getContext().getResources().getColor(R.color.accent)));
        }
    }

    /**
     * Empties the set but does not reset each item's checked flag or allSelected, so rows drawn
     * later still follow those values.
     */
    void clearSelectedItems() {
        selectedItems.clear();
    }

    /**
     * Adds to the current selection without clearing it first. An item object already in the set
     * is not added twice.
     */
    void addSelectedItems(HashSet<ConversationDetail> items) {
        selectedItems.addAll(items);
    }

    /**
     * Must be called before any row checkbox is tapped. The listeners write the count into
     * selectedCountView and tick or clear selectAllCheckBox.
     */
    void setSelectAllViews(AppCompatCheckBox selectAllCheckBox, TextView selectedCountView) {
        this.selectAllCheckBox = selectAllCheckBox;
        this.selectedCountView = selectedCountView;
    }

    /**
     * Created fresh in each getView call and captured by that row's listeners. Each branch fills
     * only the views its layout uses, so fields such as wifiIndicator or the download views stay
     * null for other row kinds.
     */
    private static class ViewHolder {
        TextView dateView;
        TextView snippetView;
        ImageView lockedIcon;
        ImageView deliveryFailIcon;
        FrameLayout attachmentFrame;
        FrameLayout videoLayout;
        ImageView thumbnail;
        LinearLayout messageBlock;
        ImageView wifiIndicator;
        TextView subjectView;
        AppCompatCheckBox checkBox;
        AppCompatTextView simLabel;
        LinearLayout downloadLayout;
        LinearLayout downloadTextLayout;
        ImageView downloadImage;
        TextView downloadText;
        TextView downloadSizeText;
        LinearLayout errorLayout;
        TextView errorText;
        FrameLayout buttonFrame;
        ProgressBar downloadSpinner;
    }

    public static ProviderUtil.ContactInfo createMmsDetail(int size, int uri)
    {
        Log2.Logger2.debug(TAG, "getMMSDetail : size : " + size + " pduId : " + uri);
        ProviderUtil.ContactInfo mmsObj = new ProviderUtil.ContactInfo();
        mmsObj.contactId = size;
        mmsObj.displayName = "content://mms/" + uri;
        return mmsObj;
    }

    /**
     * Starts a new DeleteMessagesTask on every call. An exception thrown while starting it is
     * logged and shown as the error toast; failures inside deleteEvent come back through
     * onPostExecute instead.
     */
    final void deleteMessages(int eventId, String attachmentUri, ConversationDetail
            selectedItem) {
        try {
            new DeleteMessagesTask(eventId, attachmentUri, selectedItem).execute();
        } catch (Exception e1) {
            Log2.Logger2.error(TAG, "Exception in handleDeleteMessageEvent: "
                    + e1.getMessage());
            Toast.makeText(context, context.getResources().getString(R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Has an empty body; getView calls it with the row position.
     */
    public static void noOp(int pos) {}

    /**
     * Maps event type and direction to a row kind. Event type 1 gives SMS, 3 gives MMS and 10
     * gives WIFI_SMS, each with direction 1 for sent and 2 for received. Any other direction,
     * which is logged as a draft, or any other event type keeps the default kind 0, drawn as an
     * unknown message. This overloads ArrayAdapter's getItemViewType(int) rather than overriding
     * it.
     */
    public int getItemViewType(int position, ConversationDetail conversationDetailItem) {
        Log2.Logger2.debug(TAG, "getItemViewType : position : " + position
                + " conversationDetailItem.conversationDetailEventType: "
                + conversationDetailItem.eventType);
        int type = DEFAULT_CONVERSATION_DETAIL_ITEM;
        switch (conversationDetailItem.eventType) {
            case 1:
                if (conversationDetailItem.direction == 1) {
                    type = SMS_CONVERSATION_DETAIL_ITEM_SENT;
                } else if (conversationDetailItem.direction == 2) {
                    type = SMS_CONVERSATION_DETAIL_ITEM_RECEIVED;
                } else {
                    Log2.Logger2.debug(TAG, "SMS conversationDetailItem is draft");

                }
                break;
            case 3:
                if (conversationDetailItem.direction == 1) {
                    type = MMS_CONVERSATION_DETAIL_ITEM_SENT;
                } else if (conversationDetailItem.direction == 2) {
                    type = MMS_CONVERSATION_DETAIL_ITEM_RECEIVED;
                } else {
                    Log2.Logger2.debug(TAG, "MMS conversationDetailItem is draft");

                }
                break;
            case 10:
                if (conversationDetailItem.direction == 1) {
                    type = WIFI_SMS_CONVERSATION_DETAIL_ITEM_SENT;
                } else if (conversationDetailItem.direction == 2) {
                    type = WIFI_SMS_CONVERSATION_DETAIL_ITEM_RECEIVED;
                } else {
                    Log2.Logger2.debug(TAG, "WIFI_SMS conversationDetailItem is draft");
                }
                break;
        }
        return type;
    }

    /**
     * Whether a received MMS is downloaded at once: the messaging setting.
     */
    public static boolean isAutoDownloadEnabled(Context context) {
        // Reads the boolean stored under MMS_AUTO_RETRIEVE_SETTING_STATE, falling back to
        // NgnConfig.mmsAutoRetrieveState when no value is stored.
        return com.selnevan.ello.SmartChatEngine.getInstance().getSettings().getBoolean(
                "MMS_AUTO_RETRIEVE_SETTING_STATE", com.selnevan.ello.ngn.util.NgnConfig.mmsAutoRetrieveState);
    }
}
