package com.galvetia.bizmob.view

import com.galvetia.bizmob.core.view.fragment.BMCWebFragment

/**
 * SHOW_WEB 등으로 새로 여는 웹 페이지 프래그먼트 (settingsActivityClass).
 */
class SettingsActivity : BMCWebFragment()
