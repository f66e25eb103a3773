/*
 * Wraps the app's default SharedPreferences in one process-wide instance. newInstance must run
 * before getInstance, or reading the lateinit field throws. Values are stored under fixed keys:
 * the provider device ID and the login type and time. isLogin, loginType and loginTime read them
 * back, defaulting to the logout type and zero.
 */
package com.skt.tid.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.skt.tid.constants.LoginType

/**
 * 사용자 정보의 영속적 저장을 위한 Preferences 관리 클래스
 */
internal class PreferenceUtil private constructor(context: Context) {
    private val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Only String, Int, Boolean, Long and Float values are written. Any other type, including
     * null, leaves the editor empty, and apply then changes nothing. apply saves to disk in the
     * background.
     */
    fun setData(key: String?, value: Any?) {
        val edit: SharedPreferences.Editor = pref!!.edit()
        if (value is String) {
            edit.putString(key, value.toString())
        } else if (value is Int) {
            edit.putInt(key, value)
        } else if (value is Boolean) {
            edit.putBoolean(key, value)
        } else if (value is Long) {
            edit.putLong(key, value)
        } else if (value is Float) {
            edit.putFloat(key, value)
        }
        edit.apply()
    }

    fun getDataToString(key: String?): String? {
        return pref!!.getString(key, null)
    }

    fun removeKey(key: String) {
        val edit: SharedPreferences.Editor = pref!!.edit()
        edit.remove(key)
        edit.apply()
    }

    /*************************************************************************************************************
     * 특정 데이터 접근에 대해서 메소드로 제공 *
     */

    /**
     * 제공자 기기 ID(ADID)
     */
    var providerAdid: String?
        get() = getDataToString(PREF_PROVIDER_ADID)
        set(adid) {
            // Assigning null stores nothing, so any ID saved earlier stays.
            setData(PREF_PROVIDER_ADID, adid)
        }

    fun setLoginState(loginType: LoginType, loginTime: Long) {
        if (pref != null) {
            setData(PREF_PROVIDER_LOGIN_TYPE, loginType.type)
            // The time is stored as a Long, which matches the getLong read in loginTime.
            setData(PREF_PROVIDER_LOGIN_TIME, loginTime)
        }
    }

    val isLogin: Boolean
        get() {
            // A missing key falls back to the logout type's string.
            val type: String? = pref?.getString(PREF_PROVIDER_LOGIN_TYPE, LoginType.LOGOUT.type)
            val loginType: LoginType? = LoginType.getType(type)
            // A string that getType maps to null counts as logged out.
            return loginType?.isLogin ?: false
        }

    val loginTime: Long
        get() = pref?.getLong(PREF_PROVIDER_LOGIN_TIME, 0L) ?: 0

    val loginType: String
        get() = if (pref != null) {
            val type: String? = pref!!.getString(PREF_PROVIDER_LOGIN_TYPE, LoginType.LOGOUT.type)
            // Unlike isLogin, a stored string that getType maps to null throws here at the !!
            // check.
            LoginType.getType(type)!!.type
        } else {
            LoginType.LOGOUT.type
        }

    companion object {
        /**단말정보 ADID 저장 */
        private const val PREF_PROVIDER_ADID = "PREF_PROVIDER_ADID"

        /** 로그인/로그아웃 상태 */
        private const val PREF_PROVIDER_LOGIN_TYPE = "PREF_PROVIDER_LOGIN_TYPE"

        /** 로그인 시간 */
        private const val PREF_PROVIDER_LOGIN_TIME = "PREF_PROVIDER_LOGIN_TIME"

        /****************************************************************************************************************
         * 사용자 정보 저장 관련 상수 *
         */
        const val PREF_GUEST_SUB = "PREF_GUEST_SUB"

        /**
         * @return 사용자 정보 저장 클래스의 instance 를 리턴
         */
        lateinit var dataStorage: PreferenceUtil

        fun getInstance(): PreferenceUtil {
            return dataStorage
        }

        /**
         * Only the first call builds the instance. Later calls are ignored, whatever context they
         * pass.
         */
        fun newInstance(context: Context) { // Initiate Lazy
            if(!this::dataStorage.isInitialized) {
                dataStorage = PreferenceUtil(context)
            }
        }
    }
}
