package com.dorbefen.locationmanager;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    @Before
    public void setUp() throws Exception {
        // Fresh host state for each test, so events from one test do not leak into another.
        TestHost.reset();
    }

    private ActivityRecognitionService detect(int type) {
        Intent intent = new Intent();
        // ActivityRecognitionResult reads its result from this extra.
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 90), 1000, 1000));
        return Robolectric.buildIntentService(ActivityRecognitionService.class, intent).create().handleIntent().get();
    }

    @Test
    public void motionActivitiesArePostedAndTiltingIsNot() {
        TestHost host = new TestHost().listen();
        detect(DetectedActivity.WALKING);
        detect(DetectedActivity.TILTING);
        detect(DetectedActivity.IN_VEHICLE);

        // TILTING is dropped, so only two of the three results are posted, in arrival order.
        assertEquals(2, host.of(ActivityRecognitionResult.class).size());
        assertEquals(DetectedActivity.WALKING, host.of(ActivityRecognitionResult.class).get(0).getMostProbableActivity().getType());
        assertEquals(DetectedActivity.IN_VEHICLE, host.of(ActivityRecognitionResult.class).get(1).getMostProbableActivity().getType());
    }

    @Test
    public void resultThatNobodyHearsStopsTheService() {
        // With no listener registered, the service must stop itself.
        assertTrue(shadowOf(detect(DetectedActivity.RUNNING)).isStoppedBySelf());
    }
}
