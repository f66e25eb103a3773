/*
 * Runs an identity check inside a WebView and returns the result to the calling activity.
 * callCryptoToken asks AASApiHelper for a token. From the timestamp, request number and token
 * value it derives an AES key, an IV and an HMAC key, encrypts a request JSON, and loads a
 * self-submitting form. The WebViewClient set up by initWebview watches for the redirect URL. It
 * decrypts that URL's enc_data with the same key and iv fields and hands back "phone" and "ci".
 * onCreate must wire the views and the client before the token request starts.
 */
package com.jalverex.adtauthsdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toolbar

import androidx.annotation.RequiresApi

import com.jalverex.adtauthsdk.ADTAuthSdk
import com.jalverex.adtauthsdk.R
import com.jalverex.adtauthsdk.api.AASApiHelper
import com.jalverex.adtauthsdk.api.AASServiceInfo
import com.jalverex.adtauthsdk.api.model.NiceReqDataBody
import com.jalverex.adtauthsdk.api.model.NiceRequest
import com.jalverex.adtauthsdk.api.model.NiceResDataBody
import com.jalverex.adtauthsdk.util.AASLogger

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class SKSPassLoginActivity : Activity() {
    companion object {
        private const val TAG = "ADT_WEB_SIGN_UP"
    }

    private var toolbar: Toolbar? = null
    private var tvToolbarTitle: TextView? = null
    private var webview: WebView? = null
    private var flLoading: FrameLayout? = null
    private var mContext : Context? = null

    /**
     * Builds the token request from a 14-character timestamp and a request number. The callback
     * reuses both of them, so the same values feed the hash that produces the cipher keys.
     */
    private fun callCryptoToken() {
        val cal = SimpleDateFormat("yyyyMMddHHmmss")
        val random = SecureRandom()
        // Thirty independent decimal digits from SecureRandom, joined into a 30-character string.
        val requestno = (1..30).map { random.nextInt(10) }.joinToString("")
        val dtim = cal.format(Date())
        val requestBody = NiceReqDataBody(dtim = dtim, no = requestno, deviceType = 3).toJsonString()
        // A null response means no token was obtained. The else branch shows a non-cancelable
        // dialog instead of loading the form.
        AASApiHelper.getNiceCryptoToken(cToken = requestBody) { res: NiceResDataBody? ->
           if(res != null) {
               val sb = java.lang.StringBuilder()
               sb.append(dtim.trim())
               sb.append(requestno.trim())
               sb.append(res.tokenVal?.trim())

               // SHA-256 yields 32 bytes. Base64 with NO_WRAP turns them into 44 ASCII characters,
               // the last being '=' padding.
               val md = MessageDigest.getInstance("SHA-256")
               md.update(sb.toString().toByteArray())
               val temp = Base64.encodeToString(md.digest(), Base64.NO_WRAP)

               // Of the 44 characters, the key takes indices 0–15, the iv takes 28–43, and the
               // HMAC key takes 0–31. Key and iv are stored in fields because decodeNiceResult
               // needs them later to decrypt the returned data.
               key = temp.substring(0, 16)
               iv = temp.substring(temp.length - 16)

               // integrity (++ HMAC_256)
               val hmacKey = temp.substring(0, 32)

               // The request JSON carries requestno and the redirect URL that onPageStarted later
               // watches for.
               val reqJson = NiceRequest(
                   requestno,
                   AASServiceInfo.URL_NICE_REDIRECT,
                   res.siteCode,
                   "S",
                   null,
                   null,
                   "get",
                   "Y",
                   "data"
               ).toJsonString()

               AASLogger.d( "callCryptoToken: $reqJson")

               // The Base64 characters are ASCII, so each string becomes exactly 16 bytes. That
               // gives AES-128 and the 16-byte IV that CBC requires.
               val keySpec = SecretKeySpec(key.toByteArray(), "AES")
               val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
               cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv.toByteArray()))
               val encryptData = cipher.doFinal(reqJson.trim().toByteArray())
               val encData = Base64.encodeToString(encryptData, Base64.NO_WRAP)

               // The HMAC is computed over the Base64 text of the ciphertext, not over the raw
               // encrypted bytes.
               val integrityValue = Base64.encodeToString(hmac256(hmacKey.toByteArray(), encData.toByteArray()), Base64.NO_WRAP)

               AASLogger.d("$integrityValue")


               val tokenVersionId = res.tokenVersionId

               // The body's onload submits the form immediately, posting the three encrypted
               // fields without user action.
               val html = "<html><body onload='document.form.submit()'>" +
                       "<form name=\"form\" id=\"form\" action=\"https://nice.checkplus.co.kr/CheckPlusSafeModel/service.cb\">" +
                       "      <input type=\"hidden\" id=\"m\" name=\"m\" value='service' />\n" +
                       "      <input type=\"hidden\" id=\"token_version_id\" name=\"token_version_id\" value='$tokenVersionId' />" +
                       "      <input type=\"hidden\" id=\"enc_data\" name=\"enc_data\" value='$encData'/>" +
                       "      <input type=\"hidden\" id=\"integrity_value\" name=\"integrity_value\" value='$integrityValue'/>" +
                       "</form>" +
                       "</body></html>"

               // The page is passed Base64-encoded so characters in the inline HTML are not read
               // as URL escapes.
               webview!!.loadData(Base64.encodeToString(html.toByteArray(), Base64.DEFAULT), "text/html; charset=utf-8", "base64")
           }
            else {
                 // The dismiss listener calls finish, so pressing the button also closes the
                 // activity.
                 AlertDialog.Builder(this)
                    .setTitle("본인 인증 오류")
                    .setMessage("본인 인증 관련 서버에 문제가 발생했습니다. 다시 시도하여주세요.")
                    .setCancelable(false)
                    .setOnDismissListener {
                        finish()
                    }
                    .setPositiveButton("확인") { dialog, which ->
                        dialog.dismiss()
                    }.create().show()
           }
        }





    }

    private fun initWebview() {
        webview!!.let { view ->
            view.webViewClient = object: WebViewClient() {
                // The loading overlay stays visible until the form's target page has finished
                // loading. The service's close page ends the activity without setting a result.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Writes pending cookies to storage so they persist after the activity closes.
                    CookieManager.getInstance().flush()

                    if(url != null && url.startsWith("https://nice.checkplus.co.kr/CheckPlusSafeModel/service.cb")) {
                        flLoading!!.visibility = View.GONE
                    }
                    else if (url == "https://nice.checkplus.co.kr/Common/close.cb") {
                        this@SKSPassLoginActivity.finish()
                    }
                    AASLogger.d("onPageFinished: $url")
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    AASLogger.d("onPageStarted: $url")

                    // The redirect is caught as it starts loading because the result already sits
                    // in its query string. If enc_data is absent, loading simply continues.
                    if(url.toString().startsWith(AASServiceInfo.URL_NICE_REDIRECT)) {
                        AASLogger.d("shouldOverrideUrlLoading: return!")

                        val encData = Uri.parse(url).getQueryParameter("enc_data")
                        if(encData != null) {
                            // JSONObject throws on non-JSON text, and getString throws if
                            // "mobileno" or "ci" is missing.
                            val decodeResult = decodeNiceResult(encData)
                            val jsonResult = JSONObject(decodeResult)

                            val intent = Intent()
                            intent.putExtra("phone", jsonResult.getString("mobileno"))
                            intent.putExtra("ci", jsonResult.getString("ci"))
                            // Result code 1 equals RESULT_FIRST_USER, not RESULT_OK. Callers must
                            // check for 1.
                            this@SKSPassLoginActivity.setResult(1, intent)
                            this@SKSPassLoginActivity.finish()
                        }

                    }

                    super.onPageStarted(view, url, favicon)
                }
            }

            // JavaScript must be enabled, or the onload form submission never runs.
            view.settings.apply {
                javaScriptEnabled = true
                allowContentAccess = true
                domStorageEnabled = true
                defaultTextEncodingName = "utf-8"
            }


        }
    }

    /**
     * Both stay empty until the token callback fills them. An empty key makes SecretKeySpec reject
     * the key.
     */
    var key = ""
    var iv = ""
    /**
     * Reverses the encryption with the shared key and iv. It Base64-decodes the input, decrypts
     * with AES/CBC/PKCS5Padding, and reads the bytes as EUC-KR text.
     */
    fun decodeNiceResult(data: String): String {
        val keySpec = SecretKeySpec(key.toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val ivSpec = IvParameterSpec(iv.toByteArray())
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        val decryptData = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP))

        //byte[] 를 String 으로 변환
        return decryptData.toString(Charset.forName("euc-kr"))
    }


    /**
     * Any failure to get or initialize the Mac becomes a RuntimeException, which drops the
     * original cause.
     */
    fun hmac256(secretKey: ByteArray, message: ByteArray): ByteArray{
        try {
            val hmac256 = Mac.getInstance("HmacSHA256")
            hmac256.init(SecretKeySpec(secretKey, "HmacSHA256"))
            return hmac256.doFinal(message)
        }catch (e: Exception){
            throw RuntimeException("Failed to generate HMACSHA256 encrypt")
        }
    }

    /**
     * The order matters: views are looked up first, then the WebView client is installed, and only
     * then does the token request start.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skspass_login)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        webview = findViewById(R.id.webview)
        flLoading = findViewById(R.id.fl_loading)

        var title = ADTAuthSdk.getInstance().loginHeaderConfig.title

        // title이 null 인 경우 어플의 이름 표시
        if (title == null) {
            // Falls back to the app's label resource when the SDK header config supplies no title.
            title = getString(applicationContext.applicationInfo.labelRes)
        }


        toolbar!!.let { view ->
            view.setNavigationIcon(R.drawable.ic_baseline_arrow_back_ios_24_white)
            view.setNavigationOnClickListener {
                // The toolbar's back arrow routes through the normal back handling, which closes
                // the activity without a result.
                onBackPressed()
            }
        }
        tvToolbarTitle!!.let { view ->
            view.text = title
        }

        mContext = this

        // Must precede callCryptoToken so the client already watches URLs when the form page
        // loads.
        initWebview()
        callCryptoToken()
    }
}
