/*
 * Checks plugins that report or open device settings. The overlay check follows
 * ShadowSettings.setCanDrawOverlays, and the phone check follows the granted phone permissions.
 * SystemSettingPlugin opens either the general settings or this app's details page.
 * IPELockServiceActivity, built with an unrelated extra, starts nothing. started waits a bounded
 * number of settle rounds for the next started intent.
 */
package com.galvetia.bizmob.plugin.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.pririra.service.callquest.infopush.IPELockServiceActivity;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** J42 overlay permission, J43 phone permission, J44 system settings, J81 lock-screen push. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsPluginsTest {

    private Intent started() {
        // Up to 50 settle rounds, stopping as soon as an intent is recorded.
        for (int i = 0; i < 50 && AppHost.started.isEmpty(); i++) AppHost.settle();
        return AppHost.nextStarted();
    }

    @Test
    public void overlayAndPhonePermissionsAnswerWhatTheDeviceGranted() {
        AppHost host = AppHost.start();
        host.call("{\"id\":\"CheckDrawOverlayPlugin\",\"param\":{\"type\":\"check\",\"callback\":\"ov1\"}}");
        // Before setCanDrawOverlays is called, the check answers false.
        assertTrue(AppHost.js("{callback:\"ov1\"}").contains("\"result\":false"));
        ShadowSettings.setCanDrawOverlays(true);
        host.call("{\"id\":\"CheckDrawOverlayPlugin\",\"param\":{\"type\":\"check\",\"callback\":\"ov2\"}}");
        assertTrue(AppHost.js("{callback:\"ov2\"}").contains("\"result\":true"));
        // Any other type opens the overlay settings of this app.
        host.call("{\"id\":\"CheckDrawOverlayPlugin\",\"param\":{\"type\":\"request\",\"callback\":\"ov3\"}}");
        Intent overlay = started();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The data is this app's package URI, so the screen opens for this app only.
        assertEquals("package:com.skshieldus.skcs", overlay.getDataString());

        host.call("{\"id\":\"CheckReadPhonePlugin\",\"param\":{\"callback\":\"ph1\"}}");
        assertTrue(AppHost.js("{callback:\"ph1\"}").contains("\"result\":false"));
        Application app = RuntimeEnvironment.getApplication();
        // The check turns true once both phone permissions are granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
        host.call("{\"id\":\"CheckReadPhonePlugin\",\"param\":{\"callback\":\"ph2\"}}");
        assertTrue(AppHost.js("{callback:\"ph2\"}").contains("\"result\":true"));
    }

    @Test
    public void systemSettingsOpenTheSettingsOrThisAppsInfo() {
        AppHost host = AppHost.start();
        // "open_setting" opens the general settings; a param without a type opens the app details
        // page.
        host.call("{\"id\":\"SystemSettingPlugin\",\"param\":{\"type\":\"open_setting\"}}");
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        host.call("{\"id\":\"SystemSettingPlugin\",\"param\":{}}");
        Intent info = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.skshieldus.skcs", info.getDataString());
    }

    @Test
    public void lockScreenPushRunsToItsOwnHandlingOfTheHiddenKeys() {
        // The push extras' keys are hidden in the code and not decoded here: no push data is
        // found under them, so the activity stops there without showing anything.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IPELockServiceActivity.class)
                .putExtra("push", "x");
        IPELockServiceActivity activity = Robolectric.buildActivity(IPELockServiceActivity.class, intent).setup().get();
        // Nothing is started from the lock screen activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
