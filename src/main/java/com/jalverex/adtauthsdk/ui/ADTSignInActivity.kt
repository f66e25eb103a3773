package com.jalverex.adtauthsdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.R
import com.jalverex.adtauthsdk.api.AASApiHelper
import com.jalverex.adtauthsdk.api.AASServiceInfo
import com.jalverex.adtauthsdk.api.model.LoginResponse
import com.jalverex.adtauthsdk.api.model.ServiceTokenResponse
import com.jalverex.adtauthsdk.util.AASError
import com.jalverex.adtauthsdk.util.AASLogger
import com.jalverex.adtauthsdk.util.AASLoginResult
import com.jalverex.adtauthsdk.util.AASPreference
import com.jalverex.adtauthsdk.util.Strings
import com.skt.tid.TidAuthLib
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.view.AuthLoginResult

import org.json.JSONObject

import unnamed.NetworkChecker

// 이 액티비티는 로그인 UI를 보여준다. 애플리케이션의 Activity 를 상속받는다.
class ADTSignInActivity : Activity() {
    // 결과 화면의 View
    lateinit var flResult: FrameLayout
    lateinit var wvResult: WebView

    // 로그인 화면의 View
    private lateinit var ivHeader: ImageView // 로고
    private lateinit var llTitle: LinearLayout // 타이틀 전체
    private lateinit var tvLoginSubtitle: TextView // 로그인 부제목
    private lateinit var tvLoginTitle: TextView // 로그인 타이틀

    lateinit var flLoading: FrameLayout // 로딩
    private lateinit var llTab: LinearLayout // 탭버튼 layout
    lateinit var tvTabAuth: TextView // 탭버튼 '아이디 로그인' text view
    lateinit var tvTabSimple: TextView // 탭버튼 '간편 로그인' text view
    private lateinit var flTab: FrameLayout // 탭 버튼을 감싸는 View

    // ClAuth 는 '아이디 로그인' 탭을 눌렀을 때 탭 아래 부분에서 보여질 내용입니다.
    lateinit var clLoginAuth: ViewGroup // '아이디 로그인' layout
    private lateinit var tvId: TextView // '아이디' 레이블 텍스트
    private lateinit var tilId: FrameLayout
    lateinit var etId: EditText // '아이디' EditText
    private lateinit var tvPw: TextView // '비밀번호' 레이블 텍스트
    private lateinit var tilPw: FrameLayout
    lateinit var etPw: EditText // '비밀번호' Edit Text
    lateinit var btShowPw: Button // '비밀번호' 보기 버튼
    lateinit var tilError: FrameLayout
    lateinit var tvError: TextView // error message
    private lateinit var btnLogin: Button // '로그인' 버튼
    private lateinit var llCheck: LinearLayout // '자동로그인', '아이디 저장' checkbox layout
    lateinit var ctvAutoLogin: CheckedTextView // '자동로그인' checked text view
    private lateinit var ctvStoreId: CheckedTextView // '아이디 저장' checked text view

    // clSimple 는 '간편 로그인' 탭을 눌렀을 때 탭 아래 부분에서 보여질 내용입니다.
    lateinit var clLoginSimple: FrameLayout // '간편 로그인' layout
    private lateinit var btnPassLogin: Button // 'PASS인증서로 간편 로그인' 버튼
    private lateinit var btnTLogin: Button // 'T인증서로 간편 로그인' 버튼

    //  링크 view
    private lateinit var llLink: LinearLayout // 아이디찾기,... 링크의 전체 linear layout
    private lateinit var btnFindId: TextView // 아이디 찾기 버튼
    private lateinit var btnFindPassword: TextView // 비밀번호 찾기 버튼
    private lateinit var dividerSignUp: View // 회원가입 구분 view
    private lateinit var btnSignUp: TextView // 회원가입 버튼

    //  하단 view
    private lateinit var ivFooter: ImageView
    private lateinit var spacer: View // 하단 간격
    private lateinit var llFooter: LinearLayout // 하단 linear layout
    private lateinit var tvPrivacyPolicy: TextView // 개인정보처리방침
    private lateinit var tvCustomerService: TextView
    private lateinit var tvAppVersion: TextView
    private lateinit var tvCopyright: TextView

    private lateinit var serviceUrl: String
    var userId: String? = null // id
    var userPw: String? = null // password
    var autoLogin: Boolean = false // 자동로그인 여부

