/*
 * Writes a PNG and a JPEG into the app's data folder with ImageIO, sends GET_IMAGE_INFO,
 * RESIZE_IMAGE and ROTATE_IMAGE page calls, and reads the results back from disk to check the
 * sizes. TWO lists both images as internal paths for the info and resize calls, and rotate builds
 * a ROTATE_IMAGE call with a fixed target and orientation 6. The second test denies the permission
 * prompt and checks that READ_MEDIA_IMAGES was requested, that a guide mentioning Settings appears
 * and that the callback is not answered. It then grants the permission and rotates a missing file.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.call;
import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import com.skshieldus.skcs.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** J16: GET_IMAGE_INFO, RESIZE_IMAGE, ROTATE_IMAGE from a page, on images in app storage. */
@RunWith(RobolectricTestRunner.class)
public class ImagePluginTest {
    /**
     * Written with single quotes, as FilePluginTest.call expects.
     */
    private static final String TWO = "[{'source_path':'img/a.png','source_path_type':'internal'},{'source_path':'img/b.jpg','source_path_type':'internal'}]";

    private static BufferedImage image(String path) throws Exception {
        // Decodes the file with the JVM's ImageIO rather than Android's bitmap code.
        return ImageIO.read(new File(data() + path));
    }

    private static JSONObject rotate(AppHost host, String from) {
        return call(host, "rotate", "{'id':'ROTATE_IMAGE','param':{'source_path':'" + from + "','source_path_type':'internal',"
                + "'target_path':'rot/b.jpg','target_path_type':'internal','orientation':'6'}}");
    }

    @Test
    public void twoImagesMeasuredResizedAndOneRotated() throws Exception {
        AppHost host = AppHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        new File(data() + "img").mkdirs();
        // The images are 40×20 and 30×60, so every width and height differs and each check below
        // can tell them apart.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(data() + "img/a.png"));
        ImageIO.write(new BufferedImage(30, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(data() + "img/b.jpg"));

        JSONArray info = call(host, "info", "{'id':'GET_IMAGE_INFO','param':{'file_path':" + TWO + "}}").getJSONArray("list");
        // The list keeps the input order: entry 0 is a.png with width 40, and entry 1 is b.jpg
        // with height 60.
        assertEquals(40, info.getJSONObject(0).getJSONObject("detail").getInt("width"));
        assertEquals(60, info.getJSONObject(1).getJSONObject("detail").getInt("height"));

        JSONArray resized = call(host, "resize", "{'id':'RESIZE_IMAGE','param':{'image_paths':" + TWO + ",'copy_flag':true,'width':20,"
                + "'height':10,'compress_rate':90,'target_path':'small','target_path_type':'internal'}}").getJSONArray("list");
        // With copy_flag true, each resized file goes to target_path with _resize added before the
        // extension: img/a.png becomes small/a_resize.png.
        assertEquals(data() + "small/a_resize.png", resized.getJSONObject(0).getString("target_path"));
        // The requested size is 20×10, so a.png (40×20) is halved; for b.jpg (30×60) only the
        // height of 10 is checked.
        assertEquals(20, image("small/a_resize.png").getWidth());
        assertEquals(10, image("small/b_resize.jpg").getHeight());

        // Orientation 6 (90°) is applied by turning the pixels back, so width and height swap.
        assertTrue(rotate(host, "img/b.jpg").getBoolean("result"));
        assertEquals(60, image("rot/b.jpg").getWidth());
        assertEquals(30, image("rot/b.jpg").getHeight());
    }

    @Test
    public void withoutThePermissionItAsksADenialShowsTheGuideAndAMissingImageAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        AppHost.permissions = "deny";   // the user denies the system's prompt
        host.call("{'id':'GET_IMAGE_INFO','param':{'file_path':[],'callback':'asked'}}".replace('\'', '"'));
        // The guide dialog only appears after the denied prompt, so it is awaited with until.
        assertTrue(AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing() && shadowOf(guide).getMessage().toString().contains("Settings"));
        // Nothing the page received mentions the asked callback, so the call stopped at the
        // denial.
        assertFalse(AppHost.page.toString().contains("{callback:\"asked\"}"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        JSONObject missing = rotate(host, "none.jpg");
        assertFalse(missing.getBoolean("result"));
        // A missing source answers false with an empty path.
        assertEquals("", missing.getString("path"));
    }
}
