// Stand-in for the T-ID sign-in SDK's custom tab types: the browser lookup (CustomTabHelper) and the
// holder of the pending login result, which TidCustomTabActivity and AppToAppBridgeActivity call.
package com.skt.tid.view.customtab

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import com.skt.tid.view.vo.WebProcessResult

object CustomTabHelper {
    /** Package of a browser that serves Custom Tabs, or null when there is none. */
    fun getPackageNameToUse(context: Context): String? = CustomTabsClient.getPackageName(context, null)
}

object LoginResultHolder {
    fun interface LoginResult {
        fun onResult(result: WebProcessResult)
    }

    @JvmStatic
    var loginResult: LoginResult? = null
}
