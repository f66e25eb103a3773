/*
 * Downloads one file from the configured server. The request URI is built from the server settings
 * plus the "uri" parameter, and the target file is resolved inside the download directory with any
 * existing copy deleted. A RandomAccessFile is then opened at the file's end, an empty-bodied POST
 * is sent, and the response body is copied into the file. The optional handler is called last.
 * executeRequest is the DownloadRequester entry point and calls download with bFileSizeCheck set
 * to false.
 */
package com.galvetia.bizmob.core.download

import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.http.HttpClientHolder
import com.galvetia.bizmob.core.util.log.Logger2
import org.apache.http.HttpResponse
import org.apache.http.NameValuePair
import org.apache.http.client.ResponseHandler
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpPost
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.URISyntaxException
import java.nio.channels.Channels

class DownloadServiceImpl: BaseDownloadService() {

    companion object

    private val tag = toString()

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    override fun executeRequest(input: JSONObject?, handler: ResponseHandler<*>, isReplaceDownloadFile: Boolean): HttpResponse {
        return download(input, handler, isReplaceDownloadFile, false)
    }

    /**
     * input must hold a "param" object with "uri" and "display_name"; a null input throws
     * NullPointerException. Any failure is printed and rethrown, and the file is closed in every
     * case.
     */
    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun download(input: JSONObject?, handler: ResponseHandler<*>?, isReplaceDownloadFile: Boolean, bFileSizeCheck: Boolean): HttpResponse {
        var restHttpResponse: HttpResponse? = null
        var file: RandomAccessFile? = null
        try {
            Logger2.info(tag, "doInBackground")

            // The uri must contain "?". Without it, indexOf gives -1 and substring(0, -1) throws
            // before any file is touched.
            val subUri = input!!.getJSONObject("param").getString("uri")
            // optInt gives 0 when "read_timeout" is missing. The value is stored in a field that
            // is shared by all calls on this instance.
            readTimeout = input.getJSONObject("param").optInt("read_timeout")
            Logger2.info("DownloadService", "impSyncDownload:: $subUri")

            // For example, "file/get.do?id=7" becomes path "/<path>/file/get.do" and query "id=7".
            // An empty port leaves the port out, as in the base URL.
            val requestUri = URI(CoreDefaults.getProtocol(), null,
                    BMCManager.settingsManager!!.serverIp,
                    BMCManager.settingsManager!!.serverPort.toIntOrNull() ?: -1,
                    "/" + BMCManager.settingsManager!!.serverContext + "/" + subUri.substring(0, subUri.indexOf("?")),
                    subUri.substring(subUri.indexOf("?") + 1), null)

            // Re-reads the path on each call, so a setDownloadRoot made after class loading takes
            // effect here.
            setDownloadDir(File(getDownloadPathInternal()))
            if(!getDownloadDir().exists()) {
                getDownloadDir().mkdirs()
            }

            // Both branches delete any file of that name and return its absolute path. The write
            // below therefore starts on an empty file, whatever isReplaceDownloadFile is.
            val down_name: String? = if(!isReplaceDownloadFile) {
                val f = resolveDownloadFile(input.getJSONObject("param").getString("display_name"))
                if (f.exists()) {
                    f.delete()
                }
                resolveDownloadFile(input.getJSONObject("param").getString("display_name")).absolutePath
            } else {
                val f = resolveDownloadFile(input.getJSONObject("param").getString("display_name"))
                if (f.exists()) {
                    f.delete()
                }
                resolveDownloadFile(input.getJSONObject("param").getString("display_name")).absolutePath
            }
            val f = File(down_name)
            if(!f.exists()) {
                f.createNewFile()
            }
            val fName = f.absolutePath

            // Seeking to the length makes the write append; after the delete above, the offset is
            // normally 0.
            file = RandomAccessFile(fName, "rw")
            val current_offset = file.length()
            file.seek(current_offset)
            Logger2.error("file size exception", "offset$current_offset")

            Logger2.info(tag, "uri::$requestUri")
            // The caller's JSON is changed: the full URL is added under "requestURL" and then read
            // back for the POST.
            input.put("requestURL", requestUri.toString())

            Logger2.info(tag, "request::$input")
            // The form body is empty, so parameters travel only in the query string.
            val httpRequest = HttpPost(input.getString("requestURL")).apply {
                val nvps: MutableList<NameValuePair> = ArrayList()
                this.entity = UrlEncodedFormEntity(nvps, "UTF-8")
            }
            Logger2.debug(tag, "readTimeout : $readTimeout")

            HttpClientHolder.setSoTimeoutMs(readTimeout)
            val client = HttpClientHolder.httpClient
            restHttpResponse = client!!.execute(httpRequest)
            // 응답 본문을 다운로드 파일(현재 offset부터)에 기록한 뒤 응답 handler를 수행한다
            restHttpResponse.entity?.content?.use { it.copyTo(Channels.newOutputStream(file.channel)) }
            // The handler runs only after the body has been written to the file.
            handler?.handleResponse(restHttpResponse)

        } catch (e: Exception) {
            e.printStackTrace()
            // Rethrown so the caller sees the failure; whatever was written before it stays in the
            // file.
            throw e
        } finally {
            try {
                file?.close()
            } catch(e: IOException){
                e.printStackTrace()
            }
        }
        return restHttpResponse!!
    }

    private var readTimeout = 0

    @Throws(IOException::class)
    private fun resolveDownloadFile(name: String): File {
        val target = File(getDownloadDir(), name)
        val base = getDownloadDir().canonicalFile
        val resolved = target.canonicalFile
        if (!resolved.path.startsWith(base.path + File.separator)) {
            throw IOException("Invalid download file name: $name")
        }
        return target
    }
}
