/*
 * Fills the shared DeviceInfo instance with the app's package name and a device ID that persists
 * across runs. The first time, it creates a new ID and saves it. PreferenceUtil.newInstance must
 * run before generate, because generate reads and writes through getInstance.
 */
package com.skt.tid.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import java.util.UUID

internal object DeviceInfoGenerator {
    var isGenerate = false
    private var deviceInfo: DeviceInfo? = null

    @Synchronized
    @SuppressLint("HardwareIds")
    fun generate(context: Context) {
        getDeviceInfo()?.packageName = context.packageName

        // 저장된 값이 없으면 ANDROID_ID, 그것도 없으면 임시(random) 값으로 대체
        var deviceID = PreferenceUtil.getInstance().providerAdid
        Debug.d("deviceID", "SAVE deviceID : $deviceID")

        // Fallback order is the saved value, then ANDROID_ID, then a random UUID. isGenerate
        // records that a new ID was stored.
        if (TextUtils.isEmpty(deviceID)) {
            isGenerate = true
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            deviceID = if (TextUtils.isEmpty(androidId)) {
                UUID.randomUUID().toString()
            } else androidId

            Debug.d("deviceID", "GET deviceID : $deviceID")
            PreferenceUtil.getInstance().providerAdid = deviceID
        }
        getDeviceInfo()?.deviceID = deviceID
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    fun getDeviceInfo(): DeviceInfo? {
        if (deviceInfo == null) {
            deviceInfo = DeviceInfo()
        }

        return deviceInfo
    }
}
