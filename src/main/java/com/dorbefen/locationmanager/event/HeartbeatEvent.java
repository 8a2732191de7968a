package com.dorbefen.locationmanager.event;

/**
 * Posted by LocationService on each heartbeat alarm while tracking is enabled.
 */
public class HeartbeatEvent {
}
