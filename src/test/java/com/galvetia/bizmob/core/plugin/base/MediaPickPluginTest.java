package com.galvetia.bizmob.core.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J34: the picker app hands back a media URI; the page gets its path, name and size. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickPluginTest {
    @Test
    public void pickedImageReachesThePageAndAnUnknownUriAnswersFalse() throws Exception {
        AppHost host = AppHost.start();
        host.call("{'id':'MediaPickPlugin','param':{'type_list':['image','video'],'callback':'picked'}}".replace('\'', '"'));
        Intent pick = TelephonyPluginTest.started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/* video/*", pick.getType());
        // The page's callback name travels on the picker intent as an extra.
        assertEquals("picked", pick.getStringExtra("callback"));

        // The device's media store holds the picture the picker app returns.
        Robolectric.setupContentProvider(ContactPluginTest.Rows.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/p1.jpg");
        row.put(MediaStore.Images.Media.SIZE, 1234);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // receiveResult delivers RESULT_OK with the inserted row's URI as the reply to that exact
        // picker intent.
        shadowOf(host.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.settle();

        JSONObject answer = AppHost.answer("picked");
        assertTrue(answer.getBoolean("result"));
        JSONObject image = answer.getJSONArray("images").getJSONObject(0);
        // filename is the last part of the stored DATA path /sdcard/DCIM/p1.jpg, and the size
        // comes back as the string 1234.
        assertEquals("p1.jpg", image.getString("filename"));
        assertEquals("1234", image.getString("size"));

        // A URI that no media store knows answers false with an empty list.
        host.call("{\"id\":\"MediaPickPlugin\",\"param\":{\"callback\":\"unknown\"}}");
        Intent again = TelephonyPluginTest.started();
        assertEquals("image/*", again.getType());
        shadowOf(host.activity).receiveResult(again, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        AppHost.settle();
        assertFalse(AppHost.answer("unknown").getBoolean("result"));
    }
}
