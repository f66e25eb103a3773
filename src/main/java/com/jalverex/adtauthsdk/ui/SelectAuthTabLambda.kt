/*
 * Switches the login screen to the AUTH tab. The left tab is marked selected in black and the
 * right tab is greyed, and the auth form is shown while the simple form is hidden.
 */
package com.jalverex.adtauthsdk.ui

import android.view.View
import androidx.core.content.ContextCompat
import com.jalverex.adtauthsdk.R

internal class SelectAuthTabLambda(private val activity: ADTSignInActivity) : () -> Unit {
    override fun invoke() {
        // This guard makes a repeat tap on the active tab a no-op.
        if (activity.currentTab != "AUTH") {
            activity.currentTab = "AUTH"
            activity.tvTabAuth.setBackgroundResource(R.drawable.aas_login_tab_left_selected)
            activity.tvTabAuth.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.aas_black))
            activity.tvTabSimple.setBackgroundResource(R.drawable.aas_login_tab_right_unselected)
            activity.tvTabSimple.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.aas_grey_text))
            activity.clLoginAuth.visibility = View.VISIBLE
            activity.clLoginSimple.visibility = View.GONE
        }
    }
}
