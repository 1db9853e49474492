/*
 * Searches the device contacts for phone entries that match a query and lists each match with
 * photo, name and number, passing a tapped match to a ContactSelectionListener. searchContacts
 * fills the shared contacts list from a content-resolver cursor and then refreshes the view, and
 * onBindViewHolder reads that same list by position. The context given at construction is needed
 * for the query. The list starts empty, so no rows appear until the first search.
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;

import java.util.ArrayList;

public class MatchedContactAdapter extends RecyclerView.Adapter<MatchedContactAdapter.ContactViewHolder> {
    ArrayList<ContactInfo> contacts = new ArrayList<>();
    Context context;
    ContactSelectionListener listener;

    public MatchedContactAdapter(Context context, ContactSelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.matched_contact_row, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        // A contact with a stored photo URI shows the image and hides the placeholder. Otherwise
        // the placeholder text view shows the first character of the display name, so "Alice"
        // gives "A". The display name must therefore be non-empty here, or substring throws.
        if (null != contacts.get(position).photoUri) {
            Uri uri = Uri.parse(contacts.get(position).photoUri);
            holder.photoView.setImageURI(uri);
            holder.photoView.setVisibility(View.VISIBLE);
            holder.defaultImageView.setVisibility(View.GONE);
        } else {
            holder.defaultImageView.setText(contacts.get(position).displayName.substring(0, 1));
            holder.defaultImageView.setVisibility(View.VISIBLE);
            holder.photoView.setVisibility(View.GONE);
        }
        holder.nameView.setText(contacts.get(position).displayName);
        holder.phoneView.setText(contacts.get(position).phoneNumber);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactSelected(contacts.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoView;
        public TextView nameView;
        public TextView phoneView;
        public TextView defaultImageView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.imgContactImage);
            nameView = (TextView) itemView.findViewById(R.id.tvContactName);
            phoneView = (TextView) itemView.findViewById(R.id.tvContactPhone);
            defaultImageView = (TextView) itemView.findViewById(R.id.tvDefaultContactImage);
        }
    }

    public void searchContacts(String query) {
        // The query is URI-encoded and appended to the phone filter URI, so the contacts provider
        // does the matching. Each result row is one phone number, not one contact, so a contact
        // with two numbers appears as two rows.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query));

        Cursor cursor = context.getContentResolver().query(lookupUri, null, null, null, null);
        // A null cursor leaves the previous results and the view as they were. Otherwise the old
        // results are cleared before the new rows are added.
        if (null != cursor) {
            contacts.clear();
            while (cursor.moveToNext()) {
                // Column indexes are looked up by name for each row. The photo URI may be null for
                // a contact with no picture, which selects the placeholder in onBindViewHolder.
                ContactInfo contactInfo = new ContactInfo(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                contacts.add(contactInfo);
            }

            notifyDataSetChanged();

            cursor.close();
        }
    }

    public class ContactInfo {
        String photoUri;
        String displayName;
        String phoneNumber;

        public ContactInfo(String photoUri, String displayName, String phoneNumber) {
            this.photoUri = photoUri;
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
        }
    }

    public interface ContactSelectionListener {
        void onContactSelected(ContactInfo contactInfo);
    }
}
