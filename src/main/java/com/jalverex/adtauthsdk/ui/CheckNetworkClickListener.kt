/*
 * Dialog click listener with no action of its own.
 */
package com.jalverex.adtauthsdk.ui

import android.content.DialogInterface

internal object CheckNetworkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
