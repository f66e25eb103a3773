/*
 * Holds the app's settings as one process-wide object. Each property is delegated to a single
 * name-to-value map, which initValues fills from the "settings" preferences file, using the
 * defaults table as fallback, and which save writes back in one batch. The preferences handle
 * lives in the companion, so save and putSetting need initValues to have run first; the
 * constructor runs it, and getSettings is what calls the constructor. Page storage values go to a
 * separate "fstorage" file, encrypted with a key built from keyPrefix, which initValues creates on
 * the first run.
 */
package com.galvetia.bizmob.core.setting

import android.content.Context
import android.content.SharedPreferences
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.util.CipherHelper
import com.galvetia.bizmob.core.util.res.ImageLoader
import java.util.UUID

/**
 * 앱 설정값(서버, 컨텐츠, 로그 등). 값은 "settings" SharedPreferences에 저장되고, 속성 변경 후
 * save()로 한 번에 기록된다. 페이지 저장소(FStorage) 값은 별도 파일에 암호화되어 저장된다.
 */
class AppSettings private constructor(context: Context) {
    /** 속성 이름 -> 값. 저장 시 키는 snake_case (예: contentsMajorVersion -> contents_major_version) */
    private val values: MutableMap<String, Any?> = LinkedHashMap()

    // server
    var serverIp: String by values
    var serverPort: String by values
    var serverContext: String by values
    var serverSsl: Boolean by values

    // update server
    var updateIp: String by values
    var updatePort: String by values
    var updateContext: String by values
    var updateSsl: Boolean by values

    // contents
    var contentsMode: String? by values
    var contentsIp: String by values
    var contentsPort: String by values
    var contentsContext: String by values
    var contentsSsl: Boolean by values
    var externalContentsContext: String by values
    var absoluteUrl: String by values
    var contentsMajorVersion: String by values
    var contentsMinorVersion: String by values

    // resources
    var resourceMode: String? by values
    var repositoryUrl: String by values
    var appFolder: String? by values
    var customRootPath: String? by values

    // app
    var appKey: String by values
    var appTester: Boolean by values
    var environment: String? by values
    var deviceRegistMode: Boolean by values
    var allowWifi: Boolean by values
    var asyncEnabled: Boolean by values
    var keyPrefix: String by values

    // log
    var logLevel: String by values
    var webLogLevel1: String by values
    var webLogLevel2: String by values
    var webLogLevel3: String by values
    var webLogLevel4: String by values
    var wlogViewer: Boolean by values
    var wlogViewerPort: String? by values

    /**
     * Reading a map-delegated property whose name has no entry throws, so the map is filled before
     * any property can be read; initValues puts an entry for every property declared above.
     */
    init {
        initValues(context)
    }

    /**
     * Names every property with its default. Its order is the order initValues loads and save
     * writes, and the type of each default decides whether the key is read as Boolean or as
     * String.
     */
    private fun defaults(): Map<String, Any?> = linkedMapOf(
            "serverIp" to "127.0.0.1", "serverPort" to "8080", "serverContext" to "", "serverSsl" to false,
            "updateIp" to "127.0.0.1", "updatePort" to "8080", "updateContext" to "", "updateSsl" to false,
            "contentsMode" to "2", "contentsIp" to "127.0.0.1", "contentsPort" to "8080", "contentsContext" to "",
            "contentsSsl" to false, "externalContentsContext" to "", "absoluteUrl" to "",
            "contentsMajorVersion" to "0", "contentsMinorVersion" to "0",
            "resourceMode" to "2", "repositoryUrl" to ImageLoader.repositoryUrl, "appFolder" to ImageLoader.appFolder,
            "customRootPath" to (ImageLoader.customRootPath ?: ""),
            "appKey" to "", "appTester" to false, "environment" to BMCInit.buildType, "deviceRegistMode" to false,
            "allowWifi" to true, "asyncEnabled" to false, "keyPrefix" to "",
            "logLevel" to BMCInit.logLevel.toString(), "webLogLevel1" to "0", "webLogLevel2" to "0",
            "webLogLevel3" to "0", "webLogLevel4" to "0", "wlogViewer" to false, "wlogViewerPort" to "")

