/*
 * Covers the plugins that hand a file, an image, a signature pad, a web address or a place to
 * another screen. opened takes the intent the plugin started, and runAndReturn builds that screen
 * from the intent, lets the test act on it, and feeds its result back to the host activity so that
 * the plugin can answer through AppHost.answer. find and button search a view tree depth-first for
 * the widget to press. One test builds the image viewer and its touch view directly, without a
 * host.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.call;
import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.data;
import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.galvetia.bizmob.core.view.image.ImageViewerActivity;
import com.galvetia.bizmob.core.view.image.ImageViewerTouch;
import com.galvetia.bizmob.core.view.signature.SignatureActivity;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** J35 open file, J36 image viewer, J37 signature, J38 website and map, from a page. */
@RunWith(RobolectricTestRunner.class)
public class ViewerPluginsTest {

    /** The viewer or signature screen the plugin started runs; what it hands back reaches the host. */
    private static <T extends Activity> T runAndReturn(AppHost host, Intent open, Class<T> screen, java.util.function.Consumer<T> user) {
        // The screen is built from the exact intent the plugin started, so it reads the same
        // extras.
        T activity = Robolectric.buildActivity(screen, open).setup().get();
        user.accept(activity);
        // The user action must end the screen; otherwise no result would be handed back.
        assertTrue(activity.isFinishing());
        // Delivers the screen's result code and intent to the host activity as if the started
        // screen had returned, which lets the plugin answer.
        shadowOf(host.activity).receiveResult(open, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return activity;
    }

    @Test
    public void openFileShowsAnImageInTheViewerAndHandsOtherFilesOnWithTheProviderUri() throws Exception {
        AppHost host = AppHost.start();
        new File(data() + "docs").mkdirs();
        // A real 8 by 4 PNG, so that the file is treated as an image and goes to the viewer.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(data() + "docs/a.png"));
        write("docs/b.txt", "hello");

        host.call("{\"id\":\"OpenFilePlugin\",\"param\":{\"target_path\":\"docs/a.png\",\"target_path_type\":\"internal\",\"callback\":\"img\"}}");
        Intent viewer = opened();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The image path reaches the viewer as an absolute path under data(), in the extra
        // imgName.
        assertEquals(data() + "docs/a.png", viewer.getStringExtra("imgName"));
        runAndReturn(host, viewer, ImageViewerActivity.class, Activity::onBackPressed);
        assertTrue(AppHost.answer("img").getBoolean("result"));

        host.call("{\"id\":\"OpenFilePlugin\",\"param\":{\"target_path\":\"docs/b.txt\",\"target_path_type\":\"internal\",\"callback\":\"doc\"}}");
        Intent view = opened();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // Other files go out as ACTION_VIEW on a content URI of the file provider, not as a file
        // path.
        assertEquals("content://com.skshieldus.skcs.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // The viewer app finds the file through the provider with the granted URI.
        try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("b.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Size 5 is the length of "hello" written to b.txt.
            assertEquals(5, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The app's local provider opens the same file, in its folder, by its content URI.
        try (ParcelFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver()
                .openFileDescriptor(Uri.parse("content://com.skshieldus.skcs.provider/docs/b.txt"), "r")) {
            assertEquals(5, fd.getStatSize());
        }
        // The result comes back with RESULT_OK and no data, yet the answer still carries the
        // absolute file path.
        shadowOf(host.activity).receiveResult(view, Activity.RESULT_OK, null);
        JSONObject opened = AppHost.answer("doc");
        assertTrue(opened.getBoolean("result"));
        assertEquals(data() + "docs/b.txt", opened.getString("file_path"));

        // docs/c.txt was never written, so the plugin answers false at once, without starting
        // anything.
        JSONObject missing = call(host, "none", "{'id':'OpenFilePlugin','param':{'target_path':'docs/c.txt','target_path_type':'internal'}}");
        assertFalse(missing.getBoolean("result"));
        assertTrue(missing.getString("error_msg").startsWith("The file does not exist."));
    }

    @Test
    public void imageViewerShowsAnAppImageAndAMissingOneAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        new File(data() + "pics").mkdirs();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(data() + "pics/p.png"));

        host.call("{\"id\":\"ImageViewPlugin\",\"param\":{\"target_path\":\"pics/p.png\",\"callback\":\"shown\"}}");
        Intent viewer = opened();
        // ImageViewPlugin puts the path in the imgPath extra, while OpenFilePlugin uses imgName.
        assertEquals(data() + "pics/p.png", viewer.getStringExtra("imgPath"));
        // The user taps the close button, drawn with the app's close art.
        runAndReturn(host, viewer, ImageViewerActivity.class, v -> {
            // Takes the first ImageButton in the screen's view tree as the close button.
            ImageButton close = find(v.getWindow().getDecorView(), ImageButton.class);
            assertTrue(close.getBackground() instanceof BitmapDrawable);
            close.performClick();
        });
        assertTrue(AppHost.answer("shown").getBoolean("result"));

        JSONObject missing = call(host, "gone", "{'id':'ImageViewPlugin','param':{'target_path':'pics/q.png'}}");
        assertFalse(missing.getBoolean("result"));
        // A missing image starts no screen.
        assertTrue(AppHost.started.isEmpty());
    }

    @Test
    public void imageViewerClosesWithoutAnImageAndItsViewTakesALayoutImageAndKeepsItsFitOnATouch() {
        // Built without the image extra, the viewer must still get through setup and destroy.
        Robolectric.buildActivity(ImageViewerActivity.class).setup().destroy();   // no image extra

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The src attribute tests that the view takes a drawable given in a layout.
        ImageViewerTouch view = new ImageViewerTouch(screen,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@android:drawable/ic_delete").build());
        assertTrue(view.getDrawable() != null);
        // A large image is fitted to 90% of the width; a first touch leaves it there.
        view.setImageBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        // 2000 by 1000 pixels in a 1000 by 1000 view: 90% of the width is 900, and 900 / 2000
        // gives the scale 0.45 checked below.
        view.layout(0, 0, 1000, 1000);
        float[] fit = new float[9];
        float[] touched = new float[9];
        view.getImageMatrix().getValues(fit);
        // A single ACTION_DOWN at the centre must not change the fitted scale.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        view.getImageMatrix().getValues(touched);
        assertEquals(0.45f, fit[Matrix.MSCALE_X], 0.001f);
        assertEquals(fit[Matrix.MSCALE_X], touched[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void signatureIsWrittenToTheTargetPathAndCancelAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        // target_path is relative to the internal data folder; the answer reports it as the
        // absolute path.
        host.call("{\"id\":\"SignaturePlugin\",\"param\":{\"target_path\":\"sign/s.png\",\"target_path_type\":\"internal\","
                + "\"width\":64,\"height\":32,\"callback\":\"signed\"}}");
        Intent pad = opened();
        // Pressing OK saves the drawing and returns, so a non-empty file must exist at the target
        // path.
        runAndReturn(host, pad, SignatureActivity.class, s -> button(s.getWindow().getDecorView(), "OK").performClick());
        JSONObject signed = AppHost.answer("signed");
        assertTrue(signed.getBoolean("result"));
        assertEquals(data() + "sign/s.png", signed.getString("target_path"));
        assertTrue(new File(data() + "sign/s.png").length() > 0);

        // No size or path type given; pressing Cancel must answer false with error_msg "cancel".
        host.call("{\"id\":\"SignaturePlugin\",\"param\":{\"target_path\":\"sign/t.png\",\"callback\":\"cancelled\"}}");
        runAndReturn(host, opened(), SignatureActivity.class, s -> button(s.getWindow().getDecorView(), "Cancel").performClick());
        JSONObject cancelled = AppHost.answer("cancelled");
        assertFalse(cancelled.getBoolean("result"));
        assertEquals("cancel", cancelled.getString("error_msg"));
    }

    @Test
    public void websiteAndMapOpenTheBrowserAndTheMapApp() {
        AppHost host = AppHost.start();
        host.call("{\"id\":\"ShowWebsitePlugin\",\"param\":{\"url\":\"https://example.com/a\"}}");
        Intent web = opened();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/a", web.getDataString());

        host.call("{\"id\":\"ShowMapPlugin\",\"param\":{\"location\":\"Seoul Station\"}}");
        // The location goes into a geo URI query at 0,0 with its space kept, so the map app
        // searches for the place.
        assertEquals(Uri.parse("geo:0,0?q=Seoul Station"), opened().getData());

        // Without a url nothing is opened.
        host.call("{\"id\":\"ShowWebsitePlugin\",\"param\":{}}");
        // An empty param starts no activity.
        assertTrue(AppHost.started.isEmpty());
    }

    /**
     * Asserts that an intent was started before taking the next one.
     */
    static Intent opened() {
        assertTrue(AppHost.until(() -> !AppHost.started.isEmpty()));
        return AppHost.nextStarted();
    }

    /**
     * Returns the view itself if it matches, otherwise the first match among its children
     * depth-first, or null when there is none.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches the button label ignoring case, so "OK" and "Cancel" also find "ok" or "CANCEL";
     * returns null when no button matches.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
