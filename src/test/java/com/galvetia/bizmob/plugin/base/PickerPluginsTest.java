/*
 * Covers three pickers a page can start: the media gallery, the document chooser with the app's
 * own file browser, and the QR/barcode scanner. Each test calls the plugin through AppHost and
 * takes the started intent with opened. It then builds or answers the started screen, returns its
 * result to the host with receiveResult, and reads the page's callback with answer. MediaStoreHost
 * answers media store queries with one row pointing at a file that external writes. Its static
 * photo must be set before the provider is registered and queried.
 */
package com.galvetia.bizmob.plugin.base;

import static com.skshieldus.skcs.AppHost.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.Button;

import com.galvetia.bizmob.view.barcode.CaptureActivity;
import com.galvetia.bizmob.view.filebrowser.FileBrowserActivity;
import com.galvetia.bizmob.view.image.CustomGalleryActivity;
import com.galvetia.bizmob.view.image.ThumbnailLoader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** J39 gallery, J40 file browsers, J41 QR/barcode reader, from a page. */
@RunWith(RobolectricTestRunner.class)
public class PickerPluginsTest {

    /** The device's media store, holding one photo (the host's part). */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Set by each test before the provider is registered; query reads its path and length for
         * the row.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            // Answering true marks the provider as created.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Only the images collection and item 7 are answered; any other URI gets null, meaning
            // no rows.
            if (!uri.equals(images) && !uri.equals(Uri.withAppendedPath(images, "7"))) return null;
            // Without a projection, four default columns are used; with one, the by-name adds
            // below fill only the columns the caller asked for.
            String[] columns = projection != null ? projection : new String[] {"_id", "_data", "_size", "date_added"};
            MatrixCursor cursor = new MatrixCursor(columns);
            MatrixCursor.RowBuilder row = cursor.newRow();
            // _id 7 matches the item URI accepted above, which the file browser test also uses.
            row.add("_id", 7).add("_data", photo.getAbsolutePath()).add("_size", photo.length()).add("date_added", 1700000000L);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert answers null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Intent opened() {
        // Waits until some intent has been started, so a plugin that starts nothing fails here
        // instead of in nextStarted.
        assertTrue(AppHost.until(() -> !AppHost.started.isEmpty()));
        return AppHost.nextStarted();
    }

    private static File external(String name, String text) throws Exception {
        // The file goes under Robolectric's external storage folder, with parents such as DCIM or
        // Download created first.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void galleryPickReachesThePageAndADeniedPermissionAnswersItsError() throws Exception {
        AppHost host = AppHost.start();
        MediaStoreHost.photo = external("DCIM/p1.jpg", "jpeg");
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // Both media permissions are granted so the plugin opens the gallery without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);

        host.call("{\"id\":\"CustomGalleryPlugin\",\"param\":{\"type_list\":[\"image\"],\"max_count\":1,\"callback\":\"picked\"}}");
        Intent open = opened();
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, open).setup().get();
        AdapterView<?> grid = gallery.findViewById(gallery.getResources().getIdentifier("gallery_grid", "id", gallery.getPackageName()));
        // One cell, for MediaStoreHost's single row.
        assertEquals(1, grid.getCount());
        // The id argument 7 matches the row's _id.
        grid.performItemClick(null, 0, 7);
        ((Button) gallery.findViewById(gallery.getResources().getIdentifier("gallery_ok", "id", gallery.getPackageName()))).performClick();
        // The gallery's own result code and intent are handed to the host as if the gallery had
        // returned.
        shadowOf(host.activity).receiveResult(open, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        JSONObject picked = answer("picked");
        assertTrue(picked.getBoolean("result"));
        assertEquals(MediaStoreHost.photo.getAbsolutePath(), picked.getJSONArray("images").getJSONObject(0).getString("uri"));
        assertEquals("p1.jpg", picked.getJSONArray("images").getJSONObject(0).getString("filename"));
        assertEquals(0, ThumbnailLoader.INSTANCE.getExifRotation(null));   // a row without a file path

        // Media access denied: the guide dialog's close button answers the page.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        host.call("{\"id\":\"CustomGalleryPlugin\",\"param\":{\"callback\":\"denied\"}}");
        // With access denied, the plugin asks for the permissions instead of opening the gallery,
        // so the test waits for that request.
        assertTrue(AppHost.until(() -> shadowOf(host.activity).getLastRequestedPermission() != null));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        // Both permissions are answered as denied, using the request code the plugin sent.
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHost.settle();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the guide, and this sends the page result false with ERR0001.
        guide.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject denied = answer("denied");
        assertFalse(denied.getBoolean("result"));
        assertEquals("ERR0001", denied.getString("error_code"));
    }

