package com.dorbefen.locationmanager.logger;

import com.dorbefen.locationmanager.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {
    @Before
    public void setUp() throws Exception {
        // reset before init, so logging starts for this test's app.
        TSLog.init(TestHost.reset());
    }

    @Test
    public void logsComeBackInOrderWithTracesAndAreCleared() {
        TSLog.logger.info("first message");
        TSLog.logger.error("second message", new IllegalStateException("broken part"));
        TSLog.logger.warn("third message");

        String logs = LogStore.exportLogs();
        int first = logs.indexOf("first message");
        int second = logs.indexOf("second message");
        int trace = logs.indexOf("IllegalStateException: broken part");
        int third = logs.indexOf("third message");
        // The trace must follow its message and precede the next entry. The export itself is the
        // failure message.
        assertTrue(logs, first >= 0 && first < second && second < trace && trace < third);

        // Clearing reports true and leaves no message behind.
        assertTrue(LogStore.clearLogs());
        assertFalse(LogStore.exportLogs().contains("message"));
    }
}
