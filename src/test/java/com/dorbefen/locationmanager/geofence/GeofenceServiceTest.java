package com.dorbefen.locationmanager.geofence;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.TestHost;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        host = new TestHost().listen();
    }

    /** The intent that Play services sends for a geofence transition. */
    private void transition(int transition) throws Exception {
        Geofence geofence = new TSGeofence(new JSONObject("{\"identifier\":\"HOME\",\"latitude\":45.5,\"longitude\":-73.5,\"radius\":200,\"notifyOnEntry\":true}")).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        // Play services sends geofences as parcel bytes, so the built Geofence is cast to
        // SafeParcelable to serialize it.
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        Location location = new Location("fused");
        location.setLatitude(45.5);
        Intent intent = new Intent();
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        handle(intent);
    }

    private void handle(Intent intent) {
        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
    }

    @Test
    public void transitionsArePostedWithTheirLocation() throws Exception {
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        transition(Geofence.GEOFENCE_TRANSITION_DWELL);

        // One event per intent, in the order handled, so index 1 is the exit.
        assertEquals(3, host.of(GeofencingEvent.class).size());
        GeofencingEvent exit = host.of(GeofencingEvent.class).get(1);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, exit.getGeofenceTransition());
        assertEquals("HOME", exit.getTriggeringGeofences().get(0).getRequestId());
        assertEquals(45.5, exit.getTriggeringLocation().getLatitude(), 0);
    }

    @Test
    public void errorIntentPostsNothing() {
        // GeofencingEvent treats any gms_error_code other than -1 as an error event, which the
        // service must not post.
        handle(new Intent().putExtra("gms_error_code", 1000));

        assertTrue(host.events.isEmpty());
    }
}
