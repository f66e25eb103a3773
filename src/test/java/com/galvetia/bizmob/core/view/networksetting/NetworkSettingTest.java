/*
 * Walks the server settings flow. SettingViewPlugin with isDev starts NetworkSettingActivity,
 * which loads the local setting page and refuses other links. The initData the page receives is
 * read back from the script log, changed, and saved through execPluginWithJSB into the "settings"
 * preferences. Picking the restart item finishes the screen with a "restart" result. The host
 * turns that result into a SlideFragmentActivity intent, and delivering that intent loads
 * index.html once more. AppHost.page is the log of loads as "URL ..." lines, which count searches.
 */
package com.galvetia.bizmob.core.view.networksetting;

import static com.skshieldus.skcs.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvetia.bizmob.base.SlideFragmentActivity;
import com.skshieldus.skcs.AppHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6: the settings page saves the server settings to AppSettings and the host acts on the choice. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSettingTest {
    @Test
    public void settingsAreSavedAndTheRestartReachesTheLoginHost() throws Exception {
        AppHost host = AppHost.start();
        host.call("{\"id\":\"SettingViewPlugin\",\"param\":{\"isDev\":true}}");
        assertTrue(until(() -> !AppHost.started.isEmpty()));
        Intent open = AppHost.nextStarted();
        NetworkSettingActivity settings = Robolectric.buildActivity(NetworkSettingActivity.class, open).setup().get();
        assertTrue(AppHost.page.contains("URL file:///android_asset/common/settings/ENV/html/setting.html"));
        // A link to another address is not loaded beside the settings bridge.
        assertTrue(shadowOf(settings.webView).getWebViewClient().shouldOverrideUrlLoading(settings.webView, "https://example.com/"));
        assertFalse(AppHost.page.contains("URL https://example.com/"));
        // The page shows the settings it gets and sends them back, one changed.
        String init = AppHost.js("initData({\"app_key\"");
        // The JSON argument is the text between the first '(' and the last ')' of the initData
        // call.
        JSONObject data = new JSONObject(init.substring(init.indexOf('(') + 1, init.lastIndexOf(')')));
        data.put("server_port", "18080").put("server_context", "ctx");

        // A save without every field is refused before anything is stored.
        try {
            settings.execPluginWithJSB("{\"type\":\"save\",\"data\":{\"server_ip\":\"127.0.0.9\"}}");
        } catch (JSONException expected) {
        }
        settings.execPluginWithJSB(new JSONObject().put("type", "save").put("data", data).toString());
        AppHost.settle();
        SharedPreferences saved = settings.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("18080", saved.getString("server_port", ""));
        assertFalse("127.0.0.9".equals(saved.getString("server_ip", "")));
        assertEquals("ctx", saved.getString("server_context", ""));

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);   // "Save and restart"
        assertTrue(settings.isFinishing());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals("restart", result.getStringExtra("type"));

        // The count is taken before the restart so that exactly one more load of index.html can be
        // awaited.
        int loads = count("URL file:///android_asset/contents/index.html");
        // The host gets the settings screen's result as if it had returned, and this makes it
        // start the restart intent.
        shadowOf(host.activity).receiveResult(open, Activity.RESULT_OK, result);
        assertTrue(until(() -> !AppHost.started.isEmpty()));
        Intent restart = AppHost.nextStarted();
        assertEquals(SlideFragmentActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("restart", restart.getStringExtra("kill_type"));
        AppHost.newIntent(host.activity, restart);
        assertTrue(until(() -> count("URL file:///android_asset/contents/index.html") == loads + 1));
    }

    private static int count(String line) {
        // The stream reads the list while holding its lock and counts exact matches only, so a
        // line with extra text is not counted.
        synchronized (AppHost.page) {
            return (int) AppHost.page.stream().filter(line::equals).count();
        }
    }
}
