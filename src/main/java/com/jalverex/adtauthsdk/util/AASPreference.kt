/*
 * Persists login state in a private SharedPreferences file, one key per property. Each setter
 * writes through apply, so the change is saved asynchronously. When a key was never written,
 * string getters return the empty string and number and flag getters return 0 or false.
 */
package com.jalverex.adtauthsdk.util

import android.content.Context
import android.content.SharedPreferences

class AASPreference (context:Context) {
    private val pref: SharedPreferences = context.getSharedPreferences("AASPreference2",Context.MODE_PRIVATE)

    /**
     * Removes only the auto-login flag and both tokens, so ids, expiry values and the store-id
     * flag stay.
     */
    fun clearToken(){
        pref.edit().remove("aas_autologin").apply()
        pref.edit().remove("aas_accessToken").apply()
        pref.edit().remove("aas_refreshToken").apply()
    }

    var id: String?
        get() = pref.getString("aas_id", "")
        set(value) {
            // Writing null removes the key, which then reads back as the empty string.
            pref.edit().putString("aas_id", value).apply()
        }
    var pw: String?
        get() = pref.getString("aas_pw", "")
        set(value) {
            pref.edit().putString("aas_pw", value).apply()
        }
    var mainId: String?
        get() = pref.getString("aas_mainId", "")
        set(value) {
            pref.edit().putString("aas_mainId", value).apply()
        }
    var integrated: String?
        get() = pref.getString("aas_integrated", "")
        set(value) {
            // Unlike the other string setters, null is stored as an empty string instead of
            // removing the key, and both cases read back the same.
            pref.edit().putString("aas_integrated", value ?: "").apply()
        }
    var accessToken: String?
        get() = pref.getString("aas_accessToken", "")
        set(value) {
            pref.edit().putString("aas_accessToken", value).apply()
        }
    var refreshToken: String?
        get() = pref.getString("aas_refreshToken", "")
        set(value) {
            pref.edit().putString("aas_refreshToken", value).apply()
        }
    var expires: Int?
        get() = pref.getInt("aas_expiresIn", 0)
        set(value) {
            // Null is stored as 0, so an unset value and a null write both read as 0.
            pref.edit().putInt("aas_expiresIn", value ?: 0).apply()
        }
    var refreshExpires: Int?
        get() = pref.getInt("aas_refreshExpires", 0)
        set(value) {
            pref.edit().putInt("aas_refreshExpires", value ?: 0).apply()
        }
    var enableAutoLogin: Boolean?
        get() = pref.getBoolean("aas_autologin", false)
        set(value) {
            pref.edit().putBoolean("aas_autologin", value ?: false).apply()
        }
    var enableStoreID: Boolean
        get() = pref.getBoolean("aas_store_id", false)
        set(value) {
            pref.edit().putBoolean("aas_store_id", value).apply()
        }


}
