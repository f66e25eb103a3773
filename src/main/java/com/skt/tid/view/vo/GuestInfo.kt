/*
 * Pairs a guest state with an optional, mutable subject value.
 */
package com.skt.tid.view.vo

import androidx.annotation.Keep

@Keep
data class GuestInfo(
    val state: GuestState,
    var sub: String?
)
