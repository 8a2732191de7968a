package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorbefen.locationmanager.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {
    public static class MainActivity extends Activity {
    }

    public static class OtherActivity extends Activity {
    }

    @Test
    public void mainActivityStateFollowsTheLauncherActivity() throws Exception {
        Application app = TestHost.reset();
        TestHost host = new TestHost().listen();
        ComponentName main = new ComponentName(app, MainActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Makes MainActivity the launcher activity whose state the adapter follows.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(app, null);

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(adapter.isMainActivityActive());
        // Creating and destroying another activity neither changes the state nor posts
        // ActivityDestroyed.
        Robolectric.buildActivity(OtherActivity.class).create().destroy();
        assertTrue(adapter.isMainActivityActive());
        assertTrue(host.of(BackgroundGeolocation.ActivityDestroyed.class).isEmpty());

        // Only destroying the launcher activity clears the state, and it posts exactly one
        // ActivityDestroyed.
        activity.destroy();
        assertFalse(adapter.isMainActivityActive());
        assertEquals(1, host.of(BackgroundGeolocation.ActivityDestroyed.class).size());
    }
}
