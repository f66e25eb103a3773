package com.galvetia.bizmob.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvetia.bizmob.core.application.BMCInit

/**
 * 스플래시(런처) 액티비티. 받은 extra 를 그대로 로그인 액티비티에 넘기고 종료한다.
 */
class DummyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = Intent(this, BMCInit.loginActivityClass)
        intent.extras?.let { next.putExtras(it) }
        startActivity(next)
        finish()
    }
}
