/*
 * Callback for readBlockStore that rewrites non-empty stored data after merging a BlockStoreData
 * built from three empty strings; empty input is ignored.
 */
package com.skt.tid.utils.blockstore

import android.content.Context
import com.skt.tid.model.BlockStoreData

class BlockStoreSaver(private val context: Context): (String) -> Unit {

    override fun invoke(existingData: String) {
        if(existingData.isNotEmpty())
        BlockStoreHelper.saveBlockStoreData(BlockStoreHelper.INSTANCE, context, existingData, BlockStoreData("","",""))
    }
}
