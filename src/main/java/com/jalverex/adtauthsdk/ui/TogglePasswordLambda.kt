/*
 * Flips the show-password button's selected state. The password field becomes plain text when the
 * button is selected and masked when it is not.
 */
package com.jalverex.adtauthsdk.ui

import android.text.InputType

internal class TogglePasswordLambda(private val activity: ADTSignInActivity) : () -> Unit {
    override fun invoke() {
        activity.btShowPw.isSelected = !activity.btShowPw.isSelected
        if (activity.btShowPw.isSelected) {
            activity.etPw.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            activity.etPw.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }
}
