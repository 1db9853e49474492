/*
 * Checks that StringResourceEvaluatingTextView replaces a "#name" word in the text it is given
 * with the string resource of that name, and leaves a hash word as typed when no resource has that
 * name.
 */
package com.ixvolia.ello.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Texts of the layout widgets that name other string resources as "#name". */
@RunWith(RobolectricTestRunner.class)
public class StringResourceEvaluatingTextViewTest {

    @Test
    public void aReferenceToAStringResourceShowsThatString() {
        Context context = RuntimeEnvironment.getApplication();
        StringResourceEvaluatingTextView view = new StringResourceEvaluatingTextView(context);
        view.setText("Open #app_name now");
        // The expected text is built from the same resource, so the test holds whatever the app
        // name is.
        assertEquals("Open " + context.getString(com.rbbn.wfc.R.string.app_name) + " now", view.getText().toString());
    }

    @Test
    public void aHashWordThatNamesNoStringResourceShowsAsTyped() {
        StringResourceEvaluatingTextView view = new StringResourceEvaluatingTextView(RuntimeEnvironment.getApplication());
        // "#31#" matches no string resource, so the whole text, hash signs included, is shown
        // unchanged.
        view.setText("Dial #31# to hide your number");
        assertEquals("Dial #31# to hide your number", view.getText().toString());
    }
}
