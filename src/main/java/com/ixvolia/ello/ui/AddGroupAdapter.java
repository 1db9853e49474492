/*
 * Lists contacts for group creation with a name, an optional formatted number and an avatar, and
 * opens a contact card or an add-contact flow when the info area or the picture is tapped. A
 * contact counts as known when its flags value is positive or PhoneUtils finds contact ids for its
 * number. That test picks the avatar style in getView and also the action in openContactDetail,
 * which repeats the id lookup at tap time. The color palette is static, so every instance shares
 * the array loaded by the most recent constructor.
 */
package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.adhoc.custom.views.AvatarView;
import com.ixvolia.ello.ui.adhoc.custom.views.ImageAvatarView;
import com.ixvolia.ello.ui.adhoc.custom.views.IxvoliaMaterialLetterIcon;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.List;

public class AddGroupAdapter extends ArrayAdapter<ContactItem> {

	private static final String TAG = "SmartChat:AddGroupAdapter";

	private Context context;
	/**
	 * Shared by all instances and reassigned by each constructor; it is indexed with
	 * UiUtils.colorIndexFor for contacts that are not known.
	 */
	private static int[] colorPalette;
	private String letterPattern = ".*[a-zA-Z]+.*";

	static class GroupViewHolder {
		LinearLayout infoLayout;
		TextView nameView;
		TextView numberView;
		ImageView pictureView;
	}

