/*
 * Keeps device registration state in the app's settings SharedPreferences and builds the JSON
 * request used to register the device. Every accessor first resolves the preferences through
 * BMCManager using BMCInit.appContext, so none of them may run before that context is set. Writes
 * use commit, which blocks until the value is written to disk.
 */
package com.galvetia.bizmob.core.util

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.log.Logger2
import org.json.JSONException
import org.json.JSONObject

object DeviceAuthStore {

    @JvmStatic
	val authNo: String?
		get() {
			// Throws if BMCInit.appContext or the settings preferences are not yet available; returns
			// null when AUTH_NO was never stored.
			val settingsPreferences = BMCManager.getSettingsPreferences(BMCInit.appContext!!)!!
			return settingsPreferences.getString("AUTH_NO", null)
		}
	
    @JvmStatic
	fun setAuthNo(authNo: String?) {
	    val settingsPreferences = BMCManager.getSettingsPreferences(BMCInit.appContext!!)!!
	    settingsPreferences.edit().putString("AUTH_NO", authNo).commit()
	}
	
    @JvmStatic
	fun isDeviceRegistered(): Boolean {
		val settingsPreferences = BMCManager.getSettingsPreferences(BMCInit.appContext!!)!!
		// A missing key reads as the empty string, so only a stored non-empty value counts as
		// registered; saving null through saveDeviceRegist removes the key and reads as
		// unregistered.
		val deviceInfo = settingsPreferences.getString("DEVICE_REGIST", "")
		
		return deviceInfo != ""
	}

    @JvmStatic
	fun saveDeviceType(deviceType: String?, manualNumber: String?) {
		val settingsPreferences = BMCManager.getSettingsPreferences(BMCInit.appContext!!)!!
		// These are two separate commits, so if the second one fails the device type is already
		// stored without its manual number.
		settingsPreferences.edit().putString("DEVICE_TYPE", deviceType).commit()
		settingsPreferences.edit().putString("MANUAL_NUMBER", manualNumber).commit()
	}
	
    @JvmStatic
	fun saveDeviceRegist(data: String?) {
		val settingsPreferences = BMCManager.getSettingsPreferences(BMCInit.appContext!!)!!
		settingsPreferences.edit().putString("DEVICE_REGIST", data).commit()
	}
	
    @JvmStatic
	fun deviceRegistJson(phoneNumber: String?, authNo: String?, deviceId: String?): JSONObject? {
		var deviceRegist: JSONObject? = null // 단말등록
		// If any builder step throws, the exception is printed and whatever was built so far is
		// still logged and returned; this can be null.
		try {
			deviceRegist = JsonBuilder.putHeader(null, "ZZ0005", "1")
			deviceRegist = JsonBuilder.putStringBody(deviceRegist, "phone_number", phoneNumber)
			deviceRegist = JsonBuilder.putStringBody(deviceRegist, "auth_no", authNo)
			deviceRegist = JsonBuilder.putStringBody(deviceRegist, "device_id", deviceId)
		} catch (e: JSONException) {
			e.printStackTrace()
		}
		// 전화번호와 인증번호가 로그에 남지 않도록 헤더만 기록
		Logger2.info("DeviceRegistUtil", deviceRegist?.optJSONObject("header").toString())
		return deviceRegist
	}
}
