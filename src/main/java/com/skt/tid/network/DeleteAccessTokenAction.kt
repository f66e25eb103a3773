/*
 * Deletes the stored token info through the given DatabaseManager when invoked.
 */
package com.skt.tid.network

import com.skt.tid.model.DatabaseManager

internal class DeleteAccessTokenAction(private val databaseManager: DatabaseManager) {

    suspend operator fun invoke() {
        databaseManager.deleteTokenInfo()
    }
}
