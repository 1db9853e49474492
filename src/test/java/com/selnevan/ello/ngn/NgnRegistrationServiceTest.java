/*
 * Calls NgnRegistrationService's handler directly with the default-messaging check alarm while
 * hand-out is off. Checks that the handler schedules at least one more alarm and that the service
 * stops itself.
 */
package com.selnevan.ello.ngn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.registration.RegistrationRules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registration alarm service: each alarm reaches the component in charge, then the service stops. */
@RunWith(RobolectricTestRunner.class)
public class NgnRegistrationServiceTest {

    @Test
    public void defaultMessagingCheckAlarmSchedulesTheNextCheck() {
        NgnRegistrationService service = Robolectric.buildService(NgnRegistrationService.class).create().get();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The count is taken before the call, so the assertion only needs the number of alarms to
        // grow, whatever was already scheduled.
        int before = shadowOf(alarms).getScheduledAlarms().size();
        // Set before onHandleIntent, so the alarm is handled with hand-out turned off.
        RegistrationRules.handoutEnabled = false;

        service.onHandleIntent(new Intent("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() > before);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
