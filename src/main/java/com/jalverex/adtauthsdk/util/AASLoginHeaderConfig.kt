package com.jalverex.adtauthsdk.util

import androidx.annotation.DrawableRes

/**
 * 로그인 UI 상단 정보 데이터 모델
 *
 * @property logoImage 로고 이미지
 * @property title 타이틀
 * @property subtitle 서브타이틀
 */
data class AASLoginHeaderConfig (
    @DrawableRes val logoImage:Int?,
    val title:String?,
    val subtitle:String?,
)
