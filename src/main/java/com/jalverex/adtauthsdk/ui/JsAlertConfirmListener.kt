/*
 * Dialog listener that confirms the pending JavaScript alert when its button is clicked.
 */
package com.jalverex.adtauthsdk.ui

import android.content.DialogInterface
import android.webkit.JsResult

internal class JsAlertConfirmListener(private val result: JsResult) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        result.confirm()
    }
}
