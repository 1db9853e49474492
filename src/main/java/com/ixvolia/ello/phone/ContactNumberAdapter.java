/*
 * Shows a list of phone number strings in a RecyclerView, one inflated row per entry, and reports
 * the number of a tapped row to the NumberClickListener given by the caller. The adapter keeps the
 * caller's list reference, so later changes to that list appear only after the caller notifies the
 * adapter.
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rbbn.wfc.R;

import java.util.List;

public class ContactNumberAdapter extends RecyclerView.Adapter<ContactNumberAdapter.ContactNumberViewHolder> {
    List<String> numbers;
    NumberClickListener clickListener;

    public ContactNumberAdapter(Context context, List<String> numbers, NumberClickListener listener) {
        clickListener = listener;
        this.numbers = numbers;
    }

    @Override
    public ContactNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_number_row, parent, false);
        return new ContactNumberViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactNumberViewHolder holder, final int position) {
        // Each bind sets both the text and a new click listener, because a recycled row keeps the
        // listener of the number it last showed until it is bound again.
        holder.numberView.setText(numbers.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onNumberClicked(numbers.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    public class ContactNumberViewHolder extends RecyclerView.ViewHolder {
        public TextView numberView;

        public ContactNumberViewHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView.findViewById(R.id.tvNumber);
        }
    }

    public interface NumberClickListener {
        void onNumberClicked(String number);
    }
}
