/*
 * Watches for user inactivity and, once the configured timeout passes, opens the login activity
 * with a "session_timeout" extra. attachWindowCallback wraps an activity's window callback so that
 * touch, key and generic motion events call trackActivity, which records the activity and
 * refreshes the last-active time. The first tracked call starts a daemon Timer that checks the
 * idle time every second. When the limit is passed and the activity has window focus, the timer
 * cancels itself and posts the launch to the UI thread. Without focus, the timer marks the session
 * backgrounded, which stops input from refreshing the idle clock. All timing state lives in the
 * companion object and is shared by the single instance.
 */
package com.galvetia.bizmob.core.util.session

import android.app.Activity
import android.content.Intent
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import java.util.Timer
import java.util.TimerTask

/**
 * 세션 관리 클래스
 */
class SessionManager private constructor() {

    private var activity: Activity? = null

    private fun trackActivity(activity: Activity) {
        // Returns early only when the same activity is reported again while lastActiveTime still
        // lies ahead of the current clock.
        if (activity == this.activity && System.currentTimeMillis() < lastActiveTime) {
            return
        }

        this.activity = activity

        // A timeout of zero or less disables tracking: the clock is not refreshed and no timer
        // starts.
        if (timeoutSeconds <= NO_SECOND) return

        // While backgrounded, input does not reset the clock, so time spent without focus still
        // counts toward the timeout.
        if (!backgrounded) lastActiveTime = System.currentTimeMillis()

        // Only one timer exists at a time; after a timeout cancels and clears it, the next tracked
        // event creates a new one.
        if (sessionTimer == null) {
            sessionTimer = Timer("Session Check Timer", true)
            sessionTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (this@SessionManager.activity == null) return

                    val time = System.currentTimeMillis() - lastActiveTime
                    // This fires once idle time exceeds (timeoutSeconds + 1) * 1000 ms.
                    if (time > timeoutSeconds.toLong() * S_MILL_SECOND_TIME + checkIntervalSeconds * S_MILL_SECOND_TIME) {
                        // Launches only when the activity has focus; otherwise the timer keeps
                        // ticking each second until focus returns or the flag is reset.
                        if (this@SessionManager.activity!!.hasWindowFocus()) {
                            // Cancelled before the launch is posted so that later ticks cannot
                            // start a second login screen.
                            sessionTimer!!.cancel()
                            sessionTimer = null

                            this@SessionManager.activity!!.runOnUiThread {
                                // Checked again on the UI thread because timeoutSeconds is public
                                // and may have been set to zero after the tick.
                                if (timeoutSeconds <= NO_SECOND) {
                                    Logger2.debug(SESSION_OBSERVER, "Session Time 0 Return")
                                    return@runOnUiThread
                                }

                                val topActivity = this@SessionManager.activity

                                val timeoutIntent = Intent(topActivity, timeoutActivityClass)
                                timeoutIntent.putExtra("session_timeout", true)
                                // With both flags, an existing login activity in the task is
                                // brought to the top: activities above it finish and it receives
                                // the intent, so no duplicate is created.
                                timeoutIntent.flags =
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                topActivity!!.startActivity(timeoutIntent)

                                // Clearing the activity makes later timer work a no-op and lets
                                // the next event start tracking afresh.
                                this@SessionManager.activity = null
                                backgrounded = false
                            }
                        } else {
                            backgrounded = true
                        }
                    }
                }
            }, checkIntervalSeconds.toLong() * S_MILL_SECOND_TIME, checkIntervalSeconds.toLong() * S_MILL_SECOND_TIME)
        }
    }

    companion object {
        private val instance = SessionManager()
        private var sessionTimer: Timer? = null
        private var lastActiveTime: Long = 0
        private const val checkIntervalSeconds = 1

        private var enabled: Boolean = true
        private var backgrounded: Boolean = false

        private const val S_MILL_SECOND_TIME = 1000
        private const val NO_SECOND = 0

        private const val SESSION_OBSERVER = "SessionObserver"
        /**
         * The app's BMCInit.sessionTimeout (milliseconds) in seconds; two hours while it is unset.
         */
        var timeoutSeconds: Int = if (BMCInit.sessionTimeout > 0) (BMCInit.sessionTimeout / S_MILL_SECOND_TIME).toInt() else 7200
        /** The login activity, read when the timeout fires. */
        private val timeoutActivityClass: Class<*>?
            get() = BMCInit.loginActivityClass

        fun startTracking(activity: Activity) {
            updateActivity(instance, activity)
        }

        fun attachWindowCallback(activity: Activity) {
            // Precondition: the activity must be a BMCFragmentActivity, or this cast throws a
            // ClassCastException.
            val fragmentActivity = activity as BMCFragmentActivity
            updateActivity(instance, activity)
            instance.activity = activity

            val window = activity.window
            val callback = window.callback
            val wrapper = WindowCallbackWrapper(callback, activity, fragmentActivity)
            // From here on, every window event passes through the wrapper, which holds the
            // original callback so it can forward to it.
            window.callback = wrapper
        }

        fun setBackgrounded(background: Boolean) {
            backgrounded = background
        }

        private fun updateActivity(instance: SessionManager, activity: Activity) {
            instance.trackActivity(activity)
        }
    }

    /**
     * Forwards window events to the wrapped callback. Only generic motion, key and touch events
     * count as user activity; shortcut keys, trackball and accessibility events do not.
     */
    private class WindowCallbackWrapper(
        private val callback: Window.Callback,
        private val activity: Activity,
        private val fragmentActivity: BMCFragmentActivity
    ) : Window.Callback {

        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
            updateActivity(instance, this.activity)
            return callback.dispatchGenericMotionEvent(event)
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            updateActivity(instance, this.activity)
            return callback.dispatchKeyEvent(event)
        }

        override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
            return callback.dispatchKeyShortcutEvent(event)
        }

        override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
            return callback.dispatchPopulateAccessibilityEvent(event)
        }

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            startTracking(activity)
            // Touches go to the fragment activity's dispatcher, with the original callback passed
            // along, instead of going straight to callback.dispatchTouchEvent.
            return fragmentActivity.dispatchTouchToFragment(callback, event)
        }

        override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
            return callback.dispatchTrackballEvent(event)
        }

        /**
         * Action mode notifications are not passed to the original callback.
         */
        override fun onActionModeFinished(mode: ActionMode) {}

        override fun onActionModeStarted(mode: ActionMode) {}

        override fun onAttachedToWindow() {
            callback.onAttachedToWindow()
        }

        override fun onContentChanged() {
            callback.onContentChanged()
        }

        override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
            return callback.onCreatePanelMenu(featureId, menu)
        }

        override fun onCreatePanelView(featureId: Int): View? {
            return callback.onCreatePanelView(featureId)
        }

        override fun onDetachedFromWindow() {
            callback.onDetachedFromWindow()
        }

        override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
            return callback.onMenuItemSelected(featureId, item)
        }

        override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
            return callback.onMenuOpened(featureId, menu)
        }

        override fun onPanelClosed(featureId: Int, menu: Menu) {
            callback.onPanelClosed(featureId, menu)
        }

        override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
            return callback.onPreparePanel(featureId, view, menu)
        }

        override fun onSearchRequested(): Boolean {
            return callback.onSearchRequested()
        }

        override fun onSearchRequested(event: SearchEvent): Boolean {
            // Unlike the overload without arguments, this one returns false without forwarding.
            return false
        }

        override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
            callback.onWindowAttributesChanged(attrs)
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            callback.onWindowFocusChanged(hasFocus)
        }

        override fun onWindowStartingActionMode(callback: ActionMode.Callback): ActionMode? {
            // Both overloads return null without consulting the original callback.
            return null
        }

        override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
            return null
        }
    }
}
