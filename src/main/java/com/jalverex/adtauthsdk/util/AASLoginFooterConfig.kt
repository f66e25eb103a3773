package com.jalverex.adtauthsdk.util

/**
 * 로그인 UI 하단 정보 데이터 모델
 *
 * @property privatePolicyURL 개인정보처리방침
 * @property customerServiceNumber 고객센터 번호
 * @property appVersion 앱버전
 * @property copyRight 카피라이트 문구
 */
data class AASLoginFooterConfig (
    val privatePolicyURL:String?,
    val customerServiceNumber:String?,
    val appVersion :String?,
    val copyRight:String?
)
