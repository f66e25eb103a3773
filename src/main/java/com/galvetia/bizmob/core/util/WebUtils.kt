/*
 * Gathers stateless helpers for the web layer. These gate certain named actions on Wi-Fi, log a
 * framework build number as a date, and build or fill result and error JSON objects. Other helpers
 * decide whether the screen counts as a tablet, parse locale strings and run JavaScript in a
 * WebView with its result logged. Apart from the two instance methods, which go through instance,
 * they are called as static functions.
 */
package com.galvetia.bizmob.core.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.util.DisplayMetrics
import android.webkit.WebView
import com.galvetia.bizmob.core.util.log.Logger2
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.math.sqrt

class WebUtils private constructor() {

    /**
     * Only the five listed actions are tied to Wi-Fi, returning true only while Wi-Fi is
     * connected. Every other action returns false whatever the network state.
     */
    fun isWifiRequiredAction(context: Context, action: String): Boolean {
        return when (action) {
            "RELOAD_WEB", "DOWNLOAD_IMAGE", "AUTH", "GOTO_FILE_UPLOAD", "UPDATE20" -> {
                isWifiConnected(context)
            }
            else -> {
                false
            }
        }
    }

    // Strips the leading digit and trailing digits; the remaining 11 digits encode the build date
    fun logFrameworkVersion(frameworkReleaseVersion: Long): Long {
        // A value of zero or below is logged and returned unchanged.
        var resultReleaseFrameworkVersion = frameworkReleaseVersion
        Logger2.debug(TAG, "bizMOB framework version = $resultReleaseFrameworkVersion")

        if (resultReleaseFrameworkVersion > 0) {
            run {
                // The value needs at least 12 digits, or substring throws
                // StringIndexOutOfBoundsException. For example, 312345678901 becomes
                // "12345678901". Then year is "23", month "45", day "67", hour "89" and minute
                // "01". The returned Long is 12345678901.
                val frameworkVersion = resultReleaseFrameworkVersion.toString()
                    .substring(1, 12).also { resultReleaseFrameworkVersion = it.toLong() }
                Logger2.debug(
                    TAG,
                    "bizMOB framework created date( 20" + frameworkVersion.substring(
                        1,
                        3
                    ) + "Year " + frameworkVersion.substring(3, 5) + "Monty " + frameworkVersion.substring(
                        5,
                        7
                    ) + "Day " + frameworkVersion.substring(7, 9) + "Hour " + frameworkVersion.substring(
                        9,
                        11
                    ) + "Minute Created)"
                )
            }
        }
        return resultReleaseFrameworkVersion
    }

    companion object {
        private var TAG = "BMCUtil"

        @JvmField
        val instance = WebUtils()

        /**
         * With org.json, putting a null value removes the key, so a null param or errorMessage
         * leaves that key out.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildErrorJson(param: JSONObject?, errorMessage: String?): JSONObject {
            val errorJson = JSONObject()
            errorJson.put("param", param)
            errorJson.put("error_message", errorMessage)
            return errorJson
        }

        // Large screen layout with a diagonal of at least 6.5 inches, excluding some models
        @JvmStatic
        fun isTablet(context: Context): Boolean {
            val x: Float
            val y: Double

            // Masking keeps only the size bits, so both LARGE and XLARGE layouts pass this first
            // test.
            val layoutResult = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            val phoneModel = Build.MODEL
            Logger2.debug(TAG, "phoneModel = $phoneModel")

            return if (layoutResult) {
                val dm = DisplayMetrics()
                (context as Activity).windowManager.defaultDisplay.getMetrics(dm)
                val height = dm.heightPixels / dm.ydpi
                val width = dm.widthPixels / dm.xdpi
                x = width
                y = height.toDouble()
                // Inches per axis are pixels divided by dpi. For example, 1600x2560 at 320 dpi
                // gives 5 by 8 inches and a diagonal of about 9.43, which counts as a tablet.
                val screenInches = sqrt(x * x + y * y)

                screenInches >= 6.5 && phoneModel != "SM-T255S" && !phoneModel.contains("SM-F9")
            } else {
                false
            }
        }

        @JvmStatic
        fun isWifiConnected(context: Context): Boolean {
            val wifiMan = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // A networkId of -1 means the radio is on but not joined to any network.
            return wifiMan.isWifiEnabled && wifiMan.connectionInfo.networkId != -1
        }

        @JvmStatic
        fun parseLocale(locale: String): Locale? {
            var result: Locale? = null
            var language = ""
            var country = ""

            if (locale.contains("_")) {
                val ret = locale.split("_").toTypedArray()
                language = ret[0]
                country = ret[1].uppercase(Locale.getDefault())
            } else if (locale.contains("-")) {
                val ret = locale.split("-").toTypedArray()
                language = ret[0]
                country = ret[1].uppercase(Locale.getDefault())
            } else
                language = locale

            // A country without a language, as in "_KR", gives null.
            if (language != "" && country != "")
                result = Locale(language, country)
            else if (language != "")
                result = Locale(language)

            return result
        }

        @JvmStatic
        fun evaluateJavascript(
            webView: WebView?,
            script: String?
        ) {
            // A null script is skipped silently, and only a null WebView is logged. The WebView
            // call must be made on the UI thread.
            if (webView != null) {
                if (script != null) {
                    webView.evaluateJavascript(script) { data ->
                        logJsResult(data)
                    }
                }
            } else {
                Logger2.debug(TAG, "webView is null !")
            }
        }

        private fun logJsResult(data: String?) {
            Logger2.debug(TAG, "onReceiveValue data == $data")
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun putResult(result: Boolean, data: JSONObject, exceptionMsg: String?): JSONObject {
            data.put("result", result)
            data.put("exception_msg", exceptionMsg)
            return data
        }
    }
}
