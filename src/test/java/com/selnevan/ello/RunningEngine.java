package com.selnevan.ello;

import android.app.Application;

import com.ixvolia.ello.config.SharedConfig;
import com.selnevan.ello.ngn.AppContext;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** The engine started on the app's context and settings before each test, as the screens find it, and stopped after. */
public class RunningEngine extends ExternalResource {

    @Override
    protected void before() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        SharedConfig.getInstance().initialize(app);
        SmartChatEngine.getInstance().start();
    }

    @Override
    protected void after() {
        SmartChatEngine.getInstance().stop();
    }
}
