package com.galvetia.bizmob.view

import com.galvetia.bizmob.core.view.fragment.BMCWebFragment

/**
 * 초기 페이지(startActivityClass)를 띄우는 웹 페이지 프래그먼트.
 */
class DefaultActivity : BMCWebFragment()
