package com.galvetia.bizmob.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.setting.AppSettings;
import com.galvetia.bizmob.core.util.log.Logger2;
import com.galvetia.bizmob.server.LogViewerServer;
import com.skshieldus.skcs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J55: with the log viewer setting on, the app's log lines reach the log viewer. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketLoggerTest {
    private LogViewerServer viewer;

    @After
    public void tearDown() throws Exception {
        Logger2.INSTANCE.setListener(null);
        viewer.stop();
    }

    @Test
    public void logLinesReachTheViewerAtTheSavedAddress() throws Exception {
        viewer = new LogViewerServer(0, null);
        viewer.start();
        AppSettings settings = BMCManager.INSTANCE.getSettingsManager();
        settings.setWlogViewer(true);
        settings.setWlogViewerPort(String.valueOf(viewer.awaitPort()));   // a port alone: on the server ip's host
        settings.setServerIp("127.0.0.1");
        settings.save();
        RuntimeEnvironment.getApplication().onCreate();   // the next start reads the saved setting

        assertNotNull(viewer.awaitLine("Hello MODEL", 5000));
        AppHost host = AppHost.start();
        host.call("{\"id\":\"NO_SUCH_PLUGIN\",\"param\":{\"callback\":\"cb\"}}");
        assertNotNull(viewer.awaitLine("[RESPONSE] callback : error", 5000));

        // The viewer gone: lines are dropped and the app goes on answering.
        viewer.stop();
        Thread.sleep(300);
        host.call("{\"id\":\"EncDecPlugin\",\"param\":{\"type\":\"sha256\",\"value\":\"abc\",\"callback\":\"after\"}}");
        assertTrue(AppHost.js("{callback:\"after\"}").contains("ba7816bf"));
    }
}
