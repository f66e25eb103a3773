/*
 * Adapts raw network results to a PrepareResultCallBack. Failures are converted with the
 * repository's convertToErrorResponse, and successful bodies are parsed as PrepareResponse to pass
 * on its authenticator list.
 */
package com.skt.tid.network

import com.skt.tid.network.remote.PrepareResultCallBack
import com.skt.tid.network.response.Authenticators
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.network.response.PrepareResponse

class PrepareListCallback(
    private val repository: AuthRepository,
    private val callBack: PrepareResultCallBack
) :
    ResultCallback {
    override fun onFailure(networkError: NetworkResponse) {
        callBack.onFailure(repository.convertToErrorResponse(networkError))
    }

    override fun onResponse(response: NetworkResponse) {
        // Starts empty, so a blank body or a response without authenticators reports an empty list
        // rather than null.
        var auths: ArrayList<Authenticators?> = ArrayList()
        if (response.response.isNotBlank()) {
            val prepareResponse = repository.gson?.fromJson(
                response.response, PrepareResponse::class.java
            )
            if (prepareResponse != null && prepareResponse.authenticators != null) {

                auths = prepareResponse.authenticators as ArrayList<Authenticators?>
            }
        }

        callBack.onResponse(response, auths)
    }
}
