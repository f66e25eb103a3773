/*
 * Opens or closes an in-app browser page on a BMCFragmentActivity for web payment. handle() stores
 * the callback from param and reads id from the top level of the request. An id of
 * SHOW_WEB_PAYMENT builds fragment arguments from param and pushes an InternalBrowserFragment,
 * while any other id passes param to closeFragment. Every exception from either path is caught and
 * printed in handle(), so a failed request sends no reply.
 */
package com.galvetia.bizmob.plugin.project

import android.os.Bundle

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import com.galvetia.bizmob.view.InternalBrowserFragment

import org.json.JSONObject

class ShowWebPaymentPlugin : BMCPlugin() {
    private var actionId = ""
    private var param: JSONObject? = null
    /**
     * One Bundle reused for every show request: optional title keys set by an earlier call stay in
     * it unless a later call overwrites them.
     */
    private val args = Bundle()

    public override fun handle(data: JSONObject?) {
        try {
            if (data!!.has("param")) {
                this.param = data.getJSONObject("param")
                if (this.param!!.has("callback")) {
                    this.callback = this.param!!.getString("callback")
                }
                // A missing id throws JSONException, which the catch below only prints.
                this.actionId = data.getString("id")
                /*
                    id 에 따른 처리 라인
                */
                if (this.actionId == "SHOW_WEB_PAYMENT") {
                    this.showWebPaymentPage(this.param!!)
                } else {
                    this.sendMessageToActivity(this.param!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Absent keys take these defaults: an empty target page, method "post", no page parameters, no
     * hardware acceleration, no animation, effect "none" and orientation "portrait". use_title
     * becomes false unless it is given.
     */
    private fun showWebPaymentPage(param: JSONObject) {
        /*
            target_page : 이동할 여기페이지
            method
            target_page_param
            hardware_accelator
            animation
            effect
            orientation
            use_title
            title
            title_txt_color
            title_bg_color
            close_btn_image
        */
        val targetPage = if (param.has("target_page")) param.getString("target_page") else ""
        val method = if (param.has("method")) param.getString("method") else "post"
        val targetPageParam = if (param.has("target_page_param")) param.getJSONObject("target_page_param") else null
        val hardwareAccelator = if (param.has("hardware_accelator")) param.getBoolean("hardware_accelator") else false
        val animation = if (param.has("animation")) param.getBoolean("animation") else false
        val effect = if (param.has("effect")) param.getString("effect") else "none"
        val orientation = if (param.has("orientation")) param.getString("orientation") else "portrait"
        if (param.has("use_title")) {
            val useTitle = param.getBoolean("use_title")
            this.args.putBoolean("use_title", useTitle)
            if (param.has("title"))  this.args.putString("title", param.getString("title"))
            if (param.has("title_txt_color"))    this.args.putString("title_txt_color", param.getString("title_txt_color"))
            if (param.has("title_bg_color"))     this.args.putString("title_bg_color", param.getString("title_bg_color"))
            if (param.has("close_btn_image")) this.args.putString("close_btn_image", param.getString("close_btn_image"))
        } else {
            this.args.putBoolean("use_title", false)
        }
        this.args.putString("orientation", orientation)
        this.args.putString("callback", this.callback)
        this.args.putString("targetPage", targetPage)
        // A string template is used here, so absent page parameters are stored as the text "null"
        // and not as a missing key.
        this.args.putString("targetPageParam", "$targetPageParam")
        this.args.putBoolean("hardwareAccelator", hardwareAccelator)
        this.args.putBoolean("animation", animation)
        this.args.putString("effect", effect)
        this.args.putString("method", method)

        val fragmentClass = InternalBrowserFragment::class.java
        var fragment: BMCBaseFragment? = null
        try {
            // The fragment is created by reflection with its no-argument constructor, which is why
            // the reflection exceptions are caught below.
            fragment = fragmentClass.newInstance() as BMCBaseFragment
            fragment.arguments = this.args
            // If activity is not a BMCFragmentActivity, the cast throws ClassCastException. That
            // is not caught here but in handle().
            val activity = this.activity as BMCFragmentActivity
            // The original param is passed along with the fragment, separately from the Bundle
            // arguments.
            activity.pushFragment(fragment, param)
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    private fun sendMessageToActivity(param: JSONObject) {

        // a plain string message is wrapped in an object before the fragment is closed
        if (param.has("message") && param.get("message") is String) {
            // For example, {"message":"done"} becomes {"message":{"message":"done"}}, and a
            // message that is already an object is left as it is.
            val messageObj = JSONObject()
            messageObj.put("message", param.getString("message"))
            param.put("message", messageObj)
        }
        // If the activity is not a BMCFragmentActivity, the cast throws, and the exception is
        // printed by handle().
        val activity = this.activity as BMCFragmentActivity
        activity.closeFragment(param)
    }
}
