/*
 * Supplies the rows of the Wi-Fi calling settings menu, one text row per entry of a string array
 * resource. Each row view is reused through a ViewHolder stored in its tag.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;

public class WifiCallingMenuAdapter extends BaseAdapter {

	/**
	 * The array is loaded once in the constructor; its length is the row count and each position
	 * indexes it directly.
	 */
	private String[] menuItems;

	private LayoutInflater inflater;

	/**
	 * Holds a row's label view in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView label;
	}

	public WifiCallingMenuAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);

		menuItems = ctx.getResources().getStringArray(
				R.array.wifi_calling_settings_menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return menuItems.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// The item is the position itself, not its label text; getItemId returns the same value.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Rows are inflated with a null parent, so nothing is attached here; the list attaches
			// the returned view.
			convertView = inflater.inflate(R.layout.list_item_icon_text, null);

			holder = new ViewHolder();
			holder.label = ((TextView) convertView.findViewById(R.id.text));
			ImageView icon = ((ImageView) convertView.findViewById(R.id.icon));

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		holder.label.setText(menuItems[position]);

		return convertView;
	}

}
