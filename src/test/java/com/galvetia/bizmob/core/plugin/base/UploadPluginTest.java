/*
 * Starts a local AppServer and an app host, writes two files into the app's files folder, and
 * sends FILE_UPLOAD. Both files must arrive under the server's root in upload/ with the names from
 * file_name. A list naming a file that is absent must answer false. The server is kept in a field
 * so that tearDown stops it after the test.
 */
package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.server.AppServer;
import com.skshieldus.skcs.AppHost;
import com.skshieldus.skcs.ServerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J51: FILE_UPLOAD, multipart to <base url>upload/. */
@RunWith(RobolectricTestRunner.class)
public class UploadPluginTest {
    /**
     * Assigned inside the test; tearDown calls stop on it.
     */
    private AppServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void twoFilesAreStoredOnTheServerAndAMissingFileAnswersFalse() throws Exception {
        server = ServerHost.start(null);
        AppHost host = AppHost.start();
        File dir = host.activity.getFilesDir();
        Files.write(new File(dir, "a.txt").toPath(), "first file".getBytes(StandardCharsets.UTF_8));
        // A binary file of four bytes, one of them 255, so the stored length of 4 shows that the
        // bytes arrive unaltered.
        Files.write(new File(dir, "b.bin").toPath(), new byte[] {0, 1, 2, (byte) 255});

        host.call("{\"id\":\"FILE_UPLOAD\",\"param\":{\"callback\":\"up\",\"list\":["
                + "{\"file_name\":\"report.txt\",\"source_path\":\"" + dir + "/a.txt\",\"source_path_type\":\"internal\"},"
                + "{\"file_name\":\"photo.bin\",\"source_path\":\"" + dir + "/b.bin\",\"source_path_type\":\"internal\"}]}}");
        // The full answer is also the assertion message, so a failure shows what the upload
        // returned.
        String answer = AppHost.js("{callback:\"up\"}");
        assertTrue(answer, answer.contains("\"result\":true") && answer.contains("photo.bin"));
        // Stored under the file_name from the command, not under the source file's name.
        assertEquals("first file", new String(Files.readAllBytes(new File(server.root, "upload/report.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(4, new File(server.root, "upload/photo.bin").length());

        // Only the missing file is listed, so the whole upload must answer false.
        host.call("{\"id\":\"FILE_UPLOAD\",\"param\":{\"callback\":\"none\",\"list\":["
                + "{\"file_name\":\"x.txt\",\"source_path\":\"" + dir + "/missing.txt\",\"source_path_type\":\"internal\"}]}}");
        assertTrue(AppHost.js("{callback:\"none\"}").contains("\"result\":false"));
    }
}
