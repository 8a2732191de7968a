/*
 * Restarts location tracking after a broadcast arrives, according to the stored Settings. It first
 * obtains the BackgroundGeolocation instance and logs the action with the package name. Then, for
 * either of two actions (compared ignoring case), it picks between starting the schedule, starting
 * tracking, or doing nothing.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundGeolocation.getInstance(context, intent);

        String action = intent.getAction();
        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(Constants.a(Constants.h("")) + context.getPackageName()));
        msg.append(TSLog.boxRow(action));

        TSLog.logger.info(msg.toString());

        // Both accepted actions lead to the same method; any other action is only logged.
        if (action.equalsIgnoreCase(Constants.a(Constants.h(""))))
        {
            startTrackingOnBoot(context, intent);
        }
        else if (action.equalsIgnoreCase(Constants.a(Constants.h(""))))
        {
            startTrackingOnBoot(context, intent);
        }
    }

    /**
     * Starts the schedule or tracking according to the stored settings.
     * @param context A Context
     * @param intent The received intent, passed on to BackgroundGeolocation
     */
    private void startTrackingOnBoot(Context context, Intent intent)
    {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // Stop-on-terminate overrides everything, so nothing starts even when start-on-boot is
        // set.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.a(Constants.h("")));
            return;
        }

        if (Settings.getStartOnBoot()) {
            Settings.print();
            // The scheduler takes priority over the enabled flag; if neither is set, nothing
            // starts.
            if (Settings.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            } else if (Settings.getEnabled()) {
                bgGeo.startOnBoot();
            }
        }
    }
}
