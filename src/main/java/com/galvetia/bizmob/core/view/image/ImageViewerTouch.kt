/*
 * Draws a drawable through an image matrix that the user pans with one finger and zooms with two,
 * and keeps it in bounds after every touch. displayMatrix is what the view draws. savedMatrix is a
 * snapshot taken when a gesture starts, so each move is applied to it afresh. baseMatrix holds the
 * last constrained result, so an over-zoom can be reverted. Every image setter fits the image at
 * once and clears fitDone, so the first layout afterwards fits it again using the real view size.
 */
package com.galvetia.bizmob.core.view.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

class ImageViewerTouch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ImageView(context, attrs, defStyle),
    View.OnTouchListener {
    /**
     * Null during ImageView's constructor and after releaseBitmap.
     */
    private var displayMatrix: Matrix? = Matrix()
    /**
     * Copied from displayMatrix at ACTION_DOWN or when a pinch starts; moves rebuild from it
     * instead of accumulating per event.
     */
    private var savedMatrix: Matrix? = Matrix()
    /**
     * The last matrix produced by constrainMatrix; a zoom past 10x is replaced by its scale and
     * translation.
     */
    private var baseMatrix: Matrix? = Matrix()

    private val startPoint = PointF()
    private val midPoint = PointF()
    /**
     * Finger distance when the pinch started; the zoom factor is the current distance divided by
     * this value.
     */
    private var oldSpacing = 1f

    private var touchMode: Int = 0
    /**
     * False until a layout has fitted the current image.
     */
    private var fitDone: Boolean = false

    init {
        setOnTouchListener(this)
        // imageMatrix only takes effect with the MATRIX scale type.
        scaleType = ImageView.ScaleType.MATRIX
        isVerticalScrollBarEnabled = true
    }

    // Keeps the image inside the view, limits the zoom and centers smaller images
    private fun constrainMatrix(matrix: Matrix, view: ImageView) {
        val values = FloatArray(9)
        matrix.getValues(values)
        val baseValues = FloatArray(9)
        baseMatrix!!.getValues(baseValues)
        val width = view.width
        val height = view.height
        // The fit of setImagePit: 90% of the width.
        val divWidth = (width * 0.9f).toInt()
        // Without a drawable, neither the matrix nor baseMatrix changes.
        val drawable = view.drawable ?: return
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        val scaledWidth = (intrinsicWidth * values[Matrix.MSCALE_X]).toInt()
        val scaledHeight = (intrinsicHeight * values[Matrix.MSCALE_Y]).toInt()
        // Translation is clamped to the range [view size - scaled size, 0], so a large image
        // leaves no gap at its edges. E.g. a 2000 px image in a 1000 px view keeps MTRANS_X
        // between -1000 and 0. For a smaller image, the lower bound is positive and is then pulled
        // back to 0 before centering.
        if (values[Matrix.MTRANS_X] < width - scaledWidth) {
            values[Matrix.MTRANS_X] = (width - scaledWidth).toFloat()
        }
        if (values[Matrix.MTRANS_Y] < height - scaledHeight) {
            values[Matrix.MTRANS_Y] = (height - scaledHeight).toFloat()
        }
        if (values[Matrix.MTRANS_X] > 0) {
            values[Matrix.MTRANS_X] = 0f
        }
        if (values[Matrix.MTRANS_Y] > 0) {
            values[Matrix.MTRANS_Y] = 0f
        }
        // A zoom past 10x on either axis reverts the scale and translation to those in baseMatrix.
        if (values[Matrix.MSCALE_X] > 10 || values[Matrix.MSCALE_Y] > 10) {
            values[Matrix.MSCALE_X] = baseValues[Matrix.MSCALE_X]
            values[Matrix.MSCALE_Y] = baseValues[Matrix.MSCALE_Y]
            values[Matrix.MTRANS_X] = baseValues[Matrix.MTRANS_X]
            values[Matrix.MTRANS_Y] = baseValues[Matrix.MTRANS_Y]
        }
        // An image that fits 90% of the width at native size is never shown below 1:1; a larger
        // one never below setImagePit's fit.
        if (intrinsicWidth <= divWidth && intrinsicHeight <= height) {
            if (values[Matrix.MSCALE_X] < 1f) {
                values[Matrix.MSCALE_X] = 1f
            }
            if (values[Matrix.MSCALE_Y] < 1f) {
                values[Matrix.MSCALE_Y] = 1f
            }
        } else if (scaledWidth < divWidth && scaledHeight < height) {
            // Here the image is larger than the fit area but has been shrunk below it on both
            // axes, so it snaps back to the fit. E.g. in a 1000x800 view (divWidth 900), a
            // 2000x1000 image pinched to 0.3 (600x300) returns to 0.45, which gives 900x450.
            var isPit = false
            if (intrinsicWidth < intrinsicHeight) {
                isPit = true
            }
            if (isPit == false) {
                values[Matrix.MSCALE_X] = divWidth / intrinsicWidth.toFloat()
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
            }
            if (isPit == true) {
                values[Matrix.MSCALE_X] = height / intrinsicHeight.toFloat()
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
            }
            val fitWidth = (values[Matrix.MSCALE_X] * intrinsicWidth).toInt()
            val fitHeight = (values[Matrix.MSCALE_Y] * intrinsicHeight).toInt()
            if (fitWidth > divWidth) {
                values[Matrix.MSCALE_X] = divWidth / intrinsicWidth.toFloat()
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
            }
            if (fitHeight > height) {
                values[Matrix.MSCALE_X] = height / intrinsicHeight.toFloat()
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
            }
        }
        val newScaledWidth = (intrinsicWidth * values[Matrix.MSCALE_X]).toInt()
        val newScaledHeight = (intrinsicHeight * values[Matrix.MSCALE_Y]).toInt()
        // Centering uses the full view size, e.g. an image 400 px wide in a 1000 px view gets
        // MTRANS_X 300.
        if (newScaledWidth < width) {
            values[Matrix.MTRANS_X] = width / 2f - newScaledWidth / 2f
        }
        if (newScaledHeight < height) {
            values[Matrix.MTRANS_Y] = height / 2f - newScaledHeight / 2f
        }

        matrix.setValues(values)
        baseMatrix!!.set(matrix)
    }

    private fun computeMidPoint(point: PointF, event: MotionEvent) {
        val x = event.getX(0) + event.getX(1)
        val y = event.getY(0) + event.getY(1)
        point.set(x / 2, y / 2)
    }

    /**
     * Distance in pixels between pointers 0 and 1, e.g. points (0,0) and (30,40) give 50.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = (event.getY(0) - event.getY(1)).toDouble()
        return Math.sqrt(x * x + y * y).toFloat()
    }

    /**
     * Before the first layout, the width and height are 0, so this fit is redone from onLayout.
     */
    protected fun resetMatrix() {
        // Null while ImageView's constructor sets a layout's source image; the first layout fits it.
        if (displayMatrix == null) return
        constrainMatrix(displayMatrix!!, this)
        setImagePit(DISPLAY_PIT_DEFAULT)
        // The view copies the matrix, so later edits to displayMatrix show only after the next
        // assignment.
        imageMatrix = displayMatrix
    }

    /**
     * After this call the matrices are null and dereferenced with !!, so the view must get no
     * further touches. The cast requires a BitmapDrawable, which setImageBitmap
     * provides.
     */
    fun releaseBitmap() {
        displayMatrix = null
        savedMatrix = null
        baseMatrix = null

        val bitmap = (drawable as BitmapDrawable).bitmap
        bitmap?.recycle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Fits once per image, so later layouts keep the user's zoom and pan.
        if (!fitDone) {
            resetMatrix()
            fitDone = true
        }
    }

    /**
     * Returns true so that the gesture's MOVE and UP events keep arriving. Every event, UP
     * included, ends by constraining the matrix, so lifting a finger also snaps the image back
     * into bounds.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val view = v as ImageView
        val action = event.action and MotionEvent.ACTION_MASK
        if (action == MotionEvent.ACTION_DOWN) {
            savedMatrix!!.set(displayMatrix)
            startPoint.set(event.x, event.y)
            touchMode = MODE_DRAG
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            oldSpacing = spacing(event)
            // A second finger landing 10 px or less from the first does not start a zoom, so the
            // drag continues.
            if (oldSpacing > 10) {
                savedMatrix!!.set(displayMatrix)
                computeMidPoint(midPoint, event)
                touchMode = MODE_ZOOM
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Ends the gesture; the remaining finger does not drag until a new ACTION_DOWN.
            touchMode = MODE_NONE
        } else if (action == MotionEvent.ACTION_UP) {
            touchMode = MODE_NONE
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (touchMode == MODE_DRAG) {
                displayMatrix!!.set(savedMatrix)
                // Moves by the total offset since ACTION_DOWN.
                displayMatrix!!.postTranslate(event.x - startPoint.x, event.y - startPoint.y)
            } else if (touchMode == MODE_ZOOM) {
                val newSpacing = spacing(event)
                if (newSpacing > 10f) {
                    displayMatrix!!.set(savedMatrix)
                    // E.g. fingers 200 px apart at the start and 300 px now give 1.5x around
                    // midPoint.
                    val scale = newSpacing / oldSpacing
                    displayMatrix!!.postScale(scale, scale, midPoint.x, midPoint.y)
                }
            }
        }
        constrainMatrix(displayMatrix!!, view)
        view.imageMatrix = displayMatrix
        return true
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        fitDone = false
        resetMatrix()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitDone = false
        resetMatrix()
    }

    // Fits the image to 90% of the view width or to the view height, depending on the mode
    fun setImagePit(pitMode: Int) {
        val values = FloatArray(9)
        // Only translation is reset here; an image that already fits keeps its current scale and
        // is just re-centered.
        displayMatrix!!.getValues(values)

        val width = width
        val height = height
        val divWidth = (width * 0.9f).toInt()
        val drawable = drawable ?: return
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        values[Matrix.MTRANS_X] = 0f
        values[Matrix.MTRANS_Y] = 0f
        // DISPLAY_PIT_DEFAULT fits the width and DISPLAY_HEIGHTPIT fits the height.
        // DISPLAY_WIDTHPIT fits the height for portrait images and the width otherwise.
        if (intrinsicWidth > divWidth || intrinsicHeight > height) {
            var isPit = false
            if (pitMode == DISPLAY_PIT_DEFAULT) {
                isPit = false
            } else if (pitMode == DISPLAY_HEIGHTPIT) {
                isPit = true
            } else {
                isPit = false
                if (intrinsicWidth < intrinsicHeight) {
                    isPit = true
                }
            }
            if (isPit == false) {
                values[Matrix.MSCALE_X] = divWidth / intrinsicWidth.toFloat()
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
            }
            if (isPit == true) {
                values[Matrix.MSCALE_X] = height / intrinsicHeight.toFloat()
                values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
            }
            if (pitMode == DISPLAY_PIT_DEFAULT || pitMode == DISPLAY_WIDTHPIT) {
                if ((values[Matrix.MSCALE_X] * intrinsicWidth).toInt() > divWidth) {
                    values[Matrix.MSCALE_X] = divWidth / intrinsicWidth.toFloat()
                    values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
                }
            }
            // E.g. with DISPLAY_WIDTHPIT, a 2000x1800 image in a 1000x800 view first gets 0.45
            // (900x810). Since 810 exceeds the height, the scale drops to 800/1800, which gives
            // 888x800.
            if (pitMode == DISPLAY_HEIGHTPIT || pitMode == DISPLAY_WIDTHPIT) {
                if ((values[Matrix.MSCALE_Y] * intrinsicHeight).toInt() > height) {
                    values[Matrix.MSCALE_X] = height / intrinsicHeight.toFloat()
                    values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X]
                }
            }
        }
        val scaledWidth = (intrinsicWidth * values[Matrix.MSCALE_X]).toInt()
        val scaledHeight = (intrinsicHeight * values[Matrix.MSCALE_Y]).toInt()
        // E.g. a 3000x1000 image in a 1000x800 view at 0.3 (900x300) gets MTRANS_X 50 and MTRANS_Y
        // 250. A taller image stays top-aligned.
        if (scaledWidth <= divWidth) {
            values[Matrix.MTRANS_X] = width / 2f - scaledWidth / 2f
        }
        if (scaledHeight < height) {
            values[Matrix.MTRANS_Y] = height / 2f - scaledHeight / 2f
        }
        displayMatrix!!.setValues(values)
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        fitDone = false
        resetMatrix()
    }

    companion object {

        /**
         * resetMatrix passes only DISPLAY_PIT_DEFAULT.
         */
        internal val DISPLAY_PIT_DEFAULT = 0
        internal val DISPLAY_HEIGHTPIT = 1
        internal val DISPLAY_WIDTHPIT = 2

        /**
         * Values of touchMode.
         */
        private val MODE_NONE = 0
        private val MODE_DRAG = 1
        private val MODE_ZOOM = 2
    }
}