    @Test
    public void fileBrowserPicksReturnPathAndUriAndACancelAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        MediaStoreHost.photo = external("DCIM/p2.jpg", "jpeg");
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // Item 7's content URI, which MediaStoreHost resolves to the photo, so the answer's
        // file_path can be compared with the photo's path.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");

        host.call("{\"id\":\"FileBrowserPlugin\",\"param\":{\"callback\":\"browsed\"}}");
        Intent chooser = opened();
        // The plugin starts a chooser, not a named screen of the app.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The document picker hands back one document.
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        JSONObject browsed = answer("browsed");
        assertTrue(browsed.getBoolean("result"));
        assertEquals(uri.toString(), browsed.getJSONArray("uri_path").getString(0));
        assertEquals(MediaStoreHost.photo.getAbsolutePath(), browsed.getJSONArray("file_path").getString(0));

        host.call("{\"id\":\"FileBrowserPlugin\",\"param\":{\"callback\":\"none\"}}");
        // A cancel with no data intent answers result false.
        shadowOf(host.activity).receiveResult(opened(), Activity.RESULT_CANCELED, null);
        assertFalse(answer("none").getBoolean("result"));

        // The app's own browser screen: a tap on a file returns its path.
        File file = external("Download/f.pdf", "pdf");
        host.call("{\"id\":\"FileBrowserOldPlugin\",\"param\":{\"callback\":\"old\"}}");
        Intent open = opened();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, open).setup().get();
        AdapterView<?> list = browser.findViewById(browser.getResources().getIdentifier("file_browser_list", "id", browser.getPackageName()));
        // Folders are labelled with a trailing slash; clicking Download/ enters it, and the next
        // click picks the file listed inside.
        list.performItemClick(null, position(list, "Download/"), 0);
        list.performItemClick(null, position(list, "f.pdf"), 0);
        shadowOf(host.activity).receiveResult(open, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(file.getAbsolutePath(), answer("old").getString("file_path"));
    }

    private static int position(AdapterView<?> list, String label) {
        // Labels are compared with equals against the item itself, and a missing label fails with
        // an AssertionError naming it.
        for (int i = 0; i < list.getCount(); i++) if (label.equals(list.getItemAtPosition(i))) return i;
        throw new AssertionError(label);
    }

    @Test
    public void scannedCodeReachesThePageAndAClosedScannerAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        // type "land" asks for a landscape scanner, which the orientation assertion below checks.
        host.call("{\"id\":\"QrAndBarcodeReaderPlugin\",\"param\":{\"type\":\"land\",\"callback\":\"scanned\"}}");
        Intent open = opened();
        assertEquals(CaptureActivity.class.getName(), open.getComponent().getClassName());
        // Camera permission is granted before the screen is built so it sets up without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, open).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, scanner.getRequestedOrientation());
        // The scanner decodes a code from the camera (the host) and hands back its result.
        Intent scan = CaptureManager.resultIntent(new BarcodeResult(new Result("PRODUCT-42", null, null, BarcodeFormat.QR_CODE), null), null);
        shadowOf(host.activity).receiveResult(open, Activity.RESULT_OK, scan);
        JSONObject scanned = answer("scanned");
        assertTrue(scanned.getBoolean("result"));
        assertEquals("PRODUCT-42", scanned.getString("data"));

        host.call("{\"id\":\"QrAndBarcodeReaderPlugin\",\"param\":{\"callback\":\"closed\"}}");
        // A cancel with no data answers false with the reader-closed message.
        shadowOf(host.activity).receiveResult(opened(), Activity.RESULT_CANCELED, null);
        JSONObject closed = answer("closed");
        assertFalse(closed.getBoolean("result"));
        assertEquals("QR code reader closed", closed.getString("error_msg"));
    }
}
