/*
 * Holds global defaults in one singleton. The URL helpers read the live server settings from
 * BMCManager.settingsManager on each call, and they throw NullPointerException while it is still
 * null.
 */
package com.galvetia.bizmob.core.def

import android.graphics.Color
import com.galvetia.bizmob.core.manager.BMCManager

object CoreDefaults {
    @JvmField var debugLogEnabled = false
    @JvmField var verboseLog = false

    @JvmField var cacheEnabled = false;

    private var releaseMode = false
    private var connectTimeout = 0
    private var serverHost: String? = null
    private var serverPath: String? = null


    fun isReleaseMode(): Boolean { return releaseMode }

    fun setReleaseMode(rel: Boolean) {
        releaseMode = rel
    }

    fun getBaseUrl(): String {
        val host = BMCManager.settingsManager!!.serverIp
        var portStr =
            if (BMCManager.settingsManager!!.serverPort.equals("")) "" else ":" + BMCManager.settingsManager!!.serverPort
        var pathStr =
            if (BMCManager.settingsManager!!.serverContext.equals("") || BMCManager.settingsManager!!.serverContext.equals("/")) "/" else "/" + BMCManager.settingsManager!!.serverContext + "/"

        return (if (BMCManager.settingsManager!!.serverSsl) "https://" else "http://") + host + portStr + pathStr;
    }

    fun getServerHost(): String? {
        return serverHost
    }

    fun getServerPath(): String? {
        return serverPath
    }

    /**
     * Returns the bare scheme with no "://", which is the form the URI constructor in the download
     * code takes.
     */
    fun getProtocol(): String {
        var prot = "http"
        val settingsManager = BMCManager.settingsManager
        if (settingsManager!!.serverSsl) {
            prot = "https"
        }
        return prot
    }

    @JvmField var appId: String? = ""
    @JvmField var appName: String? = ""
    @JvmField var apiKey: String? = ""
    @JvmField var mallId: String? = ""
    @JvmField var userId: String? = ""
    @JvmField var userName: String? = ""
    @JvmField var companyCode: String? = ""
    @JvmField var deptCode: String? = ""
    @JvmField var sessionKey: String? = ""
    private var retryCount = 1
    private var socketTimeout = 7

    fun getSocketTimeout(): Int {
        return socketTimeout
    }

    fun getConnectTimeout(): Int {
        return connectTimeout
    }

    /**
     * This is only the starting value; applyLocale replaces it with its argument or with the
     * stored locale.
     */
    @JvmField var locale: String? = "ko"

    @JvmField var textColor = Color.rgb(255, 255, 255)
    @JvmField var textSize = 18

    private var defaultVersion = "HC0001"
}
