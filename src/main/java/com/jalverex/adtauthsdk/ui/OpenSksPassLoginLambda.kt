/*
 * Opens SKSPassLoginActivity with request code 1, so its result comes back to the activity's
 * onActivityResult.
 */
package com.jalverex.adtauthsdk.ui

import android.content.Intent

internal class OpenSksPassLoginLambda(
    private val activity: ADTSignInActivity,
    private val host: ADTSignInActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivityForResult(Intent(host, SKSPassLoginActivity::class.java), 1)
    }
}
