/*
 * Shows the device's contacts as rows with a photo or initial and a formatted name. loadContacts
 * starts a FetchContactsTask in the background. When the task finishes, its callback replaces the
 * contact list and rebinds the rows, so the list stays empty until then. A click on a row passes
 * that row's BasicContact to the listener.
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>{

    Context context;
    /**
     * Starts empty and is replaced as a whole by the fetched list, never edited in place.
     */
    private ArrayList<BasicContact> contacts = new ArrayList<>();
    private OnContactClickListener listener;

    public ContactsAdapter(Context context, OnContactClickListener listener){
        Log2.Logger2.info("ContactsAdapter", " constructor");
        this.context = context;
        this.listener = listener;
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public ImageView photo;
        public TextView defaultImage;
        public TextView name;

        public ContactViewHolder(View rowView) {
            super(rowView);
            photo = (ImageView)rowView.findViewById(R.id.imgContactImage);
            defaultImage = (TextView)rowView.findViewById(R.id.tvDefaultContactImage);
            name = (TextView)rowView.findViewById(R.id.tvContactName);
        }

        }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_row, parent, false);
        return new ContactViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        final BasicContact contact = contacts.get(position);
        // Each branch sets the visibility of both views, because a recycled holder may come from a
        // row that used the other branch.
        if (contact.photoUri != null) {
            Uri photoUri = Uri.parse(contact.photoUri);
            holder.photo.setImageURI(photoUri);
            holder.photo.setVisibility(View.VISIBLE);
            holder.defaultImage.setVisibility(View.GONE);
        } else {
            // TextUtils.isEmpty rejects both null and "", so substring(0, 1) always gets at least
            // one character here.
            if(!TextUtils.isEmpty(contact.firstName)) {
                holder.defaultImage.setText(contact.firstName.substring(0, 1));
                holder.defaultImage.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.GONE);
            } else {
                holder.photo.setImageResource(R.drawable.ic_person_black_48dp);
                holder.photo.setVisibility(View.VISIBLE);
                holder.defaultImage.setVisibility(View.GONE);
            }
        }

        // Null name parts become "" before formatting, so a missing given or family name is not
        // printed as the text "null".
        holder.name.setText(context.getString(com.ixvolia.ello.R.string.contact_display_name_format,
                contact.firstName != null ? contact.firstName : "",
                contact.lastName != null ? contact.lastName : ""));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactClick(contact);
            }
        });
    }

    public interface OnContactClickListener {
        void onContactClick(BasicContact clickedContact);
    }

    public void loadContacts() {
        Log2.Logger2.info("ContactsAdapter", " called getContacts method");

        // The callback runs from onPostExecute on the main thread, so swapping the list and
        // notifying happen on the UI thread.
        new FetchContactsTask(context, new FetchContactsTask.OnContactsFetchedListener() {
            @Override
            public void onContactsFetched(ArrayList<BasicContact> cons) {
                contacts = cons;
                Log2.Logger2.info("ContactsAdapter", " fetched all contacts");
                notifyDataSetChanged();
            }
        }).execute();
        // This runs at once, before the fetch finishes, while the list still holds its earlier
        // contents.
        notifyDataSetChanged();
    }

}
