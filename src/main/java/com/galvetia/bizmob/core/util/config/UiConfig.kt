/*
 * Holds process-wide mutable UI and app settings with their starting defaults, which other code
 * reads and overwrites directly. @JvmField exposes most of them as plain static fields to Java.
 * The five without it, such as webViewBackgroundColor, are reached from Java through getters and
 * setters on UiConfig.INSTANCE.
 */
package com.galvetia.bizmob.core.util.config

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

object UiConfig {

	@JvmField
	var titleBarBackButtonImage = ""

    @JvmField
	var rightMenuSize = ""

    @JvmField
	var showToolbar = false

    @JvmField
	var sideMenuBackgroundVisible = false

    @JvmField
	var useOldSetAppLayout = false

    @JvmField
	var useBackButton = false

    @JvmField
	var showTitleBar = false

    @JvmField
	var titleBarHeight = 44

    @JvmField
	var titleBarTextSize = 22

    @JvmField
	var toolbarHeight = 44

	var webViewBackgroundColor = Color.WHITE

	var titleBarTextColor = Color.rgb(255, 255, 255)

	var titleBarBackgroundColor = Color.rgb(255, 255, 255)

    @JvmField
	var isOffline = false

    @JvmField
	var isOpenFile = false

    @JvmField
	var systemAlertCount = 0

    @JvmField
	var businessLogicExecuteTime = 0L

    @JvmField
	var leftMenuSize = ""

    @JvmField
	var toolbarBackgroundImage = ""

    @JvmField
	var mainUrls: JSONArray? = null

    @JvmField
	var allowedDomains: JSONArray? = null

    @JvmField
	var titleBarFixLayer: JSONObject? = null
	
    @JvmField
	var progressImagePath = ""
	

    @JvmField
	var titleBarBackgroundImage = ""

    @JvmField
	var loginUrl = ""

    @JvmField
	var leftMenuUrl = ""
	
    /**
     * The value is parsed as a Long because 0x80000000 exceeds Int.MAX_VALUE. toInt keeps the low
     * 32 bits, giving -2147483648, which as an ARGB colour is black at alpha 0x80.
     */
    @JvmField
	var dialogOutsideColor = "80000000".toLong(16).toInt()
	
    @JvmField
	var maxItems = 100

    @JvmField
	var maxWebViews = 100

	var rightMenuUrl = ""

    @JvmField
	var sideMenuMode = ""

	var pushProductId = ""

    @JvmField
	var pushUrl = ""

    @JvmField
	var titleBarAutoHidden = false

    @JvmField
	var toolbarAutoHidden = false

    @JvmField
	var sideMenuBackgroundColor = 0

    @JvmField
	var splashTimeout = 0L
}
