/*
 * Dialog listener that confirms the pending JavaScript confirm, so the page sees true.
 */
package com.jalverex.adtauthsdk.ui

import android.content.DialogInterface
import android.webkit.JsResult

internal class JsConfirmConfirmListener(private val result: JsResult) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        result.confirm()
    }
}
