/*
 * Handles a failed Block Store write by logging the exception and sending an error log with step
 * code "01" and the JSON that was being stored.
 */
package com.skt.tid.utils.blockstore

import android.content.Context
import com.google.android.gms.tasks.OnFailureListener
import com.skt.tid.utils.Debug

class BlockStoreFailureListener(private val context: Context, private val jsonData: String): OnFailureListener {
        override fun onFailure(exception: Exception) {
        Debug.exception(exception)
        BlockStoreHelper.INSTANCE.logError(context,exception, this.jsonData,"01")
    }
}