	public AddGroupAdapter(Context context, FragmentManager fragmentManager) {
		super(context, R.layout.add_group_message_list_item_layout);
		Log2.Logger2.debug(TAG, "AddGroupAdapter()");
		this.context = context;
		colorPalette = UiUtils.getColorPalette();

	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log2.Logger2.info(TAG, "getView()");

		GroupViewHolder holder;
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.add_group_message_list_item_layout,
					parent, false);
			holder = new GroupViewHolder();
			holder.infoLayout = (LinearLayout) row
					.findViewById(R.id.contact_info);
			holder.nameView = (TextView) row.findViewById(R.id.contact_name);
			holder.numberView = (TextView) row.findViewById(R.id.contact_number);
			holder.pictureView = (ImageView) row
					.findViewById(R.id.contact_picture);
			row.setTag(holder);
		} else {
			holder = (GroupViewHolder) row.getTag();
		}
		
		final ContactItem contactItem = getItem(position);
		// Looked up on every bind; a null result is treated as no stored contact matching the
		// number.
		List<Integer> ids = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(contactItem.phoneData));
		holder.nameView.setVisibility(View.VISIBLE);
		holder.nameView.setText(contactItem.displayName);
		PhoneUtils phoneUtils = new PhoneUtils();
		// Only known contacts show the number line, reformatted by PhoneUtils; unknown ones show
		// just the name.
		if(contactItem.flags > 0 || ids != null){
			holder.numberView.setVisibility(View.VISIBLE);
			holder.numberView
					.setText(phoneUtils.reformatString(contactItem.phoneData));
		}else {
			holder.numberView.setVisibility(View.GONE);
		} 

		holder.infoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log2.Logger2.info(TAG, "Click on ContactInfo ");
				openContactDetail(contactItem);
			}
		});

		final View rowView = row;
		// Each touch event passes the row to UiUtils.changeItemColor. Returning false leaves the
		// event unconsumed, so the click listener above still fires.
		holder.infoLayout.setOnTouchListener(new View.OnTouchListener() {
			UiUtils uiUtils = new UiUtils();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log2.Logger2.debug(TAG, "onTouch  event action = " + event.getAction());
				uiUtils.changeItemColor(rowView, event, AddGroupAdapter.this.getContext());
				return false;
			}
		});

		// Unknown contacts get the default picture tinted from the shared palette according to
		// their name. Known contacts without a thumbnail get a letter icon or a default picture
		// colored by starCount. Those with a thumbnail get it scaled and drawn through
		// ImageAvatarView. displayName must be non-empty for the substring check.
		if (contactItem.flags <= 0 && ids == null) {
			if (contactItem.flags <= 0) {
				Log2.Logger2.debug(TAG, "Profile image new conatct");
				BitmapDrawable defaultPic = (BitmapDrawable) AppContext.getContext()
						.getResources().getDrawable(R.drawable.ic_person_default_large);
				contactItem.avatar = defaultPic.getBitmap();
				AvatarView avatar = new AvatarView(context);
				avatar.setImageBitmap(defaultPic.getBitmap());
				avatar.setColor(colorPalette[UiUtils.colorIndexFor(context,contactItem.displayName)]);
				Bitmap contactImage = avatar.toBitmap(avatar, 300);
				holder.pictureView.setImageBitmap(contactImage);
			}
		} else if(contactItem.thumbnail == null) {
			Log2.Logger2.debug(TAG, "Profile image no");
			if(contactItem.displayName.substring(0, 1).matches(letterPattern)) {
				IxvoliaMaterialLetterIcon icon = new IxvoliaMaterialLetterIcon(context);
				icon.setLettersNumber(1);
				icon.setLetterSize(25);
				icon.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
				icon.setBackground(context.getResources().getDrawable(R.drawable.ic_person_default_large));
				icon.setShapeColor(contactItem.starCount);
				icon.setLetter(phoneUtils.replaceAllNumbers(contactItem.displayName));
				Bitmap contactImage = icon.toBitmap(icon);
				holder.pictureView.setImageBitmap(contactImage);
			}
			else {
				BitmapDrawable defaultPic = (BitmapDrawable) AppContext.getContext()
						.getResources().getDrawable(R.drawable.ic_person_default_large);
				contactItem.avatar = defaultPic.getBitmap();
				AvatarView avatar = new AvatarView(context);
				avatar.setImageBitmap(defaultPic.getBitmap());
				avatar.setColor(contactItem.starCount);
				Bitmap contactImage = avatar.toBitmap(avatar, 300);
				holder.pictureView.setImageBitmap(contactImage);
			}
		} else {
			Log2.Logger2.debug(TAG, "Profile image yes");
			Bitmap bitmap = contactItem.thumbnail;
			// The thumbnail is scaled again on every bind, because this adapter keeps no bitmap
			// cache.
			contactItem.avatar = UiUtils.scaleBitmap(bitmap,
					bitmap.getWidth(), bitmap.getHeight(), 1, 1);
			ImageAvatarView avatar = new ImageAvatarView(context);
			avatar.setImageBitmap(contactItem.avatar);
			Bitmap contactImage = avatar.toBitmap(avatar);
			holder.pictureView.setImageBitmap(contactImage);
		}

		holder.pictureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log2.Logger2.debug(TAG,
						"conversationItem.isMultiContact : "
								+ contactItem.hidden);
				openContactDetail(contactItem);
			}
		});

		return row;
	}

	/**
	 * Chooses the target with the same known-contact test as getView. For flags 42 with ids [7,
	 * 9], the card for contact 7 opens; with ids [7] alone, or with null ids, contact 42 opens,
	 * with flags used as the contact id. When flags is 0 or below, the number goes to
	 * ConversationListUtil.startContactActivity whatever the id lookup returned.
	 */
	private void openContactDetail(ContactItem contact) {
		Log2.Logger2.debug(TAG,
				"conversationdetail.number : " + contact.phoneData);
		List<Integer> ids = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(contact.phoneData));

		try {
			if (ids != null && contact.flags > 0) {
				if (ids.size() > 1) {
					int contactID = ids.iterator().next();
					Log2.Logger2
							.debug(TAG,
									"Contact exists launch multi contact detail activity firstContactId: "
											+ contactID);
					Uri contactUri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, contactID);
					try {
						final Rect rect = new Rect();
						// Shows the contact card in small mode, anchored to an empty rectangle and
						// with no MIME types excluded; a missing handler activity is only logged.
						ContactsContract.QuickContact.showQuickContact(
								context, rect, contactUri,
								ContactsContract.QuickContact.MODE_SMALL,
								null);
					} catch (ActivityNotFoundException e) {
						Log2.Logger2.error(
								TAG,
								"showAddContactActivity: " + e.toString());
					}
				} else {
					Log2.Logger2.debug(TAG, "Display Contact Activity");
					Uri uri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI,
							contact.flags);

					try {
						final Rect rect = new Rect();
						ContactsContract.QuickContact.showQuickContact(
								context, rect, uri,
								ContactsContract.QuickContact.MODE_SMALL,
								null);
					} catch (ActivityNotFoundException e) {
						Log2.Logger2.error(
								TAG,
								"showAddContactActivity: " + e.toString());
					}
				}
			} else if (contact.flags > 0) {
				Log2.Logger2.debug(TAG, "Display Contact Activity");
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, contact.flags);

				try {
					final Rect rect = new Rect();
					ContactsContract.QuickContact.showQuickContact(
							context, rect, uri,
							ContactsContract.QuickContact.MODE_SMALL, null);
				} catch (ActivityNotFoundException e) {
					Log2.Logger2
							.error(TAG, "showAddContactActivity: " + e.toString());
				}
			} else {
				Log2.Logger2.debug(TAG, "Add Contact Activity");
				ConversationListUtil.startContactActivity(context,
								contact.phoneData);
			}
		} catch (ActivityNotFoundException e) {
			Log2.Logger2.error(TAG,
					"Contact Activity " + e.toString());
		}

	}
}
