/*
 * Lets the web side pick images through CustomGalleryActivity, asking for media read permission
 * first. handle reads the options, builds a PermissionRequest with a settings button and a close
 * button, then opens the gallery right away if the permission is already held. Otherwise
 * onRequestPermissionsResult either opens the gallery or shows the helper's dialog again. The
 * gallery's answer arrives in onActivityResult under request code 2222 and is passed to
 * sendCallback.
 */
package com.galvetia.bizmob.plugin.base

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionRequest
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.view.image.CustomGalleryActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Opens CustomGalleryActivity once media read permission is granted and reports the picked images
 * through sendCallback.
 */
class CustomGalleryPlugin : BMCPlugin() {
    /**
     * Kept as a field so onRequestPermissionsResult can show this same helper's dialog when a
     * permission is refused.
     */
    private var permissionHelper: PermissionRequest? = null
    /**
     * typeList and maxCount live across handle calls: a key missing from param keeps the last
     * call's value, starting from an empty array and 5.
     */
    private var typeList = JSONArray()
    private var maxCount: Int = 5

    /**
     * 4001 is matched in onRequestPermissionsResult; 4002 starts the settings screen, but
     * onActivityResult handles only 2222, so returning from settings sends nothing.
     */
    private val permissionRequestCode: Int = 4001
    private val settingsRequestCode: Int = 4002

    override fun handle(data: JSONObject?) {
        try {
            if(data!!.has("param")) {
                val param = data.getJSONObject("param")
                if(param.has("type_list")){
                    typeList = param.getJSONArray("type_list")
                }
                if(param.has("callback")){
                    callback = param.getString("callback")
                }
                if(param.has("max_count")){
                    maxCount = param.getInt("max_count")
                }
            }

            // From Android 13 (TIRAMISU) the storage read permission is split into separate image
            // and video permissions, so both are requested there.
            val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
            }

            val builder = PermissionRequest.PermissionRequesterBuilder(activity!!, permissionRequestCode, *permissions)
            builder.activity = activity
            builder.fragment = attachedFragment
            builder.plugin = this
            builder.setPositiveButton(activity!!.getString(ResourceIds.getStringId(activity!!, "txt_setting"))) { _, _ ->
                // Opens the app's details page so the user can grant the permission there
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + activity!!.packageName))
                    startActivityForResult(intent, settingsRequestCode)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            builder.message = activity!!.getString(ResourceIds.getStringId(activity!!, "txt_gallery_permission_guide"))
            // The close button reports failure with error_code ERR0001 and a denial message.
            builder.setNegativeButton(activity!!.getString(ResourceIds.getStringId(activity!!, "txt_close"))) { _, _ ->
                val result = JSONObject()
                try {
                    result.put("error_code", "ERR0001")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                sendCallback(false, result, "storage permission denied, cannot proceed.")
            }
            permissionHelper = builder.build()

            // A true result means every permission is already granted, so the gallery opens now.
            // On false nothing opens here and the result comes back in onRequestPermissionsResult
            // with code 4001.
            if (permissionHelper!!.checkAndRequestPermissions())
                openGallery()

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)

        when(reqCode){
            2222 -> {
                val data = JSONObject()

                try {
                    // The images extra must be JSON array text. If it does not parse, the error is
                    // logged and the callback is sent without an images key.
                    val returnedData = intent!!.getStringExtra("images")
                    data.put("images", JSONArray(returnedData))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // The success flag is false when the activity set no result extra.
                sendCallback(intent!!.getBooleanExtra("result", false), data, "")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == permissionRequestCode) {
            // A single refused permission shows the dialog and returns. An empty grantResults
            // array, or any other request code, falls through to openGallery.
            grantResults.forEach {
                if (it != PackageManager.PERMISSION_GRANTED) {
                    permissionHelper!!.showDialog()
                    return
                }
            }
        }

        openGallery()
    }

    fun openGallery() {
        // The type list goes as JSON text beside max_count, and the picked images come back under
        // request code 2222.
        val intentCustomGallery = Intent(activity, CustomGalleryActivity::class.java)
        intentCustomGallery.putExtra("typeList", typeList.toString())
        intentCustomGallery.putExtra("max_count", maxCount)

        startActivityForResult(intentCustomGallery, 2222)
    }
}