    var snsType: Int? = null // SNS TYPE
    var snsId: String? = null // SNS ID
    var ci: String? = null // ci
    var flowToken: String = ""
    var resultCode: Int? = null
    private var userCanceled: Boolean = false // 사용자가 종료하면 true로 바뀜
    private var token: String? = null
    private var integrated: String? = null

    // T인증
    private val tAuthLib: TidAuthLib by lazy {
        TidAuthLibInitializer()
    }

    companion object {
        private const val TAB_AUTH = "AUTH" // 아이디 로그인 탭 AUTH
        private const val TAB_SIMPLE = "SIMPLE" // 간편 로그인 탭 SIMPLE
    }

    // 현재 선택된 탭
    var currentTab: String = TAB_AUTH

   class MyWebViewClient(applicationContext: Context?) : WebViewClient() {
        private var mApplicationContext: Context? = null

        init {
            mApplicationContext = applicationContext
        }

       override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
           super.onReceivedError(view, request, error)
           val errorCode = error.errorCode
           val description = error.description.toString()
           onReceivedError(errorCode, description)
       }

       override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String?) {
           super.onReceivedError(view, errorCode, description, failingUrl)
       }

       // 오류 코드가 WebViewClient 의 오류에 해당하면 토스트로 알린다.
       private fun onReceivedError(errorCode: Int, description: String) {
            when (errorCode) {
                 ERROR_UNSAFE_RESOURCE,                   // 안전하지 않은 리소스
                 ERROR_TOO_MANY_REQUESTS,                 // 페이지 로드중 너무 많은 요청 발생
                 ERROR_FILE_NOT_FOUND,                    // 파일을 찾을 수 없습니다
                 ERROR_FILE,                              // 일반 파일 오류
                 ERROR_BAD_URL,                           // 잘못된 URL
                 ERROR_FAILED_SSL_HANDSHAKE,              // SSL handshake 수행 실패
                 ERROR_UNSUPPORTED_SCHEME,                // 지원하지 않는 URL scheme
                 ERROR_REDIRECT_LOOP,                     // 너무 많은 리디렉션
                 ERROR_TIMEOUT,                           // 연결 시간 초과
                 ERROR_IO,                                // 서버에서 읽거나 서버로 쓰기 실패
                 ERROR_CONNECT,                           // 서버로 연결 실패
                 ERROR_PROXY_AUTHENTICATION,              // 프록시에서 사용자 인증 실패
                 ERROR_AUTHENTICATION,                    // 서버에서 사용자 인증 실패
                 ERROR_UNSUPPORTED_AUTH_SCHEME,           // 지원하지 않는 인증 방식
                 ERROR_HOST_LOOKUP -> {                   // 서버 또는 프록시 호스트 이름 조회 실패
                    Toast.makeText(
                        mApplicationContext,
                        "${MyWebViewClient::class.java.name}: WebViewClient," +
                            "onReceivedError($errorCode) 에러 발생 ",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else -> {}
            }
       }

        /*
        * intent... 으로 넘어오는 URL 을 캐치하기 위한 함수
        * intent:// URL 은 해당 앱을 실행하고, 앱이 없으면 마켓으로 이동한다.
        * */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            val url: String = request?.url.toString()
            AASLogger.d("additional webview url: $url")
            if (url.startsWith("intent://")) { // intent 로 시작하는 URL(S)
                try {
                    val intent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val existPackage: Intent? = mApplicationContext?.packageManager
                        ?.getLaunchIntentForPackage(intent.getPackage()!!)
                    if (existPackage != null) {
                        mApplicationContext?.startActivity(intent)
                    }
                    else {
                        val marketIntent = Intent(Intent.ACTION_VIEW)
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()))
                        mApplicationContext?.startActivity(marketIntent)
                    }
                    return true
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    return true
                } // try - catch
            } // if - starts with

            view.loadUrl(url) // WebView 의 메소드 loadUrl
            return true
        } // shouldOverrideUrlLoading()

        override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
            // 엔터 키가 입력되면 키보드를 숨긴다.
            if (event != null) {
                if(event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    val inputMethodManager: InputMethodManager = mApplicationContext?.getSystemService(
                        Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(view!!.windowToken, 0)
                } // if - enter key 인식
            } // if - null
        } // ()

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            CookieManager.getInstance().flush()
            AASLogger.d("additional webview url: $url")
        }
    } // MyWebViewClient

    open class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            if (message == "Fail send to SDK message") {
                AASLogger.d("onJsAlert: [${message}]")
                return true
            }
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    result.confirm()
                }
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    result.confirm()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    result.cancel()
                }
                .setOnCancelListener { result.cancel() }
                .create()
                .show()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            window.visibility = View.GONE
            window.destroy()
            super.onCloseWindow(window)
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            AASLogger.d("onCreateWindow: $isDialog $isUserGesture ${resultMsg.data}")
            val newView: WebView = WebView(view.context)
            newView.settings.run {
                javaScriptEnabled = true // javascript 실행 설정
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true) // 다중 윈도우 허용
            }
            val dialog = Dialog(view.context)
            dialog.setContentView(newView)
            dialog.show()
            dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && newView.canGoBack()) {
                if (event.action == KeyEvent.ACTION_UP) newView.goBack() // 뒤로 키의 down/up 중 한 번만
                return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
            newView.webViewClient = MyWebViewClient(view.context)
            newView.webChromeClient = object : MyWebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    dialog.dismiss()
                }
            }
            val transport: WebView.WebViewTransport = resultMsg.obj as WebView.WebViewTransport // Transport 객체 받아오기
            transport.setWebView(newView) // 생성한 WebView를 전송
            resultMsg.sendToTarget() // 웹뷰의 새 창 생성 작업 전달
            return true
        }
    } // class MyWebChromeClient()

    inner class FinishWebViewRunnable(
        private val type: String,
        private val activity: ADTSignInActivity
    ) : Runnable {
        override fun run() {
            AASLogger.d("run handler: $type")
            // 로그인 서버의 페이지만 SDK 에 완료를 알릴 수 있다.
            if (!AASServiceInfo.isOwnPage(activity.wvResult.url)) return
            activity.wvResult.visibility = View.GONE
            when (type) {
                "fido" -> { // FIDO Sign up 또는 관리
                    if (ADTAuthSdk.instance.isIntegrated()) { // 통합 아이디
                        getFidoInfoForIntegrated(flowToken, resultCallback = AASLoginResultImpl()) // 등록 또는 해지 후 Return callback
                    }
                    else { // 자체 아이디
                        if (AASApiHelper.isSNS) { // SNS 회원
                            getFidoInfoForSNS(flowToken, ctvStoreId.isChecked, resultCallback = AASLoginResultImpl()) // 회원 등록 또는 해지 후 Return callback
                        }
                        else { // 통합 아이디도 아니고 SNS도 아닌 경우 자체 아이디는 FIDO를 쓸 수 없다. 로그아웃
                            val error = AASError(1000, "잘못된 접근입니다.")
                            ADTAuthSdk.instance.resultCallback?.onFailure(error)
                            finish()
                        }
                    } // if - else: integrated
                }
                "password" -> { // 비밀번호 찾기 / 변경
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("")
                        .setMessage("비밀번호 변경/재설정 후 다시 로그인 해주세요.")
                        .setCancelable(false)
                        .setPositiveButton("확인") { dialogInterface: DialogInterface, i: Int  ->
                            dialogInterface.dismiss()
                            activity.finish()
                        }
                        .create()
                        .show()
                }
                "signupForT" -> { // T인증 계정에 회원 정보 추가
                    refreshFlowToken { // 세션 만료되므로 flowtoken 갱신 후
                        tAuthLib.idToken(TResult()) // T인증경우
                    }
                }
                "delete", "" -> {
                    if (type == "delete") { // 회원 탈퇴
                        AASPreference(activity).clearToken()
                    }
                    ADTAuthSdk.instance.resultCallback?.onResponse(ServiceTokenResponse(null, null, null, null, null))
                    finish()
                } // ""
                "SNS", "STID", "COMPLETE", "LATER" -> InitWebViewFinishRunnable(type, activity).run() // 로그인 대기 화면의 결과
                else -> { // 그 외
                    val params = CustomTabColorSchemeParams.Builder().setToolbarColor(ContextCompat.getColor(applicationContext, R.color.aas_adt_blue)).build()
                    val customTabIntent = CustomTabsIntent.Builder().setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM).setDefaultColorSchemeParams(params).build()
                    try {
                        customTabIntent.launchUrl(activity, Uri.parse(type))
                    }
                    catch (e: ActivityNotFoundException) {
                        AASLogger.e("커스텀탭을 열기 위한 URL이 웹주소가 아닙니다.")
                    }
                } // else
            } // when
        }
    } // inner class

    inner class TResult : AuthLoginResult {
        override fun onResponse(tokenInfo: TokenInfo?) {
            // 토큰 값은 로그에 남기지 않고 존재 여부만 남긴다.
            if (AASLogger.enabled) {
                AASLogger.d("accessToken:" + (tokenInfo?.accessToken != null))
                AASLogger.d("refreshToken:" + (tokenInfo?.refreshToken != null))
                AASLogger.d("expiresIn:" + tokenInfo?.expiresIn)
                AASLogger.d("idToken:" + (tokenInfo?.idToken != null))
                AASLogger.d("userInfo:" + tokenInfo?.userInfo)
            }
            if (tokenInfo == null) return
            ci = tokenInfo.userInfo?.get("ci").toString() // ci
            snsType = 1 // T인증
            snsId = tokenInfo.userInfo?.get("sub").toString() // sub
            // uuid 를 구한 뒤 SNS 로그인
            ADTAuthSdk.instance.getDeviceUUID(this@ADTSignInActivity) { uuid ->
                AASApiHelper.loginWithSNS(
                    flowToken,
                    uuid ?: "",
                    snsType!!,
                    snsId,
                    null,
                    ci,
                    AASLoginResultImpl()
                )
            }
        }

        override fun onFailure(error: ErrorResponse) {
            if (error.isInvalidToken) { // accessToken or refreshToken 유효하지 않을 때 재로그인을 유도할 때 사용
                AASLogger.d("expired T refresh token")
                loginForT() // 한 번 더 인증을 진행
            }
            else {
                AASLogger.e("T Error Code:" + error.errorCode + " | Error Message:" + error.errorMessage)
            }
        }
    } // inner class

    inner class AASLoginResultImpl : AASLoginResult {
        override fun onLoginSuccess(token: ServiceTokenResponse) {
            AASLogger.d("onLoginSuccess: " + (token.accessToken != null))
            ADTAuthSdk.instance.saveStoreID(ctvStoreId.isChecked)
            if (ctvStoreId.isChecked) {
                ADTAuthSdk.instance.saveLoginInfo(userId, null)
            }
            // 아이디 / 비밀번호, 자동로그인 여부를 share utils 에 저장합니다.
            integrated?.let {
                ADTAuthSdk.instance.saveAutoLogin(ctvAutoLogin.isChecked, it)
                if (it == "N") { // 자체 아이디 회원입니다.
                    ADTAuthSdk.instance.saveLoginInfo(userId, userPw)
                }
            }
            if (token.accessToken != null && token.id == null) {
                token.id = ""
            }
            ADTAuthSdk.instance.saveToken(token)
            ADTAuthSdk.instance.resultCallback?.onResponse(token)
            flLoading.visibility = View.GONE
            finish()
        }

        override fun onLoginFailed(error: AASError) {
            ADTAuthSdk.instance.resultCallback?.onFailure(error)
            finish()
        }

        override fun onLoginWait(response: LoginResponse) {
            AASLogger.d("onLoginWait: ${response.resultCode} ${response.message}")

            flLoading.visibility = View.GONE
            // 로딩 화면 지워줍니다.
            resultCode = response.resultCode
            if ( response.resultCode == 603 || response.resultCode == 607 ) {
                tilError.visibility = View.VISIBLE
                tvError.text = "아이디 및 패스워드가 일치하지 않습니다"
                if (AASApiHelper.isSNS) {
                    val builder = AlertDialog.Builder(this@ADTSignInActivity)
                    builder.setTitle("")
                        .setMessage("아이디 및 패스워드가 일치하지 않습니다")
                        .setPositiveButton("확인") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        .create()
                        .show()
                } // if - sns
                tAuthLib.logout()
                ADTAuthSdk.instance.saveAutoLogin(false, "")
            }
            else if ( response.resultCode == 609 ) {
                // 다시 토큰 로그인
                ADTAuthSdk.instance.getDeviceUUID(this@ADTSignInActivity, LoginWaitIdLambda(this@ADTSignInActivity, this))
            }
            else {
                // integrated == 'N' 이면 자체 아이디 회원
                // integrated == 'Y' 이면 통합 아이디 회원
                if ( response.resultCode == 608 ) {
                    if (response.ci.isNullOrBlank()) response.ci = ci
                }
                integrated = response.integration // 자체아이디 또는 통합아이디인지 구분
                val snsType = response.snsType // sns type
                val loginId = response.loginID // login id
                response.snsType = null // response 에 저장된 sns type 지움
                response.loginID = null // response 에 저장된 아이디 지움
                response.snsType = null

                ADTAuthSdk.instance.getDeviceUUID(this@ADTSignInActivity,
                    LoginWaitResultLambda(this@ADTSignInActivity, snsType, loginId, response)
                )

            }
        } // override fun onLoginWait()
    } // inner class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adt_sign_in)
        // webview
        flResult = findViewById(R.id.fl_result)!!
        wvResult = findViewById(R.id.wv_result)!!
        // 로딩
        flLoading = findViewById(R.id.fl_loading)!!
        // 로그인 타이틀
        ivHeader = findViewById(R.id.iv_header)!!
        llTitle = findViewById(R.id.ll_title)!!
        tvLoginSubtitle = findViewById(R.id.tv_login_subtitle)!!
        tvLoginTitle = findViewById(R.id.tv_login_title)!!
        // 탭버튼
        llTab = findViewById(R.id.ll_tab)!!
        tvTabAuth = findViewById(R.id.tv_tab_auth)!!
        tvTabSimple = findViewById(R.id.tv_tab_simple)!!
        flTab = findViewById(R.id.fl_tab)!!
        // 로그인 +회원 가입
        clLoginAuth = findViewById(R.id.cl_login_auth)!!
        tvId = findViewById(R.id.tv_id)!!
        tilId = findViewById(R.id.til_id)!!
        etId = findViewById(R.id.et_id)!!
        tvPw = findViewById(R.id.tv_pw)!!
        tilPw = findViewById(R.id.til_pw)!!
        etPw = findViewById(R.id.et_pw)!!
        btShowPw = findViewById(R.id.bt_show_pw)!!
        tilError = findViewById(R.id.til_error)!!
        tvError = findViewById(R.id.tv_error)!!
        btnLogin = findViewById(R.id.btn_login)!!
        llCheck = findViewById(R.id.ll_check)!!
        ctvAutoLogin = findViewById(R.id.ctv_auto_login)!!
        ctvStoreId = findViewById(R.id.ctv_store_id)!!
        clLoginSimple = findViewById(R.id.cl_login_simple)!!
        btnPassLogin = findViewById(R.id.btn_pass_login)!!
        btnTLogin = findViewById(R.id.btn_t_login)!!

        // 하단 링크
        llLink = findViewById(R.id.ll_link)!!
        btnFindId = findViewById(R.id.btn_find_id)!!
        btnFindPassword = findViewById(R.id.btn_find_password)!!
        btnSignUp = findViewById(R.id.btn_sign_up)!!
        dividerSignUp = findViewById(R.id.divider_sign_up)!!

        // 하단 footer
        ivFooter = findViewById(R.id.iv_footer)!!
        spacer = findViewById(R.id.spacer)!!
        llFooter = findViewById(R.id.ll_footer)!!
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy)!!
        tvCustomerService = findViewById(R.id.tv_customer_service)!!
        tvAppVersion = findViewById(R.id.tv_app_version)!!
        tvCopyright = findViewById(R.id.tv_copyright)!!

        // login 화면을 띄울 때 호출한 화면으로부터 전달받은 값을 가져온다.
        serviceUrl = intent.getStringExtra("service_url")!!
        userId = intent.getStringExtra("saved_id")
        userPw = intent.getStringExtra("saved_pw")
        token = intent.getStringExtra("token")

        checkNetwork(OnCreateEmptyLambda)

        // 탭 버튼 클릭했을 때 수행할 코드를 setOnClickListener 로 붙여준다.
        tvTabAuth.setOnClickListener {
            checkNetwork(SelectAuthTabLambda(this))
        }
        tvTabSimple.setOnClickListener {
            checkNetwork(SelectSimpleTabLambda(this))
        }

        // 체크 박스 , ctva-자동로그인, ctvs-아이디저장
        ctvAutoLogin.setOnClickListener  {
            ctvAutoLogin.isChecked = !ctvAutoLogin.isChecked // 체크 상태를 반전한 뒤 글자 색을 바꾼다
            val color = if (ctvAutoLogin.isChecked) R.color.aas_black else R.color.aas_grey_text
            ctvAutoLogin.setTextColor(ContextCompat.getColor(applicationContext, color))
        }
        ctvStoreId.setOnClickListener {
            ctvStoreId.isChecked = !ctvStoreId.isChecked // 체크 상태를 반전한 뒤 글자 색을 바꾼다
            val color = if (ctvStoreId.isChecked) R.color.aas_black else R.color.aas_grey_text
            ctvStoreId.setTextColor(ContextCompat.getColor(applicationContext, color))
        }

        // 로그인버튼
        btnLogin.setOnClickListener {
            checkNetwork(SignInClickAction(this, this))
        } // btnLogin

        // 아이디 찾기
        btnFindId.setOnClickListener {
            checkNetwork(FindIdAction(this, this))
        }
        // 비밀번호 찾기
        btnFindPassword.setOnClickListener {
            checkNetwork(FindPwAction(this, this))
        }
        if (ADTAuthSdk.instance.isSignUpNeedButton) {
            dividerSignUp.visibility = View.VISIBLE
            btnSignUp.visibility = View.VISIBLE
            // 회원가입
            btnSignUp.setOnClickListener {
                if (ADTAuthSdk.instance.signUpCustomTaskCallback != null) {
                    ADTAuthSdk.instance.signUpCustomTaskCallback?.onExcute(this)
                }
                else {
                    ADTAuthSdk.instance.signup(this, "")
                }
            }
        } // if

        // T인증서로 간편 로그인
        btnTLogin.setOnClickListener {
            checkNetwork(TLoginAction(this))
        }

        // PASS인증서로 간편 로그인
        btnPassLogin.setOnClickListener {
            checkNetwork(OpenSksPassLoginLambda(this, this))
        }

        btShowPw.setOnClickListener {
            checkNetwork(TogglePasswordLambda(this))
        }

    } // onCreate()

    fun autoLoginForT() {
        AASLogger.d("AUTO_LOGIN_T")
        tAuthLib.accessTokenInfo(TResult())
    }

    private fun checkAutoLogin() {
        val instance = ADTAuthSdk.instance
        if (instance.isAutoLogin()) { // 먼저 자동 로그인 여부 체크
            ctvAutoLogin.isChecked = true
            ctvAutoLogin.setTextColor(ContextCompat.getColor(applicationContext, R.color.aas_black))
            flLoading.visibility = View.VISIBLE
            if (instance.isIntegrated()) { // 통합아이디입니다.
                val refresh = instance.tokenInfo.refreshToken // refreshToken
                instance.getDeviceUUID(this@ADTSignInActivity) { uuid ->
                    AASApiHelper.loginWithID(
                        flowToken,
                        uuid ?: "",
                        null, null, // SNS 인 경우는 없다.
                        refresh,
                        "Y",
                        null,
                        AASLoginResultImpl() )
                }
            }
            else { // 통합아이디가 아니면 저장된 아이디/비밀번호로 자동 로그인 처리
                val loginInfo = instance.loginInfo
                instance.getDeviceUUID(this@ADTSignInActivity) { uuid ->
                    userId = loginInfo.id
                    userPw = loginInfo.pw
                    AASApiHelper.loginWithID(flowToken, uuid ?: "",
                        loginInfo.id,
                        Strings.toSha256(loginInfo.pw),
                        null,
                        "Y", // flag = Yes (Y is fixed)
                        null,
                        AASLoginResultImpl()
                    )
                }
            }
        }
        // 전달받은 id/pw 기반 자동 로그인 시도
        else if (userId != null && userPw != null) {
            etId.setText(userId)
            ctvAutoLogin.isChecked = true
            ctvAutoLogin.setTextColor(ContextCompat.getColor(applicationContext, R.color.aas_black))
            flLoading.visibility = View.VISIBLE

            instance.getDeviceUUID(this@ADTSignInActivity) { uuid ->
                AASApiHelper.loginWithID(flowToken, uuid ?: "",
                    userId,
                    Strings.toSha256(userPw!!),
                    null,
                    "Y", // flag = Yes (Y is fixed)
                    null,
                    AASLoginResultImpl()
                )
            }
        }
        // Token 기반 자동 로그인 시도
        else if (token != null) {
            etId.setText(userId)
            ctvAutoLogin.isChecked = true
            ctvAutoLogin.setTextColor(ContextCompat.getColor(applicationContext, R.color.aas_black))

            flLoading.visibility = View.VISIBLE
            instance.getDeviceUUID(this@ADTSignInActivity) { uuid ->
                AASApiHelper.loginWithID(
                    flowToken,
                    uuid ?: "",
                    null,
                    null,
                    token,
                    "Y", // flag = Yes (Y is fixed)
                    null,
                    AASLoginResultImpl()
                )
            }
        }
    } //

    // FIDO 등록 또는 해지 후 로그인을 완료한다.
    fun getFidoInfoForIntegrated(flowToken: String, resultCallback: AASLoginResult) {
        AASApiHelper.loginComplete(flowToken, null, resultCallback)
    }

    fun getFidoInfoForSNS(flowToken: String, storeId: Boolean, resultCallback: AASLoginResult) {
        ADTAuthSdk.instance.saveStoreID(storeId)
        AASApiHelper.loginSNSComplete(flowToken, null, snsType ?: 1, snsId ?: "", resultCallback)
    }

    fun checkForTToken(): Boolean {
        return try {
            tAuthLib.hasToken()
        } catch (e: SQLiteException) { // T인증 에러 체크
            e.printStackTrace()
            false
        } // try - catch
    }


    private fun initDynamicView() {
        if (ADTAuthSdk.instance.loginHeaderConfig.logoImage != null) { // 로그인 로고 설정이 있는 경우
            ivHeader.setImageResource(ADTAuthSdk.instance.loginHeaderConfig.logoImage!!)
        } else { // 로그인 로고 설정이 없는 경우 숨깁니다
            ivHeader.visibility = View.GONE
        }

        if (ADTAuthSdk.instance.loginHeaderConfig.subtitle != null) { // 로그인 부제목 설정이 있는 경우
            tvLoginSubtitle.text = ADTAuthSdk.instance.loginHeaderConfig.subtitle!!
        } else { // 로그인 부제목 설정이 없는 경우 숨깁니다
            tvLoginSubtitle.visibility = View.GONE
        }

        if (ADTAuthSdk.instance.loginHeaderConfig.title != null) { // 로그인 타이틀 설정이 있는 경우
            tvLoginTitle.text = ADTAuthSdk.instance.loginHeaderConfig.title ?: getString(applicationContext.applicationInfo.labelRes)
        } else { // 로그인 타이틀 설정이 없는 경우 숨깁니다
            tvLoginTitle.visibility = View.GONE
        }
        tvPrivacyPolicy.setOnClickListener {
            val params = CustomTabColorSchemeParams.Builder().setToolbarColor(ContextCompat.getColor(applicationContext, R.color.aas_adt_blue)).build()
            val customTabIntent = CustomTabsIntent.Builder().setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM).setDefaultColorSchemeParams(params).build()
          try {
                customTabIntent.launchUrl(this, Uri.parse(
                    ADTAuthSdk.instance.loginFooterConfig.privatePolicyURL ?: "https://www.company.example/kor/policy/privacy.do") )
            }catch (e: ActivityNotFoundException) {
                AASLogger.e("개인정보처리방침 URL이 웹주소가 아닙니다.")
            }
        } // 개인정보처리방침 설정 끝
        tvCustomerService.text = getString(R.string.sks_customer_service, ADTAuthSdk.instance.loginFooterConfig.customerServiceNumber ?: "1500-0000")
        tvCustomerService.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${ADTAuthSdk.instance.loginFooterConfig.customerServiceNumber ?: "1500-0000"}")
            startActivity(intent)
        }
        tvAppVersion.text = getString(R.string.aas_app_version, ADTAuthSdk.instance.loginFooterConfig.appVersion ?: ADTAuthSdk.instance.appVer)
        tvCopyright.text = ADTAuthSdk.instance.loginFooterConfig.copyRight ?: "COPYRIGHT © 2021 EXAMPLE CORP. ALL RIGHT RESERVED."
        if (ADTAuthSdk.instance.isStoreId()) {
            ctvStoreId.isChecked = true
            ctvStoreId.setTextColor(ContextCompat.getColor(applicationContext, R.color.aas_black))
            etId.setText(ADTAuthSdk.instance.loginInfo.id)
        }
    }

    private fun initWebView() {
        with(wvResult.settings) {
            javaScriptEnabled = true
            allowContentAccess = true // ContentProvider를 사용하여 컨텐트 이용 허용
            domStorageEnabled = true // HTML5 local storage 사용 여부
        }
            // 소프트웨어 렌더링 사용
            wvResult.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // 웹 페이지에서 "MobileSDK".finish(isSuccess, type) 로 완료를 알린다.
        wvResult.webChromeClient = MyWebChromeClient()
        wvResult.webViewClient = MyWebViewClient(this)
        wvResult.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun finish(isSuccess: Boolean, type: String) {
                AASLogger.d("webview finish with $isSuccess $type")
                if (isSuccess) {
                    wvResult.post(FinishWebViewRunnable(type, this@ADTSignInActivity))
                    }
                }
            },"MobileSDK")
    } // initWebView()

    // T 로그인
    fun loginForT() {
        AASLogger.d("LOGIN_T")
        // 'ci', 'profile', 'phone', 'email' 범위를 요청한다.
        val scopes: MutableSet<String> = mutableSetOf()
        val set = setOf("ci", "profile", "phone", "email")
        scopes.addAll(set)
        tAuthLib.login(
            scopes,
            TResult()
        )
    } // loginForT()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // startActivityForResult 로 요청한 Activity 를 requestCode 로 식별하고, 넘겨준 data Intent 에서 정보를 추출한다.
        if (requestCode == 1) {
            if (resultCode == 1) {
                if (data != null) {
                    ci = data.getStringExtra("ci")
                    AASLogger.d("From PassActivity: $ci")
                    // 로그인을 진행한다.
                    snsType = 2
                    snsId = Strings.toSha256(ci!!) // sub
                    ADTAuthSdk.instance.getDeviceUUID(this@ADTSignInActivity) { uuid ->
                        AASApiHelper.loginWithSNS(
                            flowToken,
                            uuid ?: "",
                            snsType!!,
                            snsId,
                            null,
                            ci,
                            AASLoginResultImpl()
                        )
                    }
                } // if - intent
            } // if - result code
        } // if - request code
    } // onActivityResult

    override fun onBackPressed() {
        if (flResult.visibility == View.VISIBLE) {
            flResult.visibility = View.GONE
            wvResult.clearHistory()
            wvResult.clearCache(true)
            wvResult.loadUrl("about:blank")
        }
        else {
            userCanceled = true
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        if (userCanceled) {
            ADTAuthSdk.instance.resultCallback?.onFailure(AASError(AASError.CANCEL, "유저가 취소"))
        }
        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
    }

    // flow token 을 새로 발급받는다.
    private fun refreshFlowToken(next: () -> Unit) {
        flLoading.visibility = View.VISIBLE
        AASApiHelper.getFlowToken( serviceUrl ) {
                response ->
            flLoading.visibility = View.GONE
            if (response.isBlank()) {
                ADTAuthSdk.instance.resultCallback?.onFailure(AASError(AASError.AUTH_FAILED, ))
                finish()
            } else {
                if (response.startsWith("{") && response.endsWith("}")) {
                    ADTAuthSdk.instance.resultCallback?.onFailure(AASError(
                        AASError.AUTH_FAILED,
                        JSONObject(response).getString("error"),
                    ))
                } else {
                    flowToken = response
                    next()
                } // if - substring
            } // if - is blank
        } // getFlowToken
    } // refreshFlowToken()
    fun checkNetwork(next: () -> Unit) {
        // 1. check network
        if (!NetworkChecker.instance.isNetworkAvailable(this)) {
            AlertDialog.Builder(this)
                .setTitle("'${ADTAuthSdk.instance.loginHeaderConfig.title}'에 대해 셀룰러 데이터가 꺼져 있음")
                .setMessage("설정에서 이앱에 대해 셀룰더 데이터를 켤 수 있습니다.")
                .setPositiveButton("확인", CheckNetworkClickListener)
                .create()
                .show()
        } else {
            if (flowToken.isEmpty()) { // flow_token 이 없을 시 flow_token 발급
                AASApiHelper.getFlowToken(serviceUrl) { response ->
                    if (response.isBlank() || response.startsWith('<')) {
                        ADTAuthSdk.instance.resultCallback?.onFailure(AASError(AASError.AUTH_FAILED, ))
                        finish()
                    } else {
                        if (response.startsWith("{") && response.endsWith("}")) {
                            ADTAuthSdk.instance.resultCallback?.onFailure(
                                AASError(
                                    AASError.AUTH_FAILED,
                                    JSONObject(response).getString("error"),
                                )
                            )
                            finish()
                        } else {
                            flowToken = response
                            checkAutoLogin()
                            initDynamicView() // 디자인 설정
                            initWebView() // Webview 설정
                            next()
                        }
                    } // if - blank
                } // getFlowToken
            } else next() // network available
        } // if - network
    } // checkNetwork()
}
