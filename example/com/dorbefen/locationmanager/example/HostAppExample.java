package com.dorbefen.locationmanager.example;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.BootReceiver;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the library as Android would, with Robolectric playing the device and this class the host app, and
 * prints what comes back. Run: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * Taking Object makes this subscriber receive every event posted on the default bus, not only
     * the two types checked below.
     */
    @Subscribe
    public void onEvent(Object event) {
        if (event instanceof StartedEvent) {
            System.out.println("  StartedEvent: started=" + ((StartedEvent) event).isStarted());
        } else if (event instanceof SettingsFailureEvent) {
            SettingsFailureEvent failure = (SettingsFailureEvent) event;
            System.out.println("  SettingsFailureEvent: status='" + failure.getStatus() + "' package='" + failure.getPackageName() + "'");
        } else {
            System.out.println("  " + event.getClass().getSimpleName() + " posted");
        }
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers before step 1 so that events posted in steps 1 to 3 reach onEvent.
        EventBus.getDefault().register(this);

        System.out.println("1. Boot broadcast to BootReceiver");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric queues startService calls instead of running them; this takes the first
        // queued one, or null if BootReceiver started nothing.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("  service started: " + (started == null ? "none" : started.getComponent().getClassName()));

        System.out.println("2. BackgroundGeolocationService started");
        // Flags 0 and start id 1 are passed to onStartCommand.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().startCommand(0, 1).get();
        System.out.println("  stopped itself: " + shadowOf(service).isStoppedBySelf());

        System.out.println("3. Play services location intent to LocationService");
        Location location = new Location("fused");
        location.setLatitude(45.5017);
        location.setLongitude(-73.5673);
        location.setAccuracy(12);
        // The LocationResult goes under the extra key Play services uses when it delivers
        // locations to a PendingIntent.
        Intent intent = new Intent(app, LocationService.class).setAction(LocationService.EVENT_LOCATION);
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
        Robolectric.buildIntentService(LocationService.class, intent).create().handleIntent();
        System.out.println("  location extras: " + location.getExtras());
    }
}
