package com.dorbefen.locationmanager.event;

/**
 * Posted by LocationService when the stop-timeout alarm fires.
 */
public class StopTimeoutEvent {
}
