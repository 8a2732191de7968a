package com.dorbefen.locationmanager.event;

/**
 * Posted when the service refuses to start.
 */
public class SettingsFailureEvent {
    /**
     * Status and package name are kept as given; neither is checked for null.
     */
    private final String status;
    private final String packageName;

    public SettingsFailureEvent(String status, String packageName) {
        this.status = status;
        this.packageName = packageName;
    }

    public String getStatus() {
        return status;
    }

    public String getPackageName() {
        return packageName;
    }
}
