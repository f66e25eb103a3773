// Stand-in for the T-ID sign-in SDK's PrepareResultCallBack (result of the authenticator list request).
package com.skt.tid.network.remote

import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse

interface PrepareResultCallBack {
    fun onFailure(error: ErrorResponse)
    fun onResponse(response: NetworkResponse, authenticators: ArrayList<Authenticators?>)
}
