// Stand-in for the T-ID sign-in SDK's AuthorizeConstants (OAuth/OIDC parameter values sent to the sign-in server).
package com.skt.tid.constants

object AuthorizeConstants {
    enum class ACR(val value: String) { LOGIN("login"), POC("poc") }
    enum class DISPLAY(val value: String) { NATIVEVIEW("nativeview"), WEBVIEW("webview") }
    enum class GRANT(val value: String) { CODE("authorization_code"), REFRESH_TOKEN("refresh_token") }
    enum class PROMPT(val value: String) { LOGIN("login"), SCOPE("scope") }
}
