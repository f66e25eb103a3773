/*
 * Reads a JSON app configuration and copies its sections into UiConfig and CoreDefaults fields.
 * loadAppConfig gets the parsed object from readConfigJson, then handles the top-level sections in
 * a fixed order: URL, USE_OLD_SET_APP_LAYOUT, PROGRESS, TITLEBAR, TOOLBAR, SECURITY, HISTORY,
 * WEBVIEW, SIDEVIEW, PUSH, SPLASH. readConfigJson picks the source from the stored contents mode:
 * a local file, a bundled asset, or a synchronous HTTP call. The file and asset modes read their
 * text through readStreamAsString. Results are left in those shared static fields, and each call
 * overwrites what an earlier call set.
 */
package com.galvetia.bizmob.core.util.config

import android.content.Context
import android.graphics.Color
import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.setting.AppSettings
import com.galvetia.bizmob.core.util.http.ApiServices
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ImageLoader
import com.galvetia.bizmob.core.util.res.ResourceUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no per-call data apart from localMode. Everything loadAppConfig reads is written straight
 * into UiConfig and CoreDefaults.
 */
object AppConfigReader {

    /**
     * Private and never reassigned in this object. Only readConfigJson reads it, as the mode
     * argument to ImageLoader.resolveUrl in case 1.
     */
    private var localMode = 1

