/*
 * Looks up Android resource IDs by name and type with Resources.getIdentifier, searching the app's
 * own package. The package name is cached in object state from the first context passed in and
 * reused by every method after that. getIdentifier returns 0 when nothing matches, so callers
 * should treat 0 as "not found".
 */
package com.galvetia.bizmob.core.util.res

import android.content.Context

/**
 * 리소스 ID 유틸리티
 */
object ResourceIds {

    /**
     * Filled lazily by whichever lookup runs first.
     */
    private var packageName = ""

    @JvmStatic
    fun getIdId(context: Context, name: String?): Int {
        if (packageName.isEmpty()) {
            packageName = context.packageName
        }
        return context.resources.getIdentifier(name, "id", packageName)
    }

    @JvmStatic
    fun getDrawableId(context: Context, name: String?): Int {
        if (packageName.isEmpty()) {
            packageName = context.packageName
        }
        return context.resources.getIdentifier(name, "drawable", packageName)
    }

    @JvmStatic
    fun getLayoutId(context: Context, name: String?): Int {
        if (packageName.isEmpty()) {
            packageName = context.packageName
        }
        return context.resources.getIdentifier(name, "layout", packageName)
    }

    @JvmStatic
    fun getStringId(context: Context, name: String?): Int {
        if (packageName.isEmpty()) {
            packageName = context.packageName
        }
        return context.resources.getIdentifier(name, "string", packageName)
    }

    @JvmStatic
    fun getResourceId(context: Context, resourceType: String?, name: String?): Int {
        if (packageName.isEmpty()) {
            packageName = context.packageName
        }
        // Generic form of the typed helpers above; resourceType is a type name such as "color" or
        // "dimen".
        return context.resources.getIdentifier(name, resourceType, packageName)
    }
}
