/*
 * Base for repositories: each instance holds its own Gson and turns a failed NetworkResponse into
 * an ErrorResponse through the extension of the same name.
 */
package com.skt.tid.network

import com.google.gson.Gson
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.network.response.convertToErrorResponse

open class BaseRepository {
    val gson: Gson? = Gson()

    fun convertToErrorResponse(networkResponse: NetworkResponse): ErrorResponse =
        networkResponse.convertToErrorResponse()
}
