/*
 * Turns a raw callback string from a web or app login flow into a result type plus an error code
 * and message. The init block branches on processType, parses result as a query string or URI,
 * sets resultType and the error fields, and may replace result with its UTF-8 decoded form.
 * Callers then read errorResponse, getResult or getReturnScheme, which builds a callback URL from
 * result and returnScheme. Parsing runs only once, at construction, so later changes to
 * processType do not re-parse anything; setReturnScheme only affects later getReturnScheme calls.
 */
package com.skt.tid.view.vo

import android.text.TextUtils
import android.webkit.URLUtil
import androidx.annotation.Keep
import androidx.core.net.toUri
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.ErrorResponse.Code
import com.skt.tid.network.response.ErrorResponse.Code.ERROR_INVALID_LOGIN_URL
import com.skt.tid.network.response.ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB
import com.skt.tid.network.response.ErrorResponse.Code.UNKNOWN_RESULT
import com.skt.tid.network.response.ErrorResponse.Code.USER_CANCEL
import com.skt.tid.network.response.ErrorResponse.Code.WEB_OPEN_ERROR
import com.skt.tid.utils.Utils.decodeUTF8
import com.skt.tid.utils.Utils.encodeUTF8
import com.skt.tid.view.webview.WebViewResultType
import com.skt.tid.view.webview.WebViewResultType.ProcessType

/**
 * 웹 처리 결과에 대한 Data
 * Callback Scheme을 통해 리턴되는 값들을 다루는 Class
 * 응답 결과를 Error 객체로 관리하고, 이를 바로 전달하거나 {@link getReturnScheme} 함수를 통해
 * Callback Scheme 형태로 전달할 수 있도록 처리
 */
