/*
 * Shows a native alert for the page and sends the tapped button back as a callback event. handle
 * posts showMessageBox through handler, which reads title, message and buttons. It then picks by
 * button count: a single-button alert, a two-button confirm, or a list dialog for any other count.
 * Each click handler points the manager at the fragment and web view captured when the dialog was
 * built. It then fires the listener with that button's callback name and an empty JSON object.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PopupMessageBoxPlugin : BMCPlugin() {

    /**
     * 컨펌 메세지 창
     *
     * @param positiveCallback
     * @param baseFragment
     * @param which
     */
    private fun onPositiveClick(positiveCallback: String, baseFragment: BMCBaseFragment?, dialog: DialogInterface, which: Int) {
        Logger2.debug("", "javascript:" + positiveCallback + "()")

        // An empty callback means the button only closes the dialog, and no event is sent.
        if (positiveCallback != "") {
            manager.setCurrentFragment(baseFragment)
            manager.setWebView(baseFragment!!.webView)
            this.listener!!.onPluginEvent("callback", positiveCallback, JSONObject())
        }
    }

    private fun onNegativeClick(negativeCallback: String, baseFragment: BMCBaseFragment?, dialog: DialogInterface, which: Int) {
        Logger2.info("", "javascript:" + negativeCallback + "()")

        if (negativeCallback != "") {
            manager.setCurrentFragment(baseFragment)
            manager.setWebView(baseFragment!!.webView)
            this.listener!!.onPluginEvent("callback", negativeCallback, JSONObject())
        }
    }

    private fun showListDialog(mContext: Activity?, subject: String, jArray: JSONArray?) {
        // The fragment is captured when the dialog is built, not when an item is clicked.
        val baseFragment = attachedFragment as BMCBaseFragment?
        val builder: AlertDialog.Builder
        val adapter: TextArrayAdapter

        try {
            val count = jArray!!.length()
            // item and callback are parallel arrays: row i shows item[i], and tapping it fires
            // callback[i].
            val item = arrayOfNulls<String>(count)
            val callback = arrayOfNulls<String>(count)

            // 모든 버튼값 셋팅
            for (i in 0 until count) {
                val jObj = jArray.getJSONObject(i)
                item[i] = jObj.getString("text")
                callback[i] = jObj.getString("callback")
            }

            adapter = TextArrayAdapter(item, mContext!!)

            // 리스트 다이얼로그
            builder = AlertDialog.Builder(mContext)

            // Unlike the one- and two-button alerts, this list can be dismissed without a choice,
            // and then no callback is sent.
            builder.setTitle(subject)
                    .setCancelable(true)
                    .setAdapter(adapter) { dialog, which -> onListItemClick(callback, baseFragment, dialog, which) }
            builder.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onListItemClick(callback: Array<String?>, baseFragment: BMCBaseFragment?, dialog: DialogInterface, which: Int) {

        // which is the tapped row index from setAdapter. Unlike the button handlers, this handler
        // has no empty-callback check.
        val itemCallback = callback[which]
        Logger2.info("", itemCallback!!)

        manager.setCurrentFragment(baseFragment)
        manager.setWebView(baseFragment!!.webView)
        this.listener!!.onPluginEvent("callback", itemCallback, JSONObject())
    }


    /**
     * Uses the stock single-line list row and restyles its text1 view to 18sp black text on every
     * getView call.
     */
    private class TextArrayAdapter(private val item: Array<String?>, mContext: Activity) : ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, item) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val textView = view.findViewById<View>(android.R.id.text1) as TextView
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            textView.setTextColor(Color.BLACK) // 글자색
            return view
        }
    }

    private fun showMessageBox(data: JSONObject?) {
        // title, message, buttons 정의
        var title = ""
        var message = ""
        var buttons: JSONArray? = JSONArray()
        try {
            val param = data!!.getJSONObject("param")
            if (param.has("title")) {
                title = param.getString("title")
            }
            if (param.has("message")) {
                message = param.getString("message")
            }
            // A missing buttons key leaves the initial empty array, so the count is 0 and the list
            // dialog branch runs with no rows. A missing title or message stays empty.
            buttons = param.getJSONArray("buttons") // 버튼 배열 얻음 - Array[text, callback]
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val baseFragment = attachedFragment as BMCBaseFragment?

        // 버튼은 1, 2, 다수 개 세가지 경우가 있음
        if (buttons!!.length() == 1) {
            try {
                val buttonText = buttons.getJSONObject(0).getString("text")
                val buttonCallback = buttons.getJSONObject(0).getString("callback")
                val dialog = AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(buttonText) { dialog, which -> onSingleButtonClick(buttonCallback, baseFragment, dialog, which) }
                        .create()

                dialog.show()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else if (buttons.length() == 2) { // confirm 의 경우 - positive 와 negative 버튼은 다른 종류로 처리함
            try {
                // The first button is the negative one and the second the positive one, e.g.
                // [Cancel, OK] puts OK on the positive side.
                val negativeBtnText = buttons.getJSONObject(0).getString("text")
                val positiveBtnText = buttons.getJSONObject(1).getString("text")
                val negativeBtnCallback = buttons.getJSONObject(0).getString("callback")
                val positiveBtnCallback = buttons.getJSONObject(1).getString("callback")
                val dialog = AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveBtnText) { dialog, which -> onPositiveClick(positiveBtnCallback, baseFragment, dialog, which) }
                        .setNegativeButton(negativeBtnText) { dialog, which -> onNegativeClick(negativeBtnCallback, baseFragment, dialog, which) }
                        .create()
                dialog.show()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else { // action sheet - 다수 개의 버튼을 가진 경우
            // Title and message are joined with no separator into the list dialog's title.
            showListDialog(activity, title + message, buttons)
        }
    }
    /**
     * Works like onPositiveClick for the single-button alert and follows the same empty-callback
     * rule.
     */
    private fun onSingleButtonClick(callback: String, baseFragment: BMCBaseFragment?, dialog: DialogInterface, which: Int) {
        Logger2.info("", "javascript:" + callback + "()")

        if (callback != "") {
            manager.setCurrentFragment(baseFragment)
            manager.setWebView(baseFragment!!.webView)
            this.listener!!.onPluginEvent("callback", callback, JSONObject())
        }
    }

    override fun handle(data: JSONObject?) {
        try {
            // The dialog is built inside the posted runnable, so this catch covers only the post
            // call itself.
            handler.post { showMessageBox(data) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
