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

    /**
     * True for a page on the sign-in servers the SDK was given (or on one of the pages given in
     * also): only these pages may use the screens' MobileSDK interface.
     */
    fun isOwnPage(url: String?, vararg also: String?): Boolean {
        if (url == null || !this::URL_SIGN_IN.isInitialized) return false
        val page = android.net.Uri.parse(url)
        return (listOf(URL_SIGN_IN, URL_SIGN_UP, HOST_AUTH_API, HOST_SERVICE_API, URL_FIND_ID, AASApiHelper.loginUrl) + also).any {
            val own = android.net.Uri.parse(it ?: "")
            own.host != null && own.scheme == page.scheme && own.host == page.host && own.port == page.port
        }
    }
}