@Suppress("unused")
class WebProcessResult @JvmOverloads constructor(
    var processType: ProcessType?,
    private var result: String? = null,
    private var returnScheme: String? = null
) {
    /**
     * Stays null when the chosen branch sets no error, for example an APPVIEW login result that
     * carries a code parameter.
     */
    var errorCode: String? = null
    var errorMessage: String? = null
    /**
     * Set only when a WEBVIEW_RESOURCE_RESULT reports no error; it holds every query parameter
     * except error_code.
     */
    var extraResult: Map<String, String>? = null
    /**
     * Starts as TYPE_ERROR; the init block changes it only in branches that recognise a non-error
     * outcome.
     */
    var resultType: ResultType = ResultType.TYPE_ERROR
    /**
     * Set only by the WEBVIEW_MAIN login branches, from the display query parameter.
     */
    private var displayType: String? = null

    /**
     * Reads the error and error_description keys from a raw query string; a missing key yields a
     * null field.
     */
    private fun checkQueryError(query: String?) {
        val responseMap = splitQueryMessage(query)
        setError(responseMap[RESPONSE_INAPP], responseMap[ERROR_DESCRIPTION])
    }

    /**
     * Kotlin string interpolation writes null as the text "null", so getErrorMap(null, null) gives
     * "error=null&error_description=null".
     */
    private fun getErrorMap(code: String?, message: String?): String {
        return "$RESPONSE_INAPP=$code&$ERROR_DESCRIPTION=$message"
    }

    /**
     * A null code produces the string "null" as the error code, not a null field.
     */
    private fun setError(code: Code?) {
        setError("${code?.code}", code?.message)
    }

    private fun setError(errorCode: String?, errorMessage: String?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    private fun setError(responseMap: HashMap<String, String>) {
        setError(responseMap[RESPONSE_INAPP], responseMap[ERROR_DESCRIPTION])
    }

    /**
     * Splits on & and then on the first = only, so "error=1&error_description=a=b" maps error to
     * "1" and error_description to "a=b". A key with no = maps to an empty string, a later
     * duplicate key overwrites an earlier one, and a null message gives an empty map.
     */
    private fun splitQueryMessage(msg: String?): HashMap<String, String> {
        val map = HashMap<String, String>()
        msg?.split("&".toRegex())?.toTypedArray()
            ?.forEach { t: String ->
                val data = t.split("=".toRegex(), 2).toTypedArray()
                if (data.isNotEmpty()) {
                    map[data[0]] = if (data.size > 1) data[1] else ""
                }
            }
        return map
    }

    /**
     * Builds a new ErrorResponse from the current error fields on each access.
     */
    val errorResponse: ErrorResponse
        get() = ErrorResponse(errorCode, errorMessage)

    /**
     * When result is null or empty, it falls back to a query built from the error fields, so
     * errorCode "1001" with message "x" gives "error=1001&error_description=x".
     */
    fun getResult(): String? {
        return if (TextUtils.isEmpty(result)) getErrorMap(
            errorCode,
            errorMessage
        ) else result
    }

    //callback Scheme의 형태를 반환
    fun getReturnScheme(): String? {
        // A null returnScheme becomes "" in the startsWith check, so every result counts as
        // already prefixed and is returned unchanged.
        var resultScheme = getResult() ?: ""
        if (TextUtils.isEmpty(resultScheme)) {
            val error = getErrorMap("${Code.EMPTY_RESULT.code}", Code.EMPTY_RESULT.message)
            val errorResult = if (TextUtils.isEmpty(errorCode)) getErrorMap(
                errorCode,
                errorMessage
            ) else error
            resultScheme = "$returnScheme?$errorResult"
        } else if (!resultScheme.startsWith(returnScheme.orEmpty())) {
            resultScheme = if (URLUtil.isNetworkUrl(resultScheme)) {
                "$returnScheme?callback=" + encodeUTF8(resultScheme)
            } else {
                "$returnScheme?$resultScheme"
            }
        }
        return resultScheme
    }

    fun setReturnScheme(returnScheme: String?) {
        this.returnScheme = returnScheme
    }

    private fun setExtraResult(result: String) {
        val responseMap = splitQueryMessage(result)
        // Removes the error_code status key, so "error_code=0&token=x" leaves only token mapped to
        // "x".
        responseMap.remove(RESPONSE_RESOURCE)
        extraResult = responseMap
    }

    /**
     * 각각의 @ProcessType 별로 나눠서 처리된 결과와 Error 여부를 확인
     * @param processType 정의된 ProcessType에 따라 분기
     */
    init {
        resultType = ResultType.TYPE_ERROR
        // Each branch sets the error fields and resultType together. A null processType, and any
        // type not listed, falls through to UNKNOWN_RESULT and keeps TYPE_ERROR.
        when (processType) {
            // @ProcessType.WEBVIEW_MAIN_CLOSE 와 @ProcessType.WEBVIEW_OPEN_BROWSER 은 Error케이스로만 처리
            WebViewResultType.ProcessType.WEBVIEW_MAIN_CLOSE ->
                setError(USER_CANCEL)
            //홈페이지에서 로그인을 사용하는 경우 @ProcessType.WEBVIEW_MAIN_LOGIN_RESULT 로 처리
            //result의 값이 display 가 scheme인 경우와 display 값이 webview, page, redirect인 경우로 나누어 받음
            WebViewResultType.ProcessType.WEBVIEW_MAIN_LOGIN_RESULT, WebViewResultType.ProcessType.WEBVIEW_MAIN_APP_TO_APP_LOGIN_RESULT -> {
                // The raw result is parsed as a query string; the display and location keys decide
                // which of the three cases below applies.
                val responseMap = splitQueryMessage(result)
                displayType = responseMap["display"]
                if (!TextUtils.isEmpty(displayType)) {   // 1. display 값이 있는 경우
                    // From here on result holds the decoded location, and getResult and
                    // getReturnScheme return that value.
                    result = decodeUTF8(responseMap["location"])
                    val uri = result!!.toUri()
                    if (TextUtils.equals(displayType, "webview") || TextUtils.equals(
                            displayType,
                            "page"
                        ) || TextUtils.equals(displayType, "redirect")
                    ) {   // display가 webview|page|redirect인 경우 URL 결과로 처리
                        // For these display values, the error fields come from the location URL's
                        // own error and error_description parameters.
                        resultType = ResultType.TYPE_URL
                        setError(
                            uri.getQueryParameter(RESPONSE_INAPP),
                            uri.getQueryParameter(ERROR_DESCRIPTION)
                        )
                    } else if (TextUtils.equals(
                            displayType,
                            "scheme"
                        )
                    ) {    // display:scheme 의 경우
                        resultType = ResultType.TYPE_SCHEME
                        // The error comes from the callback parameter's value, which is parsed as
                        // a query string. Without it, the error comes from the location's own
                        // query, but only when that query has an error parameter; otherwise the
                        // error fields stay null.
                        if (!TextUtils.isEmpty(uri.getQueryParameter("callback"))) {
                            checkQueryError(uri.getQueryParameter("callback"))
                        } else if (!TextUtils.isEmpty(uri.getQueryParameter(RESPONSE_INAPP))) {
                            checkQueryError(uri.query)
                        }
                    } else {
                        // An unrecognised display value is treated as an error, parsed from the
                        // decoded location through getResult.
                        resultType = ResultType.TYPE_ERROR
                        checkQueryError(getResult())
                    }
                } else if (URLUtil.isNetworkUrl(result)) {// 2. Return Url의 응답 값을 가지고 있는 경우
                    resultType = ResultType.TYPE_URL
                    val uri = result!!.toUri()
                    setError(
                        uri.getQueryParameter(RESPONSE_INAPP),
                        uri.getQueryParameter(ERROR_DESCRIPTION)
                    )
                } else if (responseMap.containsKey(RESPONSE_INAPP)) {    // 3. 일반적인 결과 응답의 경우 (response: {결과값})
                    resultType = ResultType.TYPE_ERROR
                    setError(responseMap)
                } else {
                    resultType = ResultType.TYPE_ERROR
                    setError(Code.EMPTY_RESULT)
                }
            }
            // App 에서 로그인을 사용하는경우 @ProcessType.APPVIEW_MAIN_LOGIN_RESULT 로 처리
            // result에 code error를 포함하는 형태와 turl을 포함하고 있는 경우로 나누어 처리함.
            ProcessType.APPVIEW_MAIN_LOGIN_RESULT -> {
                val responseMap = splitQueryMessage(result)
                // The code, turl and error parameters are read from the raw result before it is
                // replaced by its decoded form.
                val returnUrl = result!!.toUri()
                val code = returnUrl.getQueryParameter("code")
                val elCallback = returnUrl.getQueryParameter("turl")
                val errorCode = returnUrl.getQueryParameter("error")
                result = decodeUTF8(result)
                // An error value of "0" counts as success, so the code and turl checks run next.
                // Checking in this order means an error wins over code, and code wins over turl.
                if (errorCode != null && "0" != errorCode) {  //1. Error Result
                    setError(errorCode, decodeUTF8(returnUrl.getQueryParameter(ERROR_DESCRIPTION)))
                } else if (!TextUtils.isEmpty(code)) {    //2. URL Result
                    resultType = ResultType.TYPE_URL
                } else if (!TextUtils.isEmpty(elCallback)) { //3.RE-Open WebView Result
                    resultType = ResultType.TYPE_REOPEN_WEBVIEW
                } else { //4.One of code or error is null
                    setError(Code.EMPTY_RESULT)
                }
            }
            WebViewResultType.ProcessType.WEBVIEW_OPEN_BROWSER ->
                setError(WEB_OPEN_ERROR)
            //@ProcessType.WEBVIEW_RESOURCE_RESULT 의 경우
            //개별 Resource에 대한 콜백으로 사용하는 경우로 error_code, error_description, and extraResult를 가져온다.
            //error_code는 RESPONSE_RESOURCE keys를 사용
            WebViewResultType.ProcessType.WEBVIEW_RESOURCE_RESULT -> {
                // This branch decodes before parsing, unlike the APPVIEW branch, and reads its
                // status from error_code rather than error.
                result = decodeUTF8(result)
                resultType = ResultType.TYPE_RESOURCE
                val resourceUri = result!!.toUri()
                val errorCode = resourceUri.getQueryParameter(RESPONSE_RESOURCE)
                // A null, empty or "0" error_code counts as success and fills extraResult; any
                // other value becomes the error code.
                if (errorCode == null || errorCode.isEmpty() || "0" == errorCode) {
                    setExtraResult(resourceUri.query.toString())
                } else {
                    setError(errorCode, resourceUri.getQueryParameter(ERROR_DESCRIPTION))
                }
            }
            //@ProcessType.WEBVIEW_REOPEN_INAPP_RESULT 의 경우
            //ReOpen INAPP 형식으로 인증을 진행하는경우
            WebViewResultType.ProcessType.WEBVIEW_REOPEN_INAPP_RESULT -> {
                val responseMap = splitQueryMessage(result)
                val returnUrl = result!!.toUri()
                // As in the APPVIEW login branch, error is read from the undecoded result and "0"
                // means success.
                val errorCode = returnUrl.getQueryParameter("error")
                if (errorCode != null && "0" != errorCode) {
                    setError(errorCode, decodeUTF8(returnUrl.getQueryParameter(ERROR_DESCRIPTION)))
                } else {
                    // Only the success path replaces result with its decoded form and sets
                    // TYPE_REOPEN_INAPP; an error leaves result raw and keeps TYPE_ERROR.
                    result = decodeUTF8(result)
                    resultType = ResultType.TYPE_REOPEN_INAPP
                }
            }
            WebViewResultType.ProcessType.APPVIEW_INVALID_LOGIN_URL -> {
                //로그인 시도하는 app에서 로그인 URL을 매개변수에 제대로 전달하지 않아, 인증을 진행할 수 없는 상태
                setError(ERROR_INVALID_LOGIN_URL)
                // This branch and the custom tab branch below use their own result types, so
                // callers can tell them apart from a generic TYPE_ERROR.
                resultType = ResultType.TYPE_ERROR_URL
            }
            WebViewResultType.ProcessType.APPVIEW_FAIL_CUSTOM_TAB -> {
                setError(ERROR_LOAD_CUSTOM_TAB)
                resultType = ResultType.TYPE_ERROR_CUSTOMTAB
            }
            else -> setError(UNKNOWN_RESULT)
        }
    }

    @Keep
    companion object {
        /**
         * Query key that the login branches read for the error code.
         */
        const val RESPONSE_INAPP = "error"
        /**
         * Query key that only the resource branch reads for its status code; setExtraResult strips
         * it from extraResult.
         */
        const val RESPONSE_RESOURCE = "error_code"
        const val ERROR_DESCRIPTION = "error_description"

        /**
         * The init block sets exactly one of these per result; TYPE_ERROR is the default whenever
         * no branch recognises a non-error outcome.
         */
        @Suppress("unused")
        enum class ResultType {
            TYPE_URL,
            TYPE_SCHEME,
            TYPE_ERROR,
            TYPE_RESOURCE,
            TYPE_REOPEN_WEBVIEW,
            TYPE_REOPEN_INAPP,
            TYPE_ERROR_URL,
            TYPE_ERROR_CUSTOMTAB
        }
    }
}
