/*
 * Starts the app by storing the application context, switching CoreDefaults to release mode when
 * buildType is "release", and then loading core settings through initCore. The companion fields
 * act as process-wide configuration that other code reads and writes directly. Since buildType
 * starts as "dev", release mode is switched on only if it is changed before onCreate runs.
 */
package com.galvetia.bizmob.core.application

import android.app.Application
import android.content.Context
import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment

open class BMCInit : Application() {
    override fun onCreate() {
        appContext = applicationContext

        if (buildType == "release") { CoreDefaults.setReleaseMode(true) }
        super.onCreate()
        initCore()
    }

    /**
     * The passed locale is only a fallback. A non-empty stored value wins, and an empty one is
     * replaced by the fallback, so the first call fixes the locale for later calls: a first call
     * with "en" stores "en", and a later call with "ko" still gives "en".
     */
    fun applyLocale(defLocale: String) {
        CoreDefaults.locale = defLocale

        var pref = getSharedPreferences("localePref", MODE_PRIVATE)
        var loc = pref.getString("locale", "")
        if (loc != "") {
            CoreDefaults.locale = loc
        } else {
            pref.edit().let {
                it.putString("locale", CoreDefaults.locale)
                it.commit()
            }
        }
    }

    companion object {
        @JvmField var appContext: Context? = null
        @JvmField var loginActivityClass: Class<*>? = null
        @JvmField var mainActivityClass: Class<*>? = null
        @JvmField var startActivityClass: Class<*>? = null
        @JvmField var settingsActivityClass: Class<*>? = null
        @JvmField var deviceId: String? = null
        @JvmField var sessionTimeout: Long = 0
        @JvmField var debugMode = false
        @JvmField var firstRun = false
        @JvmField var cipherKey = ""
        @JvmField var orientation = "portrait"
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var crashLogPath: String
        @JvmField var logLevel = 1
        @JvmField var buildType = "dev"

        @JvmField var fragments = ArrayList<BMCBaseFragment>()
        fun addFragment(fragment: BMCBaseFragment) {
            fragments.add(fragment)
        }

        @JvmField var useCache = true
        @JvmField var useLogging = true

        fun initCore() {
            try {
                BMCManager.settingsManager
                BMCManager.initSettings()
                Logger2.logLevel = 4

                // Zero means no timeout was set. If an earlier step in the try throws, this step
                // is skipped and the timeout stays 0.
                if (sessionTimeout == 0L) {
                    sessionTimeout = 400000000000L
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
