/*
 * Tests DownloadServiceImpl against the local test server through the service's own binder. A file
 * placed under the server root must be written under the app's data folder in download, using its
 * display_name. A display_name that climbs out of that folder must make executeRequest throw an
 * IOException.
 */
package com.galvetia.bizmob.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvetia.bizmob.server.AppServer;
import com.skshieldus.skcs.AppHost;
import com.skshieldus.skcs.ServerHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J54: the bound DownloadServiceImpl posts to the server and writes the file into the download folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceImplTest {
    private AppServer server;

    @After
    public void tearDown() {
        // Stops the test server after the test.
        server.stop();
    }

    @Test
    public void aServerFileIsWrittenToTheDownloadFolderAndANameOutsideItRefused() throws Exception {
        server = ServerHost.start(null);
        // The file is put on the server before the app starts.
        new File(server.root, "docs").mkdirs();
        Files.write(new File(server.root, "docs/manual.txt").toPath(), "manual text".getBytes(StandardCharsets.UTF_8));
        AppHost host = AppHost.start();

        DownloadServiceImpl service = Robolectric.setupService(DownloadServiceImpl.class);
        // The binder from onBind is the service's LocalBinder, which gives the requester.
        DownloadRequester requester = ((AbstractDownloadService.LocalBinder) service.onBind(new Intent())).getService();
        // The uri is relative to the server and carries a query string, and the saved name comes
        // from display_name. The file is read right after the call, so the test counts on the
        // write being done when executeRequest returns.
        requester.executeRequest(new JSONObject("{\"param\":{\"uri\":\"docs/manual.txt?v=1\",\"display_name\":\"manual.txt\"}}"), response -> null, false);

        File saved = new File(host.activity.getApplicationInfo().dataDir, "download/manual.txt");
        assertEquals("manual text", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        try {
            // ../x.txt would resolve to a file beside download instead of inside it.
            requester.executeRequest(new JSONObject("{\"param\":{\"uri\":\"docs/manual.txt?v=1\",\"display_name\":\"../x.txt\"}}"), response -> null, false);
            throw new AssertionError("a name outside the download folder was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("Invalid download file name"));
        }
    }
}
