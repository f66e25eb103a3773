/*
 * Reports a login outcome: a LoginResponse while waiting, a ServiceTokenResponse on success, or an
 * AASError.
 */
package com.jalverex.adtauthsdk.util

import com.jalverex.adtauthsdk.api.model.LoginResponse
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse

interface AASLoginResult {
    fun onLoginWait(response: LoginResponse)
    fun onLoginSuccess(token: ServiceTokenResponse)
    fun onLoginFailed(error: AASError)
}
