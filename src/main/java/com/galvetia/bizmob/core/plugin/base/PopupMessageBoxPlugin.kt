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
     * @param callbackPn
     * @param plus
     * @param which
     */
    private fun onPositiveClick(callbackPn: String, plus: BMCBaseFragment?, dialog: DialogInterface, which: Int) {
        Logger2.debug("", "javascript:" + callbackPn + "()")

        if (callbackPn != "") {
            manager.setCurrentFragment(plus)
            manager.setWebView(plus!!.webView)
            this.listener!!.onPluginEvent("callback", callbackPn, JSONObject())
        }
    }

    private fun onNegativeClick(callbackMn: String, plus: BMCBaseFragment?, dialog: DialogInterface, which: Int) {
        Logger2.info("", "javascript:" + callbackMn + "()")

        if (callbackMn != "") {
            manager.setCurrentFragment(plus)
            manager.setWebView(plus!!.webView)
            this.listener!!.onPluginEvent("callback", callbackMn, JSONObject())
        }
    }

    private fun showListDialog(mContext: Activity?, subject: String, jArray: JSONArray?) {
        val plus = attachedFragment as BMCBaseFragment?
        val builder: AlertDialog.Builder
        val adapter: TextArrayAdapter

        try {
            val count = jArray!!.length()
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

            builder.setTitle(subject)
                    .setCancelable(true)
                    .setAdapter(adapter) { dialog, which -> onListItemClick(callback, plus, dialog, which) }
            builder.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onListItemClick(callback: Array<String?>, plus: BMCBaseFragment?, dialog: DialogInterface, which: Int) {

        val callbackPn = callback[which]
        Logger2.info("", callbackPn!!)

        manager.setCurrentFragment(plus)
        manager.setWebView(plus!!.webView)
        this.listener!!.onPluginEvent("callback", callbackPn, JSONObject())
    }


    private class TextArrayAdapter(private val item: Array<String?>, mContext: Activity) : ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, item) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val textView = view.findViewById<View>(android.R.id.text1) as TextView
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            textView.setTextColor(Color.BLACK) // 글자색
            return view
        }
    }

    private fun showMessageBox(obj: JSONObject?) {
        // title, message, buttons 정의
        var title = ""
        var message = ""
        var buttons: JSONArray? = JSONArray()
        try {
            val param = obj!!.getJSONObject("param")
            if (param.has("title")) {
                title = param.getString("title")
            }
            if (param.has("message")) {
                message = param.getString("message")
            }
            buttons = param.getJSONArray("buttons") // 버튼 배열 얻음 - Array[text, callback]
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val plus = attachedFragment as BMCBaseFragment?

        // 버튼은 1, 2, 다수 개 세가지 경우가 있음
        if (buttons!!.length() == 1) {
            try {
                val buttonText = buttons.getJSONObject(0).getString("text")
                val buttonCallback = buttons.getJSONObject(0).getString("callback")
                val dialog = AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(buttonText) { dialog, which -> onSingleButtonClick(buttonCallback, plus, dialog, which) }
                        .create()

                dialog.show()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else if (buttons.length() == 2) { // confirm 의 경우 - positive 와 negative 버튼은 다른 종류로 처리함
            try {
                val negativeBtnText = buttons.getJSONObject(0).getString("text")
                val positiveBtnText = buttons.getJSONObject(1).getString("text")
                val negativeBtnCallback = buttons.getJSONObject(0).getString("callback")
                val positiveBtnCallback = buttons.getJSONObject(1).getString("callback")
                val dialog = AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveBtnText) { dialog, which -> onPositiveClick(positiveBtnCallback, plus, dialog, which) }
                        .setNegativeButton(negativeBtnText) { dialog, which -> onNegativeClick(negativeBtnCallback, plus, dialog, which) }
                        .create()
                dialog.show()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else { // action sheet - 다수 개의 버튼을 가진 경우
            showListDialog(activity, title + message, buttons)
        }
    }
    private fun onSingleButtonClick(callback: String, plus: BMCBaseFragment?, dialog: DialogInterface, which: Int) {
        Logger2.info("", "javascript:" + callback + "()")

        if (callback != "") {
            manager.setCurrentFragment(plus)
            manager.setWebView(plus!!.webView)
            this.listener!!.onPluginEvent("callback", callback, JSONObject())
        }
    }

    override fun handle(data: JSONObject?) {
        try {
            handler.post { showMessageBox(data) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
