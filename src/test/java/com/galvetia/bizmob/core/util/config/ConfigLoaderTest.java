/*
 * Robolectric tests of how the shipped config reaches AppConfig's static fields. The first test
 * reads what the application's own start-up loaded. The second reloads by profile name and shows
 * that a name with no block changes nothing. The third writes an app.json into the data folder and
 * reads it through AppConfigReader into UiConfig. The second test leaves AppConfig on the dev
 * profile, so the tests depend on the static state that loads leave behind.
 */
package com.galvetia.bizmob.core.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvetia.bizmob.core.setting.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** J3: the shipped res/raw/bizmob_config, read by ConfigLoader into AppConfig. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    /**
     * The Robolectric application, used both as the loader's context and for the data folder path.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initLoadsTheReleaseProfileForThisPackage() throws Exception {
        // Init ran with the application: the package ends in no ".dev", so RELEASE is read.
        assertFalse(AppConfig.useEncryptedComm);
        assertEquals("DEFAULT", AppConfig.statusBarMode);
        assertEquals("#FFFFFF", AppConfig.statusBarBgColor);
        assertTrue(AppConfig.lightMode);
        // Only the key's length of 32 characters is checked, so the test never depends on the
        // key's value.
        assertEquals(32, AppConfig.getConfig().getString("ENCDECKEY").length());
    }

    @Test
    public void profileNameChoosesTheBlockAndAnUnknownOneLoadsNothing() throws Exception {
        // The release key is kept so the assertion after the dev load can show the key was
        // replaced.
        String releaseKey = AppConfig.getConfig().getString("ENCDECKEY");
        assertTrue(ConfigLoader.loadConfig(context, "dev"));
        assertTrue(AppConfig.useEncryptedComm);
        assertEquals("#333333", AppConfig.statusBarBgColor);
        assertFalse(releaseKey.equals(AppConfig.getConfig().getString("ENCDECKEY")));

        // A profile name with no block in the file makes loadConfig answer false.
        assertFalse(ConfigLoader.loadConfig(context, "staging"));
        assertEquals("#333333", AppConfig.statusBarBgColor);     // left as the last load set it
    }

    @Test
    public void appConfigKeepsTheHistoryAndWebViewCountsApart() throws Exception {
        File conf = new File(context.getApplicationInfo().dataDir, "contents/app.json");
        conf.getParentFile().mkdirs();
        // Two different counts, 5 and 7, go under different keys, so HISTORY.MAXCOUNT and
        // WEBVIEW.MAXIMUMCOUNT landing in the wrong field would fail the asserts.
        Files.write(conf.toPath(), "{\"HISTORY\":{\"MAXCOUNT\":5},\"WEBVIEW\":{\"MAXIMUMCOUNT\":7}}".getBytes("UTF-8"));
        AppSettings.getSettings(context).setContentsMode("1");     // contents from the app's data folder
        try {
            AppConfigReader.loadAppConfig(context, "app.json");
        } finally {
            // The mode goes back to "2" in finally even when the load throws, so later tests don't
            // read contents from the data folder.
            AppSettings.getSettings(context).setContentsMode("2");
        }
        assertEquals(5, UiConfig.maxItems);
        assertEquals(7, UiConfig.maxWebViews);
    }
}
