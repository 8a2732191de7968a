package com.dorbefen.locationmanager.settings;

import android.app.Application;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.reset();
    }

    @Test
    public void configurationIsStoredAndNamesTheKeysItChanged() throws Exception {
        TestHost host = new TestHost().listen();
        // url is given the value it already had, so it is not named as changed.
        Settings.configure(app, new JSONObject("{\"stopTimeout\":10,\"url\":\"\",\"startOnBoot\":true}"));

        assertTrue(Settings.changed("stopTimeout"));
        assertTrue(Settings.changed("startOnBoot"));
        assertFalse("same value as before", Settings.changed("url"));
        assertFalse("not in the configuration", Settings.changed("heartbeatInterval"));
        assertEquals(1, host.of(ConfigChangeEvent.class).size());
        assertSame(app, host.of(ConfigChangeEvent.class).get(0).getContext());

        // changed reflects only the last configure: stopTimeout is absent, and startOnBoot keeps
        // its value.
        Settings.configure(app, new JSONObject("{\"startOnBoot\":true}"));
        assertFalse("only the last configuration counts", Settings.changed("stopTimeout"));
        assertFalse(Settings.changed("startOnBoot"));

        Settings.setIsMoving(true);
        // Values from configure and setIsMoving survive a reload, and keys never set keep their
        // defaults.
        Settings.load(app);
        assertEquals(10, Settings.getStopTimeout());
        assertTrue(Settings.getStartOnBoot());
        assertTrue(Settings.getIsMoving());
        assertEquals("a default stays", 60, Settings.getLocationTimeout());
    }

    @Test
    public void unreadableStoreIsNotValid() {
        // "{oops" is not JSON, so load fails and the defaults stay, with stopTimeout at 5.
        app.getSharedPreferences("com.dorbefen.tslocationmanager", 0).edit().putString("config", "{oops").commit();
        Settings.load(app);

        assertFalse(Settings.isLoaded());
        assertFalse(Settings.isValid(app));
        assertEquals(5, Settings.getStopTimeout());
    }
}
