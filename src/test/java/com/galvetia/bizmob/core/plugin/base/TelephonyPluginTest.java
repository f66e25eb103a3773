/*
 * Checks that TEL and SMS commands sent through FilePluginTest.call start the expected intents,
 * taken from AppHost by started. It also checks that SMS answers false while no app handles its
 * intent. Order matters: the dial check runs before any app is registered, and the direct call
 * only after app has registered handlers for ACTION_CALL and ACTION_SENDTO and CALL_PHONE is
 * granted.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J33: TEL (dial or direct call) and SMS start the phone and messaging apps with the number. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyPluginTest {
    @Test
    public void dialCallAndSmsIntentsCarryTheNumberAndNoSmsAppAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        // No activity handles the messaging intent yet, so SMS must answer false.
        assertFalse(call(host, "noSms", "{'id':'SMS','param':{'number':'010-1','message':'hi'}}").getBoolean("result"));

        // direct false gives ACTION_DIAL, and the hyphens are stripped: 010-1234-5678 becomes
        // tel:01012345678.
        assertTrue(call(host, "dial", "{'id':'TEL','param':{'number':'010-1234-5678','direct':false}}").getBoolean("result"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:01012345678"), dial.getData());

        // The device's phone and messaging apps.
        app(Intent.ACTION_CALL, "tel");
        // Fake phone and messaging apps, one per scheme, so that the later intents resolve to an
        // activity.
        app(Intent.ACTION_SENDTO, "sms");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        // With no direct flag given, this call is still expected to be a direct ACTION_CALL;
        // 02-555 becomes tel:02555.
        assertTrue(call(host, "call", "{'id':'TEL','param':{'number':'02-555'}}").getBoolean("result"));
        Intent direct = started();
        assertEquals(Intent.ACTION_CALL, direct.getAction());
        assertEquals(Uri.parse("tel:02555"), direct.getData());

        // The number 010-9 becomes smsto:0109, and the body is trimmed of its leading spaces and
        // trailing newline to "hello".
        assertTrue(call(host, "sms", "{'id':'SMS','param':{'number':'010-9','message':'  hello \\n'}}").getBoolean("result"));
        Intent sms = started();
        assertEquals(Uri.parse("smsto:0109"), sms.getData());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    /**
     * Unlike ViewerPluginsTest.opened, it does not assert the result of until before taking the
     * next started intent.
     */
    static Intent started() {
        AppHost.until(() -> !AppHost.started.isEmpty());
        return AppHost.nextStarted();
    }

    /**
     * Registers an activity whose package is the scheme name, with a filter for the action, the
     * DEFAULT category and the scheme, so that the package manager resolves matching intents to
     * it.
     */
    private static void app(String action, String scheme) {
        ComponentName app = new ComponentName(scheme, "App");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, f);
    }
}
