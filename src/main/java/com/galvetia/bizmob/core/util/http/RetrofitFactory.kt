/*
 * Supplies Retrofit service instances backed by OkHttp, with shared timeouts and cookie storage.
 * Each createService call builds a fresh OkHttpClient whose CookieManager wraps the shared
 * cookieStore. It records that manager in cookieManager and parses responses with a lenient Gson
 * converter.
 */
package com.galvetia.bizmob.core.util.http

import android.content.Context
import com.google.gson.GsonBuilder
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.CookieManager
import java.net.CookieStore
import java.util.concurrent.TimeUnit

abstract class RetrofitFactory {
	companion object {
		var connectTimeoutMs: Long = 15000
			private set
		var readTimeoutMs: Long = 60000
		var cookieStore: CookieStore? = null
		var cookieManager: CookieManager? = null
		@JvmField
		var enabled = false

		protected fun createRetrofit(url: String, okHttpClient: OkHttpClient): Retrofit {
			val gson = GsonBuilder().setLenient().create()
			return Retrofit.Builder()
					.baseUrl(url)
					.addConverterFactory(GsonConverterFactory.create(gson))
					.client(okHttpClient)
					.build()
		}

		@JvmStatic
		protected fun createService(context: Context?, serviceClass: Class<*>?, baseUrl: String): Any {
			// A null cookieStore makes java.net.CookieManager create its own in-memory store, so
			// cookies are then not shared across services.
			val manager = CookieManager(cookieStore, null)
			cookieManager = manager
			val httpClient = OkHttpClient.Builder()
					.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
					.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
					.cookieJar(JavaNetCookieJar(manager))
					.build()
			return createRetrofit(baseUrl, httpClient).create(serviceClass)
		}
	}
}
