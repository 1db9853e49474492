package app.handover.callerid;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ixvolia.android.incallui.InCallLogger;
import com.rbbn.wfc.R;

import java.util.ArrayList;

/**
 * Temporary contacts that carry the caller ID of a handed-over call (a CNAP name, or the private
 * label), so that the cellular call shows it; deleted once the Call Log shows the call.
 */
public class ContactUriHelper {

    /** Number stored with the private-caller contact. */
    static final String PRIVATE_NUMBER = "0000000000";

    public enum CallerIdLabel {
        PRIVATE(R.string.private_num);

        public final int resId;

        CallerIdLabel(int resId) {
            this.resId = resId;
        }
    }

    /** Stores a temporary contact with the given name and number; returns its raw contact uri. */
    public static Uri lookupUri(Context context, String name, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                .withValue(Phone.LABEL, " ").build());
        try {
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return results.length > 0 ? results[0].uri : null;
        } catch (Exception e) {
            InCallLogger.getLogger().error("InCallUI:ContactUriHelper", "lookupUri failed: " + e);
            return null;
        }
    }

    /** Stores the temporary contact shown for a private caller. */
    public static Uri privateUri(Context context) {
        return lookupUri(context, context.getString(CallerIdLabel.PRIVATE.resId), PRIVATE_NUMBER);
    }

    public static void deleteContact(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            context.getContentResolver().delete(uri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
        } catch (Exception e) {
            InCallLogger.getLogger().error("InCallUI:ContactUriHelper", "deleteContact failed: " + e);
        }
    }
}
