// Stand-in for the T-ID sign-in SDK's WebViewResultType: the JavaScript interface ("AndroidAppSSO") that
// the sign-in pages call, and the kinds of results it hands to its SsoCallback.
package com.skt.tid.view.webview

import android.webkit.JavascriptInterface

class WebViewResultType(private val callback: SsoCallback) {

    enum class ProcessType {
        WEBVIEW_MAIN_CLOSE,
        WEBVIEW_MAIN_LOGIN_RESULT,
        WEBVIEW_MAIN_APP_TO_APP_LOGIN_RESULT,
        APPVIEW_MAIN_LOGIN_RESULT,
        WEBVIEW_OPEN_BROWSER,
        WEBVIEW_RESOURCE_RESULT,
        WEBVIEW_REOPEN_INAPP_RESULT,
        APPVIEW_INVALID_LOGIN_URL,
        APPVIEW_FAIL_CUSTOM_TAB
    }

    interface SsoCallback {
        fun onResult(type: ProcessType, result: String?)
        fun onTaskResult(type: ProcessType, taskType: String, result: String?)
    }

    @JavascriptInterface
    fun loginResult(result: String?) = callback.onResult(ProcessType.WEBVIEW_MAIN_LOGIN_RESULT, result)

    @JavascriptInterface
    fun openTask(taskType: String, result: String?) =
        callback.onTaskResult(ProcessType.WEBVIEW_RESOURCE_RESULT, taskType, result)
}
