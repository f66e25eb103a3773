/*
 * Wraps android.util.Log under one tag, writing debug and error lines only in debug builds and
 * only after a caller sets enabled to true.
 */
package com.jalverex.adtauthsdk.util

import android.util.Log
import com.jalverex.adtauthsdk.BuildConfig

class AASLogger {
    companion object {
        const val TAG = "AASLogger"
        /**
         * Starts false, so nothing is logged until a caller turns it on at runtime.
         */
        var enabled = false

        private fun buildMessage(message: String): String {
            val temp = Thread.currentThread().stackTrace[4]
            val fileName = temp.fileName.replace(".java", "")
            return "[" + fileName + "::" + temp.methodName + "] " + message
        }

        fun d(message: String) {
            if (enabled && BuildConfig.DEBUG){
                Log.d(TAG, message)
            }
        }

        fun e(message: String) {
            if (enabled && BuildConfig.DEBUG){
                Log.e(TAG, message)
            }
        }
    }

}
