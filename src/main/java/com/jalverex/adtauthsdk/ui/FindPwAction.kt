/*
 * Invoked as a no-argument function, this opens the SDK web view on the find-password page under
 * the tag "FINDPW".
 */
package com.jalverex.adtauthsdk.ui

import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.api.AASApiHelper
import com.jalverex.adtauthsdk.api.AASServiceInfo

internal class FindPwAction(
    private val host: ADTSignInActivity,
    private val activity: ADTSignInActivity,
) : () -> Unit {
    override fun invoke() {
        // flowToken is read at invoke time, so the URL carries the activity's current token along
        // with the client ID.
        ADTAuthSdk.getInstance().startWebViewActivity(
            host, "FINDPW",
            AASServiceInfo.URL_FIND_PW + "?flow_token=" + activity.flowToken + "&client_id=" + AASApiHelper.clientId
        )
    }
}
