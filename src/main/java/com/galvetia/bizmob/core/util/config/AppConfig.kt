/*
 * Keeps the app's feature and status bar flags as process-wide mutable fields, which stay false or
 * empty until the loader sets them, and keeps the whole project config object.
 */
package com.galvetia.bizmob.core.util.config

import org.json.JSONObject

/**
 * 앱 설정값. ConfigLoader가 bizmob_config의 선택된 프로파일에서 읽어 채운다.
 */
object AppConfig {
    // COMMON_SETTINGS
    @JvmField var isSpa = false
    @JvmField var isB2c = false
    @JvmField var isAws = false

    // APP_SETTINGS
    @JvmField var checkRooted = false
    @JvmField var checkAppHash = false
    @JvmField var checkContentsIntegrity = false
    @JvmField var useEncryptedComm = false
    @JvmField var useNotice = false
    @JvmField var useNetworkStatusChecker = false

    // STATUS_BAR_SETTINGS
    @JvmField var statusBarMode = ""
    @JvmField var statusBarBgColor = ""
    @JvmField var lightMode = false

    // PROJECT_CONFIG
    private var projectConfig: JSONObject? = null

    @JvmStatic
    fun loadProjectConfig(config: JSONObject) {
        // Keeps the passed object itself, so later changes to it show through getConfig, which
        // returns null until this is called.
        projectConfig = config
    }

    @JvmStatic
    fun getConfig(): JSONObject? = projectConfig
}
