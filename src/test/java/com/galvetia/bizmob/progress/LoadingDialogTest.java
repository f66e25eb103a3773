/*
 * Shows a LoadingDialog on AppHost's activity with a GIF written where resource mode 1 resolves
 * img/loading.gif. It then checks that the image view ends up with a GifDrawable the size of that
 * file and that the message view shows the set text. It also checks that show and dismiss toggle
 * isShowing. The image arrives later, so the test polls with AppHost.until.
 */
package com.galvetia.bizmob.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.galvetia.bizmob.core.util.res.ResourceUtil;
import com.skshieldus.skcs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** J82: the README's LoadingDialog example, on the app's own host. */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsItsImageAndMessageAndDismisses() throws Exception {
        AppHost host = AppHost.start();
        // The caller's image, where resource mode 1 (contents in the app's data folder) resolves "img/loading.gif".
        ResourceUtil.applyResourceMode(1);
        // resolveImagePath gives a uri; its path part is where the dialog will look, so the file
        // is written there.
        File gif = new File(Uri.parse(ResourceUtil.resolveImagePath("img/loading.gif")).getPath());
        // Creates any missing folders so ImageIO can write the file.
        gif.getParentFile().mkdirs();
        // An 8×8 indexed image makes a small valid GIF whose width the test can check.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);

        LoadingDialog loading = new LoadingDialog(host.activity, android.R.style.Theme_Dialog, "img/loading.gif");
        loading.setMessage("Loading…");
        loading.show();
        // The view ids are looked up by name at run time in the host's package.
        ImageView image = loading.findViewById(host.activity.getResources()
                .getIdentifier("loading", "id", host.activity.getPackageName()));
        assertTrue(AppHost.until(() -> image.getDrawable() != null));
        assertTrue(image.getDrawable() instanceof GifDrawable);
        assertEquals(8, image.getDrawable().getIntrinsicWidth());   // the caller's 8×8 file
        TextView message = loading.findViewById(host.activity.getResources()
                .getIdentifier("message", "id", host.activity.getPackageName()));
        assertEquals("Loading…", message.getText().toString());
        assertTrue(loading.isShowing());
        loading.dismiss();
        assertFalse(loading.isShowing());
    }
}
