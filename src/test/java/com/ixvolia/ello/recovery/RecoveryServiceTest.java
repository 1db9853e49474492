package com.ixvolia.ello.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.recovery.impl.StartLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash-loop recovery: too many starts in a short time halt the start and ask the user. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryServiceTest {

    @Test
    public void aStartLoopHaltsTheStartAndOffersRecovery() {
        // More than MAX_STARTS earlier starts within the interval halt the next one.
        boolean halted = false;
        for (int i = 0; i <= StartLogger.MAX_STARTS + 1 && !halted; i++) {
            halted = RecoveryService.launchRecoveryOrPrompt();
        }
        assertTrue(halted);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RecoveryOptionUI.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aNormalStartIsNotHalted() {
        assertFalse(RecoveryService.launchRecoveryOrPrompt());
    }
}
