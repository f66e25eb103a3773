/*
 * This checks the entered ID and password, shows the loading overlay, hashes the password and asks
 * for the device UUID to log in.
 */
package com.jalverex.adtauthsdk.ui

import android.view.View
import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.util.Strings

internal class SignInClickAction(
    private val activity: ADTSignInActivity,
    private val host: ADTSignInActivity,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            userId = etId.text.toString()
            userPw = etPw.text.toString()

            // A blank ID shows the error and stops before the password is checked; otherwise any
            // earlier error is cleared.
            if (userId!!.isBlank()) {
                tilError.visibility = View.VISIBLE
                tvError.text = "아이디를 입력해주세요"
                return@with
            } else {
                tilError.visibility = View.GONE
                tvError.text = ""
            }

            if (userPw!!.isBlank()) {
                tilError.visibility = View.VISIBLE
                tvError.text = "비밀번호를 입력해주세요"
                return@with
            } else {
                tilError.visibility = View.GONE
                tvError.text = ""
            }

            flLoading.visibility = View.VISIBLE

            // Only this hashed value, not the raw password text, is handed to
            // LoginWithPasswordLambda.
            val pwHash = Strings.toSha256(userPw!!)
            autoLogin = ctvAutoLogin.isChecked

            ADTAuthSdk.getInstance().getDeviceUUID(host, LoginWithPasswordLambda(activity, pwHash))
        }
    }
}
