/*
 * Tells a caller that logout finished, with no result data.
 */
package com.jalverex.adtauthsdk.util

interface AASLogoutCallback {
    fun onSuccess()
}
