/*
 * Gson-mapped login result whose flags arrive as nullable strings and whose counters arrive as
 * nullable integers.
 */
package com.jalverex.adtauthsdk.api.model

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so Kotlin also emits a no-argument constructor and keys missing
 * from the JSON leave their property null. Only ci, snsType, loginID, userName and phoneNumber are
 * var and can be reassigned after parsing; the rest stay fixed once set.
 */
data class LoginResponse(
    @SerializedName("resultcode")
    val resultCode: Int? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("integration_yn")
    val integration: String? = null,
    @SerializedName("transfer_yn")
    val transfer: String? = null,
    @SerializedName("ci")
    var ci: String? = null,
    @SerializedName("main_id_yn")
    val mainId: String? = null,
    @SerializedName("pw_recommended_yn")
    val pwRecommended: String? = null,
    @SerializedName("login_lock_yn")
    val loginLock: String? = null,
    @SerializedName("login_fail_cnt")
    val loginFailCnt: Int? = null,
    @SerializedName("suspended_manager_yn")
    val suspendedManager: String? = null,
    @SerializedName("suspended_time")
    val suspendedTime: String? = null,
    @SerializedName("dormant_time")
    val dormantTime: String? = null,
    @SerializedName("sns_type")
    var snsType: Int? = null,
    @SerializedName("login_id")
    var loginID: String? = null,
    @SerializedName("user_name")
    var userName: String? = null,
    @SerializedName("phone_number")
    var phoneNumber: String? = null
)
