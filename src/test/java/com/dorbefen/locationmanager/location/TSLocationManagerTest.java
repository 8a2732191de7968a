package com.dorbefen.locationmanager.location;

import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import java.time.Duration;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {
    private TSLocationManager manager;
    private final TestHost.Answers callback = new TestHost.Answers();
    private final List<Object> successes = callback.successes;
    private final List<Object> errors = callback.errors;

    @Before
    public void setUp() throws Exception {
        // reset must run before getInstance, and its result is the app it returns.
        manager = BackgroundGeolocation.getInstance(TestHost.reset(), null).getLocationManager();
    }

    static Location location(float accuracy, double latitude, double longitude, long time) {
        Location location = new Location("fused");
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private void deliver(SingleLocationRequest request, float accuracy) {
        // Plays a fix delivered for this request: the id ties it to the request, while place and
        // time are always the same.
        EventBus.getDefault().post(new SingleLocationResult(request.id, location(accuracy, 45.5, -73.5, 1000)));
    }

    private static void passTimeout() {
        // Idles the main looper long enough for a request's timeout to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void currentPositionAnswersWithTheMostAccurateLocation() {
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);
        deliver(request, 100);
        deliver(request, 40);
        assertTrue("three locations are awaited", successes.isEmpty());
        deliver(request, 70);

        assertEquals(1, successes.size());
        assertEquals(40f, ((Location) successes.get(0)).getAccuracy(), 0);
        passTimeout();
        assertTrue(errors.isEmpty());
    }

    @Test
    public void locationWithinStationaryRadiusCompletesAtOnce() {
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);
        deliver(request, 10);

        assertEquals(1, successes.size());
    }

    @Test
    public void timeoutEndsInErrorAndKeepsWhatCameBefore() {
        // The motion-change request gets no fix and fails on timeout. The other answers with its
        // only fix, 100 m.
        manager.getMotionChangePosition(callback);
        SingleLocationRequest partial = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);
        deliver(partial, 100);
        passTimeout();

        assertEquals("the request without locations fails", 1, errors.size());
        assertEquals("the one with a location answers with it", 1, successes.size());
        assertEquals(100f, ((Location) successes.get(0)).getAccuracy(), 0);
    }

    @Test
    public void cancelledRequestNeverAnswers() {
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);
        // Cancelled before any fix, so neither the later fix nor the timeout gives an answer.
        manager.cancelRequest(request);
        deliver(request, 10);
        passTimeout();

        assertTrue(successes.isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void trackingUpdateBecomesTheLastGoodLocation() {
        Location location = location(15, 45.5, -73.5, 1000);
        // A tracking update arrives as a LocationResult on the bus. assertSame requires the very
        // object to be kept.
        EventBus.getDefault().post(com.google.android.gms.location.LocationResult.create(java.util.Collections.singletonList(location)));

        assertSame(location, manager.getLastGoodLocation());
    }
}
