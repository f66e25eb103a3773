/*
 * Holds an id and password pair as two read-only strings.
 */
package com.jalverex.adtauthsdk.util

class AASLoginInfo (
    val id : String,
    val pw : String
)
