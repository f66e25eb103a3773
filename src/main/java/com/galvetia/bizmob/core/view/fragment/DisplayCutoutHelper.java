/*
 * Writes the given display cutout mode straight into the window layout parameters passed in.
 */
package com.galvetia.bizmob.core.view.fragment;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
