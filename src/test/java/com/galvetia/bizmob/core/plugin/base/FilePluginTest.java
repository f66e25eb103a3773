/*
 * Drives the file page calls (copy, move, exists, remove, directory listing) against the app's
 * data directory and checks both the callback answers and the files on disk. The static helpers
 * call and data are also used by the other plugin tests in this package: call turns a call string
 * written with single quotes into JSON, adds the callback name and returns that callback's answer,
 * and data gives the data directory with a trailing slash. Every internal path below is relative
 * to that directory. Each test starts its own AppHost before touching any files.
 */
package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.res.ImageLoader;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** J10: MOVE_FILE, COPY_FILE, EXISTS_FILE, REMOVE_FILES, GET_DIRECTORY_INFO from a page. */
@RunWith(RobolectricTestRunner.class)
public class FilePluginTest {

    /** A page call written with ' for "; returns what its callback cb got. */
    public static JSONObject call(AppHost host, String cb, String call) {
        // Every apostrophe becomes a double quote, including any inside a value, so values in
        // these call strings must not contain one.
        String json = call.replace('\'', '"');
        // The callback is spliced in before the last "}}", which must close param and then the
        // call; the check on end - 1 decides the comma. An empty param such as
        // {"id":"X","param":{}} has '{' there and becomes {"id":"X","param":{"callback":"cb"}},
        // while ..."a":"b"}} gets a comma first and becomes ..."a":"b","callback":"cb"}}.
        int end = json.lastIndexOf("}}");
        host.call(json.substring(0, end) + (json.charAt(end - 1) == '{' ? "" : ",") + "\"callback\":\"" + cb + "\"}}");
        return AppHost.answer(cb);
    }

    static String data() {
        // The trailing slash lets callers append relative paths directly and compare them with the
        // file_path answers.
        return RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/";
    }

