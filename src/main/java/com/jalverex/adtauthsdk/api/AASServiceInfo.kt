package com.jalverex.adtauthsdk.api

/**
 * Every property must be assigned before its first read, or lateinit throws
 * UninitializedPropertyAccessException.
 */
object AASServiceInfo {
    lateinit var HOST_AUTH_API : String

    lateinit var HOST_SERVICE_API : String

    lateinit var URL_SIGN_IN : String

    lateinit var URL_SIGN_UP : String

    lateinit var URL_ADDITIONAL : String

    lateinit var URL_NICE_CRYPTO : String

    lateinit var URL_NICE_REDIRECT : String

    lateinit var URL_USER_INFO : String

    lateinit var URL_TRANSFER_ID : String

    lateinit var URL_WITHDRAW : String

    lateinit var URL_FIND_ID : String

    lateinit var URL_FIND_PW : String
}
