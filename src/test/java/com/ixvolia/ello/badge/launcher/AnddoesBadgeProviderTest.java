/*
 * Checks that AnddoesBadgeProvider sends its counter-changed broadcast only when the package
 * manager can resolve a receiver for it. The first test registers a receiver with a matching
 * intent filter and reads the broadcast back from the application's shadow. The second registers
 * none and expects a BadgeException with nothing sent.
 */
package com.ixvolia.ello.badge.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvolia.ello.badge.BadgeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The unread count goes to the Apex launcher only where it is installed. */
@RunWith(RobolectricTestRunner.class)
public class AnddoesBadgeProviderTest {

    /**
     * The action the provider broadcasts, which the test receiver's filter also listens for.
     */
    private static final String COUNTER_CHANGED = "com.anddoes.launcher.COUNTER_CHANGED";

    @Test
    public void theCountIsBroadcastWhenTheLauncherListens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.CounterReceiver");
        // Registering the component and its filter in the shadow package manager lets the provider
        // resolve the action to a receiver.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(COUNTER_CHANGED));

        // A count of 3 and the launcher activity's class name should travel as the "count" and
        // "class" extras of the first broadcast.
        new AnddoesBadgeProvider().sendBadgeCount(app, new ComponentName(app, "com.ixvolia.ello.ui.MessagesLauncher"), 3);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(COUNTER_CHANGED, sent.get(0).getAction());
        assertEquals(3, sent.get(0).getIntExtra("count", 0));
        assertEquals("com.ixvolia.ello.ui.MessagesLauncher", sent.get(0).getStringExtra("class"));
    }

    @Test
    public void withoutTheLauncherNothingIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            new AnddoesBadgeProvider().sendBadgeCount(app, new ComponentName(app, "x.Launcher"), 3);
            fail("no launcher resolves the count broadcast");
        } catch (BadgeException expected) {
            // The exception comes with no broadcast sent, so the recorded intent list stays empty.
            assertEquals(0, shadowOf(app).getBroadcastIntents().size());
        }
    }
}
