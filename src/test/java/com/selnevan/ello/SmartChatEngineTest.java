/*
 * Checks the SmartChatEngine singleton. startEngine starts NativeService, start brings the engine
 * to the started state, and after activation a restart reports phase 2 as done. Each test stops
 * the engine at the end so the singleton does not stay running for other tests.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Engine start from the app: the host service is started, and starting the engine starts its services. */
@RunWith(RobolectricTestRunner.class)
public class SmartChatEngineTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Services the Application itself started while booting are not under test.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void startEngineStartsNativeServiceAndStartRunsTheServices() {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        // startEngine only asks Android to start the host service; engine.start is the separate
        // call that runs the engine's own services.
        assertTrue(engine.startEngine());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeService.class.getName(), started.getComponent().getClassName());

        assertTrue(engine.start());
        assertTrue(engine.isStarted());
        engine.stop();
    }

    @Test
    public void anActivatedAppComesBackWithPhase2SoRegistrationMayStart() throws Exception {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        assertTrue(engine.start());
        // On a phone that has not been activated, phase 2 is not done after start.
        assertFalse(engine.isPhase2Done());
        engine.stop();

        // After readyPhone and activate, a fresh start reports phase 2 done, which is what lets
        // registration begin.
        LaunchersTest.readyPhone();
        LaunchersTest.activate();
        assertTrue(engine.start());
        assertTrue(engine.isPhase2Done());
        engine.stop();
    }
}
