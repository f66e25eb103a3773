// Stand-in for the T-ID sign-in SDK's SchemePathHolder: the hosts of the callback URIs
// (<Utils.getRedirectScheme>://<host>...) that reach AppToAppBridgeActivity.
package com.skt.tid

class SchemePathHolder private constructor() {
    val PATH_LOGIN = "login"
    val PATH_CALLBACK = "callback"
    val PATH_ANDROID = "android"
    val PATH_TIDAUTH = "tidauth"
    val PATH_APP_TO_APP_RETURN = "apptoapp"

    companion object {
        private val instance = SchemePathHolder()

        @JvmStatic
        fun getInstance(): SchemePathHolder = instance
    }
}
