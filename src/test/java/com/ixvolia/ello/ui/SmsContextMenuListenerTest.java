package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.ixvolia.ello.config.SharedConfig;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The long-press menu of a text message: its first row copies the message. */
@RunWith(RobolectricTestRunner.class)
public class SmsContextMenuListenerTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        SharedConfig.getInstance().initialize(app);
        SmartChatEngine.getInstance().start();
    }

    @After
    public void tearDown() {
        SmartChatEngine.getInstance().stop();
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() {
        ConversationActivity host = Robolectric.buildActivity(ConversationActivity.class).get();
        ConversationDetailAdapter adapter = new ConversationDetailAdapter(host, 1, "5551234", null, null, null);
        ConversationDetail detail = new ConversationDetail();
        detail.body = "see you at ten";

        new SmsContextMenuListener(adapter, detail).onCreateContextMenu(null, new View(host), null);
        AlertDialog menu = adapter.alertDialog;
        ListView rows = (ListView) menu.findViewById(android.R.id.list);
        View copy = rows.getAdapter().getView(0, null, rows);
        rows.performItemClick(copy, 0, 0);

        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see you at ten", clipboard.getText().toString());
    }
}
