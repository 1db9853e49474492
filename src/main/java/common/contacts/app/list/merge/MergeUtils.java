package common.contacts.app.list.merge;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Decides whether two contact data values are the same, by their MIME types.
 */
public class MergeUtils {
	private static final String PHONE_MIME_TYPE = "vnd.android.cursor.item/phone_v2";

	/**
	 * Values of different MIME types are never the same. Phone numbers are compared as numbers
	 * (formatting ignored); other values as text.
	 */
	public static boolean isSameData(String mimeType1, String data1, String mimeType2, String data2) {
		if (!TextUtils.equals(mimeType1, mimeType2)) {
			return false;
		}
		if (data1 == null || data2 == null) {
			return data1 == data2;
		}
		if (PHONE_MIME_TYPE.equals(mimeType1)) {
			return PhoneNumberUtils.compare(data1, data2);
		}
		return data1.equals(data2);
	}
}
