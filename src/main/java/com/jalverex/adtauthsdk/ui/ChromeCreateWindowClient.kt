/*
 * Popup WebView chrome client: when the page closes its window, the hosting dialog is dismissed.
 */
package com.jalverex.adtauthsdk.ui

import android.app.Dialog
import android.webkit.WebView

internal class ChromeCreateWindowClient(private val dialog: Dialog) :
    ADTSignInActivity.MyWebChromeClient() {
    override fun onCloseWindow(window: WebView) {
        dialog.dismiss()
    }
}
