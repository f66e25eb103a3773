package com.galvetia.bizmob.core.manager

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.AsyncTask
import android.webkit.JavascriptInterface
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginEventListener
import com.galvetia.bizmob.core.setting.AppSettings
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.view.activity.BMCActivity
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.webview.BmcWebView
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object BMCManager {
    private const val TAG = "BMCManager"
    /**
     * Size of the dispatch pool. The pool is created on the first runPlugin call and reused for
     * the object's lifetime.
     */
    private const val THREAD_POOL_SIZE = 9
    private var currentActivity: BMCActivity? = null
    /**
     * Cache from interface key to loaded plugin class. A null value records a failed load, and
     * since the key is still present, registerPlugin never retries it.
     */
    private var pluginClasses: HashMap<String, Class<*>?>? = null
    /**
     * Maps interface key to plugin class name. It is filled on first use by loadInterfaces and
     * then kept; requests whose id is absent here get an error reply.
     */
    private var interfaceMap: HashMap<String, String>? = null
    /**
     * Keys read from the interface XML, in document order. They are appended on each
     * loadInterfaces call and never cleared.
     */
    private var pluginKeys: JSONArray? = null
    /**
     * Cached by the first getSettingsPreferences call, so later calls return that instance
     * whatever context they pass.
     */
    private var settingsPrefs: SharedPreferences? = null
    private var executor: ExecutorService? = null
    /**
     * When non-null, this takes precedence over currentActivity for plugin attachment, reply
     * delivery and context lookup.
     */
    private var currentFragment: BMCBaseFragment? = null
    private var webView: BmcWebView? = null
    private var secondaryWebView: BmcWebView? = null

    init {
        // Created here so that putClass, getClassFor and the lookups can dereference the map with
        // !! from the first call.
        pluginClasses = HashMap()
    }

    private fun putClass(key: String, value: Class<*>?) {
        // Overwrites any class already stored under the key.
        pluginClasses!![key] = value
    }

    @JvmStatic
    fun getActivity(): BMCActivity? {
        return currentActivity
    }

    private fun registerClassByName(key: String, name: String?) {
        putClass(key, findClassByName(name))
    }

    private fun dismissWifiDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    @Throws(ClassNotFoundException::class)
    private fun loadClass(className: String?): Class<*>? {
        // A null name yields null instead of throwing. Class.forName also initializes the class it
        // finds.
        return className?.let { Class.forName(it) }
    }

    /**
     * The pooled task only instantiates and starts the plugin. The plugin's own work then runs on
     * AsyncTask's shared executor, so this pool bounds creation, not plugin execution.
     */
    private fun runPlugin(callID: String,
                          jsonObject: JSONObject,
                          listeners: PluginEventListener?) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE)
        }
        executor!!.execute(Runnable {
            invokePlugin(callID, listeners, jsonObject)
        })
    }

    /**
     * Creates the plugin through its no-arg constructor. If the key's cached class is null, the !!
     * throws, the generic catch prints it, and control falls through to the "plugin not found"
     * error reply. Example: an id mapped to an unloadable class name always ends in that reply.
     */
    private fun invokePlugin(callId: String,
                             listeners: PluginEventListener?,
                             jsonObject: JSONObject) {
        try {
            val instance = getClassFor(callId)!!.newInstance() as BMCPlugin
            // The fragment, when set, receives the plugin; otherwise the activity does, and it may
            // be null.
            if (currentFragment == null) {
                instance.attachActivity(currentActivity, listeners)
            } else {
                currentFragment?.let { instance.attachFragment(it, listeners) }
            }
            instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject)
            // Returning here skips the error reply, which is built only after an exception.
            return
        } catch (ex: InstantiationException) {
            ex.printStackTrace()
        } catch (ex: IllegalAccessException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        //service_info, param 처리
        val errorJsonRes = JSONObject()
        // service_info is read only when "param" is present. A request with service_info but no
        // param therefore replies with "{}" and a null param.
        var serviceInfo = "{}"
        var param: JSONObject? = null
        try {
            if (jsonObject.has("param")) {
                param = jsonObject.getJSONObject("param")
                if (jsonObject.has("service_info")) {
                    serviceInfo = jsonObject.getJSONObject("service_info").toString()
                }
            }
            errorJsonRes.put("service_info", serviceInfo)
            errorJsonRes.put("param", param)
            errorJsonRes.put("error_message", "plugin not found")
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        Logger2.debug(TAG, "[RESPONSE] start message -----------------")
        Logger2.debug(TAG, "[RESPONSE] callback : error")
        Logger2.debug(TAG, "[RESPONSE] jsonData : $errorJsonRes")
        Logger2.debug(TAG, "[RESPONSE] end message -------------------")
        // The reply uses the callback name "error", so the page's error handler receives it
        // through the usual fragment or activity route.
        sendResponse("error", serviceInfo, errorJsonRes)
    }

    private fun dismissDenyWifiDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun findClassByName(name: String?): Class<*>? {
        val itr = ArrayList(pluginClasses!!.values).iterator()
        while (itr.hasNext()) {
            val c = itr.next()
            if (c!!.javaClass.name == name) return c
        }
        return null
    }

    @JvmStatic
    fun getSettingsPreferences(context: Context): SharedPreferences? {
        if (settingsPrefs == null) {
            settingsPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        }
        return settingsPrefs
    }

    /**
     * Any of the caught exceptions is printed and the key is still registered, with a null class.
     */
    private fun loadAndRegisterClass(aKey: String, aClassName: String?) {
        var clz: Class<*>? = null
        try {
            clz = loadClass(aClassName)
        } catch (ex: ClassNotFoundException) {
            ex.printStackTrace()
        } catch (ex: InstantiationException) {
            ex.printStackTrace()
        } catch (ex: IllegalAccessException) {
            ex.printStackTrace()
        }
        putClass(aKey, clz)
    }

    /**
     * True even when the class stored for the key is null.
     */
    private fun hasRegisteredKey(key: String): Boolean {
        val keys = ArrayList(pluginClasses!!.keys)
        return keys.contains(key)
    }

    private fun hasClassNamed(name: String?): Boolean {
        var found = false
        val values: List<Class<*>?> = ArrayList(
                pluginClasses!!.values)
        for (i in values.indices) {
            if (values.javaClass.name == name) {
                found = true
                break
            }
        }
        return found
    }

    /**
     * Does nothing when the key is already cached, so the first registration for a key wins.
     * Otherwise it reuses a class already cached under another key or loads the class by name.
     */
    fun registerPlugin(aKey: String,
                       aClassName: String?) {
        if (!hasRegisteredKey(aKey)) {
            if (hasClassNamed(aClassName)) {
                registerClassByName(aKey, aClassName)
            } else {
                loadAndRegisterClass(aKey, aClassName)
            }
        }
    }

    /**
     * Remove a value from the settings.
     */
    fun clearSetting(aName: String?) {
        // Needs BMCInit.appContext to be set and AppSettings to return an instance; otherwise the
        // !! throws.
        val settings = AppSettings.getSettings(BMCInit.appContext!!)!!
        settings.removeValue(BMCInit.appContext!!, aName)
    }

    /**
     * Example: with serviceInfo "nativeButtonClick" and callback "POP_VIEW", nothing is delivered.
     * The call is reissued as a native POP_VIEW plugin call with an empty param and a no-op
     * listener. Other callbacks with that serviceInfo are delivered with an empty service-info
     * string, and every other reply is delivered with serviceInfo unchanged.
     */
    fun sendResponse(callback: String,
                     serviceInfo: String,
                     result: JSONObject) {
        Logger2.debug(TAG, "[RESPONSE] start message -----------------")
        Logger2.debug(TAG, "[RESPONSE] serviceInfo : $serviceInfo")
        Logger2.debug(TAG, "[RESPONSE] callback : $callback")
        Logger2.debug(TAG, "[RESPONSE] jsonData : $result")
        Logger2.debug(TAG, "[RESPONSE] end message -------------------")
        if ("nativeButtonClick" == serviceInfo) {
            try {
                if ("POP_VIEW" == callback) {
                    val obj = JSONObject()
                    obj.put("id", callback)
                    obj.put("param", JSONObject())
                    execNativeCall(callback, obj, NoOpCallback())
                } else if (currentFragment == null) {
                    currentActivity!!.handleCallback(callback, result.toString(), "")
                } else {
                    currentFragment!!.dispatchResponse(callback, result.toString(), "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (currentFragment == null) {
            currentActivity!!.handleCallback(callback, result.toString(), serviceInfo)
        } else {
            currentFragment!!.dispatchResponse(callback, result.toString(), serviceInfo)
        }
    }

    /**
     * On the fragment path serviceInfo is dropped: notifyWebView receives only the callback name
     * and result. The activity path matches sendResponse.
     */
    fun sendEvent(callback: String,
                  serviceInfo: String,
                  result: JSONObject) {
        Logger2.debug(TAG, "[RESPONSE] start message -----------------")
        Logger2.debug(TAG, "[RESPONSE] serviceInfo : $serviceInfo")
        Logger2.debug(TAG, "[RESPONSE] callback : $callback")
        Logger2.debug(TAG, "[RESPONSE] jsonData : $result")
        Logger2.debug(TAG, "[RESPONSE] end message -------------------")
        if (currentFragment == null) {
            currentActivity!!.handleCallback(callback, result.toString(), serviceInfo)
        } else {
            currentFragment!!.notifyWebView(callback, result.toString())
        }
    }

    /**
     * Set the current activity.
     */
    fun setActivity(activity: BMCActivity?) {
        currentActivity = activity
    }

    /**
     * Add a value to the settings.
     */
    fun putSetting(aName: String?,
                   aValue: String?) {
        val settings = AppSettings.getSettings(BMCInit.appContext!!)!!
        settings.putValue(BMCInit.appContext!!, aName, aValue)
    }

    fun setWebView(wv: BmcWebView?) {
        webView = wv
    }

    fun setCurrentFragment(fragment: BMCBaseFragment?) {
        // Setting null routes plugins and replies back to the current activity.
        currentFragment = fragment
    }

    fun setSecondaryWebView(wv: BmcWebView?) {
        secondaryWebView = wv
    }

    @JavascriptInterface
    fun execPluginWithJSB(request: String) {
        Logger2.debug(TAG, "execPluginWithJSB called, request = $request")
        try {
            val json = JSONObject(request)
            // The map loads on the first request and is reused afterwards.
            interfaceMap = interfaceMap ?: loadInterfaces("bizmob_interfaces", "xml")
            val callID = json.getString("id")
            var serviceName = ""
            var serviceInfo = "{}"
            if (json.has("service_info")) {
                serviceInfo = json.getJSONObject("service_info").toString()
            }
            if (json.has("service_name")) {
                serviceName = json.getString("service_name")
            }
            if (hasInterface(callID)) {
                // Must run before runPlugin, because invokePlugin reads the plugin class from the
                // cache filled here.
                registerPlugin(callID, interfaceMap!![callID])
                Logger2.debug(TAG, "[REQUEST] start message -----------------")
                Logger2.debug(TAG, "[REQUEST] serviceInfo : $serviceInfo")
                Logger2.debug(TAG, "[REQUEST] serviceName : $serviceName")
                Logger2.debug(TAG, "[REQUEST] callID : $callID")
                Logger2.debug(TAG, "[REQUEST] jsonData : $json")
                Logger2.debug(TAG, "[REQUEST] end message -------------------")
                val settings = settingsManager!!
                // Async mode skips the Wi-Fi check. Sync mode, when Wi-Fi is not allowed, checks
                // first and shows a dialog instead of running the plugin.
                if (settings.asyncEnabled) {
                    runPlugin(callID, json, ServiceInfoCallbackRouter(
                            serviceInfo))
                } else {
                    // The context is used only for the Wi-Fi check and the dialog. In fragment
                    // mode it is the fragment's activity, which may be null.
                    val context: Context? = if (currentFragment == null) {
                        currentActivity
                    } else {
                        currentFragment!!.activity
                    }
                    // A null context makes the !! throw NullPointerException, which the
                    // JSONException catch below does not handle.
                    if (!settings.allowWifi && WebUtils.instance.isWifiRequiredAction(context!!.applicationContext, callID)) {
                        // The dialog replaces the plugin run, so the page receives no reply for
                        // this request.
                        val dlg = AlertDialog.Builder(context)
                                .setMessage(context.getString(
                                        ResourceIds.getStringId(context, "txt_denyWifi")))
                                .setPositiveButton(
                                        android.R.string.ok
                                ) { dialog, which ->
                                    dismissDenyWifiDialog(dialog, which)
                                }
                                .create()
                        dlg.show()
                    } else {
                        runPlugin(callID, json, ServiceCallbackRouter(
                                serviceInfo))
                    }
                }
            } else {
                // An unknown id gets an error reply with a null param and a fixed message, routed
                // like any other reply.
                val errorJsonRes = JSONObject()
                errorJsonRes.put("service_info", serviceInfo)
                errorJsonRes.put("param", null)
                errorJsonRes.put("error_message", "bizmob_interface.xml > interface name not found")
                sendResponse("error", serviceInfo, errorJsonRes)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    fun execPluginFromUrl(decodedURL: String) {
        val prefix = "mcnc://"
        val callInfo = decodedURL.replace("mcnc:///", "")

        // Index url 파싱시 slash가 두개일 때
        val jsonStr: String = if (callInfo.startsWith(prefix)) {
            decodedURL.replace(prefix, "")
        } else {
            callInfo
        }

        val json = JSONObject(jsonStr)
        interfaceMap = interfaceMap ?: loadInterfaces("bizmob_interfaces", "xml")
        val callID = json.getString("id")
        val serviceInfo: String
        serviceInfo = if (json.has("service_info")) {
            json.getJSONObject("service_info").toString()
        } else {
            "{}"
        }
        val serviceName: String
        serviceName = if (json.has("service_name")) {
            json.getString("service_name")
        } else {
            ""
        }
        if (hasInterface(callID)) {
            registerPlugin(callID, interfaceMap!![callID])
            Logger2.debug(TAG, "[REQUEST] start message -----------------")
            Logger2.debug(TAG, "[REQUEST] serviceInfo : $serviceInfo")
            Logger2.debug(TAG, "[REQUEST] serviceName : $serviceName")
            Logger2.debug(TAG, "[REQUEST] callID : $callID")
            Logger2.debug(TAG, "[REQUEST] jsonData : $json")
            Logger2.debug(TAG, "[REQUEST] end message -------------------")
            val settings = settingsManager!!
            if (settings.asyncEnabled) {
                // URL requests use the ServiceInfoResultRouter and ServiceResultRouter listeners,
                // while bridge requests use the callback routers. All four route events the same
                // way.
                runPlugin(callID, json, ServiceInfoResultRouter(serviceInfo))
            } else {
                val context: Context? = if (currentFragment == null) {
                    currentActivity
                } else {
                    currentFragment!!.activity
                }
                // Same Wi-Fi gate as the bridge path. When it blocks, a dialog is shown and no
                // reply is sent.
                if (!settings.allowWifi && WebUtils.instance.isWifiRequiredAction(context!!.applicationContext, callID)) {
                    val dlg = AlertDialog.Builder(context)
                            .setMessage(context.getString(
                                    ResourceIds.getStringId(context, "txt_denyWifi")))
                            .setPositiveButton(
                                    android.R.string.ok
                            ) { dialog, which ->
                                dismissWifiDialog(dialog, which)
                            }
                            .create()
                    dlg.show()
                } else {
                    runPlugin(callID, json, ServiceResultRouter(serviceInfo))
                }
            }
        } else {
            val errorJsonRes = JSONObject()
            errorJsonRes.put("service_info", serviceInfo)
            errorJsonRes.put("param", null)
            errorJsonRes.put("error_message", "bizmob_interface.xml > interface name not found")
            sendResponse("error", serviceInfo, errorJsonRes)
        }
    }

    fun resetSettings() {
        val settings = AppSettings.getSettings(BMCInit.appContext!!)!!
        settings.resetValues(BMCInit.appContext!!)
    }

    /**
     * Lets native code run a plugin directly. An unknown id is ignored without an error reply.
     * There is no Wi-Fi or async check, and the listener, which may be null, is handed to the
     * plugin unchanged.
     */
    fun execNativeCall(callID: String,
                       json: JSONObject,
                       listeners: PluginEventListener?) {
        interfaceMap = interfaceMap ?: loadInterfaces("bizmob_interfaces", "xml")
        if (hasInterface(callID)) {
            registerPlugin(callID, interfaceMap!![callID])
            Logger2.debug(TAG, "[REQUEST] start message -----------------")
            Logger2.debug(TAG, "[REQUEST] serviceInfo : NativeCall")
            Logger2.debug(TAG, "[REQUEST] callID : $callID")
            Logger2.debug(TAG, "[REQUEST] jsonData : $json")
            Logger2.debug(TAG, "[REQUEST] end message -------------------")
            runPlugin(callID, json, listeners)
        }
    }

    /**
     * Fetched from AppSettings on each access, independent of the cached settingsPrefs field.
     */
    val preferences: SharedPreferences
        get() {
            val settings = AppSettings.getSettings(BMCInit.appContext!!)!!
            return settings.getPreferences(BMCInit.appContext!!)
        }

    fun getSettingValue(aName: String?): String? {
        val settings = AppSettings.getSettings(BMCInit.appContext!!)!!
        return settings.getValue(BMCInit.appContext!!, aName)
    }

    /**
     * Resolves the resource by name and type in the app's package, and needs the activity, or the
     * fragment's activity, to be set. Each "plugin" start tag adds its key and value attributes to
     * the map. A repeated key overwrites the earlier value in the map but is appended to
     * pluginKeys again.
     */
    fun loadInterfaces(fileName: String?,
                       resourceType: String?): HashMap<String, String> {
        if (pluginKeys == null) {
            pluginKeys = JSONArray()
        }
        val interfaces = HashMap<String, String>()
        val context: Context = if (currentFragment == null) {
            currentActivity!!.applicationContext
        } else {
            currentFragment!!.activity!!.applicationContext
        }
        // getIdentifier returns 0 when no such resource exists, and getXml then throws
        // Resources.NotFoundException.
        val resInt = context.resources.getIdentifier(fileName, resourceType,
                context.packageName)
        val parser = context.resources.getXml(resInt)
        // -1 matches no branch, so the first pass only advances the parser to its first event.
        var eventType = -1
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> if (parser.name == "plugin") {
                    val key = parser.getAttributeValue(null, "key")
                    interfaces[key] = parser.getAttributeValue(null, "value")
                    pluginKeys!!.put(key)
                }
                XmlPullParser.END_TAG -> if (parser.name == "feature") {
                }
            }
            try {
                // Parse errors are printed and the loop keeps calling next() until END_DOCUMENT.
                eventType = parser.next()
            } catch (ex: XmlPullParserException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return interfaces
    }

    /**
     * Returns null both for keys never registered and for keys whose class failed to load.
     */
    fun getClassFor(aKey: String?): Class<*>? {
        return pluginClasses!![aKey]
    }

    /**
     * Starts or stops the log server through the GET_WEB_LOG_SERVER plugin, with param type
     * "start" or "stop". Nothing happens unless that key is in the interface map.
     */
    @JavascriptInterface
    fun runWebServer(aIsUse: Boolean) {
        if (aIsUse) {
            try {
                val json = JSONObject()
                val param = JSONObject()
                json.put("id", "GET_WEB_LOG_SERVER")
                param.put("type", "start")
                json.put("param", param)
                execNativeCall("GET_WEB_LOG_SERVER", json, WebLogStartCallback())
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        } else {
            try {
                val json = JSONObject()
                val param = JSONObject()
                json.put("id", "GET_WEB_LOG_SERVER")
                param.put("type", "stop")
                json.put("param", param)
                execNativeCall("GET_WEB_LOG_SERVER", json, WebLogStopCallback())
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Null until loadInterfaces has run once.
     */
    fun getPluginKeys(): JSONArray? {
        return pluginKeys
    }

    val settingsManager: AppSettings?
        get() = AppSettings.getSettings(BMCInit.appContext!!)

    @Throws(Exception::class)
    fun initSettings() {
        val settings = AppSettings.getSettings(BMCInit.appContext!!)!!
        settings.initValues(BMCInit.appContext!!)
    }

    fun hasInterface(aKey: String?): Boolean {
        // Any entry point that checks an id therefore triggers the one-time interface load.
        interfaceMap = interfaceMap ?: loadInterfaces("bizmob_interfaces", "xml")
        return interfaceMap!!.containsKey(aKey)
    }

    /**
     * "callback" goes to sendResponse, and "event" goes to sendEvent. "error" writes this
     * request's service_info into the plugin's JSON before sending it through sendResponse under
     * the plugin's callback name. Other event types are ignored, and a null name or JSON for a
     * handled type makes the !! throw.
     */
    class ServiceCallbackRouter(private val serviceInfo: String) : PluginEventListener {
        override fun onPluginEvent(
                eventType: String?,
                callbackName: String?,
                json: JSONObject?
        ) {
            when (eventType) {
                "callback" -> sendResponse(callbackName!!, serviceInfo, json!!)
                "error" -> try {
                    json!!.put("service_info", serviceInfo)
                    sendResponse(callbackName!!, serviceInfo, json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                "event" -> sendEvent(callbackName!!, serviceInfo, json!!)
            }
        }

    }

    /**
     * Routes events exactly as ServiceCallbackRouter does. It is the listener for async bridge
     * requests.
     */
    class ServiceInfoCallbackRouter(private val serviceInfo: String) : PluginEventListener {
        override fun onPluginEvent(
                eventType: String?,
                callbackName: String?,
                json: JSONObject?
        ) {
            when (eventType) {
                "callback" -> sendResponse(callbackName!!, serviceInfo, json!!)
                "error" -> try {
                    json!!.put("service_info", serviceInfo)
                    sendResponse(callbackName!!, serviceInfo, json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                "event" -> sendEvent(callbackName!!, serviceInfo, json!!)
            }
        }

    }

    /**
     * Routes events exactly as ServiceCallbackRouter does. It is the listener for sync URL
     * requests that pass the Wi-Fi check.
     */
    class ServiceResultRouter(private val serviceInfo: String) : PluginEventListener {
        override fun onPluginEvent(
                eventType: String?,
                callbackName: String?,
                json: JSONObject?
        ) {
            when (eventType) {
                "callback" -> sendResponse(callbackName!!, serviceInfo, json!!)
                "error" -> try {
                    json!!.put("service_info", serviceInfo)
                    sendResponse(callbackName!!, serviceInfo, json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                "event" -> sendEvent(callbackName!!, serviceInfo, json!!)
            }
        }

    }

    /**
     * Routes events exactly as ServiceCallbackRouter does. It is the listener for async URL
     * requests.
     */
    class ServiceInfoResultRouter(private val serviceInfo: String) : PluginEventListener {
        override fun onPluginEvent(
                eventType: String?,
                callbackName: String?,
                json: JSONObject?
        ) {
            when (eventType) {
                "callback" -> sendResponse(callbackName!!, serviceInfo, json!!)
                "error" -> try {
                    json!!.put("service_info", serviceInfo)
                    sendResponse(callbackName!!, serviceInfo, json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                "event" -> sendEvent(callbackName!!, serviceInfo, json!!)
            }
        }

    }

    /**
     * Sets the running flag for any event type, error included. It then posts to the UI thread,
     * which needs a current activity or the !! throws.
     */
    class WebLogStartCallback : PluginEventListener {
        override fun onPluginEvent(
                eventType: String?,
                callbackName: String?,
                json: JSONObject?
        ) {
            AppSettings.webLogServerRunning = true
            getActivity()!!.runOnUiThread { checkIpAndPort(json) }
        }

        /**
         * Reads ip and port from the result's param; the values are not used.
         */
        private fun checkIpAndPort(json: JSONObject?) {
            try {
                json!!.getJSONObject("param").getString("ip")
                json.getJSONObject("param").getString("port")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears the running flag for any event type.
     */
    class WebLogStopCallback : PluginEventListener {
        override fun onPluginEvent(
                eventType: String?,
                callbackName: String?,
                json: JSONObject?
        ) {
            AppSettings.webLogServerRunning = false
        }
    }

    /**
     * Used when sendResponse reissues POP_VIEW, so that call's results are discarded.
     */
    class NoOpCallback : PluginEventListener {
        override fun onPluginEvent(
                eventType: String?,
                callbackName: String?,
                json: JSONObject?
        ) {
            // No-op listener.
        }

    }
}
