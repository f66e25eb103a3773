/*
 * Opens a QR and barcode capture screen from a JSON request and returns the scanned text as a JSON
 * result. handle stores param.callback in callback, picks an orientation from param.type and
 * starts CaptureActivity. onActivityResult then parses the result and sends success with the data,
 * or failure on cancel.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.Intent

import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.view.barcode.CaptureActivity

import org.json.JSONException
import org.json.JSONObject

class QrAndBarcodeReaderPlugin : BMCPlugin() {

    override fun handle(data: JSONObject?) {
        try {

            // Without param, or without param.callback, nothing is launched and no result is ever
            // sent.
            if (data!!.has("param")) {

                val jParam = data.getJSONObject("param")

                if (jParam.has("callback")) {
                    callback = jParam.getString("callback")

                    // Defaults to 1, so a missing or unknown type such as "diagonal" gives a
                    // locked vertical scan.
                    var nType = 1
                    if (jParam.has("type")) {
                        val type = jParam.getString("type")

                        // auto maps to 0, horizontal, land and landscape map to 2, and vertical
                        // and portrait map to 1.
                        when(type) {
                            "auto" -> nType = 0
                            "horizontal" -> nType = 2
                            "vertical" -> nType = 1
                            "land" -> nType = 2
                            "portrait" -> nType = 1
                            "landscape" -> nType = 2
                        }
                    }

                    // Only auto (0) leaves the orientation unlocked.
                    var isLocked = false
                    if(0 == nType) {
                        isLocked = false
                    } else {
                        isLocked = true
                    }

                    val intent = Intent(activity, CaptureActivity::class.java)
                    intent.putExtra("SCAN_ORIENTATION_LOCKED", isLocked)
                    intent.putExtra("orientation", nType.toString())
                    startActivityForResult(intent, IntentIntegrator.REQUEST_CODE)
                }

            }

        } catch (e: JSONException) {
            // JSON errors are only logged, so no result is sent.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // IntentIntegrator returns null for other request codes, and those are passed to super.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)

        val jobj = JSONObject()
        if (result != null) {
            // QR 코드 리더 취소시 처리
            if (resultCode == Activity.RESULT_CANCELED) {
                sendCallback(false, jobj, "QR code reader closed")
                return
            }

            if (requestCode == IntentIntegrator.REQUEST_CODE) {

                var data = ""
                // Missing contents become an empty string but are still reported as success.
                data = if (result.contents != null) result.contents else ""

                try {
                    jobj.put("data", data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                sendCallback(true, jobj, "")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

}
