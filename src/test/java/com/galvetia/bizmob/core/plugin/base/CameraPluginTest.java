/*
 * Plays the camera app's part around CameraPlugin. The test takes the capture intent the plugin
 * starts, writes the photo itself where the URI points and sends the result back. It then checks
 * the path the page gets, that a cancel answers false, and that a picture_name with ../ is
 * refused.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J30: the camera app writes the photo through the FileProvider URI; the page gets its path. */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    @Test
    public void photoPathReachesThePageACancelAnswersFalseAndANameOutsideTheFolderIsRefused() throws Exception {
        AppHost host = AppHost.start();
        // Both permissions are granted before the first call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Single quotes keep the JSON readable and become double quotes before the call.
        host.call("{'id':'CameraPlugin','param':{'target_directory_type':'internal','directory':'photo','picture_name':'a.jpg','callback':'shot'}}".replace('\'', '"'));

        Intent camera = TelephonyPluginTest.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output goes through the app's FileProvider, not a plain file URI.
        assertEquals("com.skshieldus.skcs.fileprovider", out.getAuthority());
        FilePluginTest.write("photo/a.jpg", "jpeg"); // the camera app writes the file the URI names
        // The result carries no data, so the answered path has to come from the requested
        // directory and picture_name.
        shadowOf(host.activity).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.settle();
        JSONObject shot = AppHost.answer("shot");
        // The path is the app data prefix from FilePluginTest.data plus photo/a.jpg.
        assertEquals(FilePluginTest.data() + "photo/a.jpg", shot.getString("path"));

        // The user cancels the camera: the page hears so.
        host.call("{'id':'CameraPlugin','param':{'target_directory_type':'internal','directory':'photo','picture_name':'c.jpg','callback':'cancel'}}".replace('\'', '"'));
        // The second capture intent gets RESULT_CANCELED.
        shadowOf(host.activity).receiveResult(TelephonyPluginTest.started(), Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertFalse(AppHost.answer("cancel").getBoolean("result"));

        // Sent through FilePluginTest.call; a name with ../ must be answered with result false.
        JSONObject bad = call(host, "bad", "{'id':'CameraPlugin','param':{'target_directory_type':'internal','directory':'photo','picture_name':'../b.jpg'}}");
        assertFalse(bad.getBoolean("result"));
    }
}
