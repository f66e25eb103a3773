/*
 * Shows one image file full screen in an ImageViewerTouch, where it can be panned and zoomed, and
 * tells the caller whether the file could be decoded. onCreate inflates a layout looked up by name
 * and hides its header. loadImage then decodes the file named by the launching intent into the
 * main area, and addCloseButton may add a close control to the bottom area. Both close controls
 * and the back key end in onBackPressed, which sets a JSON result built from bitmapLoaded. The
 * decoded bitmap is kept in a field so that a configuration change can refit it and onDestroy can
 * free it.
 */
package com.galvetia.bizmob.core.view.image

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import com.galvetia.bizmob.core.download.AbstractDownloadService
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.util.res.ResourceUtil

import java.io.File
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class ImageViewerActivity : Activity() {
    private val logTag = this.toString()
    private var imageView: ImageViewerTouch? = null
    private var bitmap: Bitmap? = null
    /**
     * Set to true only when decoding produced a bitmap; onBackPressed reports it to the caller.
     */
    private var bitmapLoaded = false

    private fun onCloseButtonClick(view: View) {
        onBackPressed()
    }

    private fun onCloseImageClick(view: View) {
        onBackPressed()
    }

    /**
     * imgName takes precedence over imgPath when both are present. imgName may be relative to the
     * download directory, while imgPath is used exactly as given. Any exception is printed and
     * swallowed, so bitmapLoaded stays false and the orientation step after the failing line is
     * skipped.
     */
    protected fun loadImage(baseLayout: LinearLayout) {
        try {
            var path: String?
            if (intent.hasExtra("imgName")) {
                path = intent.getStringExtra("imgName")
                Logger2.info(logTag, "imgName::$path")
                imageView = ImageViewerTouch(this@ImageViewerActivity)
                val internal = applicationInfo.dataDir
                val sdCard = Environment.getExternalStorageDirectory().absolutePath
                // Relative names are resolved against the download directory
                if (!path!!.startsWith(internal) && !path.startsWith(sdCard)) {
                    path = AbstractDownloadService.getDownloadPathInternal() + "/" + path
                }
                val opt = BitmapFactory.Options()
                // Files of 1 MiB or more are decoded at half width and height, a quarter of the
                // pixels; e.g. a 4000x3000 photo stored as 3 MB becomes 2000x1500.
                if (File(path).length() < 1024 * 1024) {
                    opt.inSampleSize = 1
                } else {
                    opt.inSampleSize = 2
                }
                bitmap = BitmapFactory.decodeFile(path, opt)
                imageView!!.setImageBitmap(bitmap)
                baseLayout.addView(
                    imageView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                )
            } else if (intent.hasExtra("imgPath")) {
                path = intent.getStringExtra("imgPath")
                Logger2.info(logTag, "imgPath::$path")
                imageView = ImageViewerTouch(this@ImageViewerActivity)
                val opt = BitmapFactory.Options()
                // Uses the same 1 MiB sampling rule as the imgName branch.
                if (File(path).length() < 1024 * 1024) {
                    opt.inSampleSize = 1
                } else {
                    opt.inSampleSize = 2
                }
                bitmap = BitmapFactory.decodeFile(path, opt)
                imageView!!.setImageBitmap(bitmap)
                baseLayout.addView(
                    imageView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                )
            }
            if (intent.hasExtra("orientation")) {
                val orientation = intent.getStringExtra("orientation")
                if (intent.hasExtra("orientation")) {
                    // Values starting with land or portrait match by prefix, e.g. landscapeLeft
                    // gives LANDSCAPE. sensorLandscape and sensorPortrait must match exactly, and
                    // any other value gives UNSPECIFIED.
                    requestedOrientation = if (orientation!!.startsWith("land")) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else if (orientation.startsWith(
                            "portrait"
                        )
                    ) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else if (orientation == "sensorLandscape") ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else if (orientation == "sensorPortrait") ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            if (bitmap != null) {
                bitmapLoaded = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing unless the useCloseButton extra is true. The control sits right-aligned in a
     * full-width row 70 px tall. It uses the asset image when that loads and a plain text button
     * otherwise.
     */
    protected fun addCloseButton(baseLayout: LinearLayout) {
        if (intent.getBooleanExtra("useCloseButton", false)) {
            val layout = LinearLayout(this)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                70
            )
            layout.gravity = Gravity.RIGHT
            var closeButtonImage: Drawable? = null
            try {
                closeButtonImage = ResourceUtil.loadAssetImage("native/imageview_close.png", this)
                (closeButtonImage as BitmapDrawable).setTargetDensity(DisplayMetrics.DENSITY_XXHIGH)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Falls back to a text button when the close image is unavailable
            if (closeButtonImage == null) {
                val closeButton = Button(this)
                closeButton.text = "X"
                val btnParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                btnParams.setMargins(0, 10, 10, 0)
                closeButton.setOnClickListener { view -> onCloseButtonClick(view) }
                closeButton.setBackgroundColor(Color.argb(200, 150, 150, 150))
                layout.addView(closeButton, btnParams)
            } else {
                val closeButton = ImageButton(this)
                // 15 dp in pixels, e.g. 45 px at 480 dpi; the asset is set as the background, so
                // it is stretched to fill this square.
                val size =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics)
                        .toInt()
                val btnParams = LinearLayout.LayoutParams(size, size)
                btnParams.setMargins(0, 10, 10, 0)
                closeButton.setOnClickListener { view -> onCloseImageClick(view) }
                closeButton.setPadding(0, 10, 10, 0)
                closeButton.imageAlpha = 200
                layout.addView(closeButton, btnParams)
                closeButton.background = closeButtonImage
            }
            baseLayout.addView(layout, layoutParams)
        }
    }

    /**
     * Does not call the superclass. Instead it always sets RESULT_OK with a message extra such as
     * {"result":true}, or false when decoding failed, and then finishes. If building the JSON
     * throws, the activity stays open.
     */
    override fun onBackPressed() {
        try {
            val intent = Intent()
            val message = JSONObject()
            message.put("result", bitmapLoaded)
            intent.putExtra("message", message.toString())
            setResult(RESULT_OK, intent)
            finish()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Passing the same bitmap again clears the view's fit flag, so the next layout refits the
     * image to the rotated width and height.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (bitmap != null) {
            imageView!!.setImageBitmap(bitmap)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ResourceIds.getLayoutId(this, "activity_image_viewer"))
        val headerView = findViewById<View>(ResourceIds.getIdId(this, "header_view")) as LinearLayout
        val mainView = findViewById<View>(ResourceIds.getIdId(this, "main_view")) as LinearLayout
        val bottomView = findViewById<View>(ResourceIds.getIdId(this, "bottom_view")) as LinearLayout
        headerView.visibility = View.GONE
        loadImage(mainView)
        addCloseButton(bottomView)
    }

    public override fun onDestroy() {
        // imageView is null when neither image extra was given, so ?. skips the call.
        // releaseBitmap nulls the view's matrices and recycles the bitmap inside its drawable.
        imageView?.releaseBitmap()
        imageView = null
        if (bitmap != null) {
            bitmap!!.recycle()
        }
        super.onDestroy()
    }
}
