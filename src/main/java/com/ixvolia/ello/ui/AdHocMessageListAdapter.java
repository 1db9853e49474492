/*
 * Binds recipient search results into rows that show an avatar, the contact's name or number with
 * the matched text in its own view, and a type label, and turns a tap on a row into a recipient
 * selection. getView picks the avatar from the item's thumbnail, the first letter of its name or a
 * default picture. It then fills the text views according to the item's sendCount and attaches a
 * click listener that reads the number back out of the row's views. Thumbnails go through
 * getCachedBitmap, whose small access-ordered cache is emptied whenever notifyDataSetChanged runs.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.PhoneNumberUtils;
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
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Recipient search results. sendCount selects how a row is split: 15 splits the name around the
 * matched snippet held in category, 20 splits the number, and anything else shows only the name.
 * Tapping a row reports the number rebuilt from the num views, or phoneData when they are empty.
 */
public class AdHocMessageListAdapter extends ArrayAdapter<ContactItem> {

	private static final String TAG = "SmartChat:AddHocMessageListAdapter";

	/**
	 * Maps the item's flags value to a scaled avatar. The constructor's removeEldestEntry override
	 * drops the least recently used entry as soon as a seventh is added, so the map holds at most
	 * 6.
	 */
	private LinkedHashMap<Integer, Bitmap> bitmapCache;
	private PhoneUtils textHelper;
	private AdHocMessageFragment.RecipientSelectionListener listener;
	private Context context;
	/**
	 * Only ever applied to the first character of a display name, so it matches just when that
	 * character is an ASCII letter.
	 */
	private String letterPattern = ".*[a-zA-Z]+.*";

	public static class AdHocViewHolder {
		TextView nameView;
		TextView num1View;
		TextView num2View;
		TextView num3View;
		TextView name1View;
		TextView name2View;
		TextView name3View;
		TextView contactTypeView;
		LinearLayout detailLayout;
		LinearLayout searchView;
		ImageView photoView;
	}

	@SuppressWarnings("serial")
	public AdHocMessageListAdapter(Context context, AdHocMessageFragment.RecipientSelectionListener listener) {
		super(context, R.layout.ad_hoc_message_list_item_layout);
		this.context = context;
		FeaturesUtil.isDiscoveryFeatureSupported();
		// The third argument makes iteration follow access order, so each get refreshes an entry
		// and eviction hits the entry left untouched longest.
		bitmapCache = new LinkedHashMap<Integer, Bitmap>(10, 1.0f, true){
			@Override
			protected boolean removeEldestEntry(
					Map.Entry<Integer, Bitmap> eldest) {
				return size() > 6;
			};
		};

	
		Log2.Logger2.debug(TAG, "AllConversationAdapter()");
		
		this.listener = listener;
		UiUtils.getColorPalette();
		textHelper = new PhoneUtils();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log2.Logger2.debug(TAG, "getView()");

		AdHocViewHolder holder;
		View row = convertView;
		// New rows are inflated once and their views stored in a holder set as the tag; recycled
		// rows reuse that holder, so findViewById runs only when a row is first created.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.ad_hoc_message_list_item_layout, parent, false);
			holder = new AdHocViewHolder();
			holder.searchView = (LinearLayout) row.findViewById(R.id.serach_view);
			holder.photoView = (ImageView) row.findViewById(R.id.search_list_photo);
			holder.detailLayout = (LinearLayout) row.findViewById(R.id.search_detail);
			holder.name1View = (TextView) row.findViewById(R.id.search_name1);
			holder.name2View = (TextView) row.findViewById(R.id.search_name2);
			holder.name3View = (TextView) row.findViewById(R.id.search_name3);
			holder.nameView = (TextView) row.findViewById(R.id.search_name);
			holder.num1View = (TextView) row.findViewById(R.id.search_num1);
			holder.num2View = (TextView) row.findViewById(R.id.search_num2);
			holder.num3View = (TextView) row.findViewById(R.id.search_num3);
			holder.contactTypeView = (TextView) row.findViewById(R.id.mTxt_ContactType);
			row.setTag(holder);
		} else {
			holder = (AdHocViewHolder) row.getTag();
		}

