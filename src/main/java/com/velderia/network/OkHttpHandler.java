/*
 * Builds OkHttp clients whose three timeouts all take the seconds given to the constructor. Each
 * okHttpMakeClient call makes a new client with LoggingInterceptor added as an application
 * interceptor. In OkHttp a timeout of 0 means no limit.
 */
package com.velderia.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * OkHttpClient 생성 객체
 * <p> 연결/읽기/쓰기 제한시간(초)을 같은 값으로 설정한다.
 */
public class OkHttpHandler {
	private final int timeoutSec;

	public OkHttpHandler(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}

	public OkHttpClient okHttpMakeClient() {
		return new OkHttpClient.Builder()
				.connectTimeout(timeoutSec, TimeUnit.SECONDS)
				.readTimeout(timeoutSec, TimeUnit.SECONDS)
				.writeTimeout(timeoutSec, TimeUnit.SECONDS)
				.addInterceptor(new LoggingInterceptor())
				.build();
	}
}
