/*
 * Receives deep-link intents that come back to the app and routes them by URI host. A host that
 * matches the app-to-app return path passes the callback query value to the LoginResultHolder
 * listener. A login, callback, android or tidauth host is forwarded with its extras to
 * TidCustomTabActivity. onCreate and onNewIntent both go through handlerIntent, and the activity
 * finishes itself on every intent, so it never stays on screen.
 */
package com.skt.tid.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.skt.tid.R
import com.skt.tid.SchemePathHolder
import com.skt.tid.utils.Debug
import com.skt.tid.utils.Utils
import com.skt.tid.view.customtab.LoginResultHolder
import com.skt.tid.view.customtab.TidCustomTabActivity
import com.skt.tid.view.vo.WebProcessResult
import com.skt.tid.view.webview.WebViewResultType.ProcessType

/**
 * AppToAppBridgeActivity
 *
 * TID App to App 연동을 지원하기 위한 Bridge Activity
 *
 */
class AppToAppBridgeActivity : BaseActivity() {

    private fun handlerIntent(intent: Intent?) {
        // finish() only marks the activity to close after this call returns, so the routing below
        // still runs and may start another activity.
        finish()
        Debug.d("handlerIntent ::: $intent")
        Debug.d(intent?.data)
        if (intent != null) {
            intent.data?.let { uri: Uri ->
                val host = uri.host
                Debug.d(">>> App To App Result :$uri")
                if (host == SchemePathHolder.getInstance().PATH_APP_TO_APP_RETURN) {
                    // `callback` qurty param가 존재하고 empty 인경우에는 uri.query 에서 callback을 추출해야함.
                    var encodedBase64 = uri.getQueryParameter("callback")
                    // A callback that is present but blank falls back to the whole raw query
                    // string; a missing one stays null and is passed on as is.
                    encodedBase64 = if (encodedBase64 != null && encodedBase64.isBlank()) {
                        uri.query
                    } else {
                        encodedBase64 // null 이어도 상관없음.
                    }
                    // App2App => LoginCallback Case
                    LoginResultHolder.loginResult?.let {
                        it.onResult(
                            WebProcessResult(
                                ProcessType.WEBVIEW_MAIN_APP_TO_APP_LOGIN_RESULT,
                                Utils.decodeUTF8(encodedBase64)
                            )
                        )
                    }
                } else if (host == SchemePathHolder.getInstance().PATH_LOGIN ||
                    host == SchemePathHolder.getInstance().PATH_CALLBACK ||
                    host == SchemePathHolder.getInstance().PATH_ANDROID ||
                    host == SchemePathHolder.getInstance().PATH_TIDAUTH
                ) {
                    // 나머지 콜백은 Custom Tab 화면으로 전달
                    val customTabIntent = Intent(this, TidCustomTabActivity::class.java)
                    // this.intent is the same intent that was passed in, because onNewIntent sets
                    // it before calling here.
                    customTabIntent.data = this.intent.data
                    this.intent.extras?.let { customTabIntent.putExtras(it) }
                    // These flags reuse an existing TidCustomTabActivity in the task, delivering
                    // to it through onNewIntent and clearing the activities above it, instead of
                    // stacking a new one.
                    customTabIntent.flags =
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(customTabIntent)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorTransparent)
        handlerIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Debug.d("onNewIntent ::: $intent")
        // Without setIntent, handlerIntent would copy the data and extras of the launching intent
        // rather than this new one.
        setIntent(intent)
        handlerIntent(this.intent)
    }
}
