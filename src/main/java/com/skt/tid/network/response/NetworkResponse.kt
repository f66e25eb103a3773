package com.skt.tid.network.response

/**
 * Raw HTTP result: status code, body text, headers and an arbitrary tag.
 */
class NetworkResponse(var code: Int, var response: String) {
  var headers: Map<String, List<String>>? = null
  var tag: Any? = null
  /**
   * Evaluated once at construction: codes 200 to 399 count as success, so 302 gives true and 400
   * gives false.
   */
  val HTTP_SUCCESS = 200 <= code && code < 400
  override fun toString(): String {
    return "code:" + code + ", response:" + response + ", headers:" + headers + ", tag:" + tag
  }
}
