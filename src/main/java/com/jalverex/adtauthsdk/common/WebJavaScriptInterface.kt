/*
 * Gives WebView page scripts methods to call via @JavascriptInterface: one logs a finish result,
 * the other parses a JSON payload.
 */
package com.jalverex.adtauthsdk.common

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface

import com.jalverex.adtauthsdk.util.AASLogger

import org.json.JSONObject

class WebJavaScriptInterface(activity: Activity) {

    private var mContext: Context
    private var mActivity: Activity

    init {
        mActivity = activity
        mContext = activity.applicationContext
    }

    @JavascriptInterface
    fun finish(isSuccess: Boolean, type: String) {
        AASLogger.d("webview finish with $isSuccess $type")
    }

    @JavascriptInterface
    fun getData(json: String) {
        // Malformed JSON, or a missing isSucceeded or message key, throws JSONException and ends
        // the call.
        val obj = JSONObject(json)
        val isSucceeded = obj.getBoolean("isSucceeded")
        val message = obj.getString("message")
    }


}
