/*
 * Drives the options menu of a one-to-one thread and a thread opened from a search in
 * ConversationDetailActivity. Before each test, DeviceMessages installs the device store and adds
 * one SMS from 5551234 to thread 3. The open helper builds the activity for that number, thread 3
 * and contact id -1, merges any extra intent data, and idles the looper. Tests then read the next
 * started activity from the application shadow, or the rows the list renders.
 * ConversationDetailActivityTest.settle() runs after every test.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.ui.ConversationDetailActivityTest.DeviceMessages;
import com.rbbn.wfc.R;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.registration.RegistrationRules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The options of a one-to-one thread (call, contact info) and a thread opened from a search. */
@RunWith(RobolectricTestRunner.class)
public class ThreadMenuTest {

    private Application app;

    @Before
    public void setUpDevice() {
        // install returns the application that the tests use to build intents and read started
        // activities.
        app = DeviceMessages.install();
        DeviceMessages.sms(3, "5551234", "the gate code is 4711", 1);
    }

    @After
    public void tearDown() throws InterruptedException {
        ConversationDetailActivityTest.settle();
    }

    private ConversationDetailActivity open(Intent extras) {
        // The number is passed with contact id -1; the contact-info test relies on it having no
        // contact.
        Intent open = new Intent(app, ConversationDetailActivity.class).putExtra("contact_number", "5551234")
                .putExtra("contact_id", -1).putExtra("thread_id", 3).putExtras(extras);
        ConversationDetailActivity thread = Robolectric.buildActivity(ConversationDetailActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        return thread;
    }

    @Test
    public void callFromTheThreadCallsItsNumber() {
        ConversationDetailActivity thread = open(new Intent());

        shadowOf(thread).clickMenuItem(R.id.action_call);

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }

    @Test
    public void theLineChoosersMobileLinePlacesTheCall() {
        // With this flag set, the call action opens a line chooser instead of calling at once; the
        // finally block restores false so that later tests call directly.
        RegistrationRules.FeatureTags.mmtelRegistered = true; // Wi-Fi calling listed, its SIP line not registered
        try {
            ConversationDetailActivity thread = open(new Intent());
            shadowOf(thread).clickMenuItem(R.id.action_call);
            ListView chooser = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
            // Rows exist only after measure and layout, so without these two calls getChildAt(0)
            // would return null.
            chooser.measure(0, 0);
            chooser.layout(0, 0, 480, 800);
            TextView line = chooser.getChildAt(0).findViewById(R.id.text);
            assertEquals(app.getString(R.string.mobile_line, GeolocationUtils.getCarrierName()), line.getText().toString());
            // Picking row 0, the mobile line, must place the same ACTION_CALL to tel:5551234 that
            // a direct call does.
            chooser.performItemClick(chooser.getChildAt(0), 0, 0);

            Intent call = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:5551234", call.getDataString());
        } finally {
            RegistrationRules.FeatureTags.mmtelRegistered = false;
        }
    }

    @Test
    public void contactInfoOffersToAddAnUnknownNumberToTheContacts() {
        ConversationDetailActivity thread = open(new Intent());

        // For a number with no contact, the contact-info item starts the contacts Insert action
        // with the number as its PHONE extra.
        shadowOf(thread).clickMenuItem(R.id.action_conatctinfo);

        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("5551234", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aThreadOpenedFromASearchShowsTheMatchInBold() throws InterruptedException {
        // The highlight is passed as GATE, but the bold span asserted below covers lower-case
        // gate, so the match ignores case and bolds the text as stored.
        ConversationDetailActivity thread = open(new Intent().putExtra("highlight_str", "GATE"));
        ListView list = thread.findViewById(R.id.conversation_list);
        TextView row = ConversationDetailActivityTest.rowShowing(list, R.id.snippet, "the gate code is 4711").findViewById(R.id.snippet);

        Spanned shown = (Spanned) row.getText();
        // Exactly one StyleSpan is expected because the word occurs once in the snippet: one match
        // gives one bold span.
        StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("gate", shown.subSequence(shown.getSpanStart(bold[0]), shown.getSpanEnd(bold[0])).toString());
    }
}
