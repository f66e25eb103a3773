/*
 * Abstract class whose only member is an empty public no-argument constructor.
 */
package com.galvetia.bizmob.core.view.activity;

/**
 *
 * <h1>Activity Base</h1>
 */
public abstract class ActivityBase {
    public ActivityBase() {

    }
}
