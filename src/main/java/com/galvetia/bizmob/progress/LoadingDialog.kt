/*
 * A dialog with a title-less, transparent window that shows a layout and optional image named
 * "loading", both found by resource name. The constructor stores the context and image URL, then
 * runs init and then loadImage. That order matters because the "loading" ImageView and the
 * "message" TextView exist only after setupViews has set the content view.
 */
package com.galvetia.bizmob.progress

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.util.res.ResourceUtil

class LoadingDialog : Dialog {
    private var imageUrl: String? = null
    private var context: Context? = null

    private var messageView: TextView? = null

    constructor(context: Context, theme: Int, imageUrl: String?) : super(context, theme) {
        this.context = context
        this.imageUrl = imageUrl

        // Must run before loadImage, because the ImageView it looks up exists only after
        // setContentView.
        init()

        loadImage()
    }

    private fun loadImage() {
        imageUrl?.let {
            // Glide gets the resolved path, not the raw value; a null imageUrl skips loading and
            // leaves the layout's own image.
            var imageUrl = ResourceUtil.resolveImagePath(it)

            val image: ImageView = findViewById<View>(ResourceIds.getIdId(context!!, "loading")) as ImageView
            val imageViewTarget = DrawableImageViewTarget(image)
            Glide.with(context!!).load(imageUrl).into(imageViewTarget)
        }
    }

    fun init() {
        // Android requires requestWindowFeature before setContentView, so window setup has to come
        // first.
        setupWindow()
        setupViews()
    }

    private fun setupViews() {
        setContentView(ResourceIds.getLayoutId(context!!, "loading"))

        messageView = findViewById<View>(ResourceIds.getIdId(context!!, "message")) as TextView
    }

    fun setMessage(message: CharSequence?) {
        // messageView is assigned during construction, so this can be called any time after the
        // constructor returns.
        messageView!!.setText(message)
    }

    private fun setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent background leaves only the layout's own views visible around the content.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
    }
}
