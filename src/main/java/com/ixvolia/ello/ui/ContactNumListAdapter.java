/*
 * Shows a list of phone numbers, each row pairing the number as reformatted by
 * PhoneUtils.reformatString with the label at the same index in a second list. Row views are
 * recycled, and each one carries a ViewHolder in its tag so that the two TextViews are looked up
 * by id only when a row is first inflated.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2;

import java.util.ArrayList;

public class ContactNumListAdapter extends BaseAdapter {
    /**
     * Replaced in the constructor by the caller's list. getCount uses its size, so labels must
     * have at least as many entries or getView fails in labels.get(pos).
     */
    private ArrayList<String> numbers = new ArrayList<String>();
    private ArrayList<String> labels;

    private class ViewHolder {
        TextView numberView;
        TextView nameView;
    }

    public ContactNumListAdapter(Context context, ArrayList<String> numList,
                                 ArrayList<String> numTypeList) {

        this.numbers.clear();
        // Both lists are kept by reference, so later edits by the caller show up on the next
        // getView once notifyDataSetChanged is called.
        this.numbers = numList;

        this.labels = new ArrayList<String>();
        this.labels.clear();
        this.labels = numTypeList;
    }

    @Override
    public int getCount() {
        return this.numbers.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position itself as a boxed Integer, not the number string at that position.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View retView, ViewGroup parent) {
        Log2.Logger2.debug("SmartChat:ContactNumListAdapter", "Enter getView");

        ViewHolder holder;

        // Only a brand-new row is inflated and gets a holder; a recycled row already has its
        // holder in the tag from this branch.
        if (retView == null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService("layout_inflater");
            retView = inflater.inflate(R.layout.textview_for_contact_number_list, null);
            holder = new ViewHolder();
            holder.numberView = (TextView)retView.findViewById(R.id.listTextView1);
            holder.nameView = (TextView)retView.findViewById(R.id.listTextView2);
            retView.setTag(holder);
        } else {
            holder = (ViewHolder)retView.getTag();
        }

        // A new PhoneUtils is created for every row bound, and the stored raw number is
        // reformatted each time rather than being cached.
        com.selnevan.ello.registration.PhoneUtils phoneUtils =
                new com.selnevan.ello.registration.PhoneUtils();
        String num = phoneUtils.
                reformatString(numbers.get(pos));

        holder.numberView.setText(num);
        holder.nameView.setText(labels.get(pos));

        return retView;
    }
}
