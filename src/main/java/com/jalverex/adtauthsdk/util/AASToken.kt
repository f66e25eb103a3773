/*
 * Pairs an access token with a refresh token as immutable strings.
 */
package com.jalverex.adtauthsdk.util

data class AASToken (
    val accessToken : String,
    val refreshToken : String
)
