/*
 * Holds one phone-book contact (aggregate id, photo URI, first and last name, phone numbers) and
 * carries it between screens as a Parcelable, writing and reading fields in one fixed order. The
 * same object also writes back to the contacts provider: updateContact and deleteContact first
 * resolve the raw contact behind contactId through rawContactId, then change or remove its name
 * and phone rows. loadPhoneNumbers replaces phoneNumbers with what the provider currently stores.
 * Because updateContact deletes by the numbers held in phoneNumbers, that list must still match
 * the stored numbers when it is called.
 */
package com.ixvolia.ello.phone;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.selnevan.ello.activation.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class BasicContact implements Parcelable{

    String photoUri;
    String firstName;
    String lastName;
    /**
     * Numbers as last loaded or parcelled; updateContact treats them as the rows to delete and
     * does not change this list after its batch runs.
     */
    List<String> phoneNumbers;
    /**
     * Used as is by deleteContact and loadPhoneNumbers, and mapped to a raw contact id before data
     * rows are written.
     */
    private long contactId;

    /**
     * Keeps the list reference it is given, so the caller and this object share one list.
     */
    public BasicContact(long id, String photoUri,String firstName,String lastName, List<String> phone_numbers) {
        contactId = id;
        this.photoUri = photoUri;
        this.firstName = firstName;
        this.lastName = lastName;
        phoneNumbers = phone_numbers;
    }

    /**
     * Builds a single batch: one name update, one delete per entry of phoneNumbers, and one insert
     * per non-empty entry of newNumbers, then applies it with one applyBatch call. Example: old
     * [A, B] and new [A, "", C] give 1 update, 2 deletes and 2 inserts, so A is removed and added
     * back as a mobile number. Any failure is logged and swallowed, so the caller cannot tell
     * whether the write happened.
     */
    public void updateContact(ContentResolver contentResolver, String firstName, String lastName,List<String> newNumbers)
    {
        Logger2.debug("BasicContact","update method called");
        ContentProviderOperation op;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        long rawContactId = rawContactId(contentResolver);

        // update display name
        ContentProviderOperation.Builder contentBuilder = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI);
        // Matching on the structured-name MIME type as well as the raw contact id limits the
        // update to the name row; without it, the name columns would be written into every data
        // row of that raw contact.
        contentBuilder.withSelection(ContactsContract.Data.RAW_CONTACT_ID
                        + "=?"
                        + " AND "
                        + ContactsContract.Data.MIMETYPE
                        + "=?",
                new String[] { String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE });

        contentBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
        contentBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);

        ops.add(contentBuilder.build());

        // Delete each and every existing phone number.
        for(int i=0; i<phoneNumbers.size(); i++)
        {
            // Each delete matches the raw contact, the phone MIME type and the exact number text,
            // so a stored number whose text differs from the one held in phoneNumbers stays in
            // place.
            op = ContentProviderOperation
                    .newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(
                            ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                    + ContactsContract.Data.MIMETYPE + "='"
                                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "
                                    + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                            new String[] { String.valueOf(rawContactId), String.valueOf(phoneNumbers.get(i)) }).build();
            ops.add(op);
        }
        // Reapply inserting the new phone numbers.
        for(int i=0; i < newNumbers.size(); i++) {
            // Blank rows from the edit list are skipped, so no empty number row is inserted; every
            // inserted number gets TYPE_MOBILE, whatever its type was before.
            if (newNumbers.get(i).isEmpty())
                continue;
            op = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumbers.get(i))
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build();
            ops.add(op);
            Logger2.debug("BasicContact", "update | addedNumber: " + newNumbers.get(i));
        }

        try {
            // Operations run in list order, so the delete of an old number runs before the same
            // number is inserted again.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (Exception e)
        {
            e.printStackTrace();
            Logger2.error("BasicContact", "update method : " + e.toString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of the writes must match the Parcel constructor below, which reads the fields back
     * in the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(contactId);
        dest.writeString(photoUri);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeStringList(phoneNumbers);
    }
    /**
     * Restores the fields in writeToParcel's order. createStringArrayList returns an ArrayList,
     * which EditContactActivity relies on when it casts and clones the numbers.
     */
    protected BasicContact(Parcel in) {
        contactId = in.readLong();
        photoUri = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phoneNumbers = in.createStringArrayList();
    }

    /**
     * Parcelable requires this factory; getParcelableExtra uses it to rebuild the contact from an
     * intent.
     */
    public static final Creator<BasicContact> CREATOR = new Creator<BasicContact>() {
        @Override
        public BasicContact createFromParcel(Parcel in) {
            return new BasicContact(in);
        }

        @Override
        public BasicContact[] newArray(int size) {
            return new BasicContact[size];
        }
    };

    /**
     * contactId is the aggregate Contacts._ID; the name and number rows belong to its raw contact.
     * Falls back to contactId when the provider lists none.
     */
    private long rawContactId(ContentResolver contentResolver)
    {
        // When the aggregate has several raw contacts, only the first row returned is used.
        long rawContactId = contactId;
        Cursor cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rawContactId = cursor.getLong(0);
            }
            cursor.close();
        }
        return rawContactId;
    }

    public void deleteContact(ContentResolver contentResolver)
    {
        Logger2.debug("BasicContact", "deleteContact method called");
        // Removes data rows first, then the raw contact, then the aggregate contact row.
        long rawContactId = rawContactId(contentResolver);
        contentResolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId , null);
        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + " = " + rawContactId , null);
        contentResolver.delete(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID + " = " + contactId , null);

        Logger2.debug("BasicContact", "deleteContact | deletedContactId: " + contactId);
    }

    /**
     * Queries the phone data table by aggregate contact id through a provider client and replaces
     * phoneNumbers with the DATA1 value of each row. phoneNumbers is assigned only after the query
     * finishes without error, so after an exception the previous list is kept.
     */
    public void loadPhoneNumbers(Context context)
    {
        // If this returns null, the query below throws; the generic catch logs it and phoneNumbers
        // is left unchanged.
        ContentProviderClient contentProviderClient = context.getContentResolver().acquireContentProviderClient(ContactsContract.Contacts.CONTENT_URI);
        List<String> savedNumbers = new ArrayList<>();

        try {
            Cursor cursor = contentProviderClient.query
                    (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{String.valueOf(contactId)},
                            null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    savedNumbers.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)));
                }
                cursor.close();
            }
            phoneNumbers = savedNumbers;
        }catch (RemoteException e) {
            Logger2.error("BasicContact","Remote Exception: " + e.toString());
        }catch (Exception e){
            Logger2.error("BasicContact","Exception: " + e.toString());
        }

        if(contentProviderClient != null) {
            // close() exists only from API 24 (N); older releases free the client with release().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentProviderClient.close();
            } else {
                contentProviderClient.release();
            }
        }
    }
}
