package com.dorbefen.locationmanager.geofence;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.logger.LogStore;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceMonitorTest {
    /**
     * The first test location, 45.501,-73.571, lies about 136 m from HOME's centre (0.001° is
     * about 111 m north and 78 m east), so inside its 200 m. CABIN lies about 65 km away.
     */
    private static final String GEOFENCES = "[{\"identifier\":\"HOME\",\"latitude\":45.50,\"longitude\":-73.57,\"radius\":200,\"notifyOnEntry\":true},"
            + "{\"identifier\":\"CABIN\",\"latitude\":46.00,\"longitude\":-74.00,\"radius\":200,\"notifyOnExit\":true}]";

    private Application app;
    private GeofenceMonitor monitor;
    /**
     * One callback serves every call, so successes and errors count the answers of all of them.
     */
    private final TestHost.Answers callback = new TestHost.Answers();
    private final List<Object> successes = callback.successes;
    private final List<Object> errors = callback.errors;

    @Before
    public void setUp() throws Exception {
        app = TestHost.reset();
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(app, null);
        monitor = adapter.getGeofenceManager();
        // Tracking updates reach the monitor through the location manager.
        adapter.getLocationManager();
    }

    @Test
    public void geofencesAreAddedAndRemoved() throws Exception {
        monitor.addGeofences(new JSONArray(GEOFENCES), callback);
        monitor.addGeofences(new JSONArray(), callback);
        monitor.removeGeofence("HOME", callback);
        monitor.removeGeofence("NOWHERE", callback);

        assertEquals(2, successes.size());
        assertEquals(2, errors.size());
        assertEquals(1, GeofenceDAO.getInstance(app).count());
        // An empty array removes every stored geofence, not none.
        monitor.removeGeofences(new JSONArray(), callback);
        assertEquals(0, GeofenceDAO.getInstance(app).count());
    }

    @Test
    public void invalidGeofencesAreRefusedWithTheirErrors() throws Exception {
        // Neither entry is valid: A sets no notify flag, and B has no longitude. The call gets one
        // error, each entry's reason is stored, and nothing is saved.
        monitor.addGeofences(new JSONArray("[{\"identifier\":\"A\",\"latitude\":1,\"longitude\":1,\"radius\":100},"
                + "{\"identifier\":\"B\",\"latitude\":1,\"radius\":100,\"notifyOnEntry\":true}]"), callback);

        assertEquals(1, errors.size());
        assertEquals(2, GeofenceDAO.getInstance(app).getErrors().size());
        assertEquals(0, GeofenceDAO.getInstance(app).count());
    }

    private static Location at(double latitude, double longitude, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void nearbyGeofencesAreMonitoredAndDroppedWhenFarAway() throws Exception {
        monitor.addGeofences(new JSONArray(GEOFENCES), callback);
        // Runs main-looper tasks due within one second before monitoring starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        monitor.start();
        // The GeofenceMonitor reports to callbacks of the hidden geofences event name, which reads "".
        monitor.registerCallback("", callback);
        // Drops the add's answer, so only answers to the location below are counted.
        successes.clear();

        EventBus.getDefault().post(LocationResult.create(Collections.singletonList(at(45.501, -73.571, 1000))));

        assertEquals(1, successes.size());
        // FLAG_NO_CREATE gives null unless a pending intent for GeofenceService already exists, so
        // non-null means the monitor created one to register geofences.
        assertNotNull("registered with Play services", PendingIntent.getService(app, 0, new Intent(app, GeofenceService.class), PendingIntent.FLAG_NO_CREATE));
        String logs = LogStore.exportLogs();
        assertTrue(logs.contains("HOME"));
        assertFalse("beyond the proximity radius", logs.contains("CABIN"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // One broadcast of the geofences event action, and CABIN is left out of the logs.
        assertEquals(BackgroundGeolocation.getBroadcastAction(""), shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The second location is roughly 390 km from HOME, 39 s later, so the geofence monitored
        // before is dropped.
        Settings.setIsMoving(true);
        EventBus.getDefault().post(LocationResult.create(Collections.singletonList(at(48.0, -70.0, 40000))));

        // The entering and removed lists share the hidden key "": the removed list, put last, is what stays.
        assertEquals(2, successes.size());
        assertEquals("[\"HOME\"]", ((JSONObject) successes.get(1)).getJSONArray("").toString());
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void aLocationFromBeforeTheStartIsFollowedByAnEvaluationWhileStationary() throws Exception {
        monitor.addGeofences(new JSONArray(GEOFENCES), callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EventBus.getDefault().post(LocationResult.create(Collections.singletonList(at(45.501, -73.571, 1000))));
        monitor.start();
        EventBus.getDefault().post(LocationResult.create(Collections.singletonList(at(45.501, -73.571, 2000))));

        assertNotNull("registered with Play services", PendingIntent.getService(app, 0, new Intent(app, GeofenceService.class), PendingIntent.FLAG_NO_CREATE));
    }
}
