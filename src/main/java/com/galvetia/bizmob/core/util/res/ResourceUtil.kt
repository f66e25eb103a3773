/*
 * Thin facade between callers and ImageLoader that reads the current resource mode from
 * BMCManager.settingsManager, where it is stored as a string and parsed with toInt on each call.
 * applyResourceMode copies mode-specific roots from the settings into ImageLoader's shared fields
 * and then stores the mode. Call it before loadImage or resolveImagePath so the paths built there
 * match the stored mode.
 */
package com.galvetia.bizmob.core.util.res

import android.content.Context
import android.graphics.drawable.Drawable
import com.galvetia.bizmob.core.manager.BMCManager
import java.io.IOException

/**
 * 이미지 및 리소스 유틸리티
 */
object ResourceUtil {

    // ===== 이미지 로드 메서드 =====

    /**
     * 이미지 로드 (리소스 모드에 따라)
     */
    @JvmStatic
    @Throws(IOException::class)
    fun loadImage(url: String?, context: Context): Drawable? {
        // Throws a NullPointerException if the settings or the mode are unset, and a
        // NumberFormatException if the stored mode is not numeric.
        val resourceMode = BMCManager.settingsManager!!.resourceMode!!.toInt()
        return ImageLoader.loadDrawable(resourceMode, url, context)
    }

    /**
     * Asset 이미지 로드
     */
    @JvmStatic
    @Throws(IOException::class)
    fun loadAssetImage(url: String?, context: Context): Drawable? {
        return ImageLoader.loadAssetDrawable(url, context)
    }

    /**
     * 이미지 경로 해석
     */
    @JvmStatic
    fun resolveImagePath(url: String): String {
        // ImageLoader.resolveUrl makes the same absolute check; doing it here first also skips
        // reading the settings for absolute URLs.
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            // 절대 URL - 그대로 사용
            url
        } else {
            // 상대 URL - 리소스 모드에 따라 변환
            val resourceMode = BMCManager.settingsManager!!.resourceMode!!.toInt()
            ImageLoader.resolveUrl(resourceMode, url)
        }
    }

    // ===== 리소스 모드 설정 =====

    @JvmStatic
    fun applyResourceMode(resourceMode: Int) {
        val settings = BMCManager.settingsManager!!

        when (resourceMode) {
            3 -> {
                var repositoryUrl = settings.repositoryUrl
                // ImageLoader concatenates contentsDir directly onto this root, so a value like
                // ".../Repository" becomes ".../Repository/".
                repositoryUrl = if (repositoryUrl.endsWith("/")) {
                    repositoryUrl
                } else {
                    "$repositoryUrl/"
                }
                ImageLoader.repositoryUrl = repositoryUrl
                settings.resourceMode = resourceMode.toString()
            }
            4 -> {
                var extSdcardAppName = settings.appFolder!!
                extSdcardAppName = if (extSdcardAppName.endsWith("/")) {
                    extSdcardAppName
                } else {
                    "$extSdcardAppName/"
                }
                ImageLoader.appFolder = extSdcardAppName
                settings.resourceMode = resourceMode.toString()
            }
            5 -> {
                // Copied as is, because ImageLoader adds a missing separator at load time.
                ImageLoader.customRootPath = settings.customRootPath
                settings.resourceMode = resourceMode.toString()
            }
            else -> {
                // Modes 1 and 2 and any other value need no path setup; only the mode is stored.
                settings.resourceMode = resourceMode.toString()
            }
        }
    }
}
