package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * Posted after the host app has applied a configuration; Settings.changed tells which keys changed.
 */
public class ConfigChangeEvent {
    private final Context context;

    /**
     * The event carries only the context; the changed keys are read from Settings.changed.
     */
    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
