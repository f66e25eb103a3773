/*
 * Base for gateway clients: builds an HTTPS URL from the host, a port chosen by sam and path
 * segments, then posts a JSON string with OkHttp. The synchronous postMessage returns the reply
 * body as text; the asynchronous one parses the body with the shared gson and hands it to the
 * listener. Subclasses set sam, outLog and listener before posting, and the host stays the test
 * one until setURL(true).
 */
package com.velderia.network;

import com.velderia.cellfiegw.GatewayListener;
import com.velderia.cellfiegw.proxy.HostMessage;
import com.velderia.cellfiegw.proxy.PayData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 통신 객체
 * <p> gson객체를 통해 객체를 문자열로 변환한 후, 서버에 전송
 * <p> 전송방법
 * <p> 동기 방식은 응답 문자열을 그대로 반환한다.
 * <p> 비동기 방식은 응답을 Listener Interface 를 통해서 전달한다.
 */

abstract public class HttpPostHandler {
	final static String TEST_HOST = "test-gateway.example";
	final static String PROD_HOST = "gateway.example";

	protected String host = TEST_HOST;

	/**
	 * One client per handler instance, built by OkHttpHandler and reused for every post.
	 */
	final OkHttpClient httpClient = new OkHttpHandler(120).okHttpMakeClient();
	protected Gson gson = new GsonBuilder().serializeNulls().create();
	protected GatewayListener listener;
	protected boolean sam, outLog;

	public HttpUrl makeURL(String[] subPath) {
		// sam chooses whether port 8401 or 8701 is used.
		HttpUrl.Builder url = new HttpUrl.Builder().scheme("https").host(this.host)
						 .port(this.sam ? 8401 : 8701);

		// Segments are appended in array order; an empty array leaves the root path.
		for (String subpath : subPath) {
			url.addPathSegment(subpath);
		}

		return url.build();
	}

	/**
	 * @param production true 운용서버, false 테스트
	 *접속할 서버 호스트를 설정한다.
	 */
	public void setURL(boolean production) {
		this.host = production ? PROD_HOST : TEST_HOST;
	}

	/**
	 * 통신객체를 호출할때 사용
	 */

	public String postMessage(String msg, String[] subPath) {
		HttpUrl url = makeURL(subPath);
		// Stays empty when the status is not 200 or an IOException occurs, so callers see an empty
		// string for any failure.
		String jsonResult = "";

		if (this.outLog) {
			System.out.println("[SEND DATA] " + url.url());
			System.out.println(msg);
		}

		// The User-Agent header carries PayData.Info.appVer, and the body is the given string sent
		// as UTF-8 JSON.
		Request httpRequest = new Request.Builder().url(url.url())
						   .addHeader("Host", url.host())
						   .addHeader("Connection", "Keep-Alive")
						   .addHeader("Cache-Control", "no-cache")
						   .addHeader("User-Agent", PayData.Info.appVer)
						   .addHeader("Content-Length", Integer.toString(msg.length()))
						   .addHeader("Content-type", "application/json; charset=utf-8")
						   .post(RequestBody.create(msg, MediaType.get("application/json; charset=utf-8")))
						   .build();

		try {
			// execute blocks the calling thread until a reply arrives or the client gives up.
			Response httpResponse = httpClient.newCall(httpRequest).execute();

			// Only exactly 200 counts as success here, while the asynchronous form accepts any
			// 2xx.
			if (httpResponse.code() == 200) {
				// ResponseBody.string reads the whole body and closes it.
				jsonResult = httpResponse.body().string();
				if (this.outLog) System.out.println(jsonResult);
			} else {
				System.out.println("Http ResponseCode !!: " + httpResponse.code());
			}
		} catch (IOException e) {
			System.out.println("SendMessage Exception: " + e);
		}

		return jsonResult;
	}

	/**
	 * outClass tells gson which type to build from the reply; listener must be set because every
	 * outcome is reported through it.
	 */
	public void postMessage(final String msg, final String[] subPath, final Class outClass) {
		HttpUrl url = makeURL(subPath);

		if (this.outLog) {
			System.out.println("[SEND DATA] " + url.url());
			System.out.println(msg);
		}

		Request httpRequest = new Request.Builder().url(url.url())
						   .addHeader("Host", url.host())
						   .addHeader("Connection", "Keep-Alive")
						   .addHeader("Cache-Control", "no-cache")
						   .addHeader("User-Agent", PayData.Info.appVer)
						   .addHeader("Content-Length", Integer.toString(msg.length()))
						   .addHeader("Content-type", "application/json; charset=utf-8")
						   .post(RequestBody.create(msg, MediaType.get("application/json; charset=utf-8")))
						   .build();

		// OkHttp runs these callbacks on its own dispatcher thread, so listener methods are not
		// called on the caller's thread.
		httpClient.newCall(httpRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				System.out.println("SendMessage Exception: " + e);
				// Transport errors such as a timeout or refused connection are reported as C405.
				listener.onFailure(HostMessage.C405);
			}

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {
				// A refused request is reported to the listener as C199, as the sync send gives it.
				if (!httpResponse.isSuccessful()) {
					System.out.println("Http ResponseCode !!: " + httpResponse.code());
					listener.onFailure(HostMessage.C199);
					return;
				}

				String jsonResult = httpResponse.body().string();

				if (outLog) System.out.println(jsonResult);

				// The parsed object is passed as Object, so the listener must cast it to outClass.
				listener.msgResponse(gson.fromJson(jsonResult, outClass));
				// The response is closed only after the listener has returned.
				httpResponse.close();
			}
		});
	}
}
