// Stand-in for the T-ID sign-in SDK's web view types of CustomWebView: the clients of its pop-up
// (sub) web view and the listener of the callback URLs it catches.
package com.skt.tid.view.custom

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

interface UrlLoadInterface {
    fun onTidLoginResult(type: String, url: String)
    fun onTidResourceResult(type: String, url: String)
    fun onUnknownUrl(type: String, url: String?)
}

/** Closing the pop-up page tells the main page through CustomWebView's close task. */
class SubWebChromeClient(private val parent: CustomWebView) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        parent.handleSubWebView(CustomWebView.CLOSE_WEB_VIEW, CustomWebView.CLOSE_TASK)
        window?.destroy()
    }
}

class SubWebViewClient : WebViewClient()