    /** "settings" 파일에서 값을 읽어 들인다. 저장된 값이 없으면 기본값을 쓴다. */
    @Throws(Exception::class)
    fun initValues(context: Context) {
        // Kept in the companion, so every instance shares one handle; save, putSetting and the key
        // write below all depend on it being set here.
        settingsPrefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val prefs = settingsPrefs!!
        for ((name, def) in defaults()) {
            val key = toKey(name)
            // A key stored with a type other than its default's makes SharedPreferences throw
            // ClassCastException, which leaves this method through its throws clause.
            values[name] = if (def is Boolean) prefs.getBoolean(key, def) else prefs.getString(key, def as String?)
        }
        // 저장소 암호화 키: 설치마다 한 번 만들어 저장한다(8글자, 두 번 이어 16바이트 AES 키)
        if (keyPrefix.isEmpty()) {
            // A UUID's 32 hex digits without dashes, cut to the first 8. It is written at once so
            // later starts read back the same key; without that, values already in fstorage would
            // no longer decrypt.
            keyPrefix = UUID.randomUUID().toString().replace("-", "").substring(0, 8)
            putSetting("key_prefix", keyPrefix)
        }
    }

    fun copyFrom(other: AppSettings) {
        // Copies every entry into this map without writing to preferences, so call save afterwards
        // to keep the values. Copying an instance onto itself is skipped.
        if (other !== this) values.putAll(other.values)
    }

    /** 현재 값을 모두 "settings" 파일에 기록한다. */
    fun save() {
        // apply writes to disk in the background, while the preferences object holds the new
        // values at once.
        val editor = settingsPrefs!!.edit()
        for ((name, value) in values) {
            if (value is Boolean) editor.putBoolean(toKey(name), value) else editor.putString(toKey(name), value as String?)
        }
        editor.apply()
    }

    /** 값 하나를 "settings" 파일에 기록한다. */
    fun putSetting(key: String, value: Any?) {
        val editor = settingsPrefs!!.edit()
        // Writes the key exactly as given, not through toKey, and leaves the in-memory map alone,
        // so the caller passes the snake_case key and sets the property itself.
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value?.toString())
        editor.apply()
    }

    // ===== 페이지 저장소(FStorage) =====

    fun getPreferences(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("fstorage", Context.MODE_PRIVATE)
    }

    fun putValue(context: Context, name: String?, value: String?) {
        // A null value stores null, which SharedPreferences treats as removing the key. Any other
        // value is encrypted with the 8-character keyPrefix written twice.
        val stored = if (value == null) null else encodeValue(keyPrefix + keyPrefix, value)
        getPreferences(context).edit().putString(name, stored).apply()
    }

    fun getValue(context: Context, name: String?): String? {
        val stored = getPreferences(context).getString(name, null) ?: return null
        return try {
            // A stored value that fails to decrypt is returned as it was stored, so plain text
            // already in fstorage reads back unchanged.
            decodeValue(keyPrefix + keyPrefix, stored)
        } catch (e: Exception) {
            stored
        }
    }

    fun removeValue(context: Context, name: String?) {
        getPreferences(context).edit().remove(name).apply()
    }

    fun resetValues(context: Context) {
        // Clears only the fstorage file; the settings file is untouched.
        getPreferences(context).edit().clear().apply()
    }

    companion object SettingsManagerCompanion {
        private var instance: AppSettings? = null
        private var settingsPrefs: SharedPreferences? = null

        /** 웹 로그 서버(GET_WEB_LOG_SERVER) 실행 여부 */
        @JvmStatic
        var webLogServerRunning = false

        @JvmStatic
        @Synchronized
        fun getSettings(context: Context): AppSettings? {
            // The first caller's context creates the single instance, and later calls ignore their
            // context. The method is synchronized so two threads cannot both construct it.
            if (instance == null) {
                instance = AppSettings(context)
            }
            return instance
        }

        @JvmStatic
        fun encodeValue(key: String, value: String): String? = CipherHelper.encrypt(key, value)

        @JvmStatic
        @Throws(Exception::class)
        fun decodeValue(key: String, value: String): String = CipherHelper.decrypt(key, value)

        /**
         * Puts an underscore between a lowercase letter and a following uppercase letter or digit,
         * then lowercases the whole name, e.g. webLogLevel1 -> web_log_level_1 and wlogViewerPort
         * -> wlog_viewer_port.
         */
        private fun toKey(name: String): String = name.replace(Regex("([a-z])([A-Z0-9])"), "$1_$2").lowercase()
    }
}
