/*
 * Shows a list of text-only menu rows whose labels are worked out once, in the constructor, from
 * integer action ids. getView binds each row to its label and stores the row's id in the view
 * holder kept in the view's tag. Whoever holds a row view can therefore read which action it
 * stands for.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *Implements Adapter class for sub menu list items with icon and text
 */

public class MenuListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] labels;
    /**
     * Kept so getView can copy each position's id into the holder; labels[i] always corresponds to
     * menuIds.get(i).
     */
    private ArrayList<Integer> menuIds = null;

    public MenuListAdapter(Context context, ArrayList<Integer> menuIds) {
        inflater = LayoutInflater.from(context);
        // menuIds must be non-null, because size() is called on it here; the array gets one slot
        // per id.
        labels = new String[menuIds.size()];

        this.menuIds = menuIds;

        int index = 0;
        Iterator<Integer> iterator = menuIds.iterator();
        while (iterator.hasNext()) {
            int value = iterator.next();

            // map each menu id to its label
            switch (value) {
                case 0:
                    labels[index] = context.getResources().getString(R.string.menu_save);
                    break;
                case 1:
                    labels[index] = context.getResources().getString(R.string.menu_resend);
                    break;
                case 2:
                    labels[index] = context.getResources().getString(R.string.menu_view_conversation);
                    break;
                case 3:
                    labels[index] = context.getResources().getString(R.string.menu_delete);
                    break;
                case 4:
                    labels[index] = context.getResources().getString(R.string.menu_lock);
                    break;
                case 5:
                    labels[index] = context.getResources().getString(R.string.menu_unlock);
                    break;
                case 7:
                    labels[index] = context.getResources().getString(R.string.menu_copy);
                    break;
                case 8:
                    labels[index] = context.getResources().getString(R.string.menu_forward);
                    break;
                // Id 6, and any id not listed above, leaves labels[index] null, and setText then
                // shows an empty row.
                default:
                    break;
            }
            // Advancing for every id, matched or not, keeps labels aligned with menuIds. For ids
            // [0, 6, 3] the labels become [save, null, delete].
            index++;
        }
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not a label or id; the action id is read from the holder's
        // menuId instead.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MenuItemViewHolder menuItemViewHolder = null;
        if(view==null){
            // Inflated without a parent, so layout parameters set on the row layout's root element
            // are not applied.
            view = inflater.inflate(com.rbbn.wfc.R.layout.list_item_icon_text, null);
            menuItemViewHolder = new MenuItemViewHolder();
            menuItemViewHolder.textView = (TextView)view.findViewById(com.rbbn.wfc.R.id.text);
            menuItemViewHolder.iconLayout = (LinearLayout) view.findViewById(com.rbbn.wfc.R.id.mLyl_icon);
            // The icon area is hidden and the divider shown once, at inflation, and nothing
            // changes them later, so every row looks the same.
            menuItemViewHolder.iconLayout.setVisibility(View.GONE);
            menuItemViewHolder.divider = view.findViewById(com.rbbn.wfc.R.id.mView_divider);
            menuItemViewHolder.divider.setVisibility(View.VISIBLE);

            view.setTag(menuItemViewHolder);
        } else {
            // reuse an existing view
            menuItemViewHolder = (MenuItemViewHolder) view.getTag();
        }
        if (menuIds != null) {
            // Set on every bind, because a recycled view still carries the previous row's id.
            menuItemViewHolder.menuId = menuIds.get(position);
        }
        menuItemViewHolder.textView.setText(labels[position]);
        return view;
    }

    /**
     * menuId is the menu action of the row's current position.
     */
    static class MenuItemViewHolder {
        public int menuId;
        TextView textView;
        LinearLayout iconLayout;
        View divider;
    }
}
