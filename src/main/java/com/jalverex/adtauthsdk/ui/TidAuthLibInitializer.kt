/*
 * Each call returns the shared TidAuthLib instance with logging switched on.
 */
package com.jalverex.adtauthsdk.ui

import com.skt.tid.TidAuthLib

internal object TidAuthLibInitializer : () -> TidAuthLib {
    override fun invoke(): TidAuthLib =
        TidAuthLib.getInstance().apply { enableLog = true }
}
