/*
 * Checks PhoneActivity as opened with a tel: uri: its three tabs, the number carried into the
 * dialer field, contacts matching that number, the recent calls list, dialpad editing and the call
 * button. PhoneProviders, registered in setUp for call_log and the contacts authority, returns two
 * fixed calls and one contact for any filter lookup containing 555; ContactScreensTest extends it.
 * A call is attempted twice, first without and then with the app as the default dialer, to check
 * both the refusal and the outgoing ACTION_CALL intent.
 */
package com.ixvolia.ello.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.ngn.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone home screen as PhoneService opens it for a Telecom call: three tabs, the dialer
 * holding the call's number, and the dialpad's keys and call button.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {

    private Application app;

    /** The device's call log and contacts: two calls, and one contact whose number matches "555". */
    public static class PhoneProviders extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Call log queries ignore projection, selection and order and always return the same
            // two rows in these five columns.
            if ("call_log".equals(uri.getAuthority())) {
                android.database.MatrixCursor calls = new android.database.MatrixCursor(new String[]{
                        android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE,
                        android.provider.CallLog.Calls.CACHED_NAME, android.provider.CallLog.Calls.CACHED_PHOTO_URI});
                calls.addRow(new Object[]{"5550100", android.provider.CallLog.Calls.OUTGOING_TYPE, 1000L, "Old Call", null});
                // The missed call has the later DATE, 2000 against 1000, so it is listed first
                // when calls are sorted newest first.
                calls.addRow(new Object[]{"5550200", android.provider.CallLog.Calls.MISSED_TYPE, 2000L, "New Call", null});
                return calls;
            }
            // A filter lookup matches when its last path segment contains 555, e.g. a lookup for
            // 5551234; the returned row is the same whatever the query.
            if (uri.getPath() != null && uri.getPath().contains("filter") && uri.getLastPathSegment().contains("555")) {
                android.database.MatrixCursor match = new android.database.MatrixCursor(new String[]{
                        android.provider.ContactsContract.Contacts.PHOTO_URI, android.provider.ContactsContract.Contacts.DISPLAY_NAME,
                        android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER});
                match.addRow(new Object[]{null, "Ann Example", "5551234"});
                return match;
            }
            // Any other query gets an empty cursor in the given projection, or a single _id column
            // when projection is null, so callers iterate zero rows rather than receive null.
            return new android.database.MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // Writes do nothing here; the RecordingContacts subclass overrides them to record each
            // call.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        Robolectric.setupContentProvider(PhoneProviders.class, "call_log");
        Robolectric.setupContentProvider(PhoneProviders.class, android.provider.ContactsContract.AUTHORITY);
    }

    @Test
    public void phoneHome_dialpadEditsNumberAndCallsOnlyAsDefaultDialer() {
        Intent fromPhoneService = new Intent(app, PhoneActivity.class).setData(Uri.parse("tel:+15551234"));
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, fromPhoneService).setup().get();
        // Drains the main looper so work queued during setup has run before the lists are checked.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabLayoutPhone);
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.phone_tab_contacts), tabs.getTabAt(2).getText().toString());

        TextView number = activity.findViewById(R.id.etPhoneNumber);
        assertEquals("+15551234", number.getText().toString());
        android.support.v7.widget.RecyclerView matches = activity.findViewById(R.id.recylerViewMatchedContacts);
        // One match, because the filter lookup for the dialled number contains 555.
        assertEquals(1, matches.getAdapter().getItemCount());
        // Recent calls, newest first.
        android.support.v7.widget.RecyclerView recent = activity.findViewById(R.id.recylerViewCallLogs);
        assertEquals(2, recent.getAdapter().getItemCount());
        assertEquals("5550200", ((CallLogsAdapter) recent.getAdapter()).callLogs.get(0).number);
        activity.findViewById(R.id.btnBackSpace).performClick();
        activity.findViewById(R.id.dkv7).performClick();
        activity.findViewById(R.id.dkvSharp).performClick();
        // Backspace drops the last digit, turning +15551234 into +1555123, then 7 and # are
        // appended to give +15551237#.
        assertEquals("+15551237#", number.getText().toString());
        number.setText("");
        // A long press on 0 enters "+", so after clearing the field and pressing 4 the field reads
        // "+4".
        activity.findViewById(R.id.dkv0).performLongClick();
        activity.findViewById(R.id.dkv4).performClick();
        assertEquals("+4", number.getText().toString());

        // Not the default dialer: the call is refused with a warning.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.btnCall).performClick();
        assertEquals(app.getString(com.ixvolia.ello.R.string.set_default_phone_app_warning), ShadowToast.getTextOfLatestToast());
        // No intent is started at all while the app is not the default dialer.
        assertNull(shadowOf(app).getNextStartedActivity());

        TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        shadowOf(telecom).setDefaultDialerPackage(app.getPackageName());
        activity.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The "+" is percent-encoded as %2B in the tel: data string.
        assertEquals("tel:%2B4", call.getDataString());
    }
}
