/*
 * Switches the login screen to the SIMPLE tab. The right tab is marked selected in black and the
 * left tab is greyed, and the simple form is shown while the auth form is hidden.
 */
package com.jalverex.adtauthsdk.ui

import android.view.View
import androidx.core.content.ContextCompat
import com.jalverex.adtauthsdk.R

internal class SelectSimpleTabLambda(private val activity: ADTSignInActivity) : () -> Unit {
    override fun invoke() {
        // This guard makes a repeat tap on the active tab a no-op.
        if (activity.currentTab != "SIMPLE") {
            activity.currentTab = "SIMPLE"
            activity.tvTabAuth.setBackgroundResource(R.drawable.aas_login_tab_left_unselected)
            activity.tvTabAuth.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.aas_grey_text))
            activity.tvTabSimple.setBackgroundResource(R.drawable.aas_login_tab_right_selected)
            activity.tvTabSimple.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.aas_black))
            activity.clLoginAuth.visibility = View.GONE
            activity.clLoginSimple.visibility = View.VISIBLE
        }
    }
}
