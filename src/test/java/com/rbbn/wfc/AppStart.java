/*
 * A hand-run harness written as a test: it boots the Robolectric application and can activate the
 * phone first, then builds the chosen launcher activity. From there it follows the chain of
 * activities that each screen starts, for at most eight screens. For each screen, print walks the
 * view tree depth-first and writes out every visible non-empty text. The loop stops early when a
 * screen starts nothing, or starts an intent with no explicit component.
 */
package com.rbbn.wfc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvolia.ello.phone.PhoneScreenTest;
import com.ixvolia.ello.ui.LaunchersTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: boots the app as Android would (the Application named in the manifest, then the
 * launcher named by -Dlauncher, MessagesLauncher or WiFiCallingLauncher), follows the activities
 * that each screen starts, and prints what the last screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dlauncher=WiFiCallingLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The manifest's Application must be SmartChatApplication; any other class ends the run
        // here.
        assertEquals("com.ixvolia.ello.ui.SmartChatApplication", app.getClass().getName());

        // With -Dactivated=true the phone is readied and activated before launch, and fake
        // call-log and contacts providers are registered for the screens to query.
        boolean activated = Boolean.getBoolean("activated");
        if (activated) {
            LaunchersTest.readyPhone();
            LaunchersTest.activate();
            // The phone's call log and contacts, which Robolectric's host lacks.
            Robolectric.setupContentProvider(PhoneScreenTest.PhoneProviders.class, "call_log");
            Robolectric.setupContentProvider(PhoneScreenTest.PhoneProviders.class, android.provider.ContactsContract.AUTHORITY);
        }
        // Without -Dlauncher the run starts at MessagesLauncher.
        String launcher = System.getProperty("launcher", "MessagesLauncher");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.ixvolia.ello.ui." + launcher);
        // The limit of eight hops ends the walk even if screens keep starting each other in a
        // loop.
        for (int hop = 0; intent != null && hop < 8; hop++) {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(c, intent).setup().get();
            // Idling the main looper runs work the activity posted, so the printed views and the
            // next started activity are up to date.
            ShadowLooper.idleMainLooper();
            System.out.println("Screen: " + c.getName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            // Only on the first screen of an activated run, when that screen started nothing, is
            // the engine service run until it starts the next screen.
            if (intent == null && activated && hop == 0) {
                intent = LaunchersTest.runEngineServiceUntilNextScreen();
            }
            // An intent with no component cannot be turned into an activity class here, so it is
            // printed and the walk ends.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("Starts: " + intent);
                intent = null;
            }
        }
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The indent is the same at every depth, so the output is a flat list of texts in tree
        // order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }
}
