package com.galvetia.bizmob.base.ntv

import android.os.Bundle
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import org.json.JSONObject

/**
 * 네이티브 네비게이션(NativeNavigationPlugin)을 받는 슬라이드 화면. 첫 페이지를 올리고, 페이지 스택을
 * 인덱스나 페이지명으로 이동한다. 이동한 페이지는 param 의 callback 으로 message 를 받는다.
 */
class NativeSlideFragmentActivity : BMCSlideFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.getLayoutId(this, "activity_slide_fragment"))
        restartFragments()
    }

    fun navigateToIndex(index: Int, message: JSONObject, param: JSONObject) {
        runOnUiThread { moveFragmentView(index, param.optString("callback"), message.toString(), param) }
    }

    fun navigateToPage(pageName: String, message: JSONObject, param: JSONObject) {
        runOnUiThread { navigateToPage("", param, pageName, param.optString("callback"), message.toString()) }
    }
}
