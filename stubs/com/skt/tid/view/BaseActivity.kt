// Stand-in for the T-ID sign-in SDK's BaseActivity (base of its screens).
package com.skt.tid.view

import android.app.Activity

open class BaseActivity : Activity()
