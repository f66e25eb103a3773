package com.skt.tid.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 입력한 값을 출력한 결과로 변경한다.
 */
inline fun <reified I, reified O> I.convert(): O {
    // Fields are matched by their JSON names. Fields missing from the source keep whatever Gson
    // assigns in O.
    return Gson().fromJson(Gson().toJson(this), object : TypeToken<O>() {}.type)
}

/**
 * Context 에서 App Name을 리턴한다.
 */
fun Context.getAppName(): String {
    return applicationInfo.loadLabel(packageManager).toString()
}

/**
 * null 과 공백 체크를 한꺼번에 한다.
 */
inline fun String?.ifNotEmpty(block: (String) -> Unit) {
    // Blank strings such as " " still run the block.
    if (this?.isNotEmpty() == true) {
        block.invoke(this)
    }
}

/**
 * 데이터 클래스는 map으로, map은 데이터 클래스로 변환.
 */
inline fun <reified T> T.serializeToMap(): Map<String, Any> {
    // Gson reads untyped numbers as Double, so an Int 3 comes back as 3.0.
    return Gson().toJson(this).let { Gson().fromJson(it, object : TypeToken<Map<String, Any>>() {}.type) }
}

inline fun <reified T> Map<String, Any?>.toDataClass(): T {
    return Gson().toJson(this).let { Gson().fromJson(it, object : TypeToken<T>() {}.type) }
}
