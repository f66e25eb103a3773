// Stand-in for the T-ID sign-in SDK's AuthLoginResult (the caller's result of a T-ID login or token call).
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TokenInfo

interface AuthLoginResult {
    fun onResponse(tokenInfo: TokenInfo?)
    fun onFailure(error: ErrorResponse)
}
