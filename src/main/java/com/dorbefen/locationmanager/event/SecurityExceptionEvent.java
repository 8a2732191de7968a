package com.dorbefen.locationmanager.event;

/**
 * Posted when a location request is refused for lack of permission.
 */
public class SecurityExceptionEvent {
    private final SecurityException exception;
    /**
     * Action code of the refused request, so subscribers can tell which kind of request failed.
     */
    private final int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }

    public SecurityException getException() {
        return exception;
    }

    public int getAction() {
        return action;
    }
}
