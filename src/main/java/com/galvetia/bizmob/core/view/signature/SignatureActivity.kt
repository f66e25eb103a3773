/*
 * Builds a signature screen in code from the intent extras: a drawing view above a row of Cancel
 * and OK buttons. Touches add to one path that the view paints. OK renders the view to a bitmap,
 * scales it and writes it to disk before setting the result, and each way out sets a result and
 * then finishes the activity.
 */
package com.galvetia.bizmob.core.view.signature

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.galvetia.bizmob.core.util.log.Logger2
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Signature pad started by SignaturePlugin. The user signs with a finger; OK saves the drawing,
 * scaled to the requested width and height, to target_path (JPEG for .jpg/.jpeg, PNG otherwise)
 * and answers RESULT_OK with a "message" JSON holding the path. Cancel, back or a failed save
 * answer RESULT_CANCELED with a "message" JSON.
 */
class SignatureActivity : Activity() {

    private lateinit var padView: SignaturePadView
    private var targetPath = ""
    /**
     * The output size defaults to 128 by 64 pixels when the intent has no width or height extra.
     */
    private var width = 128
    private var height = 64

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        targetPath = intent.getStringExtra("target_path") ?: ""
        width = intent.getIntExtra("width", width)
        height = intent.getIntExtra("height", height)
        // Any orientation value other than "portrait", including none at all, locks the screen to
        // landscape.
        requestedOrientation = if (intent.getStringExtra("orientation") == "portrait")
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        padView = SignaturePadView(this)
        val buttons = LinearLayout(this)
        buttons.addView(makeButton(android.R.string.cancel) { answerCancel(JSONObject()) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(makeButton(android.R.string.ok) { saveAndAnswer() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // Height 0 with weight 1 lets the pad take all the height the button row leaves.
        root.addView(padView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(buttons)
        setContentView(root)
    }

    private fun makeButton(textId: Int, action: () -> Unit): Button {
        val button = Button(this)
        button.setText(textId)
        button.setOnClickListener { action() }
        return button
    }

    private fun saveAndAnswer() {
        try {
            val file = File(targetPath)
            file.parentFile?.mkdirs()
            // The scaling ignores aspect ratio, e.g. a 1080 by 540 pad becomes exactly 128 by 64.
            // A width or height of 0 or less from the extras makes this throw, which ends in the
            // cancel answer.
            val scaled = Bitmap.createScaledBitmap(padView.drawing(), width, height, true)
            // The extension check ignores case, so .JPG also gives JPEG; any other extension, or
            // none, gives PNG.
            val jpeg = targetPath.endsWith(".jpg", true) || targetPath.endsWith(".jpeg", true)
            FileOutputStream(file).use {
                // PNG is lossless, so the quality of 100 matters only for JPEG.
                scaled.compress(if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 100, it)
            }
            val message = JSONObject().put("target_path", targetPath)
            setResult(RESULT_OK, Intent().putExtra("message", message.toString()))
            finish()
        } catch (e: Exception) {
            Logger2.error("SignatureActivity", "save failed: $e")
            // A failure with the file or the bitmap still answers, with the path and the exception
            // text, so the caller always gets a result.
            answerCancel(JSONObject().put("target_path", targetPath).put("error_message", e.toString()))
        }
    }

    private fun answerCancel(message: JSONObject) {
        setResult(RESULT_CANCELED, Intent().putExtra("message", message.toString()))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        answerCancel(JSONObject())
    }

    /** The drawing surface: black strokes on white. */
    private class SignaturePadView(context: Context) : View(context) {
        private val path = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            // Six density-independent pixels, so strokes keep the same visual thickness on any
            // screen density.
            strokeWidth = 6f * context.resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            canvas.drawPath(path, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                // Each touch down starts a new subpath, which keeps separate strokes apart. The
                // path is never reset, so every stroke stays until the activity closes.
                MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> path.lineTo(event.x, event.y)
            }
            invalidate()
            return true
        }

        fun drawing(): Bitmap {
            // At least 1 by 1 because creating a bitmap with a zero size throws, e.g. before the
            // view is laid out. draw runs onDraw, so the bitmap gets the white background too.
            val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            return bitmap
        }
    }
}
