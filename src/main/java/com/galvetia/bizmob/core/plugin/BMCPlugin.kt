package com.galvetia.bizmob.core.plugin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.activity.BMCActivity
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import org.json.JSONObject

/**
 * Abstract base class for running plugins to be handled by a [BMCActivity] or a [BMCBaseFragment].
 *
 *
 * All valid plugins must declare this class as their inheriting class.
 * The [handle] method must be overridden.
 *
 */
abstract class BMCPlugin : AsyncTask<JSONObject, Void, Void?>() {
    protected var listener: PluginEventListener? = null

    /**
     * Returns the [BMCBaseFragment] to which this plugin is attached,
     * or the [BMCActivity] if no fragment is attached.
     *
     * @return the [BMCBaseFragment] or [BMCActivity]
     */
    val host: Any?
        get() = fragment ?: bmcActivity

    /**
     * Returns the [Activity] hosting this plugin.
     *
     * @return the activity of the attached fragment, or the attached [BMCActivity]
     */
    val activity: Activity?
        get() {
            // A fragment wins over the activity. currentActivity is overwritten on every read, and
            // it is null when the fragment is not attached to an activity.
            currentActivity = if (fragment != null) fragment!!.activity else bmcActivity
            return currentActivity
        }
    protected val handler = Handler(Looper.getMainLooper())

    // Callback ID of the plugin
    var callback: String? = null

    var fragment: BMCBaseFragment? = null
    private var bmcActivity: BMCActivity? = null
    private var currentActivity: Activity? = null
    // Last values handed on to the fragment as pending action and pending request code
    private var lastPendingAction: String? = null
    private var lastPendingRequestCode: Int? = null

    /**
     * Returns the fragment to which this plugin is attached, if any.
     *
     * @return the attached [Fragment] or null
     */
    val attachedFragment: Fragment?
        get() = fragment

    /**
     * Executes the requested plugin action which has been overridden
     * by the actual plugin's handler.
     *
     * @param param parameters passed from the client
     */
    protected abstract fun handle(param: JSONObject?)

    /**
     * Executes the requested plugin action.
     *
     * @param params list of parameters passed from the client
     */
    override fun doInBackground(vararg params: JSONObject?): Void? {
        try {
            if (params[0]!!.has("param")) {
                val param = params[0]!!.getJSONObject("param")
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // handle() runs on the AsyncTask worker thread, so view or dialog work has to be posted
        // through handler. A bad or missing "callback" is only logged; callback then keeps its
        // previous value, and handle() still runs.
        handle(params[0])
        return null
    }

    open fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        // Empty plugin callback
        // Inheriting classes may override this method when needed
    }

    /**
     * Forwards a permission request result to the attached fragment or activity.
     */
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only one host receives the result, and the fragment takes precedence. With neither
        // attached, the result is dropped.
        if (fragment != null) {
            fragment!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            bmcActivity?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Returns the [BMCManager] to which this plugin is attached.
     *
     * @return the [BMCManager] of this plugin
     */
    val manager: BMCManager
        get() = BMCManager

    /**
     * Returns the primary progress [Dialog] of the hosting activity.
     *
     * @return the "primary" [Dialog], or null if there is none
     */
    protected val primaryDialog: Dialog?
        get() = if (fragment != null) {
            (fragment!!.activity as BMCFragmentActivity?)?.getFullProgressDialog()
        } else {
            // The hosts expose different dialog fields. The fragment's activity must be a
            // BMCFragmentActivity or the cast throws; a detached fragment yields null.
            bmcActivity?.progressDialog
        }

    /**
     * Returns the secondary progress [Dialog] of the hosting activity.
     *
     * @return the "secondary" [Dialog], or null if there is none
     */
    protected open val secondaryDialog: Dialog?
        get() = if (fragment != null) {
            (fragment!!.activity as BMCFragmentActivity?)?.getSimpleProgressDialog()
        } else {
            bmcActivity?.loadingDialog
        }

    val webView: WebView?
        get() = if (fragment != null) fragment!!.webView else bmcActivity?.webView

    /**
     * Hands a pending action to the attached fragment and remembers it.
     */
    protected fun setPendingAction(value: String?) {
        // The value is remembered even when no fragment is attached, so it only reaches a fragment
        // if set after attachFragment.
        if (fragment != null) {
            fragment!!.pendingAction = value
        }
        this.lastPendingAction = value
    }

    /**
     * Hands a pending request code to the attached fragment and remembers it.
     */
    protected fun setPendingRequestCode(value: Int?) {
        if (fragment != null) {
            fragment!!.pendingRequestCode = value
        }
        this.lastPendingRequestCode = value
    }

    /**
     * Attaches the default activity to this plugin (the [BMCActivity]).
     *
     * @param activity the current active [BMCActivity]
     * @param listener the [PluginEventListener]
     */
    fun attachActivity(activity: BMCActivity?, listener: PluginEventListener?) {
        this.bmcActivity = activity
        this.listener = listener
    }

    /**
     * Attaches a fragment to this plugin.
     *
     * @param fragment the current active [BMCBaseFragment]
     * @param listener the [PluginEventListener]
     */
    fun attachFragment(fragment: BMCBaseFragment?, listener: PluginEventListener?) {
        // bmcActivity is not cleared here; since every lookup checks the fragment first, the
        // fragment overrides the activity. The listener is replaced by whichever attach call ran
        // last.
        this.fragment = fragment
        this.listener = listener
    }

    /**
     * Adds the result fields to the callback data and returns it
     * to the client.
     *
     * @param result true if the plugin was successful
     * @param data   plugin callback data
     * @param errMsg error message
     */

    open fun sendCallback(
        result: Boolean,
        data: JSONObject,
        errMsg: String
    ) {
        // The caller's data object is modified in place; existing "result" and "error_msg" keys
        // are overwritten.
        data.apply {
            put("result", result)
            put("error_msg", if (TextUtils.isEmpty(errMsg)) "" else errMsg)
        }

        // A listener must have been attached first, or this throws. callback is null when the
        // request carried no "callback".
        listener!!.onPluginEvent("callback", this.callback, data);
    }

    /**
     * Requests an [Activity] with the specified [Intent].
     *
     * @param intent      [Intent] that (optionally) specifies the action to perform
     * @param requestCode code to identify the request
     */
    protected fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // The fragment takes precedence; with no host attached, the request is silently ignored.
        if (fragment != null) {
            fragment!!.startPluginActivity(this, intent, requestCode)
        } else {
            bmcActivity?.startPluginActivity(this, intent, requestCode)
        }
    }
}
