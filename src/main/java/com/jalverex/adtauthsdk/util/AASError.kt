/*
 * Carries an error as an integer code plus a text message for the SDK's failure callbacks. The
 * codes are the companion constants, and the one-argument constructor fills in a fixed message for
 * each of them.
 */
package com.jalverex.adtauthsdk.util

class AASError {
    val code:Int
    var message:String = ""

    constructor(code: Int, message: String) {
        this.code = code
        this.message = message
    }

    constructor(code:Int){
        this.code = code
        // A code outside the eight constants matches no branch, so message keeps the empty string
        // it started with.
        when(code){
            UNKNOWN -> this.message = "알 수 없는 오류입니다."
            CANCEL -> this.message = "유저가 취소"
            AUTH_FAILED -> this.message = "로그인 페이지 호출 실패"
            ETC -> this.message = "로그인 실패"
            TRANS -> this.message = "회원가입 CASE 3"
            TOKEN_EXPIRED -> this.message = "토큰 만료"
            SWITCH_LOGIN -> this.message = "로그인화면 전환"
            WEB_CLOSE -> this.message = "웹요청으로 종료"
        }
    }


    companion object{
        const val UNKNOWN = 0
        const val CANCEL = 100
        const val AUTH_FAILED = 101
        const val ETC = 102
        const val TRANS = 103
        const val TOKEN_EXPIRED = 104
        const val SWITCH_LOGIN = 105
        const val WEB_CLOSE = 106
    }

}
