package com.dorbefen.locationmanager.event;

/**
 * Posted when the device's location providers are switched on or off.
 */
public class LocationProviderChangeEvent {
    /**
     * True when the providers were switched on, false when they were switched off.
     */
    private final boolean enabled;

    public LocationProviderChangeEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
