/*
 * Calls ApplicationInitiateReceiver.onReceive directly with boot and restart-timer intents, then
 * asks the Application's shadow which service was started. Flags are written through the
 * SmartChatEngine singleton's preferences. setUp clears the services started while the app booted,
 * so each check sees only what the receiver or the test started.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import com.ixvolia.ello.ui.LaunchersTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot autostart and the app-restart timer, through the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInitiateReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Services the Application itself started while booting are not under test.
        shadowOf(app).clearStartedServices();
    }

    private void setFlag(String key, boolean value) {
        // Writes the flag through the engine's preferences, where the receiver reads its settings.
        SmartChatEngine.getInstance().getPreferences().putBooleanFlag(key, value, true);
    }

    @Test
    public void bootStartsTheEngineServiceOnceActivated() throws Exception {
        setFlag("DEACTIVATE_SC_VOLTE_COEXISTS", false);
        // Before activation a boot starts no service, even with the coexistence flag cleared.
        new ApplicationInitiateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        LaunchersTest.activate();
        // Clearing here removes any service started during activation, so the next check sees only
        // the receiver's start.
        shadowOf(app).clearStartedServices();
        // Once the phone is activated, the QUICKBOOT_POWERON action also starts NativeService,
        // with the boot_complete extra set to true.
        new ApplicationInitiateReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("boot_complete", false));
    }

    @Test
    public void deactivationForVolteCoexistenceIgnoresBoot() {
        // The app counts as initialised, yet with the coexistence flag set a boot is ignored.
        setFlag("GENERAL_APPLICATION_INIT_DONE", true);
        setFlag("DEACTIVATE_SC_VOLTE_COEXISTS", true);
        new ApplicationInitiateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        setFlag("DEACTIVATE_SC_VOLTE_COEXISTS", false);
    }

    @Test
    public void restartTimerStartsTheEngineOnlyWhenItIsStopped() {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        // With the engine stopped, the restart-timer alarm starts NativeService.
        engine.stop();
        Intent restart = new Intent("com.selnevan.ello.ALARM_APP_RESTART_TIMER");
        new ApplicationInitiateReceiver().onReceive(app, restart);
        assertEquals(NativeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the engine running, the same alarm starts nothing; the engine is stopped again so
        // the singleton is not left running.
        engine.start();
        new ApplicationInitiateReceiver().onReceive(app, restart);
        assertNull(shadowOf(app).getNextStartedService());
        engine.stop();
    }
}
