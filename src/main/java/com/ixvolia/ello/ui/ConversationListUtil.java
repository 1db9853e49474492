/*
 * Binds conversation list rows, keeps a multi-select state shared through static fields, filters
 * the list for a search, and starts the screens that rows and menus lead to. getConversationView
 * fills each row from its newest ConversationEvent, or from the item's own fields when it has
 * none. It also syncs the static selection set with the item's selected flag and refreshes the
 * select-all box and count registered through setSelectionViews. A tap either goes to the
 * ItemActionListener in multi-select mode or opens the thread once; itemClickable then stays false
 * until resetItemClickable or a failed start sets it back. Every launch goes through start, which
 * adds the new-task flag for non-Activity contexts.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The conversation list's rows and selection, and the screens that the messaging screens open by
 * number: 3 the compose screen, 6 the settings, 10 a saved contact (by contact id).
 */
public class ConversationListUtil {
    private static final String TAG = "SmartChat:ConversationListUtil";

    public static final int SCREEN_COMPOSE = 3;
    public static final int SCREEN_SETTINGS = 6;
    public static final int SCREEN_CONTACT = 10;

    /** The list is in multi-select (delete) mode. */
    public static boolean deleteEnabled = false;
    /** Every conversation is selected (the select-all box is ticked). */
    public static boolean allSelected = false;

    /**
     * Shared by every row and screen that uses this class. Membership goes by ContactItem's equals
     * and hashCode.
     */
    private static final HashSet<ContactItem> selectedConversations = new HashSet<ContactItem>();
    /**
     * Both views stay held here until setSelectionViews replaces them; either may be null, and
     * updateSelectionViews then skips it.
     */
    private static CheckBox selectAllView;
    private static TextView countView;
    /** Cleared when a row opens a conversation, so that a second tap opens nothing until the screen is back. */
    private static boolean itemClickable = true;

    /**
     * Called by the list rows.
     */
    public interface ItemActionListener {
        /** A row was tapped while the list is in multi-select mode. */
        void onItemClicked(int position);

        /** A row's check box was tapped (isChecked: it toggles the row's selection). */
        void onItemSelectionChanged(int position, boolean isChecked);
    }

    /**
     * Returns the live set itself, so a caller that changes it changes the selection.
     */
    public static HashSet<ContactItem> getSelectedConversations() {
        return selectedConversations;
    }

    /**
     * Also refreshes the count and select-all box; allSelected is left as it is, so the box keeps
     * its last state.
     */
    public static void clearSelection() {
        selectedConversations.clear();
        updateSelectionViews();
    }

    /**
     * Adds to the current selection without clearing it first, so restoring {A} over a selection
     * of {B} leaves {A, B}.
     */
    public static void restoreSelection(Set<ContactItem> conversations) {
        selectedConversations.addAll(conversations);
        updateSelectionViews();
    }

    public static void setSelectionViews(CheckBox selectAll, TextView count) {
        selectAllView = selectAll;
        countView = count;
    }

    /**
     * Until this is called, taps outside multi-select mode open nothing, because opening a
     * conversation cleared the flag.
     */
    public static void resetItemClickable() {
        itemClickable = true;
    }

    /**
     * Each call builds a new formatter in the device locale, giving text such as "Mar 5, 3:07 PM"
     * in an English locale.
     */
    public static SimpleDateFormat getDateFormat2() {
        return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
    }

    /**
     * The count is written only in multi-select mode; outside it the count view keeps its old
     * text. The box mirrors allSelected, not whether every row is in the set.
     */
    private static void updateSelectionViews() {
        if (countView != null && deleteEnabled) {
            countView.setText(String.valueOf(selectedConversations.size()));
        }
        if (selectAllView != null) {
            selectAllView.setChecked(allSelected);
        }
    }

