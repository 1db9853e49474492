/*
 * Reads the device call log into a list and shows each call as a row with a photo or initial, a
 * name, a number, a time and a call-type icon. loadCallLogs queries the call-log provider in
 * ascending date order and appends one CallLogEntry per row to callLogs. It then reverses the list
 * and tells the RecyclerView to rebind. onBindViewHolder fills a recycled holder from the entry at
 * its position and wires a click that hands that entry to the listener. formatCallDate picks a
 * time-only or a day-and-time label for each row.
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import android.text.format.DateUtils;

public class CallLogsAdapter extends RecyclerView.Adapter<CallLogsAdapter.CallLogViewHolder>{

    Context context;
    OnCallLogClickListener listener;
    /**
     * Filled only by loadCallLogs, newest call first after the reversal; binding reads it by
     * position and getItemCount reports its size.
     */
    ArrayList<CallLogEntry> callLogs = new ArrayList<>();

    public CallLogsAdapter(Context context,  OnCallLogClickListener listener){
        Log2.Logger2.info("CallLogsAdapter", " constructor method called");
        this.context = context;
        this.listener = listener;
    }


    /**
     * Value holder for one call-log row: type holds a CallLog.Calls type constant, and date is
     * built from the call's epoch milliseconds.
     */
    public class CallLogEntry {

        String photoUri;
        String name;
        String number;
        int type;
        Date date;

        public CallLogEntry(String photoUri, String name, String number, int type, Date date) {
            this.photoUri = photoUri;
            this.name = name;
            this.number = number;
            this.type = type;
            this.date = date;
        }

    }

    /**
     * Looks up the row's child views once at creation, so each bind can reuse the references
     * without searching the view tree again.
     */
    public static class CallLogViewHolder extends RecyclerView.ViewHolder {

        public ImageView photo;
        public TextView defaultImage;
        public ImageView logType;
        public TextView name;
        public TextView number;
        public TextView time;

        public CallLogViewHolder(View rowView){
            super(rowView);
            photo = (ImageView)rowView.findViewById(R.id.imgContactImage);
            defaultImage = (TextView) rowView.findViewById(R.id.tvDefaultContactImage);
            logType = (ImageView) rowView.findViewById(R.id.imgLogType);
            name = (TextView)rowView.findViewById(R.id.tvContactName);
            number = (TextView)rowView.findViewById(R.id.tvContactPhone);
            time = (TextView)rowView.findViewById(R.id.tvTime);
        }
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.call_logs_row, parent, false);

        return new CallLogViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        final CallLogEntry entry = callLogs.get(position);

        // Both views are reset first because holders are recycled; without this, a row that last
        // showed an initial would keep its photo view hidden.
        holder.photo.setVisibility(View.VISIBLE);
        holder.defaultImage.setVisibility(View.GONE);
        if (entry.photoUri != null) {
            Uri photoUri = Uri.parse(entry.photoUri);
            holder.photo.setImageURI(photoUri);
        } else {
            if(entry.name != null) {
                // With no photo, the first character of the cached name stands in for the picture,
                // and the photo view is hidden for this row.
                holder.defaultImage.setText(entry.name.substring(0, 1));
                holder.defaultImage.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.GONE);
            } else {
                // No photo and no cached name: the photo view stays visible and shows a generic
                // person icon.
                holder.photo.setImageResource(R.drawable.ic_person_black_48dp);
            }
        }

        holder.name.setText(entry.name);
        holder.number.setText(entry.number);
        holder.time.setText(formatCallDate(entry.date));

        // Call types other than these four show no icon.
        switch (entry.type) {
            default:
                holder.logType.setImageDrawable(null);
                break;
            case CallLog.Calls.REJECTED_TYPE:
                holder.logType.setImageResource(R.drawable.rejected_call_icon);
                break;
            case CallLog.Calls.INCOMING_TYPE:
                holder.logType.setImageResource(R.drawable.incoming_call_icon);
                break;
            case CallLog.Calls.MISSED_TYPE:
                holder.logType.setImageResource(R.drawable.missed_call_icon);
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                holder.logType.setImageResource(R.drawable.outgoing_call_icon);
                break;
        }

        // The listener is replaced on every bind, and the captured entry is the one bound at this
        // position at that time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.Logger2.info("CallLogsAdapter", " clickedCallLog Phone: " + entry.number);
                listener.onCallLogClick(entry);
            }
        });

    }

    @Override
    public int getItemCount() {
        return callLogs.size();
    }

    public interface OnCallLogClickListener {
        void onCallLogClick(CallLogEntry clickedCallLog);
    }

    /**
     * Queries every call-log column with no selection, sorted by DATE ascending; reading the call
     * log needs the platform's call-log read permission.
     */
    public void loadCallLogs() {
        Log2.Logger2.info("CallLogsAdapter", " getCallLogs method called");
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE);

        int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
        int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        // Only read on Android M and later; on older releases photoUri stays null and binding
        // falls back to the initial or the icon.
        int photoUriColmn = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI);

        while (cursor.moveToNext()) {

            String photoUri = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                photoUri = cursor.getString(photoUriColmn);
            }

            CallLogEntry entry = new CallLogEntry(
                    photoUri,
                    cursor.getString(nameColumn),
                    cursor.getString(numberColumn),
                    cursor.getInt(typeColumn),
                    new Date(cursor.getLong(dateColumn)));

            callLogs.add(entry);

        }

        // Oldest-first query, reversed so the newest call comes first
        Collections.reverse(callLogs);
        cursor.close();
        // A full data-set change is signalled because any number of rows may have been added.
        notifyDataSetChanged();
    }

    /**
     * A call made today shows only the time, such as "3:05 PM"; any other day adds the day and
     * month, such as "07 Mar, 3:05 PM". The month name and AM/PM marker follow the default locale.
     */
    public static String formatCallDate(Date date) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, h:mm a");
        SimpleDateFormat monthDateFormatter = new SimpleDateFormat("h:mm a");

        if(DateUtils.isToday(date.getTime()))
            return monthDateFormatter.format(date);

        return formatter.format(date);
    }

}
