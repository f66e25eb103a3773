/*
 * Robolectric tests that start the whole app through AppHost and follow it from launch. They cover
 * the application's start-up effects, the launcher and its first web page, the WebView's file and
 * mixed-content settings with the location prompt, and plugin calls from the page. A non-null
 * AppHost.js result is taken as proof that the matching script reached the page. AppHost.settle is
 * called after actions whose effects are posted for later.
 */
package com.galvetia.bizmob.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebSettings;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.view.crash.CrashHandler;
import com.galvetia.bizmob.fcm.BMFirebaseMessagingService;
import com.galvetia.bizmob.view.DefaultActivity;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** J1 start and J2 bridge, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void initThenLauncherThenFirstPageWithDeviceInfoAndOnReady() {
        Context app = RuntimeEnvironment.getApplication();
        // These start-up effects are checked before AppHost.start, so the application's own start
        // has already installed the crash handler, stored the ko_KR locale and created the push
        // channel.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals("ko_KR", app.getSharedPreferences("localePref", Context.MODE_PRIVATE).getString("locale", ""));
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(BMFirebaseMessagingService.channelId));

        AppHost host = AppHost.start();

        // The launcher is SlideFragmentActivity, and the first page in the fragment stack is a
        // DefaultActivity.
        assertTrue(host.activity instanceof SlideFragmentActivity);
        assertTrue(BMCInit.fragments.get(0) instanceof DefaultActivity);
        assertTrue(AppHost.page.contains("URL file:///android_asset/contents/index.html"));
        // Device info sent to the page must name Android as os_type.
        assertTrue(AppHost.js("bizMOB.Device.Info = ").contains("\"os_type\":\"Android\""));
        assertNotNull(AppHost.js("bizMOB.FStorage = "));
        assertNotNull(AppHost.js("{eventname:'onReady'}"));
    }

    @Test
    public void aPageAsksTheUserForLocationAndGetsNoCrossFileOrInsecureContent() {
        AppHost host = AppHost.start();
        WebSettings settings = host.webView.getSettings();
        // Pages loaded from file URLs may reach neither other files nor other origins, and https
        // pages never load http content.
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        List<Boolean> allowed = new ArrayList<>();
        // The prompt only opens a dialog; the callback stays uncalled until the user answers.
        org.robolectric.Shadows.shadowOf(host.webView).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        // Pressing the negative button answers the origin once, with allow false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertEquals(List.of(false), allowed);
    }

    @Test
    public void bridgeCallsReachTheirPluginAndAnUnknownIdAnswersNotFound() throws Exception {
        AppHost host = AppHost.start();

        // Called through the bridge directly; the answer to callback cb must hold the sha256 hex
        // digest of abc.
        host.call("{\"id\":\"EncDecPlugin\",\"param\":{\"type\":\"sha256\",\"value\":\"abc\",\"callback\":\"cb\"}}");
        assertTrue(AppHost.js("{callback:\"cb\"}").contains(
                "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"));

        // The same call as a mcnc:// navigation of the page.
        String json = "{\"id\":\"EncDecPlugin\",\"param\":{\"type\":\"sha512\",\"value\":\"abc\",\"callback\":\"viaUrl\"}}";
        org.robolectric.Shadows.shadowOf(host.webView).getWebViewClient()
                .shouldOverrideUrlLoading(host.webView, "mcnc://" + URLEncoder.encode(json, "UTF-8"));
        AppHost.settle();
        assertTrue(AppHost.js("{callback:\"viaUrl\"}").contains("ddaf35a193617aba"));

        // An id with no plugin still gets an answer, carrying the not found text.
        host.call("{\"id\":\"NO_SUCH_PLUGIN\",\"param\":{\"callback\":\"cb2\"}}");
        assertTrue(AppHost.js("interface name not found") != null);
    }
}
