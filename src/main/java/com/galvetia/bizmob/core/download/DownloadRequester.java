package com.galvetia.bizmob.core.download;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * download request 전송 interface
 */
public interface DownloadRequester {
	/**
	 * request를 전송한다.
	 * @param request 요청 정보
	 * @param handler 응답이후 수행할 handler
	 * @param retry 에러 발생 시 retry 여부
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws JSONException
	 */
	HttpResponse executeRequest(JSONObject request, ResponseHandler handler, boolean retry) throws IOException, URISyntaxException, JSONException;
}