    /** 앱 설정 JSON을 읽어 설정 값에 반영한다. 항상 false를 반환한다. */
    @JvmStatic
    fun loadAppConfig(context: Context, path: String): Boolean {
        // One outer try wraps every section. A failure in any section stops processing at that
        // point: fields set before it keep their new values, and fields after it keep whatever
        // they held before.
        try {
            // Null here means the mode was unknown, the source was unreadable, or the text was not
            // valid JSON. In that case no field is touched.
            val root = readConfigJson(context, path)
            if (root != null) {
                // URL
                if (root.has("URL")) {
                    // getJSONObject throws if URL is present but is not an object. The outer catch
                    // then skips every later section.
                    val objURL = root.getJSONObject("URL")
                    if (objURL.has("LOGIN")) {
                        UiConfig.loginUrl = objURL.getString("LOGIN")
                    } else {
                        UiConfig.loginUrl = ""
                        Logger2.info("AppConfigReader", "URL : LOGIN not found!!")
                    }
                    if (objURL.has("MAIN")) {
                        UiConfig.mainUrls = objURL.getJSONArray("MAIN")
                    } else {
                        UiConfig.mainUrls = JSONArray()
                        Logger2.info("AppConfigReader", "URL : MAIN not found!!")
                    }
                } else {
                    UiConfig.mainUrls = JSONArray()
                    UiConfig.loginUrl = ""
                }
                // USE_OLD_SET_APP_LAYOUT
                if (root.has("USE_OLD_SET_APP_LAYOUT")) {
                    // A missing key leaves useOldSetAppLayout unchanged, unlike most keys here,
                    // which reset to a default.
                    UiConfig.useOldSetAppLayout = root.getBoolean("USE_OLD_SET_APP_LAYOUT")
                }
                // PROGRESS
                if (root.has("PROGRESS")) {
                    val objProgress = root.getJSONObject("PROGRESS")
                    if (objProgress.has("IMAGEPATH")) {
                        UiConfig.progressImagePath = objProgress.getString("IMAGEPATH")
                    } else {
                        UiConfig.progressImagePath = ""
                    }
                } else {
                    UiConfig.progressImagePath = ""
                }
                // TITLEBAR
                if (root.has("TITLEBAR")) {
                    val objTitle = root.getJSONObject("TITLEBAR")
                    if (objTitle.has("TEXTCOLOR")) {
                        try {
                            val textColor = objTitle.getString("TEXTCOLOR")
                            // The string is parsed as base-16 and truncated to 32 bits. For
                            // example, "FF000000" gives 4278190080 as a Long, and toInt() turns
                            // that into -16777216. A malformed value is only printed, so the
                            // earlier titleBarTextColor stays.
                            UiConfig.titleBarTextColor = java.lang.Long.parseLong(textColor, 16).toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Runs even when the parse above failed, and copies whatever
                        // titleBarTextColor holds at that moment.
                        CoreDefaults.textColor = UiConfig.titleBarTextColor
                    } else {
                        // Only CoreDefaults.textColor is reset here. UiConfig.titleBarTextColor
                        // keeps its earlier value.
                        CoreDefaults.textColor = Color.rgb(255, 255, 255)
                        Logger2.info("AppConfigReader", "TITLEBAR : TEXTCOLOR not found!!")
                    }
                    if (objTitle.has("BACKGROUNDCOLOR")) {
                        try {
                            val backgroundColor = objTitle.getString("BACKGROUNDCOLOR")
                            // Example: "FFFFFF" parses to 16777215 and stays the same after
                            // toInt(), because the top byte is zero.
                            UiConfig.titleBarBackgroundColor = java.lang.Long.parseLong(backgroundColor, 16).toInt()
                        } catch (e: Exception) {
                            // A malformed BACKGROUNDCOLOR falls back to white. An absent one
                            // leaves titleBarBackgroundColor unchanged.
                            UiConfig.titleBarBackgroundColor = Color.rgb(255, 255, 255)
                        }
                    }
                    // VISIBLE takes precedence, and DEFAULT_VISIBLE is read only when VISIBLE is
                    // absent. For example, {"VISIBLE":false,"DEFAULT_VISIBLE":true} gives false,
                    // while {"DEFAULT_VISIBLE":true} alone gives true.
                    if (objTitle.has("VISIBLE")) {
                        UiConfig.showTitleBar = objTitle.getBoolean("VISIBLE")
                    } else {
                        UiConfig.showTitleBar = false
                        Logger2.info("AppConfigReader", "TITLEBAR : VISIBLE not found!!")
                        if (objTitle.has("DEFAULT_VISIBLE")) {
                            UiConfig.showTitleBar = objTitle.getBoolean("DEFAULT_VISIBLE")
                        } else {
                            UiConfig.showTitleBar = false
                            Logger2.info("AppConfigReader", "TITLEBAR : DEFAULT_VISIBLE not found!!")
                        }
                    }
                    // Same fallback as visibility: the DEFAULT_ key is read only when the main key
                    // is absent, and an empty string results when both are missing.
                    if (objTitle.has("BACKGROUNDIMAGE")) {
                        UiConfig.titleBarBackgroundImage = objTitle.getString("BACKGROUNDIMAGE")
                    } else {
                        UiConfig.titleBarBackgroundImage = ""
                        Logger2.info("AppConfigReader", "TITLEBAR : BACKGROUNDIMAGE not found!!")
                        if (objTitle.has("DEFAULT_IMAGE")) {
                            UiConfig.titleBarBackgroundImage = objTitle.getString("DEFAULT_IMAGE")
                        } else {
                            UiConfig.titleBarBackgroundImage = ""
                            Logger2.info("AppConfigReader", "TITLEBAR : DEFAULT_IMAGE not found!!")
                        }
                    }
                    if (objTitle.has("BACKBUTTONIMAGE")) {
                        UiConfig.titleBarBackButtonImage = objTitle.getString("BACKBUTTONIMAGE")
                    } else {
                        UiConfig.titleBarBackButtonImage = ""
                        Logger2.info("AppConfigReader", "TITLEBAR : BACKBUTTONIMAGE not found!!")
                        if (objTitle.has("DEFAULT_BACKBUTTONIMAGE")) {
                            UiConfig.titleBarBackButtonImage = objTitle.getString("DEFAULT_BACKBUTTONIMAGE")
                        } else {
                            UiConfig.titleBarBackButtonImage = ""
                            Logger2.info(
                                "AppConfigReader",
                                "TITLEBAR : DEFAULT_BACKBUTTONIMAGE not found!!"
                            )
                        }
                    }
                    if (objTitle.has("HEIGHT")) {
                        UiConfig.titleBarHeight = objTitle.getInt("HEIGHT")
                    } else {
                        // The defaults 44 and 22 match the values set when the whole TITLEBAR
                        // section is missing.
                        UiConfig.titleBarHeight = 44
                        Logger2.info("AppConfigReader", "TITLEBAR : HEIGHT not found!!")
                    }
                    if (objTitle.has("TEXTSIZE")) {
                        UiConfig.titleBarTextSize = objTitle.getInt("TEXTSIZE")
                    } else {
                        UiConfig.titleBarTextSize = 22
                        Logger2.info("AppConfigReader", "TITLEBAR : TEXTSIZE not found!!")
                    }
                    if (objTitle.has("USEBACKBUTTON")) {
                        UiConfig.useBackButton = objTitle.getBoolean("USEBACKBUTTON")
                    } else {
                        UiConfig.useBackButton = false
                        Logger2.info("AppConfigReader", "TITLEBAR : USEBACKBUTTON not found!!")
                    }
                    if (objTitle.has("AUTOHIDDEN")) {
                        UiConfig.titleBarAutoHidden = objTitle.getBoolean("AUTOHIDDEN")
                    } else {
                        UiConfig.titleBarAutoHidden = false
                        Logger2.info("AppConfigReader", "TITLEBAR : LANDSCAPEHIDDEN not found!!")
                    }
                    // An absent FIXLAYER gives null, not an empty object, so readers of
                    // UiConfig.titleBarFixLayer must handle null.
                    if (objTitle.has("FIXLAYER")) {
                        UiConfig.titleBarFixLayer = objTitle.getJSONObject("FIXLAYER")
                    } else {
                        UiConfig.titleBarFixLayer = null
                    }
                } else {
                    // A missing TITLEBAR resets these fields only. UiConfig.titleBarFixLayer and the
                    // colors titleBarTextColor and titleBarBackgroundColor keep their earlier
                    // values.
                    CoreDefaults.textColor = Color.rgb(255, 255, 255)
                    // The same defaults as the per-key fallbacks above, applied together when the
                    // section is absent.
                    UiConfig.showTitleBar = false
                    UiConfig.titleBarBackgroundImage = ""
                    UiConfig.titleBarBackButtonImage = ""
                    UiConfig.titleBarHeight = 44
                    UiConfig.titleBarTextSize = 22
                    UiConfig.useBackButton = false
                    UiConfig.titleBarAutoHidden = false
                }
                // TOOLBAR
                if (root.has("TOOLBAR")) {
                    val objToolbar = root.getJSONObject("TOOLBAR")
                    // Same rule as TITLEBAR: VISIBLE wins, and DEFAULT_VISIBLE is consulted only
                    // when VISIBLE is absent.
                    if (objToolbar.has("VISIBLE")) {
                        UiConfig.showToolbar = objToolbar.getBoolean("VISIBLE")
                    } else {
                        UiConfig.showToolbar = false
                        Logger2.info("AppConfigReader", "BOTTOM_TOOLBAR : VISIBLE not found!!")
                        if (objToolbar.has("DEFAULT_VISIBLE")) {
                            UiConfig.showToolbar = objToolbar.getBoolean("DEFAULT_VISIBLE")
                        } else {
                            UiConfig.showToolbar = false
                            Logger2.info(
                                "AppConfigReader",
                                "BOTTOM_TOOLBAR : DEFAULT_VISIBLE not found!!"
                            )
                        }
                    }
                    if (objToolbar.has("BACKGROUNDIMAGE")) {
                        UiConfig.toolbarBackgroundImage = objToolbar.getString("BACKGROUNDIMAGE")
                    } else {
                        UiConfig.toolbarBackgroundImage = ""
                        Logger2.info("AppConfigReader", "TOOLBAR : BACKGROUNDIMAGE not found!!")
                        if (objToolbar.has("DEFAULT_IMAGE")) {
                            UiConfig.toolbarBackgroundImage = objToolbar.getString("DEFAULT_IMAGE")
                        } else {
                            UiConfig.toolbarBackgroundImage = ""
                            Logger2.info("AppConfigReader", "TOOLBAR : DEFAULT_IMAGE not found!!")
                        }
                    }
                    // Uses the same default height of 44 as the title bar, both here and in the
                    // missing-section branch.
                    if (objToolbar.has("HEIGHT")) {
                        UiConfig.toolbarHeight = objToolbar.getInt("HEIGHT")
                    } else {
                        UiConfig.toolbarHeight = 44
                        Logger2.info("AppConfigReader", "TOOLBAR : HEIGHT not found!!")
                    }
                    if (objToolbar.has("AUTOHIDDEN")) {
                        UiConfig.toolbarAutoHidden = objToolbar.getBoolean("AUTOHIDDEN")
                    } else {
                        UiConfig.toolbarAutoHidden = false
                        Logger2.info("AppConfigReader", "TOOLBAR : LANDSCAPEHIDDEN not found!!")
                    }
                } else {
                    UiConfig.showToolbar = false
                    UiConfig.toolbarBackgroundImage = ""
                    UiConfig.toolbarHeight = 44
                    UiConfig.toolbarAutoHidden = false
                }
                // SECURITY
                if (root.has("SECURITY")) {
                    val objSecurity = root.getJSONObject("SECURITY")
                    if (objSecurity.has("ALLOWED_DOMAIN")) {
                        // When ALLOWED_DOMAIN or the whole SECURITY section is missing,
                        // allowedDomains becomes null rather than an empty array.
                        UiConfig.allowedDomains = objSecurity.getJSONArray("ALLOWED_DOMAIN")
                    } else {
                        UiConfig.allowedDomains = null
                    }
                } else {
                    UiConfig.allowedDomains = null
                }
                // HISTORY
                if (root.has("HISTORY")) {
                    val objHistory = root.getJSONObject("HISTORY")
                    // A HISTORY object without MAXCOUNT leaves maxItems unchanged. Only a missing
                    // HISTORY section resets it to 100.
                    if (objHistory.has("MAXCOUNT")) {
                        val maxCount = objHistory.getInt("MAXCOUNT")
                        // Non-positive counts fall back to 100. For example, 0 or -5 gives 100,
                        // while 30 is kept as 30.
                        if (maxCount <= 0) {
                            UiConfig.maxItems = 100
                        } else {
                            UiConfig.maxItems = maxCount
                        }
                    }
                } else {
                    UiConfig.maxItems = 100
                }
                // WEBVIEW
                if (root.has("WEBVIEW")) {
                    val objWebview = root.getJSONObject("WEBVIEW")
                    if (objWebview.has("MAXIMUMCOUNT")) {
                        val maximumCount = objWebview.getInt("MAXIMUMCOUNT")
                        // Same clamp as MAXCOUNT: a value of 0 or below becomes 100.
                        if (maximumCount <= 0) {
                            UiConfig.maxWebViews = 100
                        } else {
                            UiConfig.maxWebViews = maximumCount
                        }
                    } else {
                        UiConfig.maxWebViews = 100
                    }
                    // When BACKGROUNDCOLOR is absent inside WEBVIEW, webViewBackgroundColor is
                    // left unchanged. When the whole WEBVIEW section is missing, it is set to -1.
                    if (objWebview.has("BACKGROUNDCOLOR")) {
                        val objColor = objWebview.getJSONObject("BACKGROUNDCOLOR")
                        // This try is local, so a malformed NORMAL only prints a stack trace,
                        // keeps the earlier color, and lets parsing continue with
                        // DIALOGOUTSIDECOLOR.
                        try {
                            if (objColor.has("NORMAL")) {
                                val color = objColor.getString("NORMAL")
                                UiConfig.webViewBackgroundColor = java.lang.Long.parseLong(color, 16).toInt()
                            } else {
                                UiConfig.webViewBackgroundColor = -1
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    if (objWebview.has("DIALOGOUTSIDECOLOR")) {
                        val dialogOutsideColor = objWebview.getString("DIALOGOUTSIDECOLOR")
                        // This parse has no local try. A malformed value throws to the outer
                        // catch, so SIDEVIEW, PUSH and SPLASH are then not applied.
                        UiConfig.dialogOutsideColor =
                            java.lang.Long.parseLong(dialogOutsideColor, 16).toInt()
                    } else {
                        // The default parses "80000000" to 2147483648, which toInt() wraps to
                        // -2147483648.
                        UiConfig.dialogOutsideColor = java.lang.Long.parseLong("80000000", 16).toInt()
                    }
                } else {
                    UiConfig.maxWebViews = 100
                    UiConfig.webViewBackgroundColor = -1
                    UiConfig.dialogOutsideColor = java.lang.Long.parseLong("80000000", 16).toInt()
                }
                // SIDEVIEW
                if (root.has("SIDEVIEW")) {
                    val objSideview = root.getJSONObject("SIDEVIEW")
                    // LEFT and RIGHT are handled independently. A missing side resets only its own
                    // URL and SIZE to empty strings.
                    if (objSideview.has("LEFT")) {
                        val objLeft = objSideview.getJSONObject("LEFT")
                        if (objLeft.has("URL")) {
                            UiConfig.leftMenuUrl = objLeft.getString("URL")
                        } else {
                            UiConfig.leftMenuUrl = ""
                            Logger2.info("AppConfigReader", "URL : SLIDE_MENU_LEFT_URL not found!!")
                        }
                        if (objLeft.has("SIZE")) {
                            // SIZE is stored as the raw string. No parsing or validation happens
                            // here.
                            UiConfig.leftMenuSize = objLeft.getString("SIZE")
                        } else {
                            UiConfig.leftMenuSize = ""
                            Logger2.info("AppConfigReader", "URL : SLIDE_MENU_LEFT_SIZE not found!!")
                        }
                    } else {
                        UiConfig.leftMenuUrl = ""
                        UiConfig.leftMenuSize = ""
                    }
                    if (objSideview.has("RIGHT")) {
                        val objRight = objSideview.getJSONObject("RIGHT")
                        if (objRight.has("URL")) {
                            UiConfig.rightMenuUrl = objRight.getString("URL")
                        } else {
                            UiConfig.rightMenuUrl = ""
                            Logger2.info(
                                "AppConfigReader",
                                "URL : SLIDE_MENU_RIGHT_URL not found!!"
                            )
                        }
                        if (objRight.has("SIZE")) {
                            UiConfig.rightMenuSize = objRight.getString("SIZE")
                        } else {
                            UiConfig.rightMenuSize = ""
                            Logger2.info(
                                "AppConfigReader",
                                "URL : SLIDE_MENU_RIGHT_SIZE not found!!"
                            )
                        }
                    } else {
                        UiConfig.rightMenuUrl = ""
                        UiConfig.rightMenuSize = ""
                    }
                    if (objSideview.has("MODE")) {
                        UiConfig.sideMenuMode = objSideview.getString("MODE")
                    } else {
                        UiConfig.sideMenuMode = ""
                        Logger2.info("AppConfigReader", "URL : SLIDE_MENU_MODE not found!!")
                    }
                    if (objSideview.has("BACKGROUNDVISIBLE")) {
                        UiConfig.sideMenuBackgroundVisible = objSideview.getBoolean("BACKGROUNDVISIBLE")
                    } else {
                        UiConfig.sideMenuBackgroundVisible = false
                        Logger2.info("AppConfigReader", "URL : SLIDE_MENU_MODE not found!!")
                    }
                    if (objSideview.has("BACKGROUNDCOLOR")) {
                        val color = objSideview.getString("BACKGROUNDCOLOR")
                        // Like DIALOGOUTSIDECOLOR, this parse is outside any local try. A bad
                        // value aborts PUSH and SPLASH through the outer catch.
                        UiConfig.sideMenuBackgroundColor = java.lang.Long.parseLong(color, 16).toInt()
                    } else {
                        // When the SIDEVIEW section exists but has no BACKGROUNDCOLOR, the color
                        // becomes 0, the same as when SIDEVIEW is missing entirely.
                        UiConfig.sideMenuBackgroundColor = 0
                        Logger2.info(
                            "AppConfigReader",
                            "URL : SLIDE_MENU_BACKGROUNDCOLOR not found!!"
                        )
                    }
                } else {
                    UiConfig.leftMenuSize = ""
                    UiConfig.leftMenuUrl = ""
                    UiConfig.rightMenuSize = ""
                    UiConfig.rightMenuUrl = ""
                    UiConfig.sideMenuMode = ""
                    UiConfig.sideMenuBackgroundVisible = false
                    UiConfig.sideMenuBackgroundColor = 0
                }
                // PUSH
                if (root.has("PUSH")) {
                    val objPush = root.getJSONObject("PUSH")
                    // URL and PRODUCTID are independent: either one can be empty while the other
                    // is set.
                    if (objPush.has("URL")) {
                        UiConfig.pushUrl = objPush.getString("URL")
                    } else {
                        UiConfig.pushUrl = ""
                        Logger2.info("AppConfigReader", "PUSH : PUSH_URL not found!!")
                    }
                    if (objPush.has("PRODUCTID")) {
                        UiConfig.pushProductId = objPush.getString("PRODUCTID")
                    } else {
                        UiConfig.pushProductId = ""
                        Logger2.info("AppConfigReader", "PUSH : PRODUCTID not found!!")
                    }
                } else {
                    UiConfig.pushUrl = ""
                    UiConfig.pushProductId = ""
                }
                // SPLASH
                if (root.has("SPLASH")) {
                    val objSplash = root.getJSONObject("SPLASH")
                    // getLong accepts any JSON number. A SPLASH object without TIMEOUT sets 0, but
                    // a missing SPLASH section leaves splashTimeout unchanged.
                    if (objSplash.has("TIMEOUT")) {
                        UiConfig.splashTimeout = objSplash.getLong("TIMEOUT")
                    } else {
                        UiConfig.splashTimeout = 0
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are only printed, so callers cannot tell a partial load from a full one
            // by anything this method returns.
            e.printStackTrace()
        }
        return false
    }

    /** 설정된 모드(로컬 파일, assets, 서버)에 따라 설정 JSON을 읽는다. */
    fun readConfigJson(context: Context, path: String): JSONObject? {
        // Stays null unless one of the mode branches parses successfully. Unknown modes, failed
        // HTTP responses and caught exceptions all return null.
        var root: JSONObject? = null
        Logger2.info("AppConfigReader", "JSONUTIL: ${ResourceUtil.resolveImagePath(path)}")
        try {
            // If the settings or contentsMode is null, the !! throws, and the generic catch below
            // turns that into a null result.
            val localSettings = AppSettings.getSettings(context)!!
            val modeObj = localSettings.contentsMode!!
            // contentsMode is a string. A non-numeric value throws NumberFormatException, which is
            // also caught, so the result is null.
            val mode = Integer.parseInt(modeObj)
            Logger2.info("AppConfigReader", "JSONUTIL: mode = $mode")
            when (mode) {
                1 -> {
                    // java.io.File(URI) accepts only an absolute URI with the file scheme. Any
                    // other result from resolveUrl throws IllegalArgumentException and the method
                    // returns null.
                    val uri = java.net.URI.create(
                        ImageLoader.resolveUrl(localMode, path)
                    )
                    val file = java.io.File(uri)
                    val fis = java.io.FileInputStream(file)
                    val json = readStreamAsString(fis)
                    root = JSONObject(json)
                    fis.close()
                }
                2 -> {
                    // Assets are looked up under the contents folder. For example, path
                    // "config.json" opens "contents/config.json".
                    val assetPath = "contents/$path"
                    val inputStream = context.assets.open(assetPath)
                    val json = readStreamAsString(inputStream)
                    root = JSONObject(json)
                    inputStream.close()
                }
                3 -> {
                    // Modes 3 and 5 ignore path. They call getAppConfig on a service whose base
                    // URL is repositoryUrl (mode 3) or customRootPath (mode 5), each with "/"
                    // appended.
                    val call = ApiServices.createApiService(
                        context,
                        ImageLoader.repositoryUrl + "/"
                    ).getAppConfig()
                    // execute() runs the request synchronously on the calling thread. On Android's
                    // main thread this throws, and the generic catch then returns null.
                    val response = call!!.execute()
                    if (response.isSuccessful) {
                        // The body's toString() output is parsed as JSON. A non-successful status
                        // leaves root null without logging.
                        root = JSONObject(response.body().toString())
                        Logger2.info("AppConfigReader", "JSONUTIL: json = $root")
                    }
                }
                4 -> {
                    // Mirrors mode 1, except that it passes a literal 4 to resolveUrl instead of
                    // localMode.
                    val uri = java.net.URI.create(
                        ImageLoader.resolveUrl(4, path)
                    )
                    val file = java.io.File(uri)
                    val fis = java.io.FileInputStream(file)
                    val json = readStreamAsString(fis)
                    root = JSONObject(json)
                    fis.close()
                }
                5 -> {
                    val call = ApiServices.createApiService(
                        context,
                        ImageLoader.customRootPath + "/"
                    ).getAppConfig()
                    val response = call!!.execute()
                    if (response.isSuccessful) {
                        root = JSONObject(response.body().toString())
                        Logger2.info("AppConfigReader", "JSONUTIL: json = $root")
                    }
                }
            }
        } catch (e: java.io.FileNotFoundException) {
            Logger2.info("AppConfigReader", "FileNotFoundException : ${ResourceUtil.resolveImagePath(path)}")
        } catch (e: java.net.SocketTimeoutException) {
            Logger2.info("AppConfigReader", "Can't Connect : ${ResourceUtil.resolveImagePath(path)}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return root
    }

    /** InputStream을 String으로 변환 (단독 개행/탭 청크는 제외) */
    fun readStreamAsString(inputStream: java.io.InputStream): String {
        // Collects the decoded text chunk by chunk. The stream is not closed here; readConfigJson
        // closes it after parsing.
        val sb = StringBuffer()
        try {
            val buf = ByteArray(4096)
            var cnt: Int
            // read() returns -1 at end of stream, which ends the loop. An empty stream yields "",
            // which JSONObject then rejects, so readConfigJson returns null.
            while ((inputStream.read(buf).also { cnt = it }) != -1) {
                val base = String(buf, 0, cnt, kotlin.text.Charsets.UTF_8)
                // A chunk is skipped only when the whole read was a single newline, tab or
                // carriage return. For example, a read returning just "\n" is dropped, but "{\n"
                // is kept whole.
                if (base == "\n" || base == "\t" || base == "\r") {
                    continue
                }
                sb.append(String(buf, 0, cnt, kotlin.text.Charsets.UTF_8))
            }
        } catch (e: java.io.IOException) {
            // An IOException partway through is only printed. The text gathered before the failure
            // is still returned.
            e.printStackTrace()
        }
        val string = sb.toString()
        return string
    }
}
