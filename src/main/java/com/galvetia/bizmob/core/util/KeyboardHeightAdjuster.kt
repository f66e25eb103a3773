package com.galvetia.bizmob.core.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.galvetia.bizmob.core.application.BMCInit

/**
 * 키보드 등장에 따라 컨텐트 뷰의 높이를 가시 영역에 맞게 조정하는 클래스입니다.
 */
class KeyboardHeightAdjuster {

    private lateinit var activity: Activity
    private lateinit var contentChild: View   // android.R.id.content 의 첫 번째 자식 뷰
    private lateinit var contentLayoutParams: FrameLayout.LayoutParams
    private var lastVisibleHeight: Int = 0

    constructor(activity: Activity) {
        this.activity = activity
        // Requires android.R.id.content to be a FrameLayout whose first child already exists and
        // has FrameLayout.LayoutParams; otherwise the casts or getChildAt(0) fail.
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        this.contentChild = content.getChildAt(0)
        // The listener only runs on a later layout pass, so contentLayoutParams is set before
        // adjustLayoutHeight first reads it.
        this.contentChild.getViewTreeObserver().addOnGlobalLayoutListener {
            this@KeyboardHeightAdjuster.adjustLayoutHeight()
        }
        this.contentLayoutParams = this.contentChild.getLayoutParams() as FrameLayout.LayoutParams
    }

    /**
     * 계산된 가시 영역높이를 반환한다(키보드 등장에 따라 변화).
     */
    private fun computeVisibleHeight(): Int {
        // 전체 윈도우 영역에서 계산한 현재의 가시 영역의 크기를 구함
        val rect = Rect()
        contentChild.getWindowVisibleDisplayFrame(rect)

        return rect.height()
    }

    /**
     * 가시 영역의 높이를 엘리먼트의 높이에 적용한다.
     * 매번 Global Layout Listener 에 의해서 호출된다
     */
    private fun adjustLayoutHeight() {
        val visibleHeight = computeVisibleHeight()
        val fragments = BMCInit.fragments
        // Requires a non-empty fragment list whose last entry is a BMCBaseFragment.
        val bmcFragment = fragments[fragments.size - 1]

        // 주사용 윈도우? 최상위 윈도우의 root view 높이를 구함. 풀스크린 모드에서만 root view 높이와 가시 영역의 높이가 같다
        var statusBarHeight = 0
        // Only EXTEND and FULL headers subtract the status bar height, so in other modes it stays
        // inside keyboardHeight.
        if (bmcFragment.statusBarMode.equals("EXTEND", ignoreCase = true) ||
                bmcFragment.statusBarMode.equals("FULL", ignoreCase = true)) {
            statusBarHeight = this.activity.getResources().getDimensionPixelSize(this.activity.getResources().getIdentifier("status_bar_height", "dimen", "android"))
        }

        val screenHeight = contentChild.getRootView().getHeight()

        // 키보드가 화면에서 차지하는 높이를 계산한다(상태창 높이 제외).
        val keyboardHeight = screenHeight - visibleHeight - statusBarHeight

        // 키보드 높이가 특정 퍼센트 이상이면 키보드가 등장한 것, 아니면 키보드가 내려가 있는 것 (꼭 %를 쓰기보다는 키보드의 최소높이를 쓰면 좋겠다)
        if (keyboardHeight > screenHeight / 4) {
            // 전체 화면의 크기에서 현재 키보드의 높이를 뺀 크기를 BODY 태그의 높이로 적용
            contentLayoutParams.height = screenHeight - keyboardHeight
        } else {
            // In both cases the height becomes visibleHeight + statusBarHeight. For example,
            // screen 2000, visible 1140 and status bar 60 give a keyboard of 800 and a height of
            // 1200.
            contentLayoutParams.height = screenHeight - keyboardHeight
        }

        // contentChild 다시 그리기
        contentChild.requestLayout()

        // 가시 영역의 크기를 저장
        lastVisibleHeight = visibleHeight
    }
}