		final ContactItem contactDetail = getItem(position);
		Bitmap bitmap = null;

		// A thumbnail wins. Otherwise a name starting with a letter gets a one-letter circle icon,
		// and any other name (digit, symbol, non-ASCII) gets the default person picture; both
		// fallbacks take their color from starCount. displayName must be non-empty because of
		// substring(0, 1).
		if (contactDetail.thumbnail != null) {
			bitmap = contactDetail.thumbnail;
			// The scaled result is stored on the item itself; the cache lookup is keyed by the
			// item's flags value.
			contactDetail.avatar = getCachedBitmap(bitmap, contactDetail.flags);
			ImageAvatarView avatar = new ImageAvatarView(context);
			avatar.setImageBitmap(contactDetail.avatar);
			Bitmap contactImage = avatar.toBitmap(avatar);
			holder.photoView.setImageBitmap(contactImage);
		} else {
			if (contactDetail.displayName.substring(0, 1).matches(
					letterPattern)) {
				IxvoliaMaterialLetterIcon icon = new IxvoliaMaterialLetterIcon(
						context);
				icon.setLettersNumber(1);
				icon.setLetterSize(25);
				icon.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
				icon.setBackground(context.getResources().getDrawable(
						R.drawable.ic_person_default_large));
				icon.setShapeColor(contactDetail.starCount);
				icon.setLetter(textHelper
						.replaceAllNumbers(contactDetail.displayName));
				Bitmap contactImage = icon.toBitmap(icon);
				holder.photoView.setImageBitmap(contactImage);
			} else {
				BitmapDrawable defaultPic = (BitmapDrawable) AppContext.getContext()
						.getResources()
						.getDrawable(R.drawable.ic_person_default_large);
				contactDetail.avatar = defaultPic.getBitmap();
				AvatarView avatar = new AvatarView(context);
				avatar.setImageBitmap(defaultPic.getBitmap());
				avatar.setColor(contactDetail.starCount);
				Bitmap contactImage = avatar.toBitmap(avatar, 300);
				holder.photoView.setImageBitmap(contactImage);
			}
		}
		
