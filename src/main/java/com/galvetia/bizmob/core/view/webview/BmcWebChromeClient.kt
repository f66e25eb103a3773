/*
 * Connects a BmcWebView's browser events to one activity. HTML fullscreen video is shown in a
 * black, touch-absorbing container on top of the window's decor view, and a spinner is supplied
 * while video loads. Page console output is sent to Logger2, and JavaScript alert, confirm and
 * geolocation requests are answered with native dialogs. onShowCustomView and onHideCustomView
 * share customView, customViewCallback and fullscreenContainer, so each show must be matched by a
 * hide. Dialog buttons, cancellation and the Back key settle each JsResult through small helpers
 * so the waiting page script can resume.
 */
package com.galvetia.bizmob.core.view.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.galvetia.bizmob.core.util.log.Logger2

/**
 * The activity supplies the window, the orientation and the dialog context for every callback in
 * this class.
 */
class BmcWebChromeClient(
    private val activity: Activity,
    private val webView: BmcWebView
) : WebChromeClient() {

    /**
     * A non-null value means fullscreen video is showing; both onShowCustomView and
     * onHideCustomView use it as their guard.
     */
    private var customView: View? = null
    /**
     * Kept so that onHideCustomView can tell WebView the custom view is gone.
     */
    private var customViewCallback: CustomViewCallback? = null
    private var originalOrientation: Int = 0
    /**
     * Exists only while fullscreen is showing: it is added to the decor view on show, then removed
     * and nulled on hide.
     */
    private var fullscreenContainer: FrameLayout? = null
    private val cacheSize = 100 * 1048576L  // 100 MB
    /**
     * One shared match-parent params object, used both for the video inside the container and for
     * the container inside the decor view.
     */
    private val fullscreenParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one custom view at a time: a second request is reported hidden at once so WebView
        // does not wait on it, and a null callback here throws.
        if (customView != null) {
            callback!!.onCustomViewHidden()
            return
        }

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        originalOrientation = activity.requestedOrientation

        // A null window or a decor view that is not a FrameLayout makes this cast throw.
        val decor = activity.window?.decorView as FrameLayout
        fullscreenContainer = FullscreenContainer(activity)
        fullscreenContainer!!.addView(view, fullscreenParams)

        // Adding the container to the decor view puts the video above all of the activity's
        // content, including the WebView.
        decor.addView(fullscreenContainer, fullscreenParams)

        customView = view
        setFullscreenFlag(true)
        customViewCallback = callback

        super.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        if (customView == null) {
            return
        }

        // Must run before customView is nulled, because clearing the flag also resets customView's
        // system UI visibility, and that reset is skipped once customView is null.
        setFullscreenFlag(false)
        val decor = activity.window.decorView as FrameLayout
        decor.removeView(fullscreenContainer)
        fullscreenContainer = null
        customView = null
        // The callback saved in onShowCustomView tells WebView that the fullscreen view has been
        // taken down.
        customViewCallback!!.onCustomViewHidden()
        // Returns the activity to portrait after fullscreen playback.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Black backing for fullscreen video that consumes every touch it receives.
     */
    private class FullscreenContainer(ctx: Context) : FrameLayout(ctx) {
        init {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black))
        }

        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true  // Prevent touches from reaching WebView
        }
    }

    /**
     * Window attributes are read, edited and assigned back, and only that assignment makes the
     * window apply the change. Setting ORs in the FLAG_FULLSCREEN bit, while clearing ANDs with
     * its inverse, so every other flag bit is left as it was.
     */
    private fun setFullscreenFlag(enable: Boolean) {
        val window: Window = activity.window
        val layoutParams: WindowManager.LayoutParams = window.attributes
        if (enable) {
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            layoutParams.flags = layoutParams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            customView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        window.attributes = layoutParams
    }

    /**
     * Built on the first request and then reused, so every later call returns the same view.
     */
    private var loadingView: View? = null
    override fun getVideoLoadingProgressView(): View? {
        if (loadingView == null) {
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            // The centering rule only takes effect if the parent that receives this view is a
            // RelativeLayout.
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            layout.layoutParams = layoutParams
            val progress = ProgressBar(activity)
            val progressParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            progressParam.gravity = Gravity.CENTER
            progress.layoutParams = progressParam
            layout.addView(progress)
            loadingView = layout
        }
        return loadingView
    }

    /**
     * Three independent sinks get the message: the in-memory buffer, the log file and the
     * listener. The buffer uses one-letter levels: ERROR becomes E, LOG becomes L, TIP becomes T
     * and WARNING becomes W. Any other level, such as DEBUG, keeps D.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Check if buffer logging is enabled
        if (Logger2.bufferingEnabled) {
            var logLevel = "D"
            when (consoleMessage.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> logLevel = "E"
                ConsoleMessage.MessageLevel.LOG -> logLevel = "L"
                ConsoleMessage.MessageLevel.TIP -> logLevel = "T"
                ConsoleMessage.MessageLevel.WARNING -> logLevel = "W"
                else -> {}
            }

            // Append the console message to the buffer with the current timestamp
            Logger2.buffer.append(
                "${Logger2.timestamp} $logLevel/chromium: ${consoleMessage.message()}, source: ${consoleMessage.sourceId()}, line: (${consoleMessage.lineNumber()})"
            )
        }

        // Check if file logging is enabled
        if (Logger2.fileLoggingEnabled) {
            // The message is written once for each entry in messageLevels that equals its level.
            // An absent level means nothing is written, and a level listed twice is written twice.
            // File and listener lines use the full level name, for example "ERROR/chromium".
            val logLevels = Logger2.messageLevels

            // Check if the current console message's log level is enabled for file logging
            for (level in logLevels) {
                if (consoleMessage.messageLevel() == level) {
                    // Write the console message to the log file
                    Logger2.writeToFileAsync(
                        "${Logger2.timestamp} ${consoleMessage.messageLevel()}/chromium: ${consoleMessage.message()}, source: ${consoleMessage.sourceId()}, line: (${consoleMessage.lineNumber()})"
                    )
                }
            }
        }

        // Send console message to listener with formatted message
        Logger2.listener?.write("${Logger2.timestamp} ${consoleMessage.messageLevel()}/chromium: ${consoleMessage.message()}, source: ${consoleMessage.sourceId()}, line: (${consoleMessage.lineNumber()})")

        // The base class's return value is passed through unchanged.
        return super.onConsoleMessage(consoleMessage)
    }

    /**
     * Each path out of the dialog (OK, Cancel, or dismissal) calls callback.invoke exactly once
     * for origin, and dismissal counts as a denial.
     */
    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // The user decides for each request; the answer is not kept.
        AlertDialog.Builder(activity)
            .setMessage("$origin wants to use your location.")
            .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
            .setOnCancelListener { callback.invoke(origin, false, false) }
            .show()
    }

    /**
     * Returning true tells WebView that this client handles the alert. No dialog is built once the
     * activity is finishing.
     */
    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        if (!activity.isFinishing) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(message)
            builder.setTitle("Alert")
            builder.setCancelable(true)
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                confirmAlert(
                    result,
                    dialog,
                    which
                )
            }
            // Touching outside the dialog or dismissing it cancels the JsResult.
            builder.setOnCancelListener { dialog -> cancelAlert(result, dialog) }
            // The key listener sees keys before the dialog's own handling does.
            builder.setOnKeyListener { dialog, keyCode, event ->
                handleAlertKey(
                    result,
                    dialog,
                    keyCode,
                    event
                )
            }
            builder.create()
            builder.show()
        }
        return true
    }

    /**
     * OK resolves the alert by confirming its JsResult.
     */
    private fun confirmAlert(
        result: JsResult,
        dialog: DialogInterface,
        which: Int
    ) {
        result.confirm()
    }

    private fun cancelAlert(
        result: JsResult,
        dialog: DialogInterface
    ) {
        result.cancel()
    }

    private fun handleAlertKey(
        result: JsResult,
        dialog: DialogInterface,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Back confirms the alert and returns false, so the dialog's own Back handling still runs.
        // Every other key returns true and is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result.confirm()
            return false
        }
        return true
    }

    /**
     * OK resolves the JavaScript confirm() as true. Cancel, dismissal and Back all resolve it as
     * false.
     */
    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        if (!activity.isFinishing) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(message)
            builder.setTitle("Confirm")
            builder.setCancelable(true)
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                confirmConfirm(
                    result,
                    dialog,
                    which
                )
            }
            builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
                cancelConfirm(
                    result,
                    dialog,
                    which
                )
            }
            builder.setOnCancelListener { dialog -> dismissConfirm(result, dialog) }
            builder.setOnKeyListener { dialog, keyCode, event ->
                handleConfirmKey(
                    result,
                    dialog,
                    keyCode,
                    event
                )
            }
            builder.create()
            builder.show()
        }
        return true
    }

    private fun confirmConfirm(
        result: JsResult,
        dialog: DialogInterface,
        which: Int
    ) {
        result.confirm()
    }

    private fun cancelConfirm(
        result: JsResult,
        dialog: DialogInterface,
        which: Int
    ) {
        result.cancel()
    }

    private fun dismissConfirm(
        result: JsResult,
        dialog: DialogInterface
    ) {
        result.cancel()
    }

    private fun handleConfirmKey(
        result: JsResult,
        dialog: DialogInterface,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Back cancels, making confirm() return false, and returns false so the dialog still
        // handles the key. Other keys are consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result.cancel()
            return false
        }
        return true
    }

    /**
     * Passes the prompt to the base class's onJsAlert, with the JsPromptResult standing as its
     * JsResult; defaultValue is not used.
     */
    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult
    ): Boolean {
        return super.onJsAlert(view, url, message, result)
    }


}
