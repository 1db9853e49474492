/*
 * Adapter for a single-choice ringtone list in which every row shows a title and a radio button.
 * Tapping a row or its button stops any preview, plays the row's ringtone on the ring stream,
 * stores the row as selectedPosition and redraws the list so that only that row stays checked.
 * Callers can preset or read the choice through the position accessors and can stop a playing
 * preview with stopRingtone.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.util.NgnConfig;

public class RingtonePickerAdapter extends ArrayAdapter<SettingsScreen.RingtoneItem>
{
	/**
	 * -1 means nothing has been chosen yet, in which case getView may pick a row itself.
	 */
	private int selectedPosition = -1;
    /**
     * The preview currently playing; each tap stops it and replaces it with the tapped row's
     * ringtone.
     */
    private Ringtone ringtone = null;

	public RingtonePickerAdapter(Context context)
	{
		super(context, R.layout.settings_list_item_ringtone_picker);
	}
    
	public void stopRingtone() {
    	Log2.Logger2.debug("SmartChat:RingtonePickerListAdapter","stopRingTonePlay");
    	if(ringtone != null) {
    		ringtone.stop();
    	}
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Log2.Logger2.debug("SmartChat:RingtonePickerListAdapter","getView() : position : " + position);
		
		final RingtoneViewHolder holder;
		if(convertView == null)
		{
			holder = new RingtoneViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflate the parentView for individual row.
			convertView = inflater.inflate(R.layout.settings_list_item_ringtone_picker, parent, false);
			convertView.setTag(holder);
		}
		else
		{
			holder = (RingtoneViewHolder) convertView.getTag();
		}
		
		SettingsScreen.RingtoneItem item = getItem(position);
		// The holder's views are looked up again on every bind, so the tag only saves creating a
		// new holder object.
		holder.layout = (RelativeLayout) convertView.findViewById(R.id.ringtone_picker_layout);
		holder.radioButton = (RadioButton) convertView.findViewById(R.id.ringtone_picker_radio_button);
		holder.titleView = (TextView) convertView.findViewById(R.id.ringtone_picker_text);
		
		holder.titleView.setText(item.title);
		final String uri = item.uri;
		String selectedRingTone = SmartChatEngine.getInstance().getConfigService()
				.getString("NOTIFICATION_SETTINGS_RINGTONE", NgnConfig.DEFAULT_NOTIFICATION_RINGTONE);
		// With nothing chosen and an empty stored ringtone setting, whichever row is bound first
		// is checked and becomes the selection.
		if(selectedPosition < 0 && selectedRingTone != null && selectedRingTone.isEmpty())
		{
			holder.radioButton.setChecked(true);
			selectedPosition = position;
		}
		else if(position == selectedPosition)
		{
			holder.radioButton.setChecked(true);
		}
		else
		{
			holder.radioButton.setChecked(false);	
		}

		final RadioButton radio = holder.radioButton;
		holder.layout.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
            	radio.setChecked(true);
            	
    			stopRingtone();

    			Uri ringtoneUri = Uri.parse(uri);
    			// getRingtone can return null for a URI it cannot open; in that case nothing
    			// plays, but the row is still selected.
    			ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                
                if(ringtone != null){
                	ringtone.setStreamType(AudioManager.STREAM_RING);
    				ringtone.play();
    			}
                
                selectedPosition = position;
                // Rebinding all rows unchecks the previously chosen one through the else branch
                // above.
                notifyDataSetChanged();
                
            }
        }); 
		// Same handling as the row click, so tapping the button directly also previews and
		// selects.
		holder.radioButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
            {
            	radio.setChecked(true);
    			stopRingtone();
    			
    			Uri ringtoneUri = Uri.parse(uri);
    			ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                if(ringtone != null){
                	ringtone.setStreamType(AudioManager.STREAM_RING);
    				ringtone.play(); 
    			}
			    	
                selectedPosition = position;
                notifyDataSetChanged();
                	
            }
        }); 
		
		return convertView;
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition)
	{
		this.selectedPosition = selectedPosition;
	}
	
	private static class RingtoneViewHolder{
		RelativeLayout layout;
		RadioButton radioButton;
		TextView titleView;		
	}
}
