package com.dorbefen.locationmanager.scheduler;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    @Test
    public void alarmWhileTheSchedulerIsOffSwitchesNothing() throws Exception {
        Application app = TestHost.reset();
        TestHost host = new TestHost().listen();
        // An alarm intent while the scheduler was never started.
        Intent alarm = new Intent(app, ScheduleAlarmService.class).putExtra(ScheduleAlarmService.alarmAction, true);
        Robolectric.buildIntentService(ScheduleAlarmService.class, alarm).create().handleIntent();

        // The alarm must neither enable tracking, post a ScheduleEvent nor start a service.
        assertFalse(Settings.getEnabled());
        assertTrue(host.of(ScheduleEvent.class).isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
