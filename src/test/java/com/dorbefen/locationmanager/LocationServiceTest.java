package com.dorbefen.locationmanager;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        host = new TestHost().listen();
    }

    private void handle(Intent intent) {
        // Runs onHandleIntent once on the test thread. TestHost subscribes on the posting thread,
        // so every posted event is in host.events when this returns.
        Robolectric.buildIntentService(LocationService.class, intent).create().handleIntent();
    }

    @Test
    public void locationIntentPostsTheLocationWithItsUuid() {
        Location location = new Location("fused");
        location.setLatitude(45.5);
        Intent intent = new Intent(LocationService.EVENT_LOCATION);
        // This is the extra key under which Play services puts a LocationResult. Without it the
        // intent carries no result, as in the second test.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
        handle(intent);

        // Every hidden constant reads "", so the location action is also the watch-position action, and the
        // battery and uuid extras share one key: the uuid, written last, is what stays.
        assertEquals(1, host.of(WatchPositionResult.class).size());
        Location posted = host.of(WatchPositionResult.class).get(0).getLocation();
        assertEquals(45.5, posted.getLatitude(), 0);
        // Throws unless the stored string parses as a UUID, which is the whole check.
        UUID.fromString(posted.getExtras().getString(""));
    }

    @Test
    public void intentWithoutResultPostsNothing() {
        // A location intent without a result extra must post no event at all.
        handle(new Intent(LocationService.EVENT_LOCATION));

        assertTrue(host.events.isEmpty());
    }
}
