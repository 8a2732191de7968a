package com.dorbefen.locationmanager;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.LogStore;
import com.dorbefen.locationmanager.logger.TSLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootSetsTheLibraryUpAndLogsTheBroadcast() throws Exception {
        Application app = TestHost.reset();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The receiver must have run TSLog.init, which creates the log database.
        assertTrue(TSLog.getDatabaseFile().exists());
        // The broadcast action must have reached the stored log.
        assertTrue(LogStore.exportLogs().contains(Intent.ACTION_BOOT_COMPLETED));
    }
}
