package com.dorbefen.locationmanager.event;

/**
 * Posted when BackgroundGeolocationService has started tracking, or has refused to.
 */
public class StartedEvent {
    /**
     * False when the start was refused, for example by the licence check.
     */
    private final boolean started;

    public StartedEvent(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }
}
