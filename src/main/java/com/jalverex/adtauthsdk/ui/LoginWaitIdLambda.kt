/*
 * Logs in with the activity's stored ID and password, using the given token (null becomes empty)
 * and "Y" flags.
 */
package com.jalverex.adtauthsdk.ui

import com.jalverex.adtauthsdk.api.AASApiHelper

internal class LoginWaitIdLambda(
    private val activity: ADTSignInActivity,
    private val impl: ADTSignInActivity.AASLoginResultImpl
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        AASApiHelper.loginWithID(activity.flowToken, token ?: "", activity.userId, activity.userPw, null, "Y", "Y", impl)
    }
}
