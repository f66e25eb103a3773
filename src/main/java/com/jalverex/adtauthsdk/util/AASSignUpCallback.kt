/*
 * Receives a sign-up response as a nullable redirect URI string.
 */
package com.jalverex.adtauthsdk.util

interface AASSignUpCallback {
    fun onResponse(redirect_uri : String?)
}
