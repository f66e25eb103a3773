/*
 * Builds a LoginWrapRequest from the client ID, flow token, SNS type, login ID, login response and
 * ci value. It then posts that request as JSON to URL_ADDITIONAL through the activity's result
 * WebView. It must run on the UI thread because it changes views and calls the WebView.
 */
package com.jalverex.adtauthsdk.ui

import android.view.View
import com.jalverex.adtauthsdk.api.AASApiHelper
import com.jalverex.adtauthsdk.api.AASServiceInfo
import com.jalverex.adtauthsdk.api.model.LoginResponse
import com.jalverex.adtauthsdk.api.model.LoginWrapRequest
import com.jalverex.adtauthsdk.util.AASLogger
import java.net.URLEncoder

internal class LoginWaitSendRunnable(
    private val activity: ADTSignInActivity,
    private val snsType: Int?,
    private val loginID: String?,
    private val response: LoginResponse,
    private val ci: String?
) : Runnable {
    override fun run() {
        val wrapRequest = LoginWrapRequest(
            AASApiHelper.clientId,
            activity.flowToken,
            snsType,
            loginID,
            response,
            ci
        )
        AASLogger.d("LoginWrapRequest: " + wrapRequest.toJsonString())
        // The JSON is URL-encoded so its quotes and ampersands stay within the single loginResult
        // form field value.
        val encodedJson = URLEncoder.encode(wrapRequest.toJsonString(), "UTF-8")
        // The overlay is shown before the post. flResult and wvResult must already be set, or
        // reading them throws.
        activity.flResult.visibility = View.VISIBLE
        activity.wvResult.postUrl(AASServiceInfo.URL_ADDITIONAL, ("loginResult=$encodedJson").toByteArray())
    }
}
