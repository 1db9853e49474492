/*
 * Shows a list of blocked phone numbers, one row each, with a delete icon beside each number. A
 * number is formatted for the country that PhoneUtils.getCountryIso(0) reports, when it reports
 * one. Rows are recycled through a view holder kept in the view's tag. A tap on the icon passes
 * that row's raw number string to the NumberClickListener given at construction, and that listener
 * decides what deleting means.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class to display the number in list view with delete  button .
 */

public class BlockedNumberListAdapter extends ArrayAdapter<String> {
    /**
     * The constructor replaces this empty list with the caller's own list by plain assignment, not
     * a copy, so getCount follows whatever that list holds.
     */
    private List<String> numbers = new ArrayList<String>();
    private BlockedNumbersListScreen.NumberClickListener listener;

    public BlockedNumberListAdapter(Context context, List<String> numbers, BlockedNumbersListScreen.NumberClickListener listener) {
        super(context, R.layout.blocked_number_list_item_layout);
        this.numbers = numbers;
        this.listener=listener;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they are not stable: removing a number shifts every later
        // row onto a new id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Logger2.DEBUG("SmartChat:BlockedNumberListAdapter","getView()");
        BlockedNumberViewHolder blockedNumberMessageViewHolder = null;

        if(view==null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.blocked_number_list_item_layout, viewGroup, false);

            blockedNumberMessageViewHolder = new BlockedNumberViewHolder();

            blockedNumberMessageViewHolder.numberView = (TextView) view.findViewById(R.id.bloked_num);
            blockedNumberMessageViewHolder.deleteButton = (ImageView) view.findViewById(R.id.delete_btn);

            view.setTag(blockedNumberMessageViewHolder);
        } else {
            // reuse an existing view
            blockedNumberMessageViewHolder = (BlockedNumberViewHolder) view.getTag();
        }
        final String number = getItem(i);
        Logger2.DEBUG("SmartChat:BlockedNumberListAdapter","blockedNumber : "+number);

        // The ISO code is upper-cased before it is passed to the formatter. When the code is null,
        // the stored number is shown unchanged.
        String countryIso = PhoneUtils.getCountryIso(0);
        // Invoke the formatter via the utils class.
        String messageContactNumber = countryIso == null ? number
                : ServiceActivationUtil.formatNumber(number, countryIso.toUpperCase());
        // A number that can't be formatted (no country for it) shows as stored.
        blockedNumberMessageViewHolder.numberView.setText(android.text.TextUtils.isEmpty(messageContactNumber)
                ? number : messageContactNumber);
        // The listener is set again on every bind, not only when the row is inflated. Otherwise a
        // recycled row would still report the number it showed before.
        blockedNumberMessageViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger2.ERROR("SmartChat:BlockedNumberListAdapter","deleteView clicked for number : blockedNumber : "+number);
                listener.onNumberClick(number);
            }
        });
        return view;

    }

    /**
     * Holds the two child views, looked up once per inflated row, so rebinding a recycled row
     * skips findViewById.
     */
    static class BlockedNumberViewHolder{
        TextView numberView;
        ImageView deleteButton;
    }

}
