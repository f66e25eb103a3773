/*
 * Hosts a stack of web-page fragments inside one activity and manages the window around them. The
 * stack is the shared list BMCInit.fragments, whose last entry is the visible page. Methods that
 * go back remove entries from the top of both a FragmentTransaction and that list, then show the
 * new top, notify it through onHiddenChanged and applyScreenOrientation, and may hand it a
 * callback name and message. Extras on incoming intents drive the stack (session timeout, exit,
 * restart, logout), and a back press walks web history before popping. Window state saved in
 * onCreate lets restoreStatusBar undo any status bar mode before applyStatusBarMode sets a new
 * one.
 */
package com.galvetia.bizmob.core.view.fragment

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.PersistableBundle
import android.os.Process
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.os.LocaleListCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.WebUtils
import com.galvetia.bizmob.core.util.config.AppConfig
import com.galvetia.bizmob.core.util.config.UiConfig
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.util.res.ResourceUtil
import com.galvetia.bizmob.core.util.session.SessionManager
import com.galvetia.bizmob.core.view.activity.ActivityHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

/**
 * Open so subclasses can replace handleBackPress and dispatchTouchToFragment. Every method that
 * reads fragments[size - 1] needs a non-empty stack and throws on an empty list.
 */
open class BMCFragmentActivity : FragmentActivity() {
    /**
     * Built lazily by getSimpleProgressDialog or initProgressDialogs, which only create a dialog
     * while this is null, so a dialog given through setSimpleProgressDialog before onStart is
     * kept.
     */
    private var simpleProgressDialog: Dialog? = null
    /**
     * Horizontal, determinate dialog with a 0 to 100 range, built on first use.
     */
    private var fullProgressDialog: Dialog? = null

    private var sessionChecked = false
    /**
     * Checked in attachBaseContext; while it is false, the CoreDefaults locale is applied. Nothing
     * in this class sets it to true, so the locale is applied on every attach.
     */
    private var localeApplied = false