    /**
     * Binds one conversation row: name, last message, time, unread count, and the check box that
     * shows in multi-select mode. A tap opens the conversation, or toggles the row in
     * multi-select mode.
     */
    public static View getConversationView(final Context context, final int position, View view,
                                           ViewGroup parent, ArrayAdapter<ContactItem> adapter,
                                           FragmentManager fragmentManager, LayoutInflater inflater,
                                           final ItemActionListener listener) {
        // A null item leaves the recycled view untouched; view must already be an inflated row,
        // since its children are looked up on it directly.
        final ContactItem item = adapter.getItem(position);
        if (item == null) {
            return view;
        }
        // The newest event supplies the snippet, time and unread count; with no events, the item's
        // sortKey, lastContacted and unreadCount stand in.
        ConversationEvent event = lastEvent(item);

        TextView nameView = (TextView) view.findViewById(R.id.conversation_name);
        TextView snippetView = (TextView) view.findViewById(R.id.snippet);
        TextView dateView = (TextView) view.findViewById(R.id.date_view);
        TextView unreadView = (TextView) view.findViewById(R.id.conversation_unread_count);
        ImageView avatarView = (ImageView) view.findViewById(R.id.conversation_avatar);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.mChk_delete_item);

        nameView.setText(displayName(item));
        snippetView.setText(event != null ? event.snippet : item.sortKey);
        long timestamp = event != null ? event.timestamp : item.lastContacted;
        // A timestamp of 0 or less shows an empty date.
        dateView.setText(timestamp > 0 ? getDateFormat2().format(new Date(timestamp)) : "");
        int unread = event != null ? event.unreadCount : item.unreadCount;
        unreadView.setText(String.valueOf(unread));
        // The badge is hidden at zero, so only a positive count shows.
        unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        if (item.thumbnail != null) {
            avatarView.setImageBitmap(item.thumbnail);
        } else {
            avatarView.setImageResource(R.drawable.ic_person_white_48dp);
        }

