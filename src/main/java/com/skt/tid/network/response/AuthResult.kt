/*
 * Bundles the outcome of an auth call as an error, token info, a raw result string or a map;
 * building it from a NetworkResponse fills only the error.
 */
package com.skt.tid.network.response

data class AuthResult(
    var errorResponse: ErrorResponse? = null,
  var tokenInfo: TokenInfo? = null,
  var result: String? = null,
  var resultMap: Map<String, Any>? = null
    ) {
  constructor(networkResponse: NetworkResponse) : this() {
    errorResponse = networkResponse.convertToErrorResponse()
  }

  fun getInternalError(): ErrorResponse {
    return ErrorResponse(ErrorResponse.Code.ERROR_INTERNAL)
  }
}
