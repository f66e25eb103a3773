/*
 * Shows or hides the soft keyboard for the plugin's WebView on request and then reports success.
 * handle reads the action and callback, posts the show or hide step to the UI thread, and sends
 * result true at once without waiting for the keyboard to change.
 */
package com.galvetia.bizmob.plugin.project

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONObject

/*
 * 하이브리드 Input창에 포커스가 있는 상태에서 키보드의 show / hide로 제어하기 위해 추가.
 */
class KeyboardShowHidePlugin : BMCPlugin() {

    private fun requestFocusAndShowKeyboard(imm: InputMethodManager) {
        webView!!.requestFocus()
        // The 30 ms delay lets the focus request take effect before showSoftInput, which acts on
        // the focused view.
        webView!!.postDelayed({ showKeyboard(imm) }, 30)
    }

    private fun showKeyboard(imm: InputMethodManager) {
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard(imm: InputMethodManager) {
        imm.hideSoftInputFromWindow(webView!!.windowToken, 0)
    }

    override fun handle(data: JSONObject?) {
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            val jsonParam = data!!.getJSONObject("param")
            if (jsonParam.has("callback")) {
                // Without a callback field, the inherited callback keeps whatever value it already
                // held.
                callback = jsonParam.getString("callback")
            }
            val action =
                if (jsonParam.has("action")) jsonParam.getString("action") else ""

            // Any action other than "show", including a missing one, hides the keyboard.
            if (action == "show") {
                activity!!.runOnUiThread { requestFocusAndShowKeyboard(inputMethodManager) }
            } else {
                activity!!.runOnUiThread { hideKeyboard(inputMethodManager) }
            }
            val resultJson = JSONObject()
            resultJson.put("result", true)
            listener!!.onPluginEvent("callback", callback, resultJson)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
