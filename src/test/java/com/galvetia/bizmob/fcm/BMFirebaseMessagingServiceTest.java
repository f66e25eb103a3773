/*
 * Hands one data message to BMFirebaseMessagingService and reads the notification it posts from
 * Robolectric's NotificationManager shadow. The notification's content intent is then delivered to
 * the running host as a new intent, and the page must get an onFcmPush event carrying the message
 * data.
 */
package com.galvetia.bizmob.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galvetia.bizmob.base.SlideFragmentActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.skshieldus.skcs.AppHost;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: a push is shown as a notification; its tap opens the host and the page gets onFcmPush. */
@RunWith(RobolectricTestRunner.class)
public class BMFirebaseMessagingServiceTest {

    @Test
    public void aPushIsShownAndItsTapHandsTheDataToThePage() {
        AppHost host = AppHost.start();
        // title and message become the notification's title and text, while seq checks that the
        // remaining data reaches the page too.
        RemoteMessage message = new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("title", "Visitor").addData("message", "A guest arrived").addData("seq", "7").build();
        Robolectric.setupService(BMFirebaseMessagingService.class).onMessageReceived(message);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The push is expected to be the first notification posted in this test.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Visitor", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A guest arrived", shown.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the PendingIntent, the one a tap would send.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SlideFragmentActivity.class.getName(), tap.getComponent().getClassName());
        // The system hands the tap to the running host (single top).
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.activity, tap);
        AppHost.settle();
        String js = AppHost.js("{eventname:'onFcmPush'}");
        // The script is passed as the failure message so that a mismatch shows what the page got.
        assertTrue(js, js.contains("\"seq\":\"7\"") && js.contains("A guest arrived"));
    }
}
