/*
 * Base for bound download services. The companion keeps one download path shared by all instances.
 * onBind hands clients a LocalBinder whose getService returns this instance, so clients in the
 * same process can call it directly.
 */
package com.galvetia.bizmob.core.download

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import com.galvetia.bizmob.core.util.log.Logger2

abstract class AbstractDownloadService: Service(), DownloadRequester {

    companion object {

        /**
         * Computed once when the class loads; setDownloadRoot replaces it for every later reader.
         */
        protected var downloadPath = Environment.getExternalStorageDirectory().toString() + "/download"

        fun getDownloadPathInternal(): String {
            return downloadPath
        }

        fun setDownloadRoot(downloadRoot: String) {
            Logger2.info("AbstractDownloadService", "setDownloadPath$downloadRoot")

            downloadPath = downloadRoot
        }
    }

    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Created along with the instance, so every bind gets the same binder.
     */
    private val binder: IBinder = LocalBinder()

    inner class LocalBinder: Binder() {
        // 바인드한 쪽이 서비스의 executeRequest 를 부를 수 있도록 서비스를 넘겨준다
        fun getService(): AbstractDownloadService = this@AbstractDownloadService
    }
}
