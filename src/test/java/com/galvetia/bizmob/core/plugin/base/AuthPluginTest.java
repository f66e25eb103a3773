/*
 * Logs in through AuthPlugin against the local test server. The right password brings back the
 * legacy body and the session user. A wrong one brings a false result with AE0001, and a call
 * without a legacy message also gets a false result. The server's access limit flag brings a
 * dialog that ends the activity.
 */
package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galvetia.bizmob.server.AppServer;
import com.skshieldus.skcs.AppHost;
import com.skshieldus.skcs.ServerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J52: AuthPlugin, GET_DEVICEINFO → RELOAD_WEB LOGIN → the legacy message's answer to the page; the server's flags. */
@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest {
    private AppServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the AuthPlugin call for the test server's user with the given password. The legacy
     * SV0100 body carries menu home, which a successful answer returns.
     */
    static String login(String password, String callback) {
        return "{\"id\":\"AuthPlugin\",\"param\":{\"read_timeout\":5000,\"progress\":false,\"callback\":\"" + callback + "\","
                + "\"auth_info\":{\"user_id\":\"" + ServerHost.USER + "\",\"password\":\"" + password + "\"},"
                + "\"legacy_trcode\":\"SV0100\",\"legacy_message\":{\"header\":{},\"body\":{\"menu\":\"home\"}}}}";
    }

    @Test
    public void aLoginIsAcceptedAndAWrongPasswordRefused() throws Exception {
        server = ServerHost.start(null);
        AppHost host = AppHost.start();

        host.call(login(ServerHost.PASSWORD, "ok"));
        String answer = AppHost.js("{callback:\"ok\"}");
        // The answer is passed as the assertion message, so a failure prints it.
        assertTrue(answer, answer.contains("\"menu\":\"home\"") && answer.contains("\"session_user\":\"tester\""));

        host.call(login("wrong", "no"));
        answer = AppHost.js("{callback:\"no\"}");
        // AE0001 is the error code the test server gives for the wrong password.
        assertTrue(answer, answer.contains("\"result\":false") && answer.contains("AE0001"));

        // No legacy message: no LOGIN is sent and the page hears the error.
        host.call("{\"id\":\"AuthPlugin\",\"param\":{\"read_timeout\":5000,\"progress\":false,\"callback\":\"bad\",\"auth_info\":{}}}");
        assertTrue(AppHost.js("{callback:\"bad\"}").contains("\"result\":false"));
    }

    @Test
    public void theServersAccessLimitStopsTheAppWithItsDialog() throws Exception {
        server = ServerHost.start(null);
        // Set before the app starts, so the first login already meets the limit.
        server.accessLimit = true;
        AppHost host = AppHost.start();

        host.call(login(ServerHost.PASSWORD, "limited"));
        assertTrue(AppHost.js("{callback:\"limited\"}").contains("session_user"));   // the answer still reaches the page
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Access from this device is not allowed.", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(host.activity.isFinishing());
    }
}
