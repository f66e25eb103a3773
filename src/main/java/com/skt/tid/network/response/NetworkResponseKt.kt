/*
 * Turns a possibly null NetworkResponse into an ErrorResponse. A null response yields an empty
 * one, and the IO-exception code yields that entry's fixed message. Any other body is parsed by
 * Gson, while an empty body or a parse failure throws instead of returning.
 */
@file:JvmName("NetworkResponseKt")

package com.skt.tid.network.response

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.skt.tid.exception.EmptyResponseException
import com.skt.tid.exception.ResponseParseException

fun NetworkResponse?.convertToErrorResponse(): ErrorResponse {
    return this?.let { networkResponse ->
        when (networkResponse.code){
            ErrorResponse.Code.HTTP_IO_EXCEPTION.code -> ErrorResponse(networkResponse.code.toString(), ErrorResponse.Code.HTTP_IO_EXCEPTION.message)
            else -> {
                if (networkResponse.response.isNotEmpty()) {
                    // If the body is the JSON literal null, fromJson returns null, and the outer
                    // elvis then turns it into an empty ErrorResponse.
                    try {
                        Gson().fromJson(networkResponse.response, ErrorResponse::class.java)
                    } catch (e: JsonSyntaxException) {
                        // Syntax errors propagate unchanged, while any other exception is wrapped
                        // in ResponseParseException.
                        throw e
                    } catch (e: Exception) {
                        throw ResponseParseException(e)
                    }
                } else {
                    throw EmptyResponseException()
                }
            }
        }
    } ?: ErrorResponse()
}
