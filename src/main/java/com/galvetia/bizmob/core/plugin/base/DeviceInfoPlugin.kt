/*
 * Gathers device, OS, app version, screen, locale, carrier and push details into one JSON object
 * and returns it to the web caller through the plugin callback. handle stores the request's
 * "param" object, reads the callback name from it and then calls sendDeviceInfo. sendDeviceInfo
 * builds the whole object in a single pass and calls sendCallback once: with success, or with
 * failure and the exception message if any step throws. A permission result with request code 132
 * runs the same collection again when the first grant result is granted. The callback set in
 * handle must be in place before sendDeviceInfo replies.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.pm.PackageInfoCompat
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.setting.AppSettings
import com.galvetia.bizmob.core.util.CipherHelper
import com.galvetia.bizmob.core.util.PermissionRequest
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.config.AppConfig
import com.galvetia.bizmob.core.util.log.Logger2
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.StringTokenizer

class DeviceInfoPlugin : BMCPlugin() {
    private var permissionHandler: PermissionRequest? = null
    /**
     * Holds the last request's "param" object; only handle writes and reads it.
     */
    private var params: JSONObject? = null

    /**
     * device information send
     */
    private fun sendDeviceInfo() {
        val deviceInfo = JSONObject()
        try {
            // activity!! throws if the plugin has no activity; the outer catch turns that into a
            // failure callback.
            val context: Context = activity!!

            // Device ID
            var device_id =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val activity = activity!!
            val tManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val carrier: String = tManager.networkOperatorName

            // OS Version
            val os_type = "Android"
            val full_os_version = Build.VERSION.RELEASE
            // Keeps only major.minor, for example "13" becomes "13.0" and "11.0.1" becomes "11.0".
            val v_split = full_os_version.split("\\.".toRegex()).toTypedArray()
            val os_version: String
            os_version = if (v_split.size == 1) {
                full_os_version + ".0"
            } else {
                v_split[0] + "." + v_split[1]
            }

            // App Version
            var content_major_version: String = ""
            var content_minor_version: String = ""
            var app_versionName: String? = ""
            var app_buildVersion: Int = 0
            var app_major_version: Int = 1
            var app_minor_version: Int = 0
            var app_key: String = ""

            val manage: AppSettings = manager.settingsManager!!
            content_major_version = manage.contentsMajorVersion
            content_minor_version = manage.contentsMinorVersion
            app_key = manage.appKey

            // App Version
            try {
                // toInt keeps only the low 32 bits of the long version code.
                app_buildVersion = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

                app_versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName

                // "major.minor.build"; without a build part the version code is used
                val st = StringTokenizer(app_versionName, ".")
                if (st.hasMoreTokens()) {
                    app_major_version = st.nextToken().trim { it <= ' ' }.toInt()
                }
                if (st.hasMoreTokens()) {
                    app_minor_version = st.nextToken().trim { it <= ' ' }.toInt()
                }
                app_buildVersion = if (st.hasMoreTokens()) {
                    st.nextToken().trim { it <= ' ' }.toInt()
                } else {
                    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            // Screen density, dpi, width, height
            val config = context.resources.configuration
            val isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT)

            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay

            val size = Point()
            display.getSize(size)

            // Width and height are reported in portrait orientation
            val try_w: Int
            val try_h: Int
            // In landscape the axes are swapped, so a 2400x1080 display is reported as width 1080
            // and height 2400.
            if (isPortrait) {
                try_w = size.x
                try_h = size.y
            } else {
                try_w = size.y
                try_h = size.x
            }

            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)

            val density = metrics.density.toString()
            val dpi = metrics.densityDpi.toString()
            val width_pixel = try_w.toString()
            val height_pixel = try_h.toString()

            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            // When BMCInit.useLogging is set, the ID is encrypted with the "ENCDECKEY" config
            // value. A missing config makes getConfig()!! throw and the reply fail.
            if (BMCInit.useLogging) {
                device_id = CipherHelper.encrypt(AppConfig.getConfig()!!.getString("ENCDECKEY"), device_id)
            }
            // The prefix is added after any encryption, so it stays readable in front of the
            // encrypted text.
            if (BMCInit.useCache) {
                device_id = "andbz_" + device_id
            }
            deviceInfo.put("device_id", device_id)

            Logger2.debug("DeviceInfoPlugin", "device_id = $device_id")

            deviceInfo.put("os_type", os_type)
            deviceInfo.put("device_os_type", os_type.uppercase())

            deviceInfo.put("os_version", os_version)
            deviceInfo.put("device_os_version", Build.VERSION.RELEASE)

            // Always sent as an empty string.
            deviceInfo.put("mobile_number", "")
            deviceInfo.put("content_major_version", content_major_version)
            deviceInfo.put("content_minor_version", content_minor_version)
            deviceInfo.put("app_major_version", app_major_version.toString())
            deviceInfo.put("app_minor_version", app_minor_version.toString())
            deviceInfo.put("app_build_version", app_buildVersion.toString())

            deviceInfo.put("network_operater_name", carrier)
            deviceInfo.put("screen_density", density)
            deviceInfo.put("screen_density_dpi", dpi)

            deviceInfo.put("screen_width", width_pixel)
            deviceInfo.put("screen_height", height_pixel)

            deviceInfo.put("manufacturer", manufacturer)
            deviceInfo.put("model", model)

            deviceInfo.put("device_type", if (WebUtils.isTablet(activity)) "Tablet" else "Phone")
            deviceInfo.put("app_key", app_key)
            deviceInfo.put("release_flag", CoreDefaults.isReleaseMode())

            deviceInfo.put("language", Locale.getDefault().language)
            deviceInfo.put("locale", Locale.getDefault().toString())

            var statusBarHeight = 0
            // The status bar height comes from the platform's "status_bar_height" dimen resource
            // and stays 0 when that resource id is not found.
            val resourceId = activity
                .resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = activity.resources.getDimensionPixelSize(resourceId)
            }
            deviceInfo.put("status_height", statusBarHeight)

            // Reads the stored registration id and sends an empty string when none has been saved.
            val push_key = activity.getSharedPreferences("pushPref", Context.MODE_PRIVATE).getString("registration_id", "")
            deviceInfo.put("push_key", push_key)

            var carrierCode: String? = tManager.getNetworkOperator()
            // Only null is replaced by "00000"; an empty operator string is sent unchanged.
            if (carrierCode == null) {
                carrierCode = "00000"
            }
            deviceInfo.put("carrier_code", carrierCode)
            deviceInfo.put("push_provider_type", "GCM")

            //weblog
            val weblog_level_0 = BMCManager.settingsManager!!.webLogLevel1
            val weblog_level_1 = BMCManager.settingsManager!!.webLogLevel2
            val weblog_level_2 = BMCManager.settingsManager!!.webLogLevel3
            val weblog_level_3 = BMCManager.settingsManager!!.webLogLevel4

            // The four levels are joined with no separator, so levels 1, 0, 2, 3 become "1023".
            deviceInfo.put("web_log_level", "" + weblog_level_0 + "" + weblog_level_1 + "" + weblog_level_2 + "" + weblog_level_3)

            sendCallback(true, deviceInfo, "")
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure reply carries whatever fields were already put before the exception.
            try {
                sendCallback(false, deviceInfo, e.message.toString())
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
        }
    }

    override fun handle(data: JSONObject?) {
        // data!! throws for a null request, and that exception is not caught here. Without
        // "param", the callback keeps its earlier value and the device info is still sent. If
        // parsing throws, params may be set while the callback is left as it was.
        if (data!!.has("param")) {
            try {
                params = data.getJSONObject("param")
                callback = params!!.getString("callback")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        sendDeviceInfo()
    }

    /**
     * permission check
     *
     * @param requestCode requestCode
     * @param permissions Permission key
     * @param grantResults Permission Value
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked; an empty grantResults array throws an index
        // exception.
        if (requestCode == 132) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendDeviceInfo()
            } else {
                permissionHandler!!.showDialog()
            }
        }
    }

    companion object {
        private var requiredPermissions =
            arrayOf<String?>(
                Manifest.permission.READ_PHONE_STATE
            )
    }
}
