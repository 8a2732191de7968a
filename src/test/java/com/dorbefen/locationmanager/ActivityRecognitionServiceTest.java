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

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        host = new TestHost().listen();
    }

    private void detect(int type) {
        Intent intent = new Intent();
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, 90), 1000, 1000));
        Robolectric.buildIntentService(ActivityRecognitionService.class, intent).create().handleIntent();
    }

    @Test
    public void motionActivitiesArePostedAndTiltingIsNot() {
        detect(DetectedActivity.WALKING);
        detect(DetectedActivity.TILTING);
        detect(DetectedActivity.IN_VEHICLE);

        assertEquals(2, host.of(ActivityRecognitionResult.class).size());
        assertEquals(DetectedActivity.WALKING, host.of(ActivityRecognitionResult.class).get(0).getMostProbableActivity().getType());
        assertEquals(DetectedActivity.IN_VEHICLE, host.of(ActivityRecognitionResult.class).get(1).getMostProbableActivity().getType());
    }
}
