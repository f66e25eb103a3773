/*
 * Lets web code read and change a shared key-value store, obtained from
 * SlideFragmentActivity.getFlagStorage, and answers through a named callback. handle reads
 * callback, type, key and value from param, then dispatches on type. setAll writes each entry of
 * keyValueList, getAll returns the whole store, get returns one value and remove deletes one key.
 * Every reply carries result and resultMessage, while a missing param or type, or an unrecognised
 * type, produces no reply at all.
 */
package com.galvetia.bizmob.plugin.project

import android.text.TextUtils
import com.galvetia.bizmob.base.SlideFragmentActivity
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.log.Logger2
import org.json.JSONObject

/**
 * 로컬 스토리지 값 설정 및 가져오는 플러그인
 *
 * 사용 예) <br>
 * bmc.plugin('CommonFlagStoragePlugin', 'handle', {<br>
 * type:'setAll or getAll or remove or get',<br>
 * keyValueList = [{_sKey: 'm_codeApproval', _vValue: 'Y'}],<br>
 * callback:'$(_this).CommonFlagStoragePluginCallback'<br>
 * })<br>
 */
class CommonFlagStoragePlugin : BMCPlugin() {

    /*
   * (non-Javadoc)
   * @see com.galvetia.bizmob.core.plugin.BMCPlugin#handle(org.json.JSONObject)
   */
    override fun handle(data: JSONObject?) {

        try {
            if (data!!.has("param")) {
                val jsonParam = data.getJSONObject("param")
                // Local and separate from the plugin's inherited callback field, so this name
                // lasts only for this call, and the reply is sent even when it stays empty.
                var callback = ""
                if (jsonParam.has("callback")) {
                    callback = jsonParam.getString("callback")
                }
                // Without type the call does nothing, even when a callback is named.
                if (jsonParam.has("type")) {
                    val type = jsonParam.getString("type")
                    var key = ""
                    if (jsonParam.has("key")) {
                        key = jsonParam.getString("key")
                    }
                    var value = ""
                    if (jsonParam.has("value")) {
                        value = jsonParam.getString("value")
                    }
                    val resultJson = JSONObject()
                    // All four branches read or change the object returned here.
                    val localStorage = SlideFragmentActivity.getFlagStorage()

                    when (type) {
                        "setAll" -> {

                            // When keyValueList is absent, setAll changes nothing and sends no
                            // reply.
                            if (jsonParam.has("keyValueList")) {
                                val jsonKeyValueList = jsonParam.getJSONArray("keyValueList")
                                if (jsonKeyValueList != null) {
                                    // Entries are written in order, so a later duplicate _sKey
                                    // overwrites an earlier one. An entry missing _sKey or _vValue
                                    // throws, which leaves earlier entries written and sends no
                                    // reply.
                                    for (i in 0 until jsonKeyValueList.length()) {
                                        val tmpData = jsonKeyValueList.getJSONObject(i)
                                        value = tmpData.getString("_sKey")
                                        val temp_value = tmpData.getString("_vValue")
                                        Logger2.debug("CommonFlagStoragePlugin", "commonCodekey :: $value, commonCodeValue :: $temp_value")
                                        localStorage.put(value, temp_value)
                                    }
                                    resultJson.put("result", true)
                                    resultJson.put("resultMessage", "")
                                } else {
                                    resultJson.put("result", false)
                                    resultJson.put("resultMessage", "The data is empty.")
                                }
                                listener!!.onPluginEvent("callback", callback, resultJson)
                            }
                        }

                        "getAll" -> {
                            resultJson.put("result", true)
                            resultJson.put("resultMessage", "")
                            // The store object itself is nested under value, so the web side
                            // receives every key at once.
                            resultJson.put("value", localStorage)
                            listener!!.onPluginEvent("callback", callback, resultJson)
                        }

                        "get" -> {
                            // An empty key answers false with the message that a key is required
                            // and echoes the empty key as value. A key absent from the store
                            // answers false with an empty value.
                            if (!TextUtils.isEmpty(key)) {
                                if (localStorage.has(key)) {
                                    value = localStorage.getString(key)
                                    resultJson.put("result", true)
                                    resultJson.put("resultMessage", "")
                                    resultJson.put("value", value)
                                } else {
                                    resultJson.put("result", false)
                                    resultJson.put("resultMessage", "The key '$key' does not exist.")
                                    resultJson.put("value", "")
                                }
                            } else {
                                resultJson.put("result", false)
                                resultJson.put("resultMessage", "Key value must be exist.")
                                resultJson.put("value", key)
                            }
                            listener!!.onPluginEvent("callback", callback, resultJson)
                        }

                        "remove" -> {
                            // Example: with a store holding a mapped to Y, removing a replies
                            // result true, value a and remove_value Y. A second removal of a
                            // replies result false, value a and an empty remove_value.
                            var removeValue = ""
                            if (!TextUtils.isEmpty(key)) {
                                if (localStorage.has(key)) {
                                    removeValue = localStorage.getString(key)
                                    localStorage.remove(key)
                                    resultJson.put("result", true)
                                    resultJson.put("resultMessage", "")
                                } else {
                                    resultJson.put("result", false)
                                    resultJson.put("resultMessage", "The key '$key' does not exist.")
                                }
                            } else {
                                resultJson.put("result", false)
                                resultJson.put("resultMessage", "Key value must be exist.")
                            }
                            resultJson.put("value", key)
                            resultJson.put("remove_value", removeValue)
                            listener!!.onPluginEvent("callback", callback, resultJson)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures, including null data or a param that is not an object, are only printed,
            // and no reply reaches the callback.
            e.printStackTrace()
        }
    }

}
