package com.galvetia.bizmob.core.view.activity;

/**
 *
 * <h1>Activity Helper</h1>
 * <b>prepare setting locale</b><br/>
 */
public abstract class ActivityHelper {
    public static void prepareLocale(){

    }
}
