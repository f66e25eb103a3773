package com.jalverex.adtauthsdk.ui

import android.content.DialogInterface
import android.view.KeyEvent
import android.webkit.WebView

internal class ChromeCreateWindowKeyListener(private val newWebView: WebView) :
    DialogInterface.OnKeyListener {
    /**
     * Back steps through the popup WebView's history first. The dialog is dismissed only when no
     * history remains. The listener gets the key's down and up: only the up acts.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event?.action != KeyEvent.ACTION_UP) return true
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
