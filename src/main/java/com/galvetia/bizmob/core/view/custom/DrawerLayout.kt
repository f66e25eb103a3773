package com.galvetia.bizmob.core.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The side-menu drawer BMCSlideFragmentActivity drives (layout id dl_activity_main). It is the
 * androidx DrawerLayout with a per-side speed: a speed of 0 or less opens and closes that side
 * at once, without the slide animation.
 */
open class DrawerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : androidx.drawerlayout.widget.DrawerLayout(context, attrs, defStyle) {

    interface DrawerListener : androidx.drawerlayout.widget.DrawerLayout.DrawerListener

    private val speeds = HashMap<String, Int>()

    /** Sets the opening speed (ms, as SHOW_MENU_VIEW's message.speed gives it) of "left" or "right". */
    fun setDrawerSpeed(viewType: String, speed: Int) {
        speeds[viewType] = speed
    }

    override fun openDrawer(drawerView: View) {
        val side = if (isRightSide(drawerView)) "right" else "left"
        openDrawer(drawerView, (speeds[side] ?: 1) > 0)
    }

    override fun closeDrawer(drawerView: View) {
        val side = if (isRightSide(drawerView)) "right" else "left"
        closeDrawer(drawerView, (speeds[side] ?: 1) > 0)
    }

    private fun isRightSide(drawerView: View): Boolean {
        val gravity = (drawerView.layoutParams as LayoutParams).gravity
        return androidx.core.view.GravityCompat.getAbsoluteGravity(gravity, layoutDirection) and
            android.view.Gravity.RIGHT == android.view.Gravity.RIGHT
    }
}
