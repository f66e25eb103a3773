/*
 * Carries a client id and an optional guest subject that Gson serializes as client_id and
 * guest_sub. Equality compares both fields.
 */
package com.skt.tid.view.vo

import com.google.gson.annotations.SerializedName
import com.skt.tid.TextBuilder

internal class GuestRequest(
    @SerializedName("client_id") private val clientId: String,
    @SerializedName("guest_sub") private val guestSub: String?
) {
    override fun toString(): String {
        return TextBuilder.start("Guest(clientId=").append(clientId).append(", guestSub=")
            .append(guestSub).append(')').toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuestRequest) return false

        if (clientId != other.clientId) return false
        if (guestSub != other.guestSub) return false

        return true
    }

    override fun hashCode(): Int {
        var result = clientId.hashCode()
        // Combines the two fields with multiplier 31; a null guestSub counts as 0, so equal
        // requests always get equal hashes.
        result = 31 * result + (guestSub?.hashCode() ?: 0)
        return result
    }
}
