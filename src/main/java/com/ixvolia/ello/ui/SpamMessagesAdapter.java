/*
 * Binds spam message rows, each a PhoneDataItem, with an avatar, name, time, snippet and selection
 * checkbox. Selection lives in static state shared by every caller of bindItemView: a set of
 * selected items, the multi-select and select-all flags, and the select-all checkbox. That
 * checkbox must be handed in through setSelectAllCheckBox before rows are bound in multi-select or
 * select-all mode. Each item's redacted flag marks it as selected, and the checkbox and row
 * listeners flip it, update the set and notify the SelectionListener. Outside multi-select, a row
 * tap opens ViewSpamMessageDetailScreen with the item's fields as extras.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.adhoc.custom.views.AvatarView;
import com.ixvolia.ello.ui.adhoc.custom.views.ImageAvatarView;
import com.ixvolia.ello.ui.adhoc.custom.views.IxvoliaMaterialLetterIcon;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.PhoneDataItem;
import com.selnevan.ello.registration.PhoneUtils;
import app.compat.touch.SdkVersion;

import java.util.HashSet;

public class SpamMessagesAdapter extends ArrayAdapter<PhoneDataItem> {
    private LayoutInflater inflater;
    private FragmentManager fragmentManager;
    private SelectionListener listener;

    // maintains the set of selected spam messages
    private static HashSet<PhoneDataItem> selectedSpamMessages = new HashSet<PhoneDataItem>();
    /**
     * Static, so the mode applies to every adapter and every bindItemView caller at once.
     */
    public static boolean isMultiSelectMode = false;
    /**
     * When true, each bound row is added to the selection and shown checked, unless the
     * multi-select branch has cleared the flag first.
     */
    public static boolean isAllSelected = false;
    /**
     * Dereferenced when a row is bound in multi-select mode, so setSelectAllCheckBox must run
     * first.
     */
    private static AppCompatCheckBox selectAllCheckBox;

    /**
     * Matches any string containing an ASCII letter; it is applied to the first character of the
     * name to decide whether the row gets a letter avatar.
     */
    private static String LETTER_PATTERN = ".*[a-zA-Z]+.*";

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public SpamMessagesAdapter(Context context, LayoutInflater inflater, FragmentManager fragmentManager, SelectionListener listener) {
        super(context, R.layout.spam_messages_list_item_layout);
        Log2.Logger2.info("SmartChat:SpamMessagesListAdapter", "SpamMessagesListAdapter()");
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }
    
    /**
     * Returns the live static set rather than a copy, so callers see and change the same
     * selection.
     */
    public static HashSet<PhoneDataItem> getSelectedSpamMessages() {
        return selectedSpamMessages;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	Log2.Logger2.info("SmartChat:SpamMessagesListAdapter", "getView()");
    	// Row views are reused, and bindItemView creates and stores the view holder the first time
    	// each row view is bound.
    	if (convertView == null) {
    		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    		convertView = inflater.inflate(R.layout.spam_messages_list_item_layout, parent, false);
    	}
    	bindItemView(getContext(), position, convertView, parent, this, fragmentManager, inflater, listener);
    	return convertView;
    }
    
    /**
     * Static so that other ArrayAdapters of PhoneDataItem can bind the same row layout. It takes
     * the item at position from adapter and returns convertView, which must already be inflated
     * from the spam row layout.
     */
    public static View bindItemView(final Context context, final int position, 
      final View convertView, final ViewGroup parent,
  	  final ArrayAdapter<PhoneDataItem> adapter, final FragmentManager fragmentManager, 
  	  LayoutInflater inflater, final SelectionListener listener) {
      Log2.Logger2.debug("SmartChat:SpamMessagesListAdapter", "setAdapterView() position = " + position);

      final PhoneDataItem spamMessage = adapter.getItem(position);
      String msgSender = spamMessage.phoneNumber;
      SpamViewHolder viewHolder;

      // A view without a tag is new, so its children are looked up once and cached in the tag.
      if (convertView.getTag() == null) {
          viewHolder = new SpamViewHolder();
          viewHolder.listRow = (RelativeLayout) convertView.findViewById(R.id.spam_list);
          viewHolder.photo = (ImageView) convertView.findViewById(R.id.spam_photo);
          viewHolder.photo.setVisibility(View.VISIBLE);
          viewHolder.timestamp = (TextView) convertView.findViewById(R.id.spam_timestamp);
          viewHolder.nameView = (TextView) convertView.findViewById(R.id.spam_name);
          viewHolder.snippetView = (TextView) convertView.findViewById(R.id.spam_snipet);
          viewHolder.contactInfo = (LinearLayout) convertView.findViewById(R.id.spam_contact_info);
          viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.spam_chk_delete_item);
          convertView.setTag(viewHolder);
      } else {
          viewHolder = (SpamViewHolder) convertView.getTag();
      }

      Log2.Logger2.debug("SmartChat:SpamMessagesListAdapter", "mIsMultiSelectView : " + isMultiSelectMode);
      // In multi-select mode the row's redacted flag decides the state, and the shared set is
      // brought in line with it on every bind.
      if (isMultiSelectMode) {
          viewHolder.checkBox.setVisibility(View.VISIBLE);
          viewHolder.photo.setClickable(false);
          viewHolder.contactInfo.setClickable(false);

          if (spamMessage.redacted) {
              viewHolder.checkBox.setChecked(true);
              updateCheckBoxTint(viewHolder, true);

              addToSelection(spamMessage);
              Log2.Logger2.debug("SmartChat:SpamMessagesListAdapter", "mSelectedSpamMessages.size() : " + selectedSpamMessages.size());

              // Example: starting from an empty set with three items that are all redacted,
              // binding the third row makes the set size 3 equal the count, so select-all becomes
              // checked.
              if (selectedSpamMessages.size() == adapter.getCount()) {
            	  selectAllCheckBox.setChecked(true);
              }
          } else {
              viewHolder.checkBox.setChecked(false);
              updateCheckBoxTint(viewHolder, false);

              removeFromSelection(spamMessage);
              // A single unselected row is enough to uncheck select-all and turn select-all mode
              // off.
              selectAllCheckBox.setChecked(false);
              isAllSelected = false;
          }
      } else {
          viewHolder.checkBox.setVisibility(View.GONE);
          viewHolder.photo.setClickable(true);
          viewHolder.contactInfo.setClickable(true);
      }

      viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              CheckBox checkBox = (CheckBox) view;
              if (checkBox.isChecked()) {
                  spamMessage.redacted = true;
                  SpamMessagesAdapter.addToSelection(spamMessage);
              } else {
            	  SpamMessagesAdapter.removeFromSelection(spamMessage);
                  spamMessage.redacted = false;
              }

              // The listener is notified after the set changes so that it reads the new size.
              listener.onSelectionChanged();// notify change after addition or removal
          }
      });

      viewHolder.contactInfo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              Log2.Logger2.debug("SmartChat:SpamMessagesListAdapter", "holder.contactDetails : onClick : getMultiSelectSpamObjects().size() : " + SpamMessagesAdapter.getSelectedSpamMessages().size());
              // Outside multi-select, and only while ViewSpamMessageDetailScreen.isDestroyed is
              // true, a tap opens the detail screen; in every other case the tap toggles the row's
              // selection just like the checkbox.
              if (!isMultiSelectMode && ViewSpamMessageDetailScreen.isDestroyed) {
                  showSpamMessageDetail(context, spamMessage);
              } else {
                  if (spamMessage.redacted) {
                      spamMessage.redacted = false;
                      SpamMessagesAdapter.removeFromSelection(spamMessage);
                  } else {
                      spamMessage.redacted = true;
                      SpamMessagesAdapter.addToSelection(spamMessage);
                  }

                  listener.onSelectionChanged();
              }
          }
      });

      // Runs after the multi-select branch, which clears isAllSelected for unselected rows, so
      // this only forces selection onto redacted rows or onto rows bound outside multi-select
      // mode.
      if (isAllSelected) {
    	  addToSelection(spamMessage);
    	  viewHolder.checkBox.setChecked(true);
          updateCheckBoxTint(viewHolder, true);
      }

      viewHolder.listRow.setBackgroundColor(context.getResources().getColor(R.color.white));
      viewHolder.nameView.setText(spamMessage.sortKey);

      Bitmap photo = spamMessage.photo;
      if (photo == null) {
          viewHolder.photo.setBackgroundResource(R.drawable.ic_default_circle_avatar);
          // sortKey holds the display name and must be non-empty, because substring(0, 1) throws
          // on an empty string.
          if ((spamMessage.sortKey.substring(0, 1)).matches(LETTER_PATTERN)) {
              final IxvoliaMaterialLetterIcon letterIcon = new IxvoliaMaterialLetterIcon(context);
              letterIcon.setLettersNumber(1);
              letterIcon.setLetterSize(25);
              letterIcon.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
              Drawable letterBackground = context.getResources().getDrawable(R.drawable.ic_person_default_large);
              letterIcon.setBackground(letterBackground);
              // The avatar colour comes from PhoneUtils.getIndexedValue applied to the sender
              // number.
              int color = PhoneUtils.getIndexedValue(msgSender);
              letterIcon.setShapeColor(color);

              PhoneUtils util = new PhoneUtils();
              String letter = util.replaceAllNumbers(spamMessage.sortKey);
              letterIcon.setLetter(letter);

              Bitmap viewToSetLetters = letterIcon.toBitmap(letterIcon);
              viewHolder.photo.setImageBitmap(viewToSetLetters);
          } else {
              // Names that do not start with an ASCII letter get the default person drawable on a
              // circle in the sender's colour instead of a letter.
              BitmapDrawable defaultBitmap = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_person_default_large);

              AvatarView imageView = new AvatarView(context);
              imageView.setImageBitmap(defaultBitmap.getBitmap());
              int color = PhoneUtils.getIndexedValue(msgSender);
              imageView.setColor(color);

              Bitmap viewToSetAvatar = imageView.toBitmap(imageView, 300);
              viewHolder.photo.setImageBitmap(viewToSetAvatar);
          }
      } else {
    	  // A stored photo is scaled and wrapped in an ImageAvatarView, which is then rendered to
    	  // a bitmap for the row.
    	  photo = UiUtils.scaleBitmap(photo, photo.getWidth(), photo.getHeight(), 1, 1);

          ImageAvatarView avatarView = new ImageAvatarView(context);
          ImageView imageView = avatarView;
          imageView.setImageBitmap(photo);

          Bitmap viewToSetAvatar = avatarView.toBitmap(avatarView);
          viewHolder.photo.setImageBitmap(viewToSetAvatar);
      }

      BrandingConfig brandingConfig = BrandingConfig.getInstance(context);
      // The unread style from the branding config is applied to the name and snippet of every row.
      brandingConfig.applyUnreadStyle(context, viewHolder.snippetView, viewHolder.nameView, 1);

      viewHolder.contactInfo.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {

              // Resets the row background to white; returning false leaves the long press
              // unconsumed.
              convertView.setBackgroundColor(context.getResources().getColor(R.color.white));

              return false;
          }
      });

      // Recolours both the touched view and the whole row through UiUtils.changeItemColor and
      // returns false, so the click and long-click listeners still receive the event.
      viewHolder.contactInfo.setOnTouchListener(new View.OnTouchListener() {
          UiUtils touchHelper = new UiUtils();

          @Override
          public boolean onTouch(View v, MotionEvent event) {
              Log2.Logger2.debug("SmartChat:SpamMessagesListAdapter", "onTouch  event action = " + event.getAction());
              touchHelper.changeItemColor(v, event, context);
              SpamViewHolder holder = (SpamViewHolder) convertView.getTag();
              touchHelper.changeItemColor(holder.listRow, event, context);
              return false;
          }
      });

      // PhoneDataItem fields carry the spam data under other names: lookupKey is the display time,
      // displayLabel the body, sortKey the name, photoId the contact id and dataId the event id,
      // as the detail extras below show.
      viewHolder.timestamp.setText(spamMessage.lookupKey);
      String snippet = getSnippet(viewHolder, spamMessage, context);
      viewHolder.snippetView.setText(snippet);

      // These run after the multi-select branch, so both views end up clickable in every mode.
      viewHolder.photo.setClickable(true);
      viewHolder.contactInfo.setClickable(true);

      return convertView;
    }

    /**
     * Like the other selection helpers, this works on the static set shared by all adapters.
     */
    public static void removeFromSelection(PhoneDataItem spamMessage) {
    	selectedSpamMessages.remove(spamMessage);
    }

    private static void showSpamMessageDetail(Context context, PhoneDataItem spamMessage) {
        Log2.Logger2.debug("SmartChat:SpamMessagesListAdapter", "showSpamMessageDetailScreen");
        // If no activity handles the intent, the error is logged and the tap does nothing else.
        try {
            Log2.Logger2.debug("SmartChat:SpamMessagesListAdapter", "spamMessage.displayName : " + spamMessage.sortKey
                          + " spamMessage.number : " + spamMessage.phoneNumber
                          + " spamMessage.contactId : " + spamMessage.photoId
                          + " spamMessage.body : " + spamMessage.displayLabel
                          + " spamMessage.displayTime : " + spamMessage.lookupKey);


            Intent messageDetailScreen = new Intent(context, ViewSpamMessageDetailScreen.class);

            messageDetailScreen.putExtra("event_id", spamMessage.dataId);
            messageDetailScreen.putExtra("contact_name", spamMessage.sortKey);
            messageDetailScreen.putExtra("contact_number", spamMessage.phoneNumber);
            messageDetailScreen.putExtra("contact_id", spamMessage.photoId);
            messageDetailScreen.putExtra("message_body", spamMessage.displayLabel);
            messageDetailScreen.putExtra("display_time", spamMessage.lookupKey);

            context.startActivity(messageDetailScreen);
        } catch (ActivityNotFoundException e) {
            Log2.Logger2.error("SmartChat:SpamMessagesListAdapter", "showConversationDetailScreen: " + e.toString());
        }
    }
    
	/**
	 * On Lollipop and later, tints the row checkbox with the accent colour when checked and the
	 * secondary-text colour otherwise; on API 19 and below it instead tints the select-all
	 * checkbox, which must already be set.
	 */
	private static void updateCheckBoxTint(SpamViewHolder viewHolder, boolean isChecked) {
		if (SdkVersion.isAtLeastLollipop()) {
            if (isChecked) {
            	viewHolder.checkBox.setButtonTintList(ColorStateList.valueOf(AppContext.getContext()
                       .getResources().getColor(R.color.accent)));
            } else {
            	viewHolder.checkBox.setButtonTintList(ColorStateList.valueOf(AppContext.getContext()
                       .getResources().getColor(R.color.dark_secondary_text)));
            }
        }

		if (Build.VERSION.SDK_INT <= 19) {
        	selectAllCheckBox.setSupportButtonTintList(ColorStateList.valueOf(AppContext.getContext()
                    .getResources().getColor(R.color.background_light)));
        }
	}
	
	public static void setSelectAllCheckBox(AppCompatCheckBox checkBox) {
    	selectAllCheckBox = checkBox;
    }

    public static void clearSelection() {
    	selectedSpamMessages.clear();
    }

    public static void addAllToSelection(HashSet<PhoneDataItem> selectedMessages) {
    	selectedSpamMessages.addAll(selectedMessages);
    }

    public static void addToSelection(PhoneDataItem spamMessage) {
    	selectedSpamMessages.add(spamMessage);
    }

    private static String getSnippet(SpamViewHolder viewHolder, PhoneDataItem spamMessage, Context context) {
        String result;

        // Rows with dataType 2 show the fixed spam_messages_list_mms_snippet text; every other
        // type shows displayLabel.
        if (spamMessage.dataType == 2) {
            result = context.getResources().getString(com.ixvolia.ello.R.string.spam_messages_list_mms_snippet);
        } else {
            result = spamMessage.displayLabel;
        }
        return result;
    }
    
    /**
     * Cached in each row view's tag by bindItemView.
     */
    static class SpamViewHolder {
        RelativeLayout listRow;
        LinearLayout contactInfo;
        CheckBox checkBox;
        ImageView photo;
        TextView timestamp;
        TextView nameView;
        TextView snippetView;
    }
}
