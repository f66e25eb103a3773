package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * Plugin for handling back button events.
 *
 *
 * For a "HARDWARE_BACKBUTTON" call, the "useBackEvent" flag of the call's
 * parameters is stored on the attached fragment; any other call clears it.
 *
 */
class AndroidBackButtonPlugin : BMCPlugin() {

    public override fun handle(param: JSONObject?) {
        try {
            // True only for "HARDWARE_BACKBUTTON" with useBackEvent true. A missing "id" or
            // "useBackEvent" throws JSONException, which leaves both flags untouched.
            val useBackEvent =
                (param!!.getString("id") == "HARDWARE_BACKBUTTON" && param.has("param") && param.getJSONObject(
                    "param"
                ).getBoolean("useBackEvent"))
            val baseFragment = attachedFragment as BMCBaseFragment?
            if (baseFragment != null) {
                // Which flag receives the value depends on useSecondaryWebView.
                when (baseFragment.useSecondaryWebView) {
                    true -> baseFragment.popupUseBackEvent = useBackEvent
                    else -> baseFragment.useBackEvent = useBackEvent
                }

            }
        } catch (e: JSONException) {

            e.printStackTrace()

        }

    }

}
