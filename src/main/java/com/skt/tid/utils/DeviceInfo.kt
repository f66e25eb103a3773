/*
 * Holds the device and app details the SDK reports and turns them into a JSON string. The hardware
 * and OS fields are read from Build when an instance is created. Callers assign deviceID,
 * packageName, appID and appKeyHash before calling toJson.
 */
package com.skt.tid.utils

import android.os.Build
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * 기기정보
 */
internal class DeviceInfo {

    //기기 고유 값
    var deviceID: String? = null

    var manufacturer: String? = Build.MANUFACTURER //기기 제조사
    var model: String? = Build.MODEL //기기 모델
    var os: String? = "Android" //OS Type [Ex.android, ios]
    var version: String? = Build.VERSION.RELEASE //OS버전
    var sdkVersion: String? = "2.1.7"

    /**
     * The getter returns "" for a null or empty value, so readers never get null.
     */
    var packageName: String? = null //앱 패키지명
        get() = if (TextUtils.isEmpty(field)) {
            ""
        } else {
            field
        }

    var appID: String? = null

    var appKeyHash: String? = null

    /**
     * This is true only once deviceID holds a non-empty value.
     */
    val isUseAdid: Boolean
        get() = !TextUtils.isEmpty(deviceID)

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out rather than
     * written as null. Any JSONException drops the whole object and returns null.
     */
    fun toJson(): String? {
        val obj = JSONObject()
        try {
            obj.put("device_id", deviceID)
            obj.put("manufacturer", manufacturer)
            obj.put("model", model)
            obj.put("os", os)
            obj.put("version", version) //OS 버전
            obj.put("sdk_version", sdkVersion)

            val hash = appKeyHash
            // The key is written only for a non-blank hash, so null or "  " leaves it out.
            if (hash != null && !hash.isBlank()) {
                obj.put("app_key_hash", appKeyHash)
            }

            val packageName = this.packageName // 기존 패키지 명 T전용 뒤에 .oidc를 붙힌경우
            val tmapPackageString = "com.tmap.auto.volvoxtmap"
            val newPackageString = "com.skt.tmap.auto.volvoxtmap.oidc"
            // The getter has already turned null into "", so this key is always present. replace
            // treats the fixed source name as a regular expression and swaps each match for the
            // fixed replacement. Other package names pass through unchanged.
            obj.put("package_name", packageName?.replace(Regex(tmapPackageString), newPackageString)) // 패키지명 (앱 번들 아이디)
        } catch (e: JSONException) {
            return null
        }

        return obj.toString()
    }

    /**
     * packageName, appID and appKeyHash are left out of this text.
     */
    override fun toString(): String {
        return "DeviceInfo{" +
                "deviceID='" + deviceID + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", os='" + os + '\'' +
                ", version='" + version + '\'' +
                ", sdk_version='" + sdkVersion + '\'' +
                '}'
    }
}
