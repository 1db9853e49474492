/*
 * Builds RecipientListActivity from an intent that carries a group id and two member numbers, then
 * checks that the screen's list view has one adapter row for each member; the RunningEngine rule
 * is applied around the test.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.selnevan.ello.RunningEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The recipients of a group conversation, one row each. */
@RunWith(RobolectricTestRunner.class)
public class RecipientListActivityTest {

    @Rule
    public final RunningEngine engine = new RunningEngine();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void everyMemberIsListed() {
        // The members travel as a parcelable ArrayList under "member_list", so the screen reads
        // them back from its intent; two numbers go in, so the expected row count is 2.
        ArrayList<NgnPhoneNumber> members = new ArrayList<NgnPhoneNumber>();
        members.add(new NgnPhoneNumber("5551234"));
        members.add(new NgnPhoneNumber("5559876"));
        Intent intent = new Intent(app, RecipientListActivity.class).putExtra("group_id", 7)
                .putParcelableArrayListExtra("member_list", members);
        // setup() runs create, start and resume, so the list and its adapter exist before the
        // count is read.
        RecipientListActivity screen = Robolectric.buildActivity(RecipientListActivity.class, intent).setup().get();

        assertEquals(2, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