    //상태값 저장
    var originalStatusBarColor = 0
    /**
     * These saved fields are filled in onCreate before applyStatusBarMode runs, so
     * restoreStatusBar returns to the theme's own state and not to a mode applied earlier.
     */
    var originalSystemUiVisibility = 0
    /**
     * Stays 0 below API 28, where onCreate does not read it and restoreStatusBar does not write it
     * back.
     */
    var originalCutoutMode = 0 // (API 28+)
    /**
     * Read in onCreate only above API 29; on API 29 and below it stays false, and restoreStatusBar
     * still writes that false value through WindowInsetsControllerCompat.
     */
    var originalLightStatusBars = false
    //overridden------------------------------------------------------------------------------------
    // region onCreate
    /**
     * 초기화 작업 수행.
     *
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading these before the applyStatusBarMode call is what makes them the baseline;
        // reading them after it would save the applied mode instead.
        originalStatusBarColor = window.statusBarColor
        originalSystemUiVisibility = window.decorView.systemUiVisibility

        // Build.VERSION_CODES.Q is API 29, so this branch covers API 30 and up. applyStatusBarMode
        // uses the same strict comparison.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            originalLightStatusBars =
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            originalCutoutMode = window.attributes.layoutInDisplayCutoutMode
        }

        // The mode string, background color and light flag come from AppConfig; applyStatusBarMode
        // handles DEFAULT, FULL and EXTEND.
        applyStatusBarMode(AppConfig.statusBarMode, AppConfig.statusBarBgColor, AppConfig.lightMode)
    }

    override fun onStart() {
        super.onStart()

        // attachWindowCallback runs once per activity instance, even though onStart repeats on every
        // return to the foreground.
        if (!sessionChecked) {
            SessionManager.attachWindowCallback(this)
            sessionChecked = true
        }
        // Runs on every onStart but only creates the dialogs that are still null.
        initProgressDialogs()
    }

    /**
     * The framework calls this before onCreate, so the wrapped context decides which locale
     * resources and getString use in this activity.
     */
    override fun attachBaseContext(baseContext: Context) {
        var context = baseContext
        if (!localeApplied) {
            val config = Configuration()
            // CoreDefaults.locale must be non-null or the !! throws; the later locale!! also needs
            // parseLocale to return non-null.
            val locale = WebUtils.parseLocale(CoreDefaults.locale!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale)
                // Defaults to true. The field initializer runs when the object is constructed,
                // which is before the framework calls this method.
                if (applyLocaleList) {
                    ActivityHelper.prepareLocale()
                    val localeList = LocaleListCompat.create(locale!!).unwrap() as LocaleList
                    // LocaleList.setDefault changes the process-wide default list, not only this
                    // activity's configuration.
                    LocaleList.setDefault(localeList)
                    config.setLocales(localeList)
                }
                context = context.createConfigurationContext(config)
            } else {
                config.setLocale(locale)
                context = context.createConfigurationContext(config)
            }
        }
        super.attachBaseContext(context)
    }


    /**
     * A session_timeout value of true wins over kill_type. For kill_type, "kill" and "exit" both
     * end the app, "restart" rebuilds the stack, "refresh" does nothing, "logout" pops down to
     * index 0, and any other value is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent matters for restartFragments, which reads external_callback and
        // external_data from getIntent().
        setIntent(intent) // 새로운 Intent를 설정
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.getBoolean("session_timeout", false)) {
                notifySessionTimeout()
            } else if (bundle.getString("kill_type", "") == "kill" || bundle.getString(
                    "kill_type",
                    ""
                ) == "exit"
            ) {
                exitApp()
            } else if (bundle.getString("kill_type", "") == "restart") {
                restartFragments()
            } else if (bundle.getString("kill_type", "") == "refresh") {
                // refresh: 별도 처리 없음
            } else if (bundle.getString("kill_type", "") == "logout") {
                clearToLastFragment()
            }
        }
    }
    //endregion

    /**
     * 대기창을 설정한다.
     *
     * @param customProgressDialog Dialog대기창
     */
    fun setSimpleProgressDialog(customProgressDialog: Dialog?) {
        simpleProgressDialog = customProgressDialog
    }

    private var applyLocaleList = true

    fun setApplyLocaleList(applyLocaleList: Boolean) {
        this.applyLocaleList = applyLocaleList
    }

    /**
     * exit from this application.
     */
    fun exitApp() {
        // The polling thread starts before finish and before the process is killed;
        // startProcessKiller describes what it checks.
        startProcessKiller(this)
        finish()
        Process.killProcess(Process.myPid())
    }

    /**
     * Sends {"sec": timeoutSeconds} to the top fragment's web view as onSessionTimeout. Any
     * exception, including the index error from an empty fragment list, is printed and swallowed.
     */
    fun notifySessionTimeout() {
        try {
            // execute JavaScript on WebView
            val sessionTimeout = JSONObject()
            sessionTimeout.put("sec", SessionManager.timeoutSeconds)
            val fragment = BMCInit.fragments[BMCInit.fragments.size - 1]
            fragment.notifyWebView("onSessionTimeout", sessionTimeout.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * number counts steps back down the stack, and only its absolute value is used. Example: size
     * 5 with number 2 (or -2) gives targetLocation 3, so indices 4 and 3 are removed, and index 2
     * is shown and receives callback and message. A number of 0 removes nothing and delivers the
     * callback again to the current top.
     */
    fun moveFragmentView(number: Int, callback: String, message: String, param: JSONObject) {
        val targetLocation: Int
        val currentSize = BMCInit.fragments.size
        Logger2.debug(
            "BMCFragmentActivity",
            "moveView() called, current fragment size = $currentSize"
        )
        val ft = supportFragmentManager.beginTransaction()

        //check animation
        var animation = true
        if (param.has("animation")) {
            try {
                // If the value is not a boolean, the exception is printed and animation stays
                // true.
                animation = param.getBoolean("animation")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        //check effect
        var effect: String?
        if (param.has("effect")) {
            try {
                // An effect key overrides the animation flag. The enter animation is always hold
                // and the exit one is picked by name; "none" or any unknown name leaves the
                // transaction without custom animations. These calls come before remove and show
                // because a transaction applies custom animations only to operations added after
                // them.
                effect = param.getString("effect")
                if (effect == "top") {
                    ft.setCustomAnimations(
                        ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                        ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_top")
                    )
                } else if (effect == "bottom") {
                    ft.setCustomAnimations(
                        ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                        ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_bottom")
                    )
                } else if (effect == "right") {
                    ft.setCustomAnimations(
                        ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                        ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_right")
                    )
                } else if (effect == "left") {
                    ft.setCustomAnimations(
                        ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                        ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_left")
                    )
                } else if (effect == "fade") {
                    ft.setCustomAnimations(
                        ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                        ResourceIds.getResourceId(applicationContext, "anim", "anim_fade_in")
                    )
                } else if (effect.equals("none", ignoreCase = true)) {
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else if (animation) {
            // This is the default when neither key is given: hold plus zoom_exit.
            ft.setCustomAnimations(
                ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                ResourceIds.getResourceId(applicationContext, "anim", "zoom_exit")
            )
        }
        // When the step count reaches or passes the stack size, every entry except index 0 is
        // popped, and callback and message are not delivered in this branch. Example: size 3 with
        // number 3 leaves only index 0.
        if (currentSize <= abs(number)) {
            while (BMCInit.fragments.size > 1) {
                // Each step removes the same top fragment from the transaction and from the list,
                // keeping the two in step.
                ft.remove(BMCInit.fragments[BMCInit.fragments.size - 1])
                BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
            }
            ft.show(BMCInit.fragments[0])
            ft.commit()
            Logger2.debug(
                "BMCFragmentActivity",
                "moveView() called, the first fragment will be shown, because of your request number is bigger than the current fragment size."
            )
            // onHiddenChanged(false) is posted to the UI thread, while applyScreenOrientation runs
            // at once on the calling thread.
            runOnUiThread(Runnable {
                BMCInit.fragments[0].onHiddenChanged(false)
            })
            BMCInit.fragments[0].applyScreenOrientation()
        } else {
            targetLocation = currentSize - abs(number)
            while (BMCInit.fragments.size > targetLocation) {
                ft.remove(BMCInit.fragments[BMCInit.fragments.size - 1])
                BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
            }
            ft.show(BMCInit.fragments[targetLocation - 1])
            ft.commit()
            // After the loop, the entry at targetLocation - 1 is the last one, so this reaches the
            // fragment just shown.
            BMCInit.fragments[BMCInit.fragments.size - 1].setCallback(callback, message)
            Logger2.debug(
                "BMCFragmentActivity",
                "moveView() called, the current fragment size is changed to = " + BMCInit.fragments.size + "by your request."
            )
            runOnUiThread(Runnable {
                BMCInit.fragments[BMCInit.fragments.size - 1].onHiddenChanged(false)
            })
            BMCInit.fragments[targetLocation - 1].applyScreenOrientation()
        }
    }

    /**
     * Pops back to the most recent page whose lastUrl equals name, so a page that is open twice
     * resolves to the upper copy. Example: size 4 with a match only at index 1 gives navigation 2,
     * so indices 3 and 2 are removed and index 1 is shown. A match at the top removes nothing and
     * only delivers the callback.
     */
    fun navigateToPage(
        serviceName: String?,
        param: JSONObject,
        name: String,
        callback: String,
        message: String
    ) {
        // 페이지 이름이 일치하는 가장 최근 프래그먼트의 위치 (1부터 시작)
        var navigation = -1
        val currentSize = BMCInit.fragments.size
        for (i in currentSize downTo 1) {
            if (name == BMCInit.fragments[i - 1].lastUrl) {
                navigation = i
                break
            }
        }
        if (navigation > -1) {
            val ft = supportFragmentManager.beginTransaction()
            //check animation
            var animation = true
            if (param.has("animation")) {
                try {
                    animation = param.getBoolean("animation")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            //check effect
            var effect: String?
            if (param.has("effect")) {
                // The effect and animation rules are the same as in moveFragmentView.
                try {
                    effect = param.getString("effect")
                    if (effect == "top") {
                        ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_top")
                        )
                    } else if (effect == "bottom") {
                        ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_bottom")
                        )
                    } else if (effect == "right") {
                        ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_right")
                        )
                    } else if (effect == "left") {
                        ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_left")
                        )
                    } else if (effect == "fade") {
                        ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_fade_in")
                        )
                    } else if (effect.equals("none", ignoreCase = true)) {
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else if (animation) {
                ft.setCustomAnimations(
                    ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                    ResourceIds.getResourceId(applicationContext, "anim", "zoom_exit")
                )
            }
            while (BMCInit.fragments.size > navigation) {
                ft.remove(BMCInit.fragments[BMCInit.fragments.size - 1])
                BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
            }
            ft.show(BMCInit.fragments[navigation - 1])
            ft.commit()
            BMCInit.fragments[BMCInit.fragments.size - 1].setCallback(callback, message)
            runOnUiThread(Runnable {
                BMCInit.fragments[BMCInit.fragments.size - 1].onHiddenChanged(false)
            })
            BMCInit.fragments[navigation - 1].applyScreenOrientation()
        } else {
            // With no match the stack is left unchanged and an error response is sent that names
            // the service and echoes param. serviceName must be non-null here because of the !!.
            val resultObj = JSONObject()
            try {
                resultObj.put("service_name", serviceName)
                resultObj.put("param", param)
                resultObj.put("error_message", "page name not found")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            BMCManager.sendResponse("error", serviceName!!, resultObj)
        }
    }

    /**
     * 프래그먼트를 content_frame에 추가한다.
     *
     * @param fragment BMCFragment
     * @param param    JSONObject
     */
    fun pushFragment(fragment: BMCBaseFragment?, param: JSONObject?) {
        // Needs a non-null fragment and a non-empty stack; the !! and fragments[size - 1] throw
        // otherwise.
        val fManager = supportFragmentManager
        val ft = fManager.beginTransaction()
        var topIndex = BMCInit.fragments.size - 1
        // Once the stack holds more than maxWebViews + 1 entries, one entry is dropped per push.
        // It is the entry right after the first fragment whose isTopPage is false. For example,
        // with max 3, size 5, and index 0 not a top page, index 1 is removed.
        if (UiConfig.maxWebViews < topIndex) {
            for (i in 0 until topIndex) {
                if (!BMCInit.fragments[i].isTopPage) {
                    ft.remove(BMCInit.fragments[i + 1])
                    BMCInit.fragments.removeAt(i + 1)
                    break
                }
            }
        }
        // Read after trimming, because the trim removes the old last entry when i + 1 equals
        // topIndex.
        val topFragment = BMCInit.fragments[BMCInit.fragments.size - 1]
        // The old top is not hidden in this transaction and stays in content_frame under the new
        // fragment; it is only told it is hidden through onHiddenChanged(true), posted to the UI
        // thread.
        runOnUiThread(Runnable { topFragment.onHiddenChanged(true) })

        val contentFrameId = ResourceIds.getIdId(this, "content_frame")
        ft.add(contentFrameId, fragment!!)
        // commitAllowingStateLoss lets the push go through even after the activity state has been
        // saved, but the change is not kept if that state is later restored.
        ft.commitAllowingStateLoss()
        // The commit is carried out later on the main thread, so the list already holds the new
        // fragment before the FragmentManager does.
        BMCInit.fragments.add(fragment)
    }

    /**
     * A back press is handled in this order. A fragment with useSecondaryWebView gets
     * handleCallback("", empty object) and must be a BMCWebFragment, or the cast throws. Otherwise
     * the web view goes back in its history. Only when there is no history is the stack popped,
     * and on the last entry the app exits.
     */
    open fun handleBackPress() {
        val fragment = BMCInit.fragments[BMCInit.fragments.size - 1]
        if (fragment.useSecondaryWebView) {
            (fragment as BMCWebFragment).handleCallback("", JSONObject())
        } else {
            val webView = BMCInit.fragments[BMCInit.fragments.size - 1].webView
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
            } else {
                if (BMCInit.fragments.size > 1) {
                    val ft = supportFragmentManager.beginTransaction()
                    val hide = ft.remove(BMCInit.fragments[BMCInit.fragments.size - 1])
                    // Remove and show share one transaction, so the old top leaves and the entry
                    // below appears in a single commit.
                    val show = hide.show(BMCInit.fragments[BMCInit.fragments.size - 2])
                    show.commit()
                    // BMCManager is pointed at the new top before the list shrinks, which is why
                    // size - 2 is used here and size - 1 after removeAt.
                    BMCManager.setCurrentFragment(BMCInit.fragments[BMCInit.fragments.size - 2])
                    BMCManager.setWebView(BMCInit.fragments[BMCInit.fragments.size - 2].webView)
                    BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
                    runOnUiThread(Runnable {
                        BMCInit.fragments[BMCInit.fragments.size - 1].onHiddenChanged(false)
                    })
                    BMCInit.fragments[BMCInit.fragments.size - 1].applyScreenOrientation()
                } else {
                    exitApp()
                    BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
                }
            }
        }
    }

    /**
     * Reads callback as a string and message as a JSON object. If message has any other type,
     * getJSONObject throws, and the outer catch prints the error and returns before anything is
     * popped.
     */
    fun closeFragment(param: JSONObject) {
        val transaction = supportFragmentManager.beginTransaction()
        var callback = ""
        var message = ""
        try {
            if (param.has("callback")) {
                callback = param.getString("callback")
            }
            if (param.has("message")) {
                message = param.getJSONObject("message").toString()
            }
            //check animation
            var animation = true
            if (param.has("animation")) {
                try {
                    animation = param.getBoolean("animation")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Without an effect, animation (default true) picks hold plus zoom_exit. With an
            // effect, the same name mapping as in moveFragmentView applies and animation is
            // ignored.
            if (!param.has("effect")) {
                if (animation) {
                    transaction.setCustomAnimations(
                        ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                        ResourceIds.getResourceId(applicationContext, "anim", "zoom_exit")
                    )
                }
            } else {
                try {
                    val effect = param.getString("effect")
                    if (effect == "top") {
                        transaction.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_top")
                        )
                    } else if (effect == "bottom") {
                        transaction.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_bottom")
                        )
                    } else if (effect == "right") {
                        transaction.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_right")
                        )
                    } else if (effect == "left") {
                        transaction.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_left")
                        )
                    } else if (effect == "fade") {
                        transaction.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_fade_in")
                        )
                    } else if (effect.equals("none", ignoreCase = true)) {
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        try {
            // This is the same pop as in handleBackPress, except that it commits with state loss
            // allowed and hands callback and message to the revealed fragment before the list
            // shrinks.
            if (BMCInit.fragments.size > 1) {
                val hide = transaction.remove(BMCInit.fragments[BMCInit.fragments.size - 1])
                val show = hide.show(BMCInit.fragments[BMCInit.fragments.size - 2])
                show.commitAllowingStateLoss()
                BMCManager.setCurrentFragment(BMCInit.fragments[BMCInit.fragments.size - 2])
                BMCManager.setWebView(BMCInit.fragments[BMCInit.fragments.size - 2].webView)
                BMCInit.fragments[BMCInit.fragments.size - 2].setCallback(callback, message)
                BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
                runOnUiThread(Runnable {
                    BMCInit.fragments[BMCInit.fragments.size - 1].onHiddenChanged(false)
                })
                BMCInit.fragments[BMCInit.fragments.size - 1].applyScreenOrientation()
            } else {
                exitApp()
                BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun restartFragments() {
        // Settings must hold a non-null resourceMode that parses as an Int; otherwise the !! or
        // toInt throws before any fragment is removed.
        val settingsManager = BMCManager.settingsManager!!
        val resourceMode = settingsManager.resourceMode!!
        ResourceUtil.applyResourceMode(resourceMode.toInt())
        Logger2.resetLogLevel()
        val ft = supportFragmentManager.beginTransaction()
        // Unlike clearToLastFragment, this loop also removes index 0, so the list stays empty
        // until the new root is added.
        while (BMCInit.fragments.size >= 1) {
            ft.remove(BMCInit.fragments[BMCInit.fragments.size - 1])
            BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
        }
        var fragment: BMCBaseFragment?
        try {
            // If instantiation fails, fragment stays null and the later fragment!! throws after
            // the list has already been emptied.
            fragment = BMCInit.startActivityClass!!.newInstance() as BMCBaseFragment
        } catch (e: InstantiationException) {
            e.printStackTrace()
            fragment = null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            fragment = null
        }
        // When the restart came through onNewIntent, getIntent() returns that new intent, so the
        // external values are taken from it.
        val extraIntent = getIntent()
        val args = Bundle()
        args.putString("orientation", BMCInit.orientation)
        // The new root always opens page_name index with callback onReady and empty data and
        // dataKey.
        args.putString("page_name", "index")
        args.putString("callback", "onReady")
        args.putString("data", "")
        args.putString("dataKey", "")
        args.putString("external_callback", extraIntent.getStringExtra("external_callback"))
        args.putString("external_data", extraIntent.getStringExtra("external_data"))

        fragment!!.setArguments(args)
        // Added to content_frame under the tag center. A plain commit throws if the activity state
        // has already been saved.
        ft.add(ResourceIds.getIdId(this, "content_frame"), fragment, "center")
        ft.commit()
        BMCInit.fragments.add(fragment)
    }

    /**
     * Pops every entry above index 0 and shows that bottom entry. Unlike closeFragment, it does
     * not update BMCManager or post onHiddenChanged, and an empty list makes the show call throw.
     */
    fun clearToLastFragment() {
        val fManager = supportFragmentManager
        val ft = fManager.beginTransaction()
        while (BMCInit.fragments.size > 1) {
            ft.remove(BMCInit.fragments[BMCInit.fragments.size - 1])
            BMCInit.fragments.removeAt(BMCInit.fragments.size - 1)
        }
        ft.show(BMCInit.fragments[BMCInit.fragments.size - 1])
        ft.commit()
    }

    /**
     * process killer를 실행.
     *
     * @param context Activity: 어떤 액티비티에서 호출되었는지.
     */
    fun startProcessKiller(context: Activity) {
        // The outer while loop has no exit, so the thread keeps polling until the process ends.
        // Each pass finds this app's entry by process name. An importance of IMPORTANCE_BACKGROUND
        // or higher (larger numbers mean less important) calls killBackgroundProcesses for the
        // package; otherwise the thread yields. If runningAppProcesses returns null, the !! throws
        // and ends the thread.
        val thread = Thread({
            val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val processName = context.applicationInfo.processName
            while (true) {
                val processList = activityManager.runningAppProcesses
                for (processInfo in processList!!) {
                    if (processInfo.processName == processName) {
                        if (processInfo.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                            activityManager.killBackgroundProcesses(context.packageName)
                            break
                        }
                        Thread.yield()
                        break
                    }
                }
            }
        }, "Process Killer")
        thread.start()
    }

    /**
     * Builds the horizontal dialog on first use: determinate, max 100, progress 0, not cancelable,
     * with the pleaseWait string as its message.
     */
    fun getFullProgressDialog(): Dialog {
        if (fullProgressDialog == null) {
            fullProgressDialog = ProgressDialog(this)
            (fullProgressDialog as ProgressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            (fullProgressDialog as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this,"pleaseWait")))
            (fullProgressDialog as ProgressDialog).max = 100
            (fullProgressDialog as ProgressDialog).progress = 0
            (fullProgressDialog as ProgressDialog).setCancelable(false)
            (fullProgressDialog as ProgressDialog).isIndeterminate = false
        }
        return fullProgressDialog!!
    }

    /**
     * The spinner-style counterpart, with no range. A dialog supplied through
     * setSimpleProgressDialog is returned as it is.
     */
    fun getSimpleProgressDialog(): Dialog {
        if (simpleProgressDialog == null) {
            simpleProgressDialog = ProgressDialog(this)
            (simpleProgressDialog as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this,"pleaseWait")))
            (simpleProgressDialog as ProgressDialog).setCancelable(false)
            (simpleProgressDialog as ProgressDialog).isIndeterminate = false
        }
        return simpleProgressDialog!!
    }

    /**
     * Builds the same two dialogs as the getters when they are still null; the full one here gets
     * no explicit progress value.
     */
    fun initProgressDialogs() {
        if (fullProgressDialog == null) {
            fullProgressDialog = ProgressDialog(this)
            (fullProgressDialog as ProgressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            (fullProgressDialog as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this,"pleaseWait")))
            (fullProgressDialog as ProgressDialog).max = 100
            (fullProgressDialog as ProgressDialog).setCancelable(false)
            (fullProgressDialog as ProgressDialog).isIndeterminate = false
        }
        if (simpleProgressDialog == null) {
            simpleProgressDialog = ProgressDialog(this)
            (simpleProgressDialog as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this,"pleaseWait")))
            (simpleProgressDialog as ProgressDialog).setCancelable(false)
            (simpleProgressDialog as ProgressDialog).isIndeterminate = false
        }
    }

    /**
     * restoreStatusBar runs first, so each call starts from the onCreate baseline and flags from
     * an earlier mode do not pile up. Modes match ignoring case; any other string leaves only the
     * restored state.
     */
    fun applyStatusBarMode(
        mode: String, bgColor: String, lightMode: Boolean
    ) {

        val sdkVersion = Build.VERSION.SDK_INT
        restoreStatusBar()
        if (mode.equals("DEFAULT", ignoreCase = true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // A color without a leading # gets one, so "1A2B3C" becomes "#1A2B3C".
            // Color.parseColor throws IllegalArgumentException on a value it cannot parse.
            if (!TextUtils.isEmpty(bgColor)) {
                var bgc: String? = bgColor
                if (!bgColor.startsWith("#")) bgc = "#$bgColor"
                window.statusBarColor = Color.parseColor(bgc)
            }
            if (lightMode) {
                if (sdkVersion > Build.VERSION_CODES.Q) {
                    WindowInsetsControllerCompat(
                        window,
                        window.decorView
                    ).isAppearanceLightStatusBars = true
                } else {
                    // This assignment replaces the whole systemUiVisibility value with the light
                    // flag alone.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        } else if (mode.equals("FULL", ignoreCase = true)) {
            // Immersive sticky hides the status bar and lets a swipe show it only for a short
            // time.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

            // On API 28 and up the layout may also extend into the display cutout along the short
            // edges.
            if (sdkVersion >= Build.VERSION_CODES.P) { //Notch 처리
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )
                DisplayCutoutHelper.setLayoutInDisplayCutoutMode(
                    window.attributes,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                )
            }

            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } else if (mode.equals("EXTEND", ignoreCase = true)) {
            // Draws edge to edge behind a transparent bar. On API 30 and up this uses
            // setDecorFitsSystemWindows(false); below that it uses
            // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN. In both paths lightMode picks the light or dark
            // icons.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            if (sdkVersion > Build.VERSION_CODES.Q) {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowInsetsControllerCompat(
                    window,
                    window.decorView
                ).isAppearanceLightStatusBars = lightMode
            } else {
                if (lightMode) {
                    window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                } else {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            }
        }
    }

    /**
     * 스테이터스바 원래상태로 적용
     */
    fun restoreStatusBar() {
        // 상태 바 색상 복원
        window.statusBarColor = originalStatusBarColor

        // SystemUiVisibility 복원
        window.decorView.systemUiVisibility = originalSystemUiVisibility
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            originalLightStatusBars

        //flag 초기화
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        //Notch 처리 초기화
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // Clearing these three flags undoes the window flags that DEFAULT and FULL add.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        //Notch 처리 초기화
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val layoutParams = window.attributes
            // Writes the saved cutout mode back into window.attributes through
            // DisplayCutoutHelper, on API 28 and up only.
            DisplayCutoutHelper.setLayoutInDisplayCutoutMode(
                layoutParams,
                originalCutoutMode
            )
        }
    }

    /**
     * WindowCallback 의 dispatchPointerEvent 를 처리.
     * @param cb WindowCallback: window. call 에서 parameter로 넘어옴
     * @param ev MotionEvent: window. call 에서 parameter로 넘어옴
     * @return boolean
     */
    open fun dispatchTouchToFragment(cb: Window.Callback, ev: MotionEvent): Boolean {
        // Forwards touch handling to the top fragment of the stack; the list must not be empty.
        val fragment = BMCInit.fragments[BMCInit.fragments.size - 1]
        return fragment.dispatchTouch(cb, ev)
    }
}
