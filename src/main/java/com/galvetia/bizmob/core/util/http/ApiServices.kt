/*
 * Builds a Retrofit client for the server at baseUrl. It form-posts a parameter map to the path
 * named by the trcode plus .json, fetches the app config, and parses each response as a Gson
 * JsonObject.
 */
package com.galvetia.bizmob.core.util.http

import android.content.Context
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.HashMap

object ApiServices: RetrofitFactory() {
	@JvmStatic
	fun createApiService(context: Context?, baseUrl: String): TrcodeService {
		return createService(context, TrcodeService::class.java, baseUrl) as TrcodeService
	}

	interface TrcodeService {
		@FormUrlEncoded
		@POST("{trcode}.json")
		fun postTrcode(@Path("trcode") trcode: String, @FieldMap(encoded = false) parameters: HashMap<String, Any?>): Call<JsonObject>
		@GET("contents/bizMOB/config/app.config")
		fun getAppConfig(): Call<JsonObject>
	}
}
