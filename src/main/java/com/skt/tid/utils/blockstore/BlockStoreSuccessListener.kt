/*
 * Logs the number of bytes Block Store reports as saved.
 */
package com.skt.tid.utils.blockstore

import com.google.android.gms.tasks.OnSuccessListener
import com.skt.tid.utils.Debug

class BlockStoreSuccessListener(private val jsonData: String) : OnSuccessListener<Int> {
    override fun onSuccess(bytesStored: Int) {
        Debug.d("block store saved: $bytesStored bytes")
    }
}
