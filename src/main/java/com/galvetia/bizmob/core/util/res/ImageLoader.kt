/*
 * Turns an image path into a Drawable by choosing a source from a numeric resource mode: bundled
 * assets, app data files, a remote repository over HTTP, external storage under an app folder, or
 * a configurable root. loadDrawable picks the loader for the mode, and resolveUrl builds the
 * matching URL string without loading anything. Absolute http(s) paths skip the mode entirely. The
 * path fields are shared mutable state that ResourceUtil.applyResourceMode partly fills in, so
 * that call should come before loading. Every bitmap loaded here gets the same target density.
 */
package com.galvetia.bizmob.core.util.res

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import com.galvetia.bizmob.core.util.log.Logger2
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 이미지 로더 - 리소스 모드별 이미지 로드
 */
object ImageLoader {

    // 경로 설정
    val assetBasePath = "file:///android_asset/"
    /**
     * Base directory for mode 1 and for unknown modes; contentsDir is appended directly, so the
     * value must end with "/".
     */
    var appDataPath = "/data/data/com.galvetia.bizmob/"
    /**
     * Root for mode 3; applyResourceMode(3) replaces it and adds a trailing slash when one is
     * missing.
     */
    var repositoryUrl = "http://127.0.0.1:8080/Repository/"

    /**
     * Read once, when the object is first used, and used only by mode 4.
     */
    private val externalPath = Environment.getExternalStorageDirectory().absolutePath + "/"
    /**
     * Joined directly with contentsDir in mode 4, so it needs a trailing slash;
     * applyResourceMode(4) adds one.
     */
    var appFolder = "bizMOB/"
    var customRootPath: String? = ""

    /**
     * 240 is Android's DENSITY_HIGH, so bitmaps are scaled as if they were drawn for an hdpi
     * screen.
     */
    private val targetDensity = 240
    var contentsDir = "contents"

    /**
     * Drawable 이미지 로드
     */
    @Throws(IOException::class)
    fun loadDrawable(resourceMode: Int, relativeUrl: String?, context: Context): Drawable? {
        // Absolute http(s) URLs are checked before the mode, so they override it. For example,
        // mode 1 with "img/a.png" reads appDataPath + "contents/img/a.png", while mode 2 opens the
        // asset "contents/img/a.png".
        return when {
            relativeUrl == null -> null
            relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://") -> {
                loadUrlDrawable(relativeUrl, context)
            }
            resourceMode == 2 -> {
                loadAssetDrawable("$contentsDir/$relativeUrl", context)
            }
            resourceMode == 1 -> {
                loadFileDrawable(appDataPath + contentsDir + "/" + relativeUrl, context)
            }
            resourceMode == 3 -> {
                loadUrlDrawable(repositoryUrl + contentsDir + "/" + relativeUrl, context)
            }
            resourceMode == 4 -> {
                loadFileDrawable(externalPath + appFolder + contentsDir + "/" + relativeUrl, context)
            }
            resourceMode == 5 -> {
                // Adds a separator only when the root lacks one: root "res" becomes
                // "res/img/a.png", and root "res/" gives the same result.
                val fullUrl = if (customRootPath!![customRootPath!!.length - 1] == '/') {
                    customRootPath + relativeUrl
                } else {
                    "$customRootPath/$relativeUrl"
                }
                loadUrlDrawable(fullUrl, context)
            }
            else -> {
                // Any mode other than 1 through 5 reads the same file path as mode 1.
                loadFileDrawable(appDataPath + contentsDir + "/" + relativeUrl, context)
            }
        }
    }

    /**
     * Asset Drawable 로드
     */
    @Throws(IOException::class)
    fun loadAssetDrawable(relativeUrl: String?, context: Context): Drawable? {
        var drawable: BitmapDrawable? = null
        try {
            val resource = context.resources
            val assetsManager = context.assets
            // A null path makes !! throw a NullPointerException, which the catch turns into a null
            // result. A missing asset makes open throw an IOException, which reaches the caller.
            val inputStream = assetsManager.open(relativeUrl!!)
            drawable = BitmapDrawable(resource, inputStream)
            drawable.setTargetDensity(targetDensity)
        } catch (npe: NullPointerException) {
            // 경로가 없으면 null 반환
        }
        return drawable
    }

    /**
     * 파일 Drawable 로드
     */
    @Throws(FileNotFoundException::class)
    fun loadFileDrawable(filePath: String?, context: Context): Drawable {
        // Has no null result: a missing file surfaces as the declared FileNotFoundException.
        val file = File(filePath)
        val inputStream = FileInputStream(file)
        val drawable = BitmapDrawable(context.resources, inputStream)
        drawable.setTargetDensity(targetDensity)
        return drawable
    }

    /**
     * URL 변환
     */
    fun resolveUrl(resourceMode: Int, relativeUrl: String): String {
        var url = relativeUrl

        if (!relativeUrl.startsWith("http://") && !relativeUrl.startsWith("https://")) {
            when (resourceMode) {
                2 -> {
                    url = assetBasePath + contentsDir + "/" + relativeUrl
                    Logger2.info("ImageUtil", url)
                }
                1 -> {
                    url = "file://" + appDataPath + contentsDir + "/" + relativeUrl
                    Logger2.info("ImageUtil", "file:///" + appDataPath + contentsDir + "/" + relativeUrl)
                }
                3 -> {
                    url = repositoryUrl + contentsDir + "/" + relativeUrl
                    Logger2.info("ImageUtil", repositoryUrl + contentsDir + "/" + relativeUrl)
                }
                4 -> {
                    url = "file://" + externalPath + appFolder + contentsDir + "/" + relativeUrl
                    Logger2.info("ImageUtil", externalPath + appFolder + contentsDir + "/" + relativeUrl)
                }
                5 -> {
                    url = if (customRootPath!!.endsWith("/")) customRootPath + relativeUrl else "$customRootPath/$relativeUrl"
                    Logger2.info("ImageUtil", relativeUrl)
                }
                else -> {
                    url = "file:///" + appDataPath + contentsDir + "/" + relativeUrl
                    Logger2.info("ImageUtil", "file:///" + appDataPath + contentsDir + "/" + relativeUrl)
                }
            }
        }

        return url
    }

    /**
     * URL Drawable 로드
     */
    @Throws(IOException::class)
    fun loadUrlDrawable(src: String?, context: Context): Drawable? {
        var drawable: BitmapDrawable? = null
        var urlConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null

        Logger2.info("resource URL", "resource URL : $src")
        try {
            // The cast assumes an http or https URL, because only that kind yields an
            // HttpURLConnection.
            urlConnection = URL(src).openConnection() as HttpURLConnection
            urlConnection.connect()
            inputStream = urlConnection.inputStream
            drawable = BitmapDrawable(context.resources, inputStream)
            drawable.setTargetDensity(targetDensity)
        } catch (e: IOException) {
            // Rethrown so that network failures reach the caller instead of falling into the
            // generic catch below; other failures are printed and give a null result.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on every path, so the stream is closed even when decoding fails.
            inputStream?.close()
        }
        return drawable
    }
}
