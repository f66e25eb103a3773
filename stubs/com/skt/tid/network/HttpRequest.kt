// Stand-in for the T-ID sign-in SDK's HttpRequest: one request to the sign-in server.
package com.skt.tid.network

class HttpRequest(val url: String) {
    var method: String = "GET"
    var header: HashMap<String, String>? = null
    var params: HashMap<String, String>? = null
    var body: String? = null
}
