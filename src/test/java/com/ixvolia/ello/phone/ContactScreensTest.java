/*
 * Runs the phone package's contact screens and the Telecom in-call service against
 * RecordingContacts, a content provider registered in setUp for both the contacts authority and
 * call_log. The provider serves a fixed contact 7 backed by raw contact 70 and appends one text
 * line per insert, update and delete to the static writes list, which setUp clears and tests
 * compare in order. Screens start from an Intent carrying a BasicContact made by withContact, and
 * outgoing actions are read back as intents recorded by the shadow application.
 */
package com.ixvolia.ello.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telecom.ParcelableCall;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.rbbn.wfc.R;
import com.selnevan.ello.ngn.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Telecom in-call service opening the phone screen, and a contact's detail and edit screens
 * (call, SMS, number chooser, save, delete) against a contacts provider that records its writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    private Application app;

    /** The device's contacts provider: contact 7 is held by raw contact 70; records each write. */
    public static class RecordingContacts extends PhoneScreenTest.PhoneProviders {
        /**
         * Static because Robolectric creates a separate provider instance for each registered
         * authority; all of them append here and tests read it through the class.
         */
        static final List<String> writes = new ArrayList<String>();

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Both paths return one row in the caller's own projection, so that projection must
            // have four columns for /contacts and two for /data, or MatrixCursor.addRow throws.
            if ("/contacts".equals(uri.getPath()) || "/data".equals(uri.getPath())) {
                // Contact 7 in the list, and its name row: given and family name.
                android.database.MatrixCursor rows = new android.database.MatrixCursor(projection);
                rows.addRow("/contacts".equals(uri.getPath()) ? new Object[]{7L, "Ann Example", 1, null} : new Object[]{"Ann", "Example"});
                return rows;
            }
            // Any other path, such as call log reads or number filter lookups, falls back to
            // PhoneProviders.
            if (!"/raw_contacts".equals(uri.getPath())) {
                return super.query(uri, projection, selection, args, order);
            }
            android.database.MatrixCursor raw = new android.database.MatrixCursor(projection);
            // Raw contact 70 is returned only when the selection args contain "7", so any other
            // contact has no raw contacts; args must be non-null here.
            if (Arrays.asList(args).contains("7")) raw.addRow(new Object[]{70L});
            return raw;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Records raw_contact_id, the value in data1 and data2, e.g. "insert /data 70 5550303
            // 2" for a newly added number.
            writes.add("insert " + uri.getPath() + " " + values.getAsString("raw_contact_id") + " " + values.getAsString("data1")
                    + " " + values.getAsString("data2"));
            // The new row's uri is the table uri with "1" appended.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only the args and data2 are recorded, e.g. "update /data [70,
            // vnd.android.cursor.item/name] Anne" when the given name changes.
            writes.add("update " + uri.getPath() + " " + Arrays.toString(args) + " " + values.getAsString("data2"));
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Args are printed when present, otherwise the raw selection, which is how the
            // assertions tell "[70, 5550101]" from "raw_contact_id = 70".
            writes.add("delete " + uri.getPath() + " " + (args != null ? Arrays.toString(args) : selection));
            return 1;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        // The same class serves both authorities, so call log reads from the phone screen go
        // through PhoneProviders via super.query.
        Robolectric.setupContentProvider(RecordingContacts.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(RecordingContacts.class, "call_log");
        RecordingContacts.writes.clear();
    }

    private static Intent withContact(String first, String... numbers) {
        // Every contact built here has id 7 and family name Example, so the provider's raw-contact
        // lookup resolves it to raw contact 70.
        BasicContact contact = new BasicContact(7, null, first, "Example", new ArrayList<String>(Arrays.asList(numbers)));
        return new Intent().putExtra("BasicContact", contact);
    }

    @Test
    public void telecomCall_opensPhoneScreenWithItsNumber() throws Exception {
        // Telecom binds the in-call service, hands it its adapter, then adds the call.
        PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
        // onBind with the InCallService action returns the binder, and Stub.asInterface lets the
        // test make the same calls Telecom makes.
        IInCallService telecom = IInCallService.Stub.asInterface(service.onBind(new Intent(android.telecom.InCallService.SERVICE_INTERFACE)));
        telecom.setInCallAdapter(new IInCallAdapter.Default());
        List<String> none = new ArrayList<String>();
        telecom.addCall(new ParcelableCall.ParcelableCallBuilder().setId("tc1")
                .setState(android.telecom.Call.STATE_RINGING).setHandle(Uri.parse("tel:5551234"))
                .setCannedSmsResponses(none).setChildCallIds(none).setConferenceableCallIds(none).createParcelableCall());
        // InCallService handles binder calls on the main looper, so it is drained before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tel:5551234", started.getDataString());
        // NEW_TASK is required because the activity is started from a service rather than an
        // activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void contactDetail_callsSmsAndChoosesAmongNumbers() {
        // With a single number, both call and SMS act on it directly without any chooser.
        ContactDetailActivity one = Robolectric.buildActivity(ContactDetailActivity.class, withContact("Ann", "5550101")).setup().get();
        one.findViewById(R.id.imgBtnCall).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
        one.findViewById(R.id.imgBtnSms).performClick();
        assertEquals("smsto:5550101", shadowOf(app).getNextStartedActivity().getDataString());
        // With a non-empty name the text placeholder view is shown; the empty-name test below
        // checks the opposite.
        assertEquals(View.VISIBLE, one.findViewById(R.id.tvDefaultContactImage).getVisibility());

        // Two numbers: the chooser asks, and the number picked is the one texted.
        ContactDetailActivity two = Robolectric.buildActivity(ContactDetailActivity.class, withContact("Ann", "5550101", "5550202")).setup().get();
        two.findViewById(R.id.imgBtnSms).performClick();
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        RecyclerView rows = chooser.findViewById(R.id.recylerViewNumbers);
        // RecyclerView creates view holders only after measure and layout, so both run first; the
        // 500 by 1000 area is large enough to bind position 1.
        rows.measure(0, 0);
        rows.layout(0, 0, 500, 1000);
        // Position 1 is the second number, 5550202, which is the one expected in the smsto: uri.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.radioNumber).performClick();
        chooser.findViewById(R.id.btnSelect).performClick();
        assertEquals("smsto:5550202", shadowOf(app).getNextStartedActivity().getDataString());

        // Edit opens the editor with the same contact.
        shadowOf(two).clickMenuItem(R.id.edit);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Ann", ((BasicContact) edit.getParcelableExtra("BasicContact")).firstName);
    }

    @Test
    public void contactDetail_emptyNameShowsThePersonIcon() {
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, withContact("", "5550101")).setup().get();
        // An empty given name hides the text placeholder and shows the image view instead.
        assertEquals(View.GONE, detail.findViewById(R.id.tvDefaultContactImage).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imgContactImage).getVisibility());
    }

    @Test
    public void editContact_savesNameAndNumbersThenDeletes() {
        ActivityController<EditContactActivity> controller =
                Robolectric.buildActivity(EditContactActivity.class, withContact("Ann", "5550101")).setup();
        EditContactActivity edit = controller.get();
        ((EditText) edit.findViewById(R.id.etName)).setText("Anne");
        // Adds an empty number row at position 1, filled in below after the list is laid out.
        edit.findViewById(R.id.imgBtnAddNumber).performClick();
        RecyclerView rows = edit.findViewById(R.id.recylerViewNumbers);
        rows.measure(0, 0);
        rows.layout(0, 0, 500, 1000);
        ((EditText) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.etNumber)).setText("5550303");
        shadowOf(edit).clickMenuItem(R.id.save);
        // The main looper is idled so any work posted by save has finished before the writes are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // Expected order: update the given name on raw contact 70, delete the old number row, then
        // insert each listed number with data2 of 2, old ones included.
        assertEquals(Arrays.asList(
                "update /data [70, vnd.android.cursor.item/name] Anne",
                "delete /data [70, 5550101]",
                "insert /data 70 5550101 2",
                "insert /data 70 5550303 2"), RecordingContacts.writes);
        // After saving, the editor opens PhoneActivity and finishes itself.
        assertEquals(PhoneActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());

        RecordingContacts.writes.clear();
        EditContactActivity again = Robolectric.buildActivity(EditContactActivity.class, withContact("Ann", "5550101")).setup().get();
        shadowOf(again).clickMenuItem(R.id.delete);
        // Delete goes from the data rows to the raw contact to the contact, in that asserted
        // order.
        assertEquals(Arrays.asList("delete /data raw_contact_id = 70", "delete /raw_contacts _id = 70",
                "delete /contacts _id = 7"), RecordingContacts.writes);
    }

    @Test
    public void contactList_opensAContactWithItsGivenAndFamilyName() throws Exception {
        shadowOf((android.telecom.TelecomManager) app.getSystemService(android.content.Context.TELECOM_SERVICE))
                .setDefaultDialerPackage(app.getPackageName());
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ((android.support.design.widget.TabLayout) phone.findViewById(R.id.tabLayoutPhone)).getTabAt(2).select();
        // Tab 2 is the contacts tab; its list fills later, so the test polls until the view exists
        // and holds the single contact served for /contacts.
        com.selnevan.ello.ngn.services.sip.ImsTestSetup.await(() -> phone.findViewById(R.id.recylerViewContacts) != null
                && ((RecyclerView) phone.findViewById(R.id.recylerViewContacts)).getAdapter().getItemCount() == 1);
        RecyclerView list = phone.findViewById(R.id.recylerViewContacts);
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        BasicContact opened = shadowOf(app).getNextStartedActivity().getParcelableExtra("BasicContact");
        // The opened contact's given and family names match the provider's /data name row.
        assertEquals("Ann", opened.firstName);
        assertEquals("Example", opened.lastName);
    }
}
