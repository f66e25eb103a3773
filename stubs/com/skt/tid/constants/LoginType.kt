// Stand-in for the T-ID sign-in SDK's LoginType (the login state kept in its preferences).
package com.skt.tid.constants

enum class LoginType(val type: String) {
    ID_PWD_LOGIN("id_pwd"),
    LOGOUT("logout");

    val isLogin: Boolean
        get() = this != LOGOUT

    companion object {
        fun getType(type: String?): LoginType? = values().firstOrNull { it.type == type }
    }
}
