package com.dorbefen.locationmanager;

import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.GeofenceMonitor;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host app in tests: a fresh library for each test (Robolectric gives each test a new app, while the
 * library's singletons are static), and a subscriber that keeps what the library posts.
 */
public class TestHost {
    /**
     * Written from whichever thread EventBus posts on, and guarded by its own lock in onEvent and
     * of.
     */
    public final List<Object> events = new ArrayList<>();

    /** A callback that keeps its answers. */
    public static class Answers implements TSCallback {
        public final List<Object> successes = new ArrayList<>();
        public final List<Object> errors = new ArrayList<>();

        @Override public void success(Object result) { successes.add(result); }

        @Override public void error(Object error) { errors.add(error); }
    }

    /**
     * Call before anything touches the library. It drops the static singletons so the next
     * getInstance builds them against this test's Application, then reloads Settings from this
     * app's store.
     */
    public static Application reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must come first: installDefaultEventBus throws while a default instance exists.
        clear(EventBus.class, "defaultInstance");
        // The library's ASYNC subscribers run at once on the posting thread, so that tests see their effects in order.
        EventBus.builder().executorService(MoreExecutors.newDirectExecutorService()).installDefaultEventBus();
        clear(BackgroundGeolocation.class, "instance");
        clear(BackgroundGeolocation.class, "locationDAO");
        clear(GeofenceMonitor.class, "instance");
        clear(GeofenceDAO.class, "instance");
        clear(TSScheduleManager.class, "instance");
        ((ch.qos.logback.classic.Logger) TSLog.logger).detachAndStopAllAppenders();
        clear(TSLog.class, "databaseFile");
        Settings.load(app);
        return app;
    }

    /**
     * Nulls a static field. A renamed field throws here, so every test fails at setUp instead of
     * keeping another test's state.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Call after reset, or it registers on the bus that reset replaces.
     */
    public TestHost listen() {
        EventBus.getDefault().register(this);
        return this;
    }

    /**
     * Subscribes to Object, so every event posted on the default bus is kept here.
     */
    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        synchronized (events) {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
