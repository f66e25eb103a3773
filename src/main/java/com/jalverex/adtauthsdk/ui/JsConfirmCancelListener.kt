/*
 * Dialog listener that cancels the pending JavaScript confirm, so the page sees false.
 */
package com.jalverex.adtauthsdk.ui

import android.content.DialogInterface
import android.webkit.JsResult

internal class JsConfirmCancelListener(private val result: JsResult) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        result.cancel()
    }
}
