/*
 * Receives results from the popup WebView's AndroidAppSSO bridge. Task results go on to the owning
 * CustomWebView, and plain results are ignored.
 */
package com.skt.tid.view.custom

import com.skt.tid.view.webview.WebViewResultType

/**
 * SubWebView 의 JavaScript interface Callback
 */
class SubWebViewCallback(private val customWebView: CustomWebView) : WebViewResultType.SsoCallback {
    override fun onResult(type: WebViewResultType.ProcessType, result: String?) {

    }

    override fun onTaskResult(type: WebViewResultType.ProcessType, taskType: String, result: String?) {
        customWebView.handleSubWebView(taskType, result)
    }

}
