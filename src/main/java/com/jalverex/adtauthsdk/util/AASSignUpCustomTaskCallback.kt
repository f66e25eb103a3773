/*
 * Lets a caller run its own sign-up step, given an Android Context.
 */
package com.jalverex.adtauthsdk.util

import android.content.Context

interface AASSignUpCustomTaskCallback {
    fun onExcute(context: Context)
}
