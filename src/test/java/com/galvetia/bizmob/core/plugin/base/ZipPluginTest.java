/*
 * Sends ZIP_FILE and UNZIP_FILE through FilePluginTest.call, with paths relative to the internal
 * data() folder. It checks the output path, the extracted contents and the answer for a missing
 * source. A last test writes a zip by hand and calls ZipUtil.unzip directly to check which entries
 * it refuses to write.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.call;
import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.data;
import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.read;
import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.util.file.ZipUtil;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J11: ZIP_FILE, UNZIP_FILE from a page. */
@RunWith(RobolectricTestRunner.class)
public class ZipPluginTest {

    /**
     * Both paths are internal; the answer's file_path is the absolute path of the zip written.
     */
    private static JSONObject zip(AppHost host, String from, String to) {
        return call(host, "zip", "{'id':'ZIP_FILE','param':{'source_path':'" + from + "','source_path_type':'internal','target_path':'"
                + to + "','target_path_type':'internal'}}");
    }

    /**
     * target_directory names the folder the entries are extracted into.
     */
    private static JSONObject unzip(AppHost host, String from, String to) {
        return call(host, "unzip", "{'id':'UNZIP_FILE','param':{'source_path':'" + from + "','source_path_type':'internal',"
                + "'target_directory':'" + to + "','target_directory_type':'internal'}}");
    }

    @Test
    public void twoFilesZippedThenUnzipped() throws Exception {
        AppHost host = AppHost.start();
        write("src/a.txt", "alpha");
        write("src/sub/b.txt", "beta");
        // The answer reports the target as an absolute path under data().
        assertEquals(data() + "zips/src.zip", zip(host, "src", "zips/src.zip").getString("file_path"));
        assertTrue(unzip(host, "zips/src.zip", "out").getBoolean("result"));
        assertEquals("alpha", read("out/a.txt"));
        assertEquals("beta", read("out/sub/b.txt"));
    }

    @Test
    public void aMissingSourceAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        // A missing source answers with an empty file_path, not with an exception.
        assertEquals("", zip(host, "none", "z.zip").getString("file_path"));
        assertFalse(unzip(host, "none.zip", "out").getBoolean("result"));
    }

    @Test
    public void unzipSkipsEntriesOutsideTheTargetAndHiddenOnes() throws Exception {
        AppHost.start();
        File zip = new File(data() + "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../escaped.txt" would resolve outside t, "d/.hidden" has a dot name, and only
            // "d/ok.txt" is ordinary. Each entry holds its own name as content.
            for (String name : new String[] {"../escaped.txt", "d/.hidden", "d/ok.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        // Called directly on the utility, not through the plugin, so only its own checks are
        // tested.
        ZipUtil.unzip(zip, new File(data() + "t"));
        // t/../escaped.txt would be data()/escaped.txt, so that file must not exist.
        assertFalse(new File(data() + "escaped.txt").exists());
        assertFalse(new File(data() + "t/d/.hidden").exists());
        // The ordinary entry is written with its folder, and its content is its own name.
        assertEquals("d/ok.txt", read("t/d/ok.txt"));
    }
}
