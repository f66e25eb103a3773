/*
 * Wraps a single guest subject value that Gson serializes under the key "sub". Equality and the
 * hash code depend only on that value, and toString prints it as ConvertGuest(sub=...).
 */
package com.skt.tid.view.vo

import com.google.gson.annotations.SerializedName
import com.skt.tid.TextBuilder

class ConvertGuest(@SerializedName("sub") private val sub:String) {
    override fun toString(): String {
        return TextBuilder.start("ConvertGuest(sub=").append(sub)
            .append(')').toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConvertGuest) return false
        if (sub != other.sub) return false
        return true
    }

    override fun hashCode(): Int {
        return sub.hashCode()
    }
}
