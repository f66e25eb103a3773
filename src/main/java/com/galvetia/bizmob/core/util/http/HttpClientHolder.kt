/*
 * Holds one process-wide Apache HttpClient that uses HTTP/1.1, UTF-8, a thread-safe connection
 * pool and a shared cookie store. The object's init block builds the first client with a 60-second
 * read timeout. setSoTimeoutMs builds a new client and connection pool with the new timeout but
 * reuses the same cookie store, so session cookies carry over to the replacement. Callers should
 * read httpClient again after changing the timeout, because references taken earlier keep the old
 * settings.
 */
package com.galvetia.bizmob.core.util.http

import org.apache.http.HttpResponse
import org.apache.http.HttpVersion
import org.apache.http.client.CookieStore
import org.apache.http.client.HttpClient
import org.apache.http.client.protocol.ClientContext
import org.apache.http.conn.params.ConnManagerParams
import org.apache.http.conn.params.ConnPerRouteBean
import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.impl.client.AbstractHttpClient
import org.apache.http.impl.client.BasicCookieStore
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.params.HttpProtocolParams
import org.apache.http.protocol.BasicHttpContext
import org.apache.http.protocol.HttpContext

object HttpClientHolder {
    /**
     * Socket read timeout in milliseconds; it starts at 60000 and is replaced only by a positive
     * value passed to setSoTimeoutMs.
     */
    private var soTimeoutMs = 60000

    /**
     * Created once in init and handed to every client built here, so cookies survive a timeout
     * change.
     */
    private var cookieStore: CookieStore? = null
    private var httpContext: HttpContext? = null
    @JvmStatic
    var httpClient: HttpClient? = null
        private set

    init {
        val params = BasicHttpParams()
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1)
        HttpProtocolParams.setContentCharset(params, "UTF-8")
        HttpProtocolParams.setUseExpectContinue(params, false)
        // The pool allows 20 connections in total and 5 to any one host route.
        ConnManagerParams.setMaxTotalConnections(params, 20)
        ConnManagerParams.setMaxConnectionsPerRoute(params, ConnPerRouteBean(5))
        // The connect timeout stays fixed at 30 seconds; only the read timeout can be changed.
        HttpConnectionParams.setConnectionTimeout(params, 30000)
        HttpConnectionParams.setSoTimeout(params, soTimeoutMs)
        val schemeRegistry = SchemeRegistry().apply {
            register(Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
            SSLSocketFactory.getSocketFactory().apply {
                setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER)
            }.let {
                register(Scheme("https", it, 443))
            }
        }
        val cm = ThreadSafeClientConnManager(params, schemeRegistry)
        cookieStore = BasicCookieStore()
        httpContext = BasicHttpContext().apply {
            setAttribute(ClientContext.COOKIE_STORE, cookieStore)
        }
        httpClient = DefaultHttpClient(cm, params)
        (httpClient as AbstractHttpClient).apply {
            setKeepAliveStrategy(object : DefaultConnectionKeepAliveStrategy() {
                override fun getKeepAliveDuration(response: HttpResponse, context: HttpContext): Long {
                    val keepAlive = super.getKeepAliveDuration(response, context)
                    // A value of -1 means the response gave no keep-alive duration; such
                    // connections are then kept idle for 5000 ms instead of indefinitely.
                    return if (keepAlive == -1L) 5000 else keepAlive
                }
            })
            // Attaches the shared store, so cookies from responses land in it and are sent on
            // later requests.
            setCookieStore(this@HttpClientHolder.cookieStore)
        }
    }

    /**
     * set SoTimeout (milliseconds)
     */
    @JvmStatic
    fun setSoTimeoutMs(soTimeoutMs: Int): Int {
        // Zero or negative input changes nothing; for example, setSoTimeoutMs(0) returns the
        // current value, which is 60000 if it was never set.
        if (soTimeoutMs > 0) {
            this.soTimeoutMs = soTimeoutMs

            val params = BasicHttpParams()
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1)
            HttpProtocolParams.setContentCharset(params, "UTF-8")
            HttpProtocolParams.setUseExpectContinue(params, false)
            ConnManagerParams.setMaxTotalConnections(params, 20)
            ConnManagerParams.setMaxConnectionsPerRoute(params, ConnPerRouteBean(5))
            HttpConnectionParams.setConnectionTimeout(params, 30000)
            HttpConnectionParams.setSoTimeout(params, this.soTimeoutMs)
            val schemeRegistry = SchemeRegistry().apply {
                register(Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
                SSLSocketFactory.getSocketFactory().apply {
                    setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER)
                }.let {
                    register(Scheme("https", it, 443))
                }
            }

            val cm = ThreadSafeClientConnManager(params, schemeRegistry)

            httpContext = BasicHttpContext().apply {
                setAttribute(ClientContext.COOKIE_STORE, cookieStore)
            }

            // Any caller still holding the previous client keeps its old timeout and pool.
            httpClient = DefaultHttpClient(cm, params)
            (httpClient as AbstractHttpClient).apply {
                setKeepAliveStrategy(object : DefaultConnectionKeepAliveStrategy() {
                    override fun getKeepAliveDuration(response: HttpResponse, context: HttpContext): Long {
                        val keepAlive = super.getKeepAliveDuration(response, context)
                        return if (keepAlive == -1L) 5000 else keepAlive
                    }
                })
                setCookieStore(this@HttpClientHolder.cookieStore)
            }
        }
        // Returns the timeout in effect after the call, whether or not it changed.
        return this.soTimeoutMs
    }
}
