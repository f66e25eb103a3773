/*
 * Runs when the result WebView's flow ends. It picks a completion call on AASApiHelper from the
 * type string and the activity's result code, or else clears the saved auto-login. It then hides
 * the result overlay and resets the result WebView, so no earlier page, history or cache is left
 * behind.
 */
package com.jalverex.adtauthsdk.ui

import android.view.View
import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.api.AASApiHelper

internal class InitWebViewFinishRunnable(private val type: String, private val activity: ADTSignInActivity) :
    Runnable {
    override fun run() {
        // SNS and STID complete only when resultCode matches; otherwise they fall through to
        // clearing auto-login.
        if (type == "SNS" && activity.resultCode != null && activity.resultCode == 608) {
            AASApiHelper.loginSNSComplete(
                activity.flowToken,
                null,
                activity.snsType ?: 1,
                activity.snsId ?: "",
                activity.AASLoginResultImpl()
            )
        } else if (type == "STID" && activity.resultCode != null && activity.resultCode == 600) {
            AASApiHelper.loginComplete(activity.flowToken, null, activity.AASLoginResultImpl())
        } else if ("COMPLETE" == type) {
            AASApiHelper.loginComplete(activity.flowToken, null, activity.AASLoginResultImpl())
        } else if ("LATER" == type) {
            AASApiHelper.loginComplete(activity.flowToken, "Y", activity.AASLoginResultImpl())
        } else {
            ADTAuthSdk.getInstance().saveAutoLogin(false, "")
        }

        activity.flResult.visibility = View.GONE
        activity.wvResult.clearHistory()
        activity.wvResult.clearCache(true)
        activity.wvResult.loadUrl("about:blank")
    }
}
