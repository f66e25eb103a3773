/*
 * Hosts a local HTML settings page in a WebView and lets it read and write the app's connection
 * and logging settings. onCreate inflates the layout, hides the header and bottom bars and builds
 * the WebView, which exposes this activity to page script as "BMCManager". When the page finishes
 * loading, the current settings are pushed into it through initData. The page answers through
 * execPluginWithJSB, either closing the activity or sending values that are written into the
 * settings manager and saved. After a save, a choice dialog returns the picked action to the
 * caller as a "type" extra and finishes.
 */
package com.galvetia.bizmob.core.view.networksetting

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NetworkSettingActivity : Activity() {

    /**
     * Assigned only in initWebView, so any use before hideHeaderAndBottom has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    @JavascriptInterface
    @Throws(JSONException::class)
    fun execPluginWithJSB(request: String) {
        Logger2.debug("NetworkSetting", "execPluginWithJSB : $request")
        val json = JSONObject(request)
        if (json.has("type")) {
            val type = json.getString("type")
            if (type == "closed") {
                finish()
            } else if (type == "save") {
                val content = json.getJSONObject("data")
                saveConfig(content)
            }
        }
    }

    @Throws(JSONException::class)
    private fun saveConfig(json: JSONObject) {
        // Requires settingsManager to be set, or !! throws. Each getString or getBoolean throws on
        // a missing key, so fields assigned before that key keep their new values in memory, but
        // save() is never reached.
        val settings = BMCManager.settingsManager!!
        settings.appKey = json.getString("app_key")
        settings.serverIp = json.getString("server_ip")
        settings.serverPort = json.getString("server_port")
        settings.serverContext = json.getString("server_context")
        settings.serverSsl = json.getBoolean("server_ssl")
        settings.updateIp = json.getString("update_ip")
        settings.updatePort = json.getString("update_port")
        settings.updateContext = json.getString("update_context")
        settings.updateSsl = json.getBoolean("update_ssl")
        settings.logLevel = json.getString("log_level")
        // The page sends the four web log levels as one string, one character each: "1234" becomes
        // "1", "2", "3" and "4". A string shorter than four characters throws
        // StringIndexOutOfBoundsException partway through.
        val webLogLv = json.getString("web_log_level")
        settings.webLogLevel1 = webLogLv[0].toString()
        settings.webLogLevel2 = webLogLv[1].toString()
        settings.webLogLevel3 = webLogLv[2].toString()
        settings.webLogLevel4 = webLogLv[3].toString()
        settings.contentsMode = json.getString("contents_mode")
        settings.contentsIp = json.getString("contents_ip")
        settings.contentsPort = json.getString("contents_port")
        settings.contentsContext = json.getString("contents_context")
        settings.contentsSsl = json.getBoolean("contents_ssl")
        settings.externalContentsContext = json.getString("external_contents_context")
        settings.absoluteUrl = json.getString("absolute_url")
        // These two keys are optional, so when they are absent the stored values stay unchanged.
        if (json.has("wlog_viewer")) {
            settings.wlogViewer = json.getBoolean("wlog_viewer")
        }
        if (json.has("wlog_viewer_port")) {
            settings.wlogViewerPort = json.getString("wlog_viewer_port")
        }
        BMCManager.settingsManager!!.copyFrom(settings)
        BMCManager.settingsManager!!.save()
        // Each entry pairs a label with a callback word. The word chosen becomes the "type" extra
        // of the activity result, so the caller decides what kill, restart or refresh mean.
        val choiceData = JSONArray()
        try {
            val item1 = JSONObject()
            item1.put("text", "Save and exit")
            item1.put("callback", "kill")
            choiceData.put(item1)
            val item2 = JSONObject()
            item2.put("text", "Save and restart")
            item2.put("callback", "restart")
            choiceData.put(item2)
            val item3 = JSONObject()
            item3.put("text", "Save and refresh")
            item3.put("callback", "refresh")
            choiceData.put(item3)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Called from the page's bridge thread: the dialog belongs on the UI thread.
        runOnUiThread { showChoiceDialog(this, "Save", choiceData) }
    }

    /**
     * Builds the snapshot sent to the page. Stored contents modes are normalised to names, so "2"
     * or "asset" goes out as "assets". Any value not listed passes through unchanged.
     */
    private fun buildConfigJson(): JSONObject {
        val settings = BMCManager.settingsManager!!
        val jsonParams = JSONObject()
        var contentsMode = settings.contentsMode
        // numeric codes map to the named contents modes
        when (contentsMode) {
            "assets", "asset", "2" -> contentsMode = "assets"
            "web", "3" -> contentsMode = "web"
            "local", "1" -> contentsMode = "local"
            "external", "4" -> contentsMode = "external"
            "absolute", "5" -> contentsMode = "absolute"
        }

        jsonParams.put("app_key", settings.appKey)
        jsonParams.put("contents_mode", contentsMode)

        // server
        jsonParams.put("server_ip", settings.serverIp)
        jsonParams.put("server_port", settings.serverPort)
        jsonParams.put("server_context", settings.serverContext)
        jsonParams.put("server_ssl", settings.serverSsl)

        // update
        jsonParams.put("update_ip", settings.updateIp)
        jsonParams.put("update_port", settings.updatePort)
        jsonParams.put("update_context", settings.updateContext)
        jsonParams.put("update_ssl", settings.updateSsl)

        // contents
        jsonParams.put("contents_ip", settings.contentsIp)
        jsonParams.put("contents_port", settings.contentsPort)
        jsonParams.put("contents_context", settings.contentsContext)
        jsonParams.put("contents_ssl", settings.contentsSsl)

        // debug
        jsonParams.put("log_level", settings.logLevel)
        // This joins the four single-character levels back into one string, the reverse of the
        // split in saveConfig: "1","2","3","4" gives "1234".
        jsonParams.put("web_log_level", "" + BMCManager.settingsManager!!.webLogLevel1 + BMCManager.settingsManager!!.webLogLevel2
                + BMCManager.settingsManager!!.webLogLevel3 + BMCManager.settingsManager!!.webLogLevel4)

        // These two values are sent for display only; saveConfig does not read them back.
        jsonParams.put("device_regist_mode", settings.deviceRegistMode)
        jsonParams.put("allow_wifi", settings.allowWifi)
        jsonParams.put("external_contents_context", settings.externalContentsContext)
        jsonParams.put("absolute_url", settings.absoluteUrl)
        jsonParams.put("wlog_viewer", settings.wlogViewer)
        jsonParams.put("wlog_viewer_port", settings.wlogViewerPort)
        return jsonParams
    }

    private fun sendConfigToPage() {
        val jsonParams = buildConfigJson()
        Logger2.debug("NetworkSettingActivity", "Current Network Config : $jsonParams")
        // initData must be defined by the loaded page. This runs from onPageFinished, so the
        // function exists by the time it is called.
        WebUtils.evaluateJavascript(webView, "javascript:initData($jsonParams);")
    }

    inner class SettingWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url!!.startsWith("file://")) {
                return super.shouldOverrideUrlLoading(view, url)
            } else {
                // Only the local settings page runs beside the settings bridge; other addresses
                // are not loaded.
                return true
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Every finished load, reloads included, pushes a fresh copy of the stored settings
            // into the page.
            sendConfigToPage()
        }
    }

    private fun hideHeaderAndBottom() {
        // Both ids must exist in the layout and refer to LinearLayouts, or the cast throws.
        val headerLinearLayout = findViewById<View>(ResourceIds.getIdId(applicationContext, "header_view")) as LinearLayout
        val bottomLinearLayout = findViewById<View>(ResourceIds.getIdId(applicationContext, "bottom_view")) as LinearLayout
        headerLinearLayout.visibility = View.GONE
        bottomLinearLayout.visibility = View.GONE

        // The WebView is created here, so callers depend on this method to initialise webView.
        initWebView()
    }

    private fun showChoiceDialog(activity: Activity, message: String, data: JSONArray) {
        try {
            val length = data.length()
            // Labels and callbacks are kept in parallel arrays, so the clicked position "which"
            // picks its callback. Tapping the second item returns "restart".
            val list = Array(length) { "" }
            val callbackArray = Array(length) { "" }
            for (i in 0 until length) {
                val item = data.getJSONObject(i)
                list[i] = item.getString("text")
                callbackArray[i] = item.getString("callback")
            }
            val adapter = TextListAdapter(activity, list)
            AlertDialog.Builder(activity)
                    .setTitle(message).setCancelable(true).setAdapter(adapter) { di, which ->
                        val callback = callbackArray[which]
                        Logger2.info("", callback)

                        di.dismiss()
                        val resultIntent = Intent()
                        resultIntent.putExtra("type", callback)
                        // Only a list pick sets RESULT_OK. Cancelling the dialog leaves the
                        // activity open with no result set.
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                    .show()
        } catch (e: Exception) {
            // Any parse or dialog error is only printed, and no dialog appears.
            e.printStackTrace()
        }

    }

    private fun initWebView() {
        // The WebView fills main_view, which must be a LinearLayout present in the layout set by
        // onCreate.
        val mainLinearLayout = findViewById<View>(ResourceIds.getIdId(this, "main_view")) as LinearLayout

        webView = WebView(this)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        mainLinearLayout.addView(webView, params)
        webView.id = 100
        webView.setInitialScale(100)
        webView.isVerticalScrollBarEnabled = true
        webView.requestFocusFromTouch()
        webView.isFocusable = true

        // 웹뷰 관련 설정
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows supported and a plain WebChromeClient, window-open requests from
        // the page do not create new windows.
        settings.setSupportMultipleWindows(true)
        settings.domStorageEnabled = true

        // jsb
        webView.addJavascriptInterface(this, "BMCManager")

        webView.webViewClient = SettingWebViewClient()
        webView.webChromeClient = WebChromeClient()
    }

    internal class TextListAdapter(private val activity: Activity,
                                   private val list: Array<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {

        /**
         * Reuses the stock one-line row and only restyles its text to 18sp black, so the list
         * reads on the dialog background.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val text1 = view.findViewById<View>(android.R.id.text1) as TextView
            text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            text1.setTextColor(Color.BLACK)
            return view
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving by the back key reports RESULT_CANCELED with an empty Intent, so the caller gets
        // no "type" extra.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent so later getIntent calls see it.
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature has to be requested before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.getLayoutId(this, "activity_main"))

        // Must run before loadUrl, because it creates webView.
        hideHeaderAndBottom()

        // 초기 페이지 로딩
        webView.loadUrl("file:///android_asset/common/settings/ENV/html/setting.html")
    }

}
