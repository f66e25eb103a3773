package com.jalverex.adtauthsdk.ui

import android.content.DialogInterface
import android.view.KeyEvent
import android.webkit.WebView

internal class ChromeCreateWindowKeyListener(private val newWebView: WebView) :
    DialogInterface.OnKeyListener {
    /**
     * Back steps through the popup WebView's history first. The dialog is dismissed only when no
     * history remains.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (newWebView.canGoBack()) {
                newWebView.goBack()
            } else {
                dialog.dismiss()
            }
            // Back is consumed in both branches, and other keys pass through.
            return true
        }
        return false
    }
}
