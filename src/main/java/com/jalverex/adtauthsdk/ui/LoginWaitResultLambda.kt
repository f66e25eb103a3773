/*
 * Hands a token to LoginWaitSendRunnable on the UI thread, where that runnable touches views and
 * the result WebView.
 */
package com.jalverex.adtauthsdk.ui

import com.jalverex.adtauthsdk.api.model.LoginResponse

internal class LoginWaitResultLambda(
    private val activity: ADTSignInActivity,
    private val snsType: Int?,
    private val loginID: String?,
    private val response: LoginResponse
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        activity.runOnUiThread(LoginWaitSendRunnable(activity, snsType, loginID, response, token))
    }
}
