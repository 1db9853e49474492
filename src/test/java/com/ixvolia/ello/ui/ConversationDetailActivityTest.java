package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.android.internal.telephony.ISms;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/** A one-to-one thread opened on a number, as the list or a notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDetailActivityTest {

    private ConversationDetailActivity thread;

    @Before
    public void openThread() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        // The device's SMS service answers with defaults; the radio itself is ShadowSmsManager.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName()));
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
        SmartChatEngine.getInstance().start();
        Intent open = new Intent(app, ConversationDetailActivity.class)
                .putExtra("contact_number", "5551234").putExtra("contact_id", -1).putExtra("thread_id", 0);
        thread = Robolectric.buildActivity(ConversationDetailActivity.class, open).setup().get();
    }

    @Test
    public void anEmptyMessageIsNotSentATypedOneGoesOverCellular() {
        thread.findViewById(R.id.send_message).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        // then a typed message goes over cellular, since the IMS stack is not registered
        ((EditText) thread.findViewById(R.id.editText)).setText("hello there");
        thread.findViewById(R.id.send_message).performClick();
        ShadowLooper.idleMainLooper();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) { // the roaming-charge warning: the user sends anyway
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }

        assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("hello there", String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));
    }
}
