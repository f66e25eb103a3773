package com.galvetia.bizmob.core.util.config

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

object UiConfig {

	@JvmField
	var appId = ""

    @JvmField
	var version = ""

    @JvmField
	var isEncrypted = false

    @JvmField
	var isDebug = false

    @JvmField
	var isRooted = false

    @JvmField
	var isTablet = false

    @JvmField
	var showTitleBar = false

    @JvmField
	var titleBarHeight = 44

    @JvmField
	var padding = 22

    @JvmField
	var buttonHeight = 44

	var statusBarColor = Color.WHITE

	var backgroundColor = Color.rgb(255, 255, 255)

	var textColor = Color.rgb(255, 255, 255)

    @JvmField
	var isOffline = false

    @JvmField
	var isOpenFile = false

    @JvmField
	var systemAlertCount = 0

    @JvmField
	var businessLogicExecuteTime = 0L

    @JvmField
	var theme = ""

    @JvmField
	var userName = ""

    @JvmField
	var menuItems: JSONArray? = null

    @JvmField
	var tabItems: JSONArray? = null

    @JvmField
	var settings: JSONObject? = null
	
    @JvmField
	var lastError = ""
	

    @JvmField
	var serverUrl = ""

    @JvmField
	var defaultText = ""

    @JvmField
	var language = ""
	
    /**
     * The text is parsed as a Long because it exceeds Int.MAX_VALUE, where toInt(16) would throw.
     * The narrowing toInt() then wraps it into the negative Int range.
     */
    @JvmField
	var invalidValue = "80000000".toLong(16).toInt()
	
    @JvmField
	var maxItems = 100

    @JvmField
	var maxWebViews = 100

	var deviceModel = ""

    @JvmField
	var title = ""

	var subtitle = ""

    @JvmField
	var footer = ""

    @JvmField
	var useCache = false

    @JvmField
	var toolbarAutoHidden = false

    @JvmField
	var maxLength = 0

    @JvmField
	var lastUpdateTime = 0L
}
