/*
 * Two ends of a network call, each given a NetworkResponse.
 */
package com.skt.tid.network

import com.skt.tid.network.response.NetworkResponse

interface ResultCallback {
    fun onFailure(networkError: NetworkResponse)
    fun onResponse(response: NetworkResponse)
}
