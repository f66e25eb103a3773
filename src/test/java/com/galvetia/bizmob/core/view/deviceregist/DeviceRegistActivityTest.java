/*
 * Registers the device against the test server from ServerHost. register builds
 * DeviceRegistActivity with usePhone set, types the auth number, presses confirm, and settles
 * until the activity finishes or an error dialog appears. A wrong number leaves the activity open,
 * shows the server's message and stores nothing. ServerHost.AUTH_NO finishes the activity with
 * RESULT_OK and leaves the number in DeviceAuthStore.
 */
package com.galvetia.bizmob.core.view.deviceregist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galvetia.bizmob.core.util.DeviceAuthStore;
import com.galvetia.bizmob.server.AppServer;
import com.skshieldus.skcs.AppHost;
import com.skshieldus.skcs.ServerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J53: DeviceRegistActivity sends ZZ0005 with the typed auth number; the server's answer is saved. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistActivityTest {
    /**
     * Started inside the test and stopped in tearDown, so each test that runs must assign it.
     */
    private AppServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static DeviceRegistActivity register(String authNo) {
        // Clearing the recorded dialogs makes error() see only what this registration showed, not
        // the previous attempt's dialog.
        ShadowAlertDialog.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceRegistActivity.class).putExtra("usePhone", true);
        DeviceRegistActivity activity = Robolectric.buildActivity(DeviceRegistActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(com.skshieldus.skcs.R.id.et_auth_number)).setText(authNo);
        activity.findViewById(com.skshieldus.skcs.R.id.bt_confirm).performClick();
        // At most 20 settle rounds, ending early once the activity finishes or an error dialog is
        // up, so an answer that never comes ends the loop instead of hanging.
        for (int i = 0; i < 20 && !activity.isFinishing() && error() == null; i++) AppHost.settle();
        return activity;
    }

    /** The message of the error dialog shown, if any (the progress dialog aside). */
    private static String error() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without this check the spinner shown during the
        // request would be read as an error message.
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aDeviceIsRegisteredWithTheRightAuthNumberAndRefusedWithAnother() throws Exception {
        server = ServerHost.start(null);
        AppHost.start();

        DeviceRegistActivity refused = register("111111");
        assertFalse(refused.isFinishing());
        assertEquals("auth number does not match", error());
        assertFalse(DeviceAuthStore.isDeviceRegistered());

        DeviceRegistActivity accepted = register(ServerHost.AUTH_NO);
        assertTrue(accepted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
        assertTrue(DeviceAuthStore.isDeviceRegistered());
        assertEquals(ServerHost.AUTH_NO, DeviceAuthStore.getAuthNo());
    }
}
