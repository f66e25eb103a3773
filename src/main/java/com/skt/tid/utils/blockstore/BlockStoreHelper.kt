/*
 * Reads and writes one JSON string in Google Play services Block Store and reports failures
 * through a shared error logger. readBlockStore fetches the stored bytes and passes them to a
 * callback as UTF-8 text, or an empty string when retrieval fails. saveBlockStoreData merges a
 * device id and tokens into existing JSON, or uses the new data's own JSON when there is none,
 * then stores the result with success and failure listeners attached. logError adds device and
 * Play version details to the JSON it is given and sends it with a step code marking where the
 * failure happened.
 */
package com.skt.tid.utils.blockstore

import android.content.Context
import android.os.Build
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.skt.tid.model.BlockStoreData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.Debug
import com.skt.tid.utils.Utils
import java.nio.charset.Charset

/**
 * The constructor is private, so callers share the single INSTANCE held in the companion.
 */
class BlockStoreHelper private constructor() {

    fun readBlockStore(context: Context, callback: (String) -> Unit) {
        try {
            // If getClient or retrieveBytes throws synchronously, the catch below logs it and the
            // callback is never called.
            Blockstore.getClient(context).retrieveBytes().addOnSuccessListener { bs -> deliverDecodedData(callback, bs) }
                .addOnFailureListener { onReadFailure(context, callback, it) }
        } catch (e: Exception) {
            Debug.exception(e)
            logError(context, e, null, "")
        }
    }
    private fun onReadFailure(context: Context, callback: (String) -> Unit, exception: Exception) {
        this.logError(context, exception, null,"01")

        // On failure the callback gets an empty string, so callbacks must treat empty text as
        // nothing stored.
        callback("")
    }

    // Sends a block store error log with OS, Play Store and Play services versions attached.
    fun logError(context: Context, error: Throwable, jsonData: String?, stepLog: String){
        val eCode = ErrorResponse.Code.ERROR_BLOCK_STORE

        val versionRelease = Build.VERSION.RELEASE
        val versionSDK = Build.VERSION.SDK_INT
        val manufacturer = Build.MANUFACTURER
        val buildNumber = Build.DISPLAY

        // A missing package or failed lookup leaves the version empty instead of stopping the log.
        val storeVersion = try { context.packageManager.getPackageInfo("com.android.vending", 0).versionName } catch (e:java.lang.Exception){ "" }
        val serviceVersion = try { context.packageManager.getPackageInfo("com.google.android.gms", 0).versionName } catch (e: java.lang.Exception){ "" }

        var tokenData = ""
        try {
            // A parse exception falls to the catch, which uses the raw text instead; the finally
            // block sends the log on every path.
            val jsonElement: JsonElement = JsonParser.parseString(jsonData)
            Debug.d("${jsonElement.isJsonObject}, ${jsonElement.isJsonPrimitive}")
            if (jsonElement.isJsonObject){
                val jsonObject = jsonElement.asJsonObject
                val loginObject = jsonObject["" +
                        ""]
                // When the top level is an object but this member is absent, tokenData stays empty
                // and the log is sent with no data.
                if (loginObject != null) {
                    if(loginObject.isJsonObject){
                        // tokens are kept out of the error log
                        loginObject.asJsonObject?.remove("accessToken")
                        loginObject.asJsonObject?.remove("refreshToken")
                        // These edits change the parsed tree in place, so serializing jsonElement
                        // below includes the removals and the added fields.
                        loginObject?.asJsonObject?.addProperty("versionRelease", versionRelease)
                        loginObject?.asJsonObject?.addProperty("versionSDK", versionSDK.toString())
                        loginObject?.asJsonObject?.addProperty("manufacturer", manufacturer)
                        loginObject?.asJsonObject?.addProperty("buildNumber", buildNumber)
                        loginObject?.asJsonObject?.addProperty("storeVersion", storeVersion)
                        loginObject?.asJsonObject?.addProperty("serviceVersion", serviceVersion)
                        tokenData = jsonElement.toString()
                    }else{
                        // A member that is not an object leaves the input text unparsed, with the
                        // device fields appended as plain text.
                        tokenData = "$jsonData, versionRelease:$versionRelease, versionSDK:$versionSDK, manufacturer:$manufacturer, buildNumber:$buildNumber, storeVersion:$storeVersion, serviceVersion:$serviceVersion"
                    }
                }
            }else{
                tokenData = "$jsonData, versionRelease:$versionRelease, versionSDK:$versionSDK, manufacturer:$manufacturer, buildNumber:$buildNumber, storeVersion:$storeVersion, serviceVersion:$serviceVersion"
            }
        } catch (e: java.lang.Exception) {
            tokenData = "$jsonData, versionRelease:$versionRelease, versionSDK:$versionSDK, manufacturer:$manufacturer, buildNumber:$buildNumber, storeVersion:$storeVersion, serviceVersion:$serviceVersion"
        } finally {
            // If eCode is null, the safe call yields null and toString() sends the text "null".
            Utils.sendErrorLog(context, error, tokenData, null, eCode?.code.toString(), stepLog)
        }
    }

    companion object {
        @JvmField
        val INSTANCE = BlockStoreHelper()

        private fun deliverDecodedData(callback: (String) -> Unit, bs: ByteArray) {
            // Decodes as UTF-8, matching the encoding used when the bytes are written in
            // saveBlockStoreData.
            val jsonStr = String(bs, Charset.forName(Charsets.UTF_8.name()))

            callback(jsonStr)

        }



        @JvmStatic
        fun saveBlockStoreData(helper: BlockStoreHelper, context: Context, existingData: String, data: BlockStoreData) {
            var JsonData: String? = ""
            if (existingData.isBlank()) {
                // Blank existing data means nothing to merge, so the new data's JSON is stored as
                // it is.
                JsonData = data.jsonString
            } else {
                try {
                    val jsonElement: JsonElement = JsonParser.parseString(existingData)
                    // A top level that is not an object leaves JsonData empty, so nothing is
                    // stored.
                    if(jsonElement.isJsonObject){
                        val jsonObject = jsonElement.asJsonObject
                        val loginObject = jsonObject["" +
                                ""]

                        // addProperty replaces any value with the same name; without this object
                        // the JSON is still stored unchanged.
                        if(loginObject != null && loginObject.isJsonObject){
                            loginObject?.asJsonObject?.addProperty("deviceId", data.deviceId)
                            loginObject?.asJsonObject?.addProperty("accessToken", data.accessToken)
                            loginObject?.asJsonObject?.addProperty("refreshToken", data.refreshToken)
                        }
                        JsonData = jsonElement.toString()
                    }
                } catch (e: Exception) {
                    Debug.exception(e)
                    // JsonData is still empty after a parse failure, so the write below is
                    // skipped.
                    helper.logError(context, e, null, "01")
                }
            }
            // Null or empty JSON is never written.
            if(!JsonData.isNullOrEmpty()) {
                val storeData: StoreBytesData = StoreBytesData.Builder().setBytes(JsonData.toByteArray(Charset.forName(Charsets.UTF_8.name()))).build()

                try {
                    // Both listeners keep JsonData so that the stored text can be reported by the
                    // failure listener.
                    Blockstore.getClient(context).storeBytes(storeData).addOnSuccessListener(BlockStoreSuccessListener(JsonData))
                        .addOnFailureListener(BlockStoreFailureListener(context, JsonData))
                } catch (e: Exception) {
                    Debug.exception(e)

                    INSTANCE.logError(context,e, JsonData, "02")
                }
            }
        }
    }
}
