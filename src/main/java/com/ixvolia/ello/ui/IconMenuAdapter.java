/*
 * Supplies list rows of a text label beside a bitmap icon, one row per label. Inflated rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2.Logger2;

public class IconMenuAdapter extends BaseAdapter {

  /**
   * The count comes from labels and icons is read at the same index, so icons must be at least as
   * long as labels.
   */
  private final String[] labels;
  private final Bitmap[] icons;
  private static class ViewHolder {
    ImageView icon;
    TextView text;
  };
  /**
   * Only labels and icons are kept; getView inflates rows from the parent's context.
   */
  public IconMenuAdapter(final Context context, final String[] labels,
      final Bitmap[] icons) {
    this.labels = labels;
    this.icons = icons;
  }

  @Override
  public int getCount() {
    return labels.length;
  }

  @Override
  public Object getItem(final int position) {
    // Item and id are both just the position.
    return position;
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, final View convertView,
      final ViewGroup parent) {
    Logger2.info("SmartChat:MenuItemListAdapter",
        "Enter getView");
    View view = convertView;
    ViewHolder holder;
    // A new row is inflated and its child views cached in the tag only when no recycled view is
    // offered; a recycled view reuses its cached holder.
    if (view == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = inflater.inflate(R.layout.list_item_icon_text, null);
      holder = new ViewHolder();
      holder.text = (TextView) view.findViewById(R.id.text);
      holder.icon = (ImageView) view.findViewById(R.id.icon);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    holder.text.setText(labels[position]);
    holder.icon.setImageBitmap(icons[position]);

    return view;
  }
}
