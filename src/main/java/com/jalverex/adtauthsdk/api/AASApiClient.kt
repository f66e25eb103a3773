/*
 * Builds the Retrofit clients for the sign-in server and the service server, and delivers their
 * callbacks on the main looper. The sign-in client follows redirects and, in debug builds, logs
 * full bodies. The service client adds a network interceptor that reads each redirect's Location
 * header. It copies client_id, flow_token and a login URL from that header into AASApiHelper's
 * shared fields, where other code picks them up once the call returns.
 */
package com.jalverex.adtauthsdk.api

import android.net.Uri
import com.jalverex.adtauthsdk.BuildConfig
import com.jalverex.adtauthsdk.util.AASLogger
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AASApiClient {

    private fun buildAuthHttpClient(): okhttp3.OkHttpClient {

        val builder = okhttp3.OkHttpClient.Builder()
            .followRedirects(true)

        // Body-level logging is attached only when BuildConfig.DEBUG is set.
        if (BuildConfig.DEBUG) {
            val httpLoggingInterceptor = okhttp3.logging.HttpLoggingInterceptor()
            httpLoggingInterceptor.level = okhttp3.logging.HttpLoggingInterceptor.Level.BODY

            builder.addInterceptor(httpLoggingInterceptor)
        }

        return builder.build()
    }

    /**
     * Each call builds a fresh OkHttp client; Retrofit rejects a baseUrl that does not end in "/".
     */
    fun createAuthClient(baseUrl: String): AuthServerAPI {

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(buildAuthHttpClient())
            // The sign-in screens touch their views in these callbacks: the main thread, as on Android.
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(AuthServerAPI::class.java)
    }


    /**
     * As a network interceptor it runs once per hop, so it sees each 3xx response and its Location
     * header before OkHttp follows the redirect.
     */
    class ServiceInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            val url = response.request.url.toString()
            AASLogger.d("intercept: $url")

            // A missing header gives null, which is not false, so only a non-blank Location leads
            // into the updates below.
            if(response.header("Location",null)?.isBlank() == false) {
                AASLogger.d("redirectInterceptor get header location: ${response.header("Location",null)}")
                val loc = Uri.parse(response.header("Location",null).toString())

                // A missing parameter is stored as "", which overwrites any earlier value.
                if (loc.scheme == "ssosdk") {
                    // check if ccuid contains in the redirect url
                    val ccuid = loc.getQueryParameter("client_id") ?: ""
                    AASApiHelper.clientId = ccuid

                    // check if flow_token contains in the redirect url
                    val flowToken = loc.getQueryParameter("flow_token") ?: ""
                    AASApiHelper.flowToken = flowToken
                }

                // These checks are not exclusive. For example, Location
                // "…/apps/login?client_id=abc&flow_token=t1" sets clientId "abc" and flowToken
                // "t1", and loginUrl gets "&device_type=3" appended. If the Location also contains
                // "service_checking", the next block then replaces flowToken and loginUrl.
                if (response.header("Location",null).toString().contains("apps/login")) {
                    // check if ccuid contains in the redirect url
                    val ccuid = loc.getQueryParameter("client_id") ?: ""
                    AASApiHelper.clientId = ccuid

                    // check if flow_token contains in the redirect url
                    val flowToken = loc.getQueryParameter("flow_token") ?: ""
                    AASApiHelper.flowToken = flowToken

                    val loginUrl = loc.buildUpon()
                        .appendQueryParameter("device_type", "3")
                        .toString()

                    AASApiHelper.loginUrl = loginUrl
                }

                if (response.header("Location",null).toString().contains("service_checking")) {
                    AASApiHelper.flowToken = "service_checking"

                    // Here loginUrl is the Location unchanged.
                    val loginUrl = loc.buildUpon()
                        .toString()

                    AASApiHelper.loginUrl = loginUrl
                }
                // 로그아웃 이외의 모든 API 에 대하여 Response body 를 필수로 받는다.
                if (!url.endsWith("user/logout")) {
                    // The check uses this hop's request URL. When the body is null, the stored
                    // text is the string "null".
                    val body = response.body
                    AASApiHelper.authorizationErrorBody = body?.string().toString()
                }
            }

            return response
        }
    }

    /**
     * Unlike the sign-in client, this one has no debug logging.
     */
    fun createServiceClient(baseUrl: String): ServiceServerAPI {

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                okhttp3.OkHttpClient.Builder()
                    .addNetworkInterceptor(ServiceInterceptor())
                    .followRedirects(true)
                    .build()
            )
            // The screens touch their views in these callbacks too: the main thread, as on Android.
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ServiceServerAPI::class.java)
    }

}
