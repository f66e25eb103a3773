/*
 * Shows, updates and dismisses progress dialogs on request from a web page. handle reads id and
 * param, fills type, title, message, callback and percent with defaults, then posts the matching
 * show, update or dismiss helper to handler, so the dialog work runs later on that handler's
 * thread. The type picks the dialog: progress uses secondaryDialog, progress_bar uses
 * primaryDialog, and anything else shows secondaryDialog with the pleaseWait string resource.
 * handle answers the callback at once, before the posted dialog change has run.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.ProgressDialog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import org.json.JSONException
import org.json.JSONObject

class ProgressPlugin : BMCPlugin() {
    private val idKey = "id"

    private fun postUpdateProgress(per: Int) {
        handler.post { setProgressOnUi(this@ProgressPlugin, per) }
    }

    /**
     * Sets the bar value only while primaryDialog is showing, so an update that arrives before
     * SHOW_PROGRESS or after dismissal is dropped.
     */
    private fun setProgressOnUi(plugin: ProgressPlugin, per: Int) {
        val progress = plugin.primaryDialog
        if (progress != null) {
            if (progress.isShowing) {
                (progress as ProgressDialog).progress = per
            }
        }
    }

    /**
     * Progress Dialog Dismiss
     */
    private fun postDismissProgress(type: String) {
        handler.post { dismissProgressOnUi(type, this@ProgressPlugin) }
    }

    /**
     * HandlerProgresslDialog Dismiss UI처리
     * @param type
     */
    private fun dismissProgressOnUi(type: String, plugin: ProgressPlugin) {
        if (type == "progress") {
            val progress = plugin.secondaryDialog
            if (progress != null) {
                progress.dismiss()
            }
        } else if (type == "progress_bar") {
            val progress = plugin.primaryDialog
            if (progress != null) {
                (progress as ProgressDialog).progress = 0
                progress.dismiss()
            }
        } else {
            Logger2.debug("ProgressPlugin", "else in")
            val progress = plugin.secondaryDialog

            if (progress != null) {
                Logger2.debug("ProgressPlugin", "dismiss in")
                progress.dismiss()
            }
        }
    }

    /**
     * Progress Dialog Show
     */
    private fun postShowProgress(type: String, title: String, msg: String) {
        handler.post { showProgressOnUi(type, this@ProgressPlugin, title, msg) }
    }

    /**
     * Progress Dialog Show UI처리
     * @param title
     * @param message
     */
    private fun showProgressOnUi(type: String, plugin: ProgressPlugin, title: String, message: String) {
        if (type == "progress") {
            val progress = plugin.secondaryDialog
            if (progress != null) {
                progress.setTitle(title)
                (progress as ProgressDialog).setMessage(message)
                progress.show()
            }
        } else if (type == "progress_bar") {
            val progress = plugin.primaryDialog

            if (progress != null) {
                progress.setTitle(title)
                (progress as ProgressDialog).setMessage(message)
                progress.progress = 0
                progress.show()
            }
        } else {
            val progress = plugin.secondaryDialog

            if (progress != null) {
                // The default dialog clears the title and uses the pleaseWait resource as its
                // message. A PROGRESS_CONTROLLER show therefore ignores the title and message it
                // passes.
                progress.setTitle("")
                (progress as ProgressDialog).setMessage(activity!!.getString(ResourceIds.getStringId(activity!!, "pleaseWait")))
                progress.show()
            }
        }
    }

    public override fun handle(json: JSONObject?) {
        var param: JSONObject? = null
        try {
            val action = json!!.getString(idKey)
            param = json.getJSONObject("param")
            try {
                val type = if (param.has("type")) param.getString("type") else ""
                val title = if (param.has("title")) param.getString("title") else ""
                val message = if (param.has("message")) param.getString("message") else ""
                // callback is replaced only when the request names one. Otherwise the reply goes
                // to the value left by an earlier request.
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }
                // A non-integer percent throws here, so no action is posted, but the reply below
                // is still sent.
                val percent = if (param.has("percent")) param.getInt("percent") else 0

                when (action) {
                    "SHOW_PROGRESS" -> postShowProgress(type, title, message)
                    "UPDATE_PROGRESS" -> postUpdateProgress(percent)
                    "DISMISS_PROGRESS" -> postDismissProgress(type)
                    // HttpPlugin's own progress: {type: show|close} drives the default wait dialog.
                    "PROGRESS_CONTROLLER" -> if (type == "show") postShowProgress("", title, message) else postDismissProgress("")
                    else -> {
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            // Reached when id or param is missing or is not an object. The reply then carries an
            // empty data object.
            e.printStackTrace()
            param = JSONObject()
        }

        // The reply is always result true with the request's param echoed back, even for an
        // unknown id or a failed action.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("result", true)
            jsonObject.put("data", param)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (listener != null) {
            listener!!.onPluginEvent("callback", callback ?: "", jsonObject)
        }
    }
}
