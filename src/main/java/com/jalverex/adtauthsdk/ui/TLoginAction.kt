/*
 * This picks automatic T login when the activity's checkForTToken returns true, otherwise a fresh
 * T login.
 */
package com.jalverex.adtauthsdk.ui

internal class TLoginAction(
    private val activity: ADTSignInActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            if (checkForTToken()) {
                autoLoginForT()
            } else {
                loginForT()
            }
        }
    }
}
