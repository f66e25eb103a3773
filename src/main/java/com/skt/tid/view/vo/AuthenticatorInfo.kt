package com.skt.tid.view.vo

import com.skt.tid.TextBuilder
import com.skt.tid.constants.LoginType
import com.skt.tid.network.response.Authenticators
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 각 Provider 에 대한 정보와 Login 여부를 가지고 있는 데이터
 *
 * @property returnUri 어플리케이션의 되돌아갈 주소<br>
 * @property version 어플리케이션의 버전<br>
 * @property icon 어플리케이션의 Icon<br>
 * @property applicationType 어플리케이션 타입<br>
 * @property uriType 타입 설명(Start or End SupportedUri Type)<br>
 * @property serviceName 어플리케이션의 서비스명(Provider명)<br>
 * @property uri     어플리케이션의 Uri<br>
 * @property appId    어플리케이션의 Signature
 * @property contentProvider 컨텐츠 프로바이더 정보
 */
class AuthenticatorInfo(authenticator: Authenticators?) {
    var returnUri: String? = null
    var version: String? = null
    var icon: String? = null
    var applicationType: String? = null
    var uriType: String? = null
    var serviceName: String? = null
    var uri: String? = null
    var appId: String? = null
    var contentProvider: String? = null

    override fun toString(): String {
        return "AuthenticatorInfo(returnUri=$returnUri, version=$version, icon=$icon, applicationType=$applicationType, uriType=$uriType, serviceName=$serviceName, uri=$uri, appId=$appId, contentProvider=$contentProvider, isAppInstalled=$isAppInstalled, providerLoginState=$providerLoginState)"
    }

    /**
     * Per-provider login snapshot. It starts logged out with loginTime 0 until a caller sets the
     * fields.
     */
    class LoginState() {
        @JvmField
        var isLoggedIn = false
        @JvmField
        var loginType: String = LoginType.LOGOUT.type
        @JvmField
        var loginTime: Long = 0

        override fun toString(): String {
            // loginTime is formatted as epoch milliseconds, and the raw value is appended in
            // brackets. A fresh state prints the epoch instant.
            val sdf: Format = SimpleDateFormat("yyyy.M.d hh:mm:ss", Locale.KOREA)
            return TextBuilder
                .start("Login State:").append(isLoggedIn)
                .append(", Login Time:").append(sdf.format(loginTime))
                .append('[').append(loginTime).append(']')
                .toString()
        }
    }

    var providerLoginState: LoginState
    /**
     * Defaults to false and nothing in this class sets it.
     */
    var isAppInstalled = false

    /**
     * A null authenticator leaves every descriptive field null. The login state is created either
     * way, so providerLoginState is set after construction.
     */
    init {
        if (authenticator != null) {
            returnUri = authenticator.returnUri
            version = authenticator.version
            icon = authenticator.icon
            applicationType = authenticator.applicationType
            uriType = authenticator.uriType
            serviceName = authenticator.serviceName
            uri = authenticator.uri
            appId = authenticator.appId
            contentProvider = authenticator.contentProvider
        }
        providerLoginState = LoginState()
    }
}
