/*
 * Loads the device's contacts off the main thread. doInBackground runs fetchContacts, and
 * onPostExecute hands the finished list to the listener on the main thread. fetchContacts reads
 * the Contacts table through an acquired provider client in display-name order and skips contacts
 * without a phone number. For each remaining contact it looks up the structured-name row and
 * builds a BasicContact with an empty number list. Errors are logged, and whatever was collected
 * up to that point is returned.
 */
package com.ixvolia.ello.phone;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.selnevan.ello.activation.Log2;

import java.util.ArrayList;

public class FetchContactsTask extends AsyncTask<Void, Void, ArrayList<BasicContact>> {

    private OnContactsFetchedListener listener;
    private Context context;

    public interface OnContactsFetchedListener {
        void onContactsFetched(ArrayList<BasicContact> contacts);
    }

    /**
     * Package-private; the context is held for the whole life of the task.
     */
    FetchContactsTask(Context context, OnContactsFetchedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected ArrayList<BasicContact> doInBackground(Void... voids) {
        return fetchContacts(context);
    }

    @Override
    protected void onPostExecute(ArrayList<BasicContact> contacts) {
        super.onPostExecute(contacts);
        // With no listener, the fetched list is simply dropped.
        if (this.listener != null)
            this.listener.onContactsFetched(contacts);
    }

    private ArrayList<BasicContact> fetchContacts(Context context) {
        Log2.Logger2.info("FetchContacts", "All contacts are fetched from device");
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        // This can return null. provider.query would then throw a NullPointerException, which the
        // general catch logs, and an empty list is returned.
        ContentProviderClient provider = resolver.acquireContentProviderClient(uri);

        ArrayList<BasicContact> contacts = new ArrayList<>();
        // The projection holds only the four columns read below.
        String[] fields = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.PHOTO_URI
        };

        Cursor cursor;
        try {
            // Sorted by DISPLAY_NAME ascending, so the list comes out in the provider's
            // alphabetical order of display names.
            cursor = provider.query(uri, fields, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    ArrayList<String> numbers = new ArrayList<>();

                    int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Contacts without a phone number are skipped. Kept contacts get an empty
                    // number list and the given and family names of their name row (the display
                    // name and "" when they have none).
                    if (hasPhoneNumber > 0) {
                        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        String firstName = displayName;
                        String lastName = "";
                        // One Data query per contact that has a phone number. It selects that
                        // contact's structured-name row, with the id and MIME type bound as
                        // arguments.
                        Cursor name = provider.query(ContactsContract.Data.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME},
                                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{String.valueOf(contactId),
                                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
                        if (name != null) {
                            // Only the first name row is used, and either column can come back
                            // null.
                            if (name.moveToFirst()) {
                                firstName = name.getString(0);
                                lastName = name.getString(1);
                            }
                            name.close();
                        }
                        BasicContact contact = new BasicContact(contactId, photoUri, firstName, lastName, numbers);
                        contacts.add(contact);
                    }
                }
                cursor.close();
            }
        } catch (RemoteException e) {
            Log2.Logger2.error("FetchContacts", "Remote Exception: " + e.toString());
        } catch (Exception e) {
            Log2.Logger2.error("FetchContacts", "Exception: " + e.toString());
        }

        if (provider != null) {
            // Android N and later use close(), and earlier releases use release(); both free the
            // acquired client.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                provider.close();
            } else {
                provider.release();
            }
        }

        // May be partial if an exception stopped the loop part way through.
        return contacts;
    }
}