    static void write(String path, String text) throws Exception {
        // Missing parent folders are created first, so nested paths such as dir/sub/a.txt can be
        // written.
        new File(data() + path).getParentFile().mkdirs();
        // Writes UTF-8 bytes, matching read below.
        Files.write(new File(data() + path).toPath(), text.getBytes("UTF-8"));
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(data() + path).toPath()), "UTF-8");
    }

    private static String move(String id, String from, String to) {
        // Both paths are typed internal, so they resolve under data(); the same builder serves
        // COPY_FILE as well as MOVE_FILE.
        return "{'id':'" + id + "','param':{'source_path':'" + from + "','source_path_type':'internal','target_path':'" + to
                + "','target_path_type':'internal'}}";
    }

    @Test
    public void twoFilesCopiedMovedListedAndRemoved() throws Exception {
        AppHost host = AppHost.start();
        write("in/a.txt", "alpha");
        write("in/b.txt", "beta");

        // COPY_FILE answers the resolved target as file_path: data() followed by out/a.txt.
        assertEquals(data() + "out/a.txt", call(host, "copy", move("COPY_FILE", "in/a.txt", "out/a.txt")).getString("file_path"));
        // A move within the same folder acts as a rename; the next call then moves the renamed
        // file into the folder mv.
        assertTrue(call(host, "rename", move("MOVE_FILE", "in/b.txt", "in/c.txt")).getBoolean("result"));
        assertTrue(call(host, "move", move("MOVE_FILE", "in/c.txt", "mv/c.txt")).getBoolean("result"));
        assertEquals("alpha", read("out/a.txt"));
        assertEquals("beta", read("mv/c.txt"));
        // The move removes its source.
        assertFalse(new File(data() + "in/c.txt").exists());
        assertTrue(call(host, "exists", "{'id':'EXISTS_FILE','param':{'source_path':'mv/c.txt','source_path_type':'internal'}}").getBoolean("result"));

        write("in/d.txt", "delta");
        // The listing is read back as JSON text. In that text each slash is escaped as \/, so the
        // paths are searched in that form; b.txt must be absent because it was renamed and moved
        // away.
        String dir = call(host, "dir", "{'id':'GET_DIRECTORY_INFO','param':{'source_directory':'in','source_directory_type':'internal'}}")
                .getJSONArray("directory_info").toString();
        assertTrue(dir.contains("in\\/a.txt") && dir.contains("in\\/d.txt") && !dir.contains("b.txt"));

        JSONObject removed = call(host, "remove", "{'id':'REMOVE_FILES','param':{'list':[{'source_path':'in/a.txt','source_path_type':'internal'},"
                + "{'source_path':'in/d.txt','source_path_type':'internal'}]}}");
        // Only the second entry's result is checked; the empty folder afterwards shows that both
        // files were removed.
        assertTrue(removed.getJSONArray("list").getJSONObject(1).getBoolean("result"));
        // c.txt was moved away earlier, so removing a.txt and d.txt leaves in with no entries.
        assertEquals(0, new File(data() + "in").list().length);
    }

    @Test
    public void aMissingSourceAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        // For a missing source, copy and move answer false, EXISTS_FILE answers an empty
        // file_path, and listing a missing folder answers false.
        assertFalse(call(host, "copy", move("COPY_FILE", "none.txt", "x.txt")).getBoolean("result"));
        assertFalse(call(host, "move", move("MOVE_FILE", "none.txt", "y/x.txt")).getBoolean("result"));
        assertEquals("", call(host, "exists", "{'id':'EXISTS_FILE','param':{'source_path':'none.txt','source_path_type':'internal'}}")
                .getString("file_path"));
        assertFalse(call(host, "dir", "{'id':'GET_DIRECTORY_INFO','param':{'source_directory':'no','source_directory_type':'internal'}}")
                .getBoolean("result"));
        // The failed copy must not have created its target.
        assertFalse(new File(data() + "x.txt").exists());
    }

    @Test
    public void aFolderIsCopiedAndMovedAndAFailedCopyKeepsTheSource() throws Exception {
        AppHost host = AppHost.start();
        write("dir/sub/a.txt", "alpha");
        // Whole folders are copied and moved together with their subfolders.
        assertTrue(call(host, "copy", move("COPY_FILE", "dir", "dir2")).getBoolean("result"));
        assertTrue(call(host, "move", move("MOVE_FILE", "dir", "out/dir")).getBoolean("result"));
        assertEquals("alpha", read("dir2/sub/a.txt"));
        assertEquals("alpha", read("out/dir/sub/a.txt"));

        // A plain file named blocked sits where the target's parent folder would have to be
        // created, so the move below must fail.
        write("blocked", "a file where the folder would be");
        assertFalse(call(host, "fail", move("MOVE_FILE", "dir2/sub/a.txt", "blocked/a.txt")).getBoolean("result"));
        // The source file is still there and unchanged after the failed move.
        assertEquals("alpha", read("dir2/sub/a.txt"));
    }

    @Test
    public void pathTypesResolveUnderTheirFolders() {
        AppHost.start();
        // internal paths are prefixed with data(); an external path that is already absolute comes
        // back as given.
        assertEquals(data() + "a/b.txt", FileUtil.resolvePath("internal", "a/b.txt"));
        assertEquals(data() + "a/b.txt", FileUtil.resolvePath("external", data() + "a/b.txt"));
        assertEquals("/abs/b.txt", FileUtil.resolvePath("absolute", "/abs/b.txt"));
        // absolute paths are kept; download paths go under data() plus download, and the leading
        // slash does not double; an unknown type returns the path unchanged.
        assertEquals(data() + "download/b.txt", FileUtil.resolvePath("download", "/b.txt"));
        assertEquals("b.txt", FileUtil.resolvePath("unknown", "b.txt"));
        // Once a custom root is set, resolveUrl joins that root and the relative path with a
        // slash; the 5 is passed as it stands.
        ImageLoader.INSTANCE.setCustomRootPath("http://127.0.0.1:8080/root");
        assertEquals("http://127.0.0.1:8080/root/img/a.png", ImageLoader.INSTANCE.resolveUrl(5, "img/a.png"));
    }
}
