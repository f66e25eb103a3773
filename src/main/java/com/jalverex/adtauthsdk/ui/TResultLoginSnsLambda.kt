/*
 * Logs in through SNS using the given token (null becomes empty), the activity's SNS type, ID and
 * ci, and tokenInfo's access token. snsType must be non-null, or the !! throws.
 */
package com.jalverex.adtauthsdk.ui

import com.jalverex.adtauthsdk.api.AASApiHelper
import com.skt.tid.network.response.TokenInfo

internal class TResultLoginSnsLambda(
    private val activity: ADTSignInActivity,
    private val tokenInfo: TokenInfo
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        AASApiHelper.loginWithSNS(
            activity.flowToken,
            token ?: "",
            activity.snsType!!,
            activity.snsId,
            tokenInfo.accessToken,
            activity.ci,
            activity.AASLoginResultImpl()
        )
    }
}
