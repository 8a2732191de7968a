package com.dorbefen.locationmanager;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.settings.Settings;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private Application app;
    private TestHost host;
    private BackgroundGeolocationService service;

    @Before
    public void setUp() throws Exception {
        app = TestHost.reset();
        host = new TestHost().listen();
        // Started as Android does; the licence check refuses it.
        service = Robolectric.buildService(BackgroundGeolocationService.class).create().startCommand(0, 1).get();
    }

    /** Tests go on behind the licence check: the service, registered by the test, hears Play services connect. */
    private void startTracking() {
        EventBus.getDefault().register(service);
        BackgroundGeolocation.getInstance(app, null).getGoogleApiClient();
        // Runs the main-looper work that the connection queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> timedOutActions() {
        // 61 seconds passes the default 60-second locationTimeout, so every pending request times
        // out and posts itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        List<Integer> actions = new ArrayList<>();
        for (SingleLocationRequest request : host.of(SingleLocationRequest.class)) {
            actions.add(request.action);
        }
        return actions;
    }

    @Test
    public void startIsRefusedByTheLicenceCheck() {
        assertEquals(1, host.of(StartedEvent.class).size());
        assertFalse(host.of(StartedEvent.class).get(0).isStarted());
        assertFalse(host.of(SettingsFailureEvent.class).isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void connectedPlayServicesStartTracking() {
        startTracking();

        // Index 1, because index 0 is the refused start from setUp.
        assertTrue(host.of(StartedEvent.class).get(1).isStarted());
        assertTrue(Settings.getEnabled());
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists.
        assertNotNull("activity updates are requested", PendingIntent.getService(app, 0,
                new Intent(app, ActivityRecognitionService.class), PendingIntent.FLAG_NO_CREATE));
        assertEquals("the motion-change position is asked for",
                SingleLocationRequest.ACTION_MOTION_CHANGE, (int) timedOutActions().get(0));
    }

    @Test
    public void changePaceToTheSamePaceAsksForTheCurrentPosition() {
        startTracking();
        TestHost.Answers answers = new TestHost.Answers();
        BackgroundGeolocation.getInstance(app, null).changePace(false, answers);

        assertTrue(timedOutActions().contains(SingleLocationRequest.ACTION_GET_CURRENT_POSITION));
        // The request times out, so its callback receives exactly one error.
        assertEquals(1, answers.errors.size());
    }

    @Test
    public void providerChangeAsksForTheCurrentPosition() {
        startTracking();
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));

        assertTrue(timedOutActions().contains(SingleLocationRequest.ACTION_PROVIDER_CHANGE));
    }

    @Test
    public void foregroundNotificationWithoutATitleTakesTheAppLabel() throws Exception {
        // The notification title is left at its default empty string.
        Settings.configure(app, new JSONObject("{\"foregroundService\":true}"));
        // What onStartCommand does behind the licence check when foregroundService is set.
        Method start = BackgroundGeolocationService.class.getDeclaredMethod("startForegroundNotification");
        // Required to invoke a method that is not public.
        start.setAccessible(true);
        start.invoke(service);

        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }
}
