package com.dorbefen.locationmanager.stubs;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Part of the Google Play services stand-in, for tests only (listed in robolectric.properties): the library builds
 * its client the normal way, and gets a {@link StubGoogleApiClient} with the callbacks it registered.
 */
@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {
    @RealObject
    private GoogleApiClient.Builder realBuilder;

    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<>();

    /**
     * The real builder keeps only these callbacks. build ignores all other settings.
     */
    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
        callbacks.add(callback);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        failedListeners.add(listener);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new StubGoogleApiClient(callbacks, failedListeners);
    }
}
