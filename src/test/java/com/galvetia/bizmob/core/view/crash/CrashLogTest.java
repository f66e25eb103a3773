/*
 * Drives the crash report path from capture to display. CrashHandler is installed in front of a
 * recording default handler, writes a report only while Logger2 file logging is on, and passes
 * each exception on. CrashLogViewerPlugin then opens the list screen, and a row click starts the
 * viewer. All tests work in BMCInit.crashLogPath, and the first expects that folder not to exist
 * yet. The other two show that deleteOldLogs drops dated errorlog files but keeps other names,
 * that a subfolder lists with a ".." row, and how a missing folder is reported.
 */
package com.galvetia.bizmob.core.view.crash;

import static com.skshieldus.skcs.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.util.log.Logger2;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J5: a crash report is written (file logging on), listed and shown; the crash is handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void crashIsWrittenOnlyWithFileLoggingThenListedAndShown() {
        AppHost host = AppHost.start();
        // The previous default handler is saved so finally can put it back. The lambda set next is
        // the handler in place when install runs, and the handedOn counts show that each crash
        // reaches it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            CrashHandler.Companion.install(host.activity);
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // With file logging off, no report is written, yet the exception is still handed on:
            // one in handedOn and no log folder.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("quiet"));
            assertEquals(1, handedOn.size());
            assertTrue(!new File(BMCInit.crashLogPath).exists());

            // Logging is switched off again in finally so that later tests write no crash files.
            Logger2.INSTANCE.setFileLoggingEnabled(true);
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertEquals(2, handedOn.size());
        } finally {
            Logger2.INSTANCE.setFileLoggingEnabled(false);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Two crashes but one file: only "boom", thrown while logging was on, wrote a report.
        String[] logs = new File(BMCInit.crashLogPath).list();
        assertEquals(1, logs.length);

        host.call("{\"id\":\"CrashLogViewerPlugin\",\"param\":{}}");
        assertTrue(until(() -> !AppHost.started.isEmpty()));
        CrashLogListViewerActivity list = Robolectric.buildActivity(CrashLogListViewerActivity.class, AppHost.nextStarted()).setup().get();
        assertEquals(1, list.getListAdapter().getCount());
        // Row 0 is the only report, and clicking it starts the viewer with that file's name as the
        // logFileName extra.
        shadowOf(list.getListView()).performItemClick(0);
        AppHost.settle();
        Intent open = AppHost.nextStarted();
        assertEquals(logs[0], open.getStringExtra("logFileName"));
        CrashLogViewerActivity viewer = Robolectric.buildActivity(CrashLogViewerActivity.class, open).setup().get();
        // The view id is looked up by name at run time, as are the other ids in these tests.
        TextView text = viewer.findViewById(viewer.getResources().getIdentifier("txt_log", "id", viewer.getPackageName()));
        assertTrue(text.getText().toString().contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void oldLogsArePrunedBesideADeviceIdLogAndASubfolderShowsItsNameAndParentRow() throws Exception {
        AppHost host = AppHost.start();
        File root = new File(BMCInit.crashLogPath);
        new File(root, "sub").mkdirs();
        new File(root, "errorlog_20000101.txt").createNewFile();
        new File(root, "device-1").createNewFile();
        // With argument 7, the errorlog file whose name carries an old date is removed, while
        // device-1, whose name has no date in that form, is kept.
        CrashHandler.Companion.deleteOldLogs(7);
        assertFalse(new File(root, "errorlog_20000101.txt").exists());
        assertTrue(new File(root, "device-1").exists());

        host.call("{\"id\":\"CrashLogViewerPlugin\",\"param\":{}}");
        assertTrue(until(() -> !AppHost.started.isEmpty()));
        CrashLogListViewerActivity list = Robolectric.buildActivity(CrashLogListViewerActivity.class, AppHost.nextStarted()).setup().get();
        shadowOf(list.getListView()).performItemClick(0);   // folders come first
        assertEquals("Current Dir : sub", list.getTitle().toString());
        // Inside sub, row 0 is the ".." entry that leads back to the parent.
        assertEquals("..", ((CrashLogListViewerActivity.LogEntry) list.getListAdapter().getItem(0)).getName());
    }

    @Test
    public void aFolderThatIsNotThereShowsTheCodesToast() {
        AppHost host = AppHost.start();
        // logFilePath points the list screen at a folder that does not exist.
        host.call("{\"id\":\"CrashLogViewerPlugin\",\"param\":{\"logFilePath\":\"/no/such/dir\"}}");
        assertTrue(until(() -> !AppHost.started.isEmpty()));
        CrashLogListViewerActivity list = Robolectric.buildActivity(CrashLogListViewerActivity.class, AppHost.nextStarted()).setup().get();
        assertEquals("There is no file or directory.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getListAdapter().getCount());   // only ".."
    }
}
