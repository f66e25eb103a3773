/*
 * Implements an OkHttp interceptor whose intercept proceeds with the request as received and
 * returns the chain's response, recording nothing.
 */
package com.velderia.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

	// 요청을 가공하지 않고 다음 체인으로 그대로 전달한다.
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		Response response = chain.proceed(request);

		return response;
	}
}