		// A recycled row may carry another background, so every bind sets white explicitly.
		row.setBackgroundColor(this.getContext().getResources().getColor(R.color.white));
		holder.detailLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log2.Logger2.debug(TAG, "onTouch  event action = "
						+ event.getAction());
				// Returning false leaves the touch unconsumed, so the layout's normal handling
				// still runs after the log line.
				return false;
			}
		});
		final AdHocViewHolder mViewHolder = holder;
		// Recycled rows keep the text of the item they last showed, and each branch below fills
		// only some views. Clearing all of them first is what lets the click handler treat empty
		// num views as meaning no number is shown.
		holder.nameView.setText("");
		holder.name1View.setText("");
		holder.name2View.setText("");
		holder.name3View.setText("");
		holder.num1View.setText("");
		holder.num2View.setText("");
		holder.num3View.setText("");
		holder.contactTypeView.setText("");
		String searchSnippet;
		if (contactDetail.sendCount == 15) {
			Log2.Logger2.debug(TAG, " eventType 15");
			holder.searchView.setVisibility(View.VISIBLE);
			holder.nameView.setVisibility(View.GONE);
			holder.name1View.setVisibility(View.VISIBLE);
			holder.name2View.setVisibility(View.VISIBLE);
			holder.name3View.setVisibility(View.VISIBLE);
			searchSnippet = contactDetail.category;
			String fullName = contactDetail.displayName;
			Log2.Logger2.verbose(TAG, "searchSnippet= " + searchSnippet
					+ " displayname =" + contactDetail.displayName
					+ "startIndex =" + 0 + "snippet len"
					+ searchSnippet.length());

			// Searches for the snippet in the name without regard to case, while the substrings
			// below are cut from the original displayName so its case is kept. For name "Maria
			// Lopez" and snippet "mar", startIndex is 0, so name2 shows "Mar" and name3 shows "ia
			// Lopez".
			int startIndex = fullName.toUpperCase().indexOf(
					contactDetail.category.toUpperCase());

			if (startIndex == 0) {
				int snippetLen = searchSnippet.length();
				String str1 = contactDetail.displayName.substring(0,
						snippetLen);
				holder.name2View.setText(str1);
				int nameLen = contactDetail.displayName.length();
				String str2 = contactDetail.displayName.substring(snippetLen,
						nameLen);
				holder.name3View.setText(str2);
				Log2.Logger2.debug(
						TAG,
						"snippet at first place str1 = " + str1
								+ " &str2 = " + str2 + "start ="
								+ snippetLen + " end=" + nameLen
								+ " number = " + contactDetail.phoneData);
			} else {
				if (searchSnippet.charAt(0) == ' ') {
					Log2.Logger2.info(TAG, "snippet start with space");

				}

				String str1 = contactDetail.displayName.substring(0,
						startIndex);
				// For "Anna Marsh" and snippet "mar", startIndex is 5, so name1 gets "Anna ",
				// name2 gets "Mar" and name3 gets "sh".
				if (str1.length() > 0) {
					holder.name1View.setText(str1);
					String str2 = contactDetail.displayName.substring(
							startIndex, startIndex
									+ contactDetail.category.length());

					String str3 = null;
					// True only when at least one character follows the match. For "Anna Mar" with
					// "mar", 5 + 3 + 1 = 9 exceeds the length 8, so only name2 is set and name3
					// keeps the empty text from the reset above.
					if (startIndex + contactDetail.category.length() + 1 <= contactDetail.displayName
							.length()) {
						holder.name2View.setText(str2);
						str3 = contactDetail.displayName.substring(
								startIndex
										+ contactDetail.category
												.length(),
								contactDetail.displayName.length());
						if (str3 != null && str3.length() > 0) {
							holder.name3View.setText(str3);
						} else {
							holder.name3View.setText("");
						}

					} else {
						holder.name2View.setText(str2);
					}

					Log2.Logger2.debug(
							TAG,
							"snippet at middle place str1= " + str1
									+ " str2=" + str2 + "&str3" + str3
									+ " number = " + contactDetail.phoneData);
				}
			}

			// The whole number sits in num1 while num2 stays visible but empty, so a tap rebuilds
			// exactly phoneData.
			holder.num1View.setText(contactDetail.phoneData);
			holder.contactTypeView.setText(contactDetail.lookupKey);
			holder.num1View.setVisibility(View.VISIBLE);
			holder.num2View.setVisibility(View.VISIBLE);
			holder.num3View.setVisibility(View.GONE);
		} else if (contactDetail.sendCount == 20) {
			Log2.Logger2.info(TAG, " Received Event type 20");
			holder.searchView.setVisibility(View.VISIBLE);
			holder.name1View.setVisibility(View.GONE);
			holder.name2View.setVisibility(View.GONE);
			holder.name3View.setVisibility(View.GONE);
			holder.num1View.setVisibility(View.GONE);
			holder.num2View.setVisibility(View.GONE);
			holder.num3View.setVisibility(View.GONE);
			holder.nameView.setVisibility(View.VISIBLE);
			searchSnippet = contactDetail.phoneData;
			holder.nameView.setText(contactDetail.displayName);
			// Here category holds the matched digits; an exact match shows the full number in num2
			// alone.
			if(contactDetail.phoneData.contentEquals(contactDetail.category)){
				Log2.Logger2.info(TAG, " snippet has full number");
				holder.num2View.setVisibility(View.VISIBLE);
				holder.num2View.setText(searchSnippet);
			} else {
			// This search is case-sensitive. For phoneData "5551234" and snippet "555", the match
			// is at 0, so num2 shows "555" and num3 shows "1234". With snippet "123" the match is
			// at 3, giving num1 "555", num2 "123" and num3 "4".
			int snippetStartIndex = contactDetail.phoneData
					.indexOf(contactDetail.category);
			if (snippetStartIndex == 0) {
				String str1 = contactDetail.category;
				String str2 = contactDetail.phoneData
						.substring(contactDetail.category.length());
				Log2.Logger2.info(TAG,
						" snippet Matched first digits " + "num1:" + str1
								+ " num2:" + str2);
				holder.num2View.setText(str1);
				holder.num3View.setText(str2);
				holder.num2View.setVisibility(View.VISIBLE);
				holder.num3View.setVisibility(View.VISIBLE);

			} else {
				String str1 = contactDetail.phoneData.substring(0, snippetStartIndex);
				if (str1.length() > 0) {
					String str2 = contactDetail.phoneData.substring(
							snippetStartIndex, snippetStartIndex
									+ contactDetail.category.length());
					Log2.Logger2.info(TAG,
							" snippet Matched middle digits " + "num1:" + str1
									+ " num2:" + str2);
					holder.num1View.setText(str1);
					holder.num1View.setVisibility(View.VISIBLE);
					String str3 = null;
					if (snippetStartIndex + contactDetail.category.length() <= contactDetail.phoneData
							.length()) {
						str3 = contactDetail.phoneData
								.substring(snippetStartIndex
										+ contactDetail.category
												.length(),
										contactDetail.phoneData.length());
						holder.num2View.setText(str2);
						holder.num2View.setVisibility(View.VISIBLE);
						if (str3 != null && str3.length() > 0) {
							Log2.Logger2.info(TAG,
									" snippet Matched middle digits " + "num3:"
											+ str3);
							holder.num3View.setText(str3);
						} else {
							Log2.Logger2.info(TAG,
									" snippet Matched middle digits to end");

							// The match runs to the end of the number, so num3 stays visible but
							// empty.
							holder.num3View.setText("");
						}
						holder.num3View.setVisibility(View.VISIBLE);

					} else {
						Log2.Logger2.debug(TAG,
								"snippet at middle place num1= " + str1
										+ " num2 : " + str2 + " &num3 : "
										+ str3);

						holder.num2View.setText(str2);
						holder.num3View.setText("");
					}
					Log2.Logger2.verbose(TAG,
							"snippet at middle place num1= "
									+ holder.name1View.getText().toString()
									+ " num2 : "
									+ holder.name2View.getText().toString()
									+ " &num3 : "
									+ holder.name3View.getText().toString());
				}
			}
			}
		} else {
			Log2.Logger2.debug(TAG, " no eventType ");
			// Only the plain name is shown. The num views keep the empty text from the reset, so a
			// tap falls back to phoneData.
			holder.searchView.setVisibility(View.VISIBLE);
			holder.name1View.setVisibility(View.GONE);
			holder.name2View.setVisibility(View.GONE);
			holder.name3View.setVisibility(View.GONE);
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(contactDetail.displayName);
		}

		holder.searchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log2.Logger2.debug(TAG, "searchDetails onClick");
				// Joining the three segments restores the number that was split for display,
				// whichever branch filled them.
				String number = mViewHolder.num1View.getText()
						.toString()
						+ mViewHolder.num2View.getText()
								.toString()
						+ mViewHolder.num3View.getText()
								.toString();
				if (number.length() == 0) {
					number = contactDetail.phoneData;
				}
				// The normalized number is written back into the item, so the item holds it for
				// the listener call that follows and for any later bind.
				contactDetail.phoneData = PhoneNumberUtils
						.normalizeNumber(number);
				Log2.Logger2.debug(TAG,
						"searchDetails onClick number is "
								+ contactDetail.phoneData);
				listener.onRecipientSelected(contactDetail.displayName, contactDetail.phoneData, contactDetail.flags);
				
			}
		});

		return row;
	}
	
	/**
	 * Clearing the cache after a data change stops avatars keyed by an old item's flags value from
	 * being returned for new data.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (bitmapCache != null) {
			synchronized (bitmapCache) {
				bitmapCache.clear();
			}
		}
	}
	
	/**
	 * Returns the bitmap cached under contactId when there is one; otherwise returns input passed
	 * through UiUtils.scaleBitmap with its own width and height and the factors 1, 1.
	 */
	public Bitmap getCachedBitmap(Bitmap input, int contactId) {
		Log2.Logger2.debug(TAG,"Enter getCachedMessageItem contactId =" + contactId);

		Bitmap smallBitmap = bitmapCache.get(contactId);

		if (smallBitmap != null) {
			return smallBitmap;
		}

		return UiUtils.scaleBitmap(input, input.getWidth(),
				input.getHeight(), 1, 1);

	}
}
