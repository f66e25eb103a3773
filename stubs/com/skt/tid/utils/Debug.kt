// Stand-in for the T-ID sign-in SDK's Debug logger (android.util.Log, on while enabled).
package com.skt.tid.utils

import android.util.Log

object Debug {
    private const val TAG = "TidAuthLib"
    @JvmStatic
    var enabled = false

    @JvmStatic
    fun d(msg: Any?) { if (enabled) Log.d(TAG, msg.toString()) }

    @JvmStatic
    fun d(tag: String, msg: String?) { if (enabled) Log.d(tag, msg.toString()) }

    @JvmStatic
    fun e(msg: String?) { if (enabled) Log.e(TAG, msg.toString()) }

    @JvmStatic
    fun e(tag: String, msg: String?) { if (enabled) Log.e(tag, msg.toString()) }

    @JvmStatic
    fun exception(e: Throwable) { if (enabled) Log.e(TAG, e.message, e) }
}
