/*
 * Logs in with the stored user ID and the given password, turning a null token into an empty one.
 * The auto-login flag is "Y" only when the activity's autoLogin is set.
 */
package com.jalverex.adtauthsdk.ui

import com.jalverex.adtauthsdk.api.AASApiHelper

internal class LoginWithPasswordLambda(
    private val activity: ADTSignInActivity,
    private val pw: String?
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        AASApiHelper.loginWithID(
            activity.flowToken,
            token ?: "",
            activity.userId,
            pw,
            null,
            if (activity.autoLogin) "Y" else null,
            null,
            activity.AASLoginResultImpl()
        )
    }
}
