// Stand-in for the T-ID sign-in SDK's TidCustomTabActivity: opens the sign-in page (INTENT_LOAD_URL) in a
// Custom Tab, and hands the callback URI that comes back (through AppToAppBridgeActivity) to the
// pending login result.
package com.skt.tid.view.customtab

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.skt.tid.view.BaseActivity
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType.ProcessType

class TidCustomTabActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(INTENT_LOAD_URL)
        if (intent.data != null || url == null) {
            handleResult(intent)
            return
        }
        try {
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            deliver(WebProcessResult(ProcessType.APPVIEW_FAIL_CUSTOM_TAB))
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleResult(intent)
    }

    private fun handleResult(intent: Intent?) {
        val data = intent?.data
        deliver(
            if (data == null) WebProcessResult(ProcessType.APPVIEW_INVALID_LOGIN_URL)
            else WebProcessResult(ProcessType.APPVIEW_MAIN_LOGIN_RESULT, data.toString())
        )
    }

    private fun deliver(result: WebProcessResult) {
        LoginResultHolder.loginResult?.onResult(result)
        finish()
    }

    companion object {
        const val INTENT_LOAD_URL = "INTENT_LOAD_URL"
    }
}