        // Each bind adds the item to the shared set or drops it according to item.selected, so the
        // set follows the flag for rows bound since it changed.
        if (item.selected) {
            selectedConversations.add(item);
        } else {
            selectedConversations.remove(item);
        }
        checkBox.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.selected);
        // The listener gets true on every tap, whether the box has just become checked or
        // unchecked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelectionChanged(position, true);
            }
        });
        // Refreshes the count after this row's change to the shared set.
        updateSelectionViews();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In multi-select mode a tap goes to the listener. Otherwise the first tap clears
                // itemClickable before opening, so a quick second tap on any row is ignored.
                if (deleteEnabled) {
                    listener.onItemClicked(position);
                } else if (itemClickable) {
                    itemClickable = false;
                    openConversation(context, item);
                }
            }
        });
        // The row's own click listener keeps the list from seeing long presses: hand them to the
        // list's long-click listener (multi-select mode).
        final AdapterView<?> list = parent instanceof AdapterView ? (AdapterView<?>) parent : null;
        // The list's listener gets position as both position and id. The press counts as handled
        // only when that listener exists and returns true.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return list != null && list.getOnItemLongClickListener() != null
                        && list.getOnItemLongClickListener().onItemLongClick(list, v, position, position);
            }
        });
        return view;
    }

    /**
     * What a search (the list's intent, ACTION_SEARCH) finds: the conversations whose name or
     * number, or a message in the device's SMS store, holds the query; all of them when no search is on.
     */
    public static List<ContactItem> searchResults(Context context, Intent search, List<ContactItem> conversations) {
        // Only an ACTION_SEARCH intent with a query filters. Any other intent, or a null list,
        // returns the given list itself rather than a copy.
        String query = Intent.ACTION_SEARCH.equals(search.getAction()) ? search.getStringExtra(SearchManager.QUERY) : null;
        if (query == null || conversations == null) {
            return conversations;
        }
        // Collects the thread ids of SMS messages whose body holds the query anywhere, matched
        // with LIKE, so % and _ in the query act as wildcards. A null cursor leaves the set empty.
        HashSet<Integer> threads = new HashSet<Integer>();
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/"), new String[] { "thread_id" },
                "body LIKE ?", new String[] { "%" + query + "%" }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    threads.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        List<ContactItem> found = new ArrayList<ContactItem>();
        for (ContactItem conversation : conversations) {
            ConversationEvent event = lastEvent(conversation);
            // A conversation matches on any of three tests. Its thread id (the newest event's,
            // else its own) is among the SMS matches; or its shown name holds the query, ignoring
            // case; or its remote party holds the query exactly as typed. With the query "ann", a
            // contact named "Anna" matches by name.
            if (threads.contains(event != null ? event.threadId : conversation.threadId)
                    || displayName(conversation).toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))
                    || conversation.remoteParty != null && conversation.remoteParty.contains(query)) {
                found.add(conversation);
            }
        }
        return found;
    }

    /**
     * Picks the event with the largest timestamp; on a tie, the one met first in the map's
     * iteration order stays. Returns null when the map is null or empty.
     */
    private static ConversationEvent lastEvent(ContactItem item) {
        ConversationEvent last = null;
        if (item.conversationEvents != null) {
            for (ConversationEvent event : item.conversationEvents.values()) {
                if (last == null || event.timestamp > last.timestamp) {
                    last = event;
                }
            }
        }
        return last;
    }

    /**
     * A null or empty display name falls back to the numbers joined by ", ", e.g. "5551234,
     * 5559876". With no numbers the result is an empty string.
     */
    private static String displayName(ContactItem item) {
        if (item.displayName != null && !item.displayName.isEmpty()) {
            return item.displayName;
        }
        StringBuilder names = new StringBuilder();
        if (item.phoneNumbers != null) {
            for (NgnPhoneNumber number : item.phoneNumbers) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(number.getNumber());
            }
        }
        return names.toString();
    }

    /**
     * Opens the thread: the group screen for more than one number, else the one-to-one screen.
     */
    private static void openConversation(Context context, ContactItem item) {
        ConversationEvent event = lastEvent(item);
        // The newest event's thread id takes precedence over the item's own, as in searchResults.
        int threadId = event != null ? event.threadId : item.threadId;
        // Copied into an ArrayList because putParcelableArrayListExtra takes one; a null
        // phoneNumbers gives an empty list.
        ArrayList<NgnPhoneNumber> numbers = item.phoneNumbers != null
                ? new ArrayList<NgnPhoneNumber>(item.phoneNumbers) : new ArrayList<NgnPhoneNumber>();
        Intent intent;
        // Two or more numbers open the group screen. One or none open the one-to-one screen, with
        // contact_number null when there are none.
        if (numbers.size() > 1) {
            intent = new Intent(context, GroupConversationActivity.class);
            intent.putParcelableArrayListExtra("member_list", numbers);
            intent.putExtra("group_id", item.groupId);
        } else {
            intent = new Intent(context, ConversationDetailActivity.class);
            intent.putExtra("contact_name", item.displayName);
            intent.putExtra("contact_number", numbers.isEmpty() ? null : numbers.get(0).getNumber());
            intent.putExtra("contact_id", item.flags);
        }
        intent.putExtra("thread_id", threadId);
        // The query is read from the current Activity's intent, so it is passed only when context
        // is that Activity and it was started by a search.
        if (context instanceof Activity && Intent.ACTION_SEARCH.equals(((Activity) context).getIntent().getAction())) {
            // opened from search results: the thread highlights what was searched
            intent.putExtra("highlight_str", ((Activity) context).getIntent().getStringExtra(SearchManager.QUERY));
        }
        start(context, intent);
    }

    /**
     * Opens screen number screen (3 compose, 6 settings, 10 the saved contact with the given id).
     */
    public static void launchActivity2(Context context, int screen, int id) {
        Log2.Logger2.debug(TAG, "launchActivity2 screen: " + screen + " id: " + id);
        Intent intent;
        switch (screen) {
            case SCREEN_COMPOSE:
                intent = new Intent(context, AdHocMessageFragment.class);
                break;
            case SCREEN_SETTINGS:
                intent = new Intent(context, SettingsScreen.class);
                break;
            case SCREEN_CONTACT:
                // The id becomes the last path segment of the contacts content URI; id 42 views
                // the contact whose row id is 42. No other screen uses id.
                intent = new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                break;
            default:
                // An unknown screen number is logged and nothing starts.
                Log2.Logger2.warn(TAG, "launchActivity2 unknown screen: " + screen);
                return;
        }
        start(context, intent);
    }

    /** Opens the system "add contact" screen with the number filled in. */
    public static void startContactActivity(Context context, String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log2.Logger2.error(TAG, "start: " + e.toString());
            itemClickable = true;
        }
    }
}
