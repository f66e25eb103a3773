/*
 * Starts the app host, stores a push registration id in the pushPref preferences, sends a
 * GET_DEVICEINFO page call and checks the fields its info callback receives. The device id is
 * checked by dropping its andbz_ prefix and decrypting the rest with the config's ENCDECKEY, which
 * must give the device's ANDROID_ID.
 */
package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.galvetia.bizmob.core.util.CipherHelper;
import com.galvetia.bizmob.core.util.config.AppConfig;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: GET_DEVICEINFO from a page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {

    @Test
    public void deviceInfoReachesTheCallbackWithTheEncryptedDeviceId() throws Exception {
        AppHost host = AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the token is stored before the page call below; the same
        // value must come back as push_key.
        app.getSharedPreferences("pushPref", Context.MODE_PRIVATE).edit().putString("registration_id", "token-1").commit();

        host.call("{\"id\":\"GET_DEVICEINFO\",\"param\":{\"callback\":\"info\"}}");
        JSONObject info = AppHost.answer("info");
        assertTrue(info.getBoolean("result"));
        String id = info.getString("device_id");
        assertTrue(id.startsWith("andbz_"));
        // substring(6) skips the six characters of the andbz_ prefix checked above, leaving only
        // the cipher text to decrypt.
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                CipherHelper.decrypt(AppConfig.getConfig().getString("ENCDECKEY"), id.substring(6)));
        assertEquals("Android", info.getString("os_type"));
        assertEquals("token-1", info.getString("push_key"));
        // The sizes arrive as strings, so each is parsed; the check only needs the width not to
        // exceed the height.
        assertTrue(Integer.parseInt(info.getString("screen_width")) <= Integer.parseInt(info.getString("screen_height")));
        assertEquals("0000", info.getString("web_log_level"));
    }
}
