/*
 * Turns each incoming push into a notification. The message data becomes JSON carried in the
 * intent extras, the title and text come from the notification payload or from the data, and a tap
 * opens the root activity with that data.
 */
package com.galvetia.bizmob.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import com.galvetia.bizmob.base.SlideFragmentActivity
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * 푸시 메시지를 받아 알림으로 보여준다. 알림을 누르면 SlideFragmentActivity 가 열리고
 * 페이지는 onFcmPush 이벤트로 메시지 데이터를 받는다.
 */
class BMFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Every data value is a string, so the page receives a flat JSON object of strings.
        val data = JSONObject(message.data)
        // The notification payload wins over the data keys; with neither, the text is empty.
        val title = message.notification?.title ?: message.data["title"] ?: ""
        val body = message.notification?.body ?: message.data["message"] ?: ""

        val intent = Intent(this, SlideFragmentActivity::class.java)
            .putExtra("external_callback", "onFcmPush")
            .putExtra("external_data", data.toString())
            // A running host acts on a new intent only through kill_type: restart rebuilds its
            // first page, which then reads external_callback/external_data.
            .putExtra("kill_type", "restart")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Milliseconds cut to Int, used both as the notification id and as the PendingIntent
        // request code. Pushes arriving in different milliseconds therefore get their own
        // notification and keep their own extras, instead of FLAG_UPDATE_CURRENT replacing the
        // extras of an earlier one.
        val notificationId = System.currentTimeMillis().toInt()
        val contentIntent = PendingIntent.getActivity(this, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // On Android 8 and later, channelId must name an existing notification channel or the
        // notification is not shown.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(ResourceIds.getDrawableId(this, "ic_push"))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)
    }

    companion object {
        const val channelId = "bizmob_push"
        const val channelName = "Push"
        const val channelDescription = "Push notifications"
        const val lightColor = Color.BLUE
        val vibrationPattern = longArrayOf(0, 300, 200, 300)
    }
}
