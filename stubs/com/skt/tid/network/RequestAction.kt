// Stand-in for the T-ID sign-in SDK's RequestAction: sends an HttpRequest with HttpURLConnection on
// Dispatchers.IO. GET and DELETE carry the params in the query; POST sends the body when there is one
// (params then go in the query), else the params form-encoded. An I/O failure gives code 1003.
package com.skt.tid.network

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.utils.Debug
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RequestAction(private val request: HttpRequest) {

    suspend operator fun invoke(): NetworkResponse = withContext(Dispatchers.IO) {
        val form = request.params.orEmpty().entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val formInBody = request.method == "POST" && request.body == null
        var url = request.url
        if (!formInBody && form.isNotEmpty()) url += (if (url.contains('?')) "&" else "?") + form
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = request.method
            connection.instanceFollowRedirects = false
            request.header?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            val payload = if (formInBody) form else request.body
            if (request.method == "POST" && payload != null) {
                connection.doOutput = true
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type",
                        if (formInBody) "application/x-www-form-urlencoded" else "application/json")
                }
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            NetworkResponse(code, text).apply { headers = connection.headerFields.filterKeys { it != null } }
        } catch (e: IOException) {
            Debug.exception(e)
            NetworkResponse(ErrorResponse.Code.HTTP_IO_EXCEPTION.code, e.message.orEmpty())
        }
    }
}
