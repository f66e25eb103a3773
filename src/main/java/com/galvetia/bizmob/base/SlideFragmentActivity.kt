package com.galvetia.bizmob.base

import android.os.Bundle
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import org.json.JSONObject

/**
 * 앱의 로그인(루트) 액티비티. 좌우 메뉴가 있는 화면을 만들고 첫 페이지(index)를 올린다.
 */
class SlideFragmentActivity : BMCSlideFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.getLayoutId(this, "activity_slide_fragment"))
        restartFragments()
    }

    companion object {
        // 페이지 간 공통 플래그 저장소 (CommonFlagStoragePlugin)
        private val flagStorage = JSONObject()

        fun getFlagStorage(): JSONObject = flagStorage
    }
}
