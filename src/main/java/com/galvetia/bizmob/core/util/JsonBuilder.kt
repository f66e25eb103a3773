/*
 * Builds request envelopes of the form {header, body} on org.json objects and turns settings maps
 * into JSON. Each put method takes an existing object or null, creates the object and its header
 * or body section on first use, and writes into it in place. It then returns that same object, so
 * callers chain calls by reassigning the result, as deviceRegistJson does. mapToJson and
 * preferencesToJson share a value decoding step that uses the settings manager's key prefix.
 */
package com.galvetia.bizmob.core.util

import android.content.SharedPreferences
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.setting.AppSettings
import org.json.JSONException
import org.json.JSONObject

object JsonBuilder {

    @JvmStatic
    @Throws(JSONException::class)
    fun putStringBody(json: JSONObject?, key: String, value: String?): JSONObject? {
        var newJson = json
        // A null input starts a new envelope, so the returned object is never null despite the
        // nullable return type.
        if (newJson == null) {
            newJson = JSONObject()
        }
        try {
            var jsonBody: JSONObject
            // An existing body is reused, so repeated calls add up keys. If body holds a
            // non-object value, getJSONObject throws, and the exception is printed and rethrown.
            if (newJson.has("body")) {
                jsonBody = newJson.getJSONObject("body")
            } else {
                jsonBody = JSONObject()
                newJson.put("body", jsonBody)
            }
            // Null is stored as "" so the key is always present in the body.
            jsonBody.put(key, value ?: "")
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }
        return newJson
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun putIntBody(json: JSONObject?, key: String, value: Int): JSONObject? {
        var newJson = json
        if (newJson == null) {
            newJson = JSONObject()
        }
        try {
            var jsonBody: JSONObject
            if (newJson.has("body")) {
                jsonBody = newJson.getJSONObject("body")
            } else {
                jsonBody = JSONObject()
                newJson.put("body", jsonBody)
            }
            jsonBody.put(key, value)
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }
        return newJson
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun putBooleanBody(json: JSONObject?, key: String, isOn: Boolean): JSONObject? {
        var newJson = json
        if (newJson == null) {
            newJson = JSONObject()
        }
        try {
            var jsonBody: JSONObject
            if (newJson.has("body")) {
                jsonBody = newJson.getJSONObject("body")
            } else {
                jsonBody = JSONObject()
                newJson.put("body", jsonBody)
            }
            jsonBody.put(key, isOn)
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }
        return newJson
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun putHeader(json: JSONObject?, trcode: String?, loginSessionID: String?): JSONObject? {
        var newJson = json
        if (newJson == null) {
            newJson = JSONObject()
        }
        try {
            var jsonHeader: JSONObject
            if (newJson.has("header")) {
                jsonHeader = newJson.getJSONObject("header")
            } else {
                jsonHeader = JSONObject()
                newJson.put("header", jsonHeader)
            }
            // Every call rewrites all the header fields, resetting result to true and the error
            // and info texts to empty. A null trcode or loginSessionID makes put remove that key
            // instead of storing it.
            jsonHeader.put("login_session_id", loginSessionID)
            jsonHeader.put("trcode", trcode)
            jsonHeader.put("message_version", "1.0.1")
            jsonHeader.put("result", true)
            jsonHeader.put("error_code", "")
            jsonHeader.put("error_text", "")
            jsonHeader.put("info_text", "")
            jsonHeader.put("is_cryption", false)
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }
        return newJson
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun mapToJson(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            var valueAes256 = value.toString()
            try {
                // Each value, where a null value has already become the text "null", is decoded
                // with keyPrefix joined to itself as the key. If this fails for any reason,
                // including an unset settingsManager, the raw string is kept, so one map may mix
                // decoded and raw values.
                val inputKey = BMCManager.settingsManager!!.keyPrefix + BMCManager.settingsManager!!.keyPrefix
                valueAes256 = AppSettings.SettingsManagerCompanion.decodeValue(inputKey, valueAes256)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            json.put(key.toString(), valueAes256)
        }
        return json
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun preferencesToJson(preferences: SharedPreferences): JSONObject {
        // preferences.all copies every entry, so non-string types such as numbers or string sets
        // reach mapToJson and are turned into strings before decoding.
        val map = preferences.all
        val json = mapToJson(map)
        return json
    }
}
