/*
 * Reads the raw resource named bizmob_config, decrypts its text with CipherHelper, parses it as
 * JSON and copies one profile's settings into the shared AppConfig object. The uppercased profile
 * name selects a top-level object. Inside that object, four optional sections are applied when
 * present: COMMON_SETTINGS, APP_SETTINGS, STATUS_BAR_SETTINGS and PROJECT_CONFIG. Keys missing
 * from the file leave the current AppConfig values untouched.
 */
package com.galvetia.bizmob.core.util.config

import android.content.Context

import com.galvetia.bizmob.core.util.CipherHelper

import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * json설정 파일을 로딩해서 AppConfig에 설정값을 담고 성공 여부를 돌려줌
 */
object ConfigLoader {
    @JvmStatic
    fun loadConfig(context: Context, profile: String): Boolean {
        var jsonText = ""
        var inputStream: InputStream? = null

        try {
            // config파일에서 json스트링읽어옴
            val config = context.resources.getIdentifier("bizmob_config", "raw", context.packageName)
            inputStream = context.resources.openRawResource(config)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val text = String(buffer, Charset.forName("UTF-8"))

            // 설정 복호화
            val key = padKey("cipherKey", 16, " ")    // 기본키는 16글자.(나머지 길이는 공백으로 채워줌)
            val iv = padKey("cipherKey", 16, " ")

            jsonText = CipherHelper.instance.decryptWithIv(key, iv, text)!!
        } catch(e: IOException) {
            e.printStackTrace()
            // A read failure returns false before any AppConfig field is changed.
            return false
        } finally {
            // Closes the stream when an exception skipped the close above; a failing close is only
            // logged.
            if(inputStream != null) {
                try {
                    inputStream.close()
                } catch(ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }

        try {
            val jObj = JSONObject(jsonText)
            // 선택한 모드의 설정들 로딩
            if(jObj.has(profile.uppercase(Locale.getDefault()))) {
                val jObjTarget = jObj.getJSONObject(profile.uppercase(Locale.getDefault()))


                // 다른 설정값들 로딩
                if(jObjTarget.has("COMMON_SETTINGS")) {
                    val jObjSub = jObjTarget.getJSONObject("COMMON_SETTINGS")
                    if(jObjSub.has("IS_SPA")) {
                        // Each field is assigned only when its key exists; a value that cannot be
                        // read as the requested type throws JSONException.
                        AppConfig.isSpa = jObjSub.getBoolean("IS_SPA")
                    }

                    if(jObjSub.has("IS_B2C")) {
                        AppConfig.isB2c = jObjSub.getBoolean("IS_B2C")
                    }

                    if(jObjSub.has("IS_AWS")) {
                        AppConfig.isAws = jObjSub.getBoolean("IS_AWS")
                    }
                }

                if(jObjTarget.has("APP_SETTINGS")) {
                    val jObjSub = jObjTarget.getJSONObject("APP_SETTINGS")
                    if(jObjSub.has("CHECK_ROOTED")) {
                        AppConfig.checkRooted = jObjSub.getBoolean("CHECK_ROOTED")
                    }
                    if(jObjSub.has("CHECK_APP_HASH")) {
                        AppConfig.checkAppHash = jObjSub.getBoolean("CHECK_APP_HASH")
                    }
                    if(jObjSub.has("CHECK_CONTENTS_INTEGRITY")) {
                        AppConfig.checkContentsIntegrity = jObjSub.getBoolean("CHECK_CONTENTS_INTEGRITY")
                    }
                    if(jObjSub.has("USE_ENCRYPTED_COMM")) {
                        AppConfig.useEncryptedComm = jObjSub.getBoolean("USE_ENCRYPTED_COMM")
                    }
                    if(jObjSub.has("USE_NOTICE")) {
                        AppConfig.useNotice = jObjSub.getBoolean("USE_NOTICE")
                    }
                    if(jObjSub.has("USE_NETWORK_STATUS_CHECKER")) {
                        AppConfig.useNetworkStatusChecker = jObjSub.getBoolean("USE_NETWORK_STATUS_CHECKER")
                    }
                }

                if(jObjTarget.has("STATUS_BAR_SETTINGS")) {
                    val jObjSub = jObjTarget.getJSONObject("STATUS_BAR_SETTINGS")
                    if(jObjSub.has("MODE")) {
                        AppConfig.statusBarMode = jObjSub.getString("MODE")
                    }

                    if(jObjSub.has("BG_COLOR")) {
                        AppConfig.statusBarBgColor = jObjSub.getString("BG_COLOR")
                    }

                    if(jObjSub.has("LIGHT_MODE")) {
                        AppConfig.lightMode = jObjSub.getBoolean("LIGHT_MODE")
                    }
                }

                if(jObjTarget.has("PROJECT_CONFIG")) {
                    val jObjPrjConfig = jObjTarget.getJSONObject("PROJECT_CONFIG")
                    // The whole PROJECT_CONFIG object is handed over, and
                    // AppConfig.loadProjectConfig reads its contents.
                    AppConfig.loadProjectConfig(jObjPrjConfig)
                }

                // Returns true once the profile key exists, even if none of its sections are
                // present.
                return true
            }
        } catch(e: JSONException) {
            // AppConfig fields assigned before the failing key keep their new values, and the
            // method then returns false.
            e.printStackTrace()
        }

        return false
    }

    /**
     * Appends (length - value.length) copies of pad. For example, value "ab", length 5 and pad "0"
     * give "%3s", which formats to three spaces; replacing each space with "0" gives "ab000". A
     * pad longer than one character makes the result longer than length.
     */
    fun padKey(value: String, length: Int, pad: String): String {
        return value + String.format("%" + (length - value.length) + "s", "").replace(" ", pad)
    }
}
