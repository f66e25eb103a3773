/*
 * Checks and requests Android runtime permissions for an activity or a fragment, and shows a
 * blocking dialog when they are refused. A caller fills PermissionRequesterBuilder, calls build(),
 * then checkAndRequestPermissions(). That call hands the optional plugin to the host and sends
 * only the missing permissions to the system, which reports back under the request code. When the
 * host sees a refusal it can call showDialog(). By default that dialog opens this app's settings
 * page under the same request code, or finishes the activity and kills the process. Whenever both
 * a fragment and an activity are set, the fragment is used.
 */
package com.galvetia.bizmob.core.util

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.res.ResourceIds
import com.galvetia.bizmob.core.view.activity.BMCActivity
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment

class PermissionRequest(builder: PermissionRequesterBuilder) {
    private val context: Context = builder.context
    private val requestCode: Int = builder.requestCode
    /**
     * Empty entries are skipped when checking, so they are never requested.
     */
    private val permissions: Array<out String> = builder.permissions
    private val activity: Activity? = builder.activity
    private val fragment: Fragment? = builder.fragment
    private val plugin: BMCPlugin? = builder.plugin
    /**
     * Title and message are mutable because showDialog writes its default text back into them, and
     * later calls reuse it.
     */
    private var title: String? = builder.title
    private var message: String? = builder.message
    private val negativeText: String? = builder.negativeText
    private val positiveText: String? = builder.positiveText
    private val negativeListener: DialogInterface.OnClickListener? = builder.negativeListener
    private val positiveListener: DialogInterface.OnClickListener? = builder.positiveListener
    private var dialogBuilder: AlertDialog.Builder? = null

    /**
     * The permissions vararg is fixed at construction. The button text and listener are set in
     * pairs through setNegativeButton and setPositiveButton.
     */
    class PermissionRequesterBuilder(val context: Context, val requestCode: Int, vararg val permissions: String) {
        var activity: Activity? = null
        var fragment: Fragment? = null
        var plugin: BMCPlugin? = null
        var title: String? = null
        var message: String? = null
        var negativeText: String? = null
            private set
        var positiveText: String? = null
        var negativeListener: DialogInterface.OnClickListener? = null
            private set
        var positiveListener: DialogInterface.OnClickListener? = null

        fun build(): PermissionRequest {
            return PermissionRequest(this)
        }

        fun setNegativeButton(text: String?, listener: DialogInterface.OnClickListener?): PermissionRequesterBuilder {
            negativeText = text
            negativeListener = listener
            return this
        }

        fun setPositiveButton(text: String?, listener: DialogInterface.OnClickListener?): PermissionRequesterBuilder {
            positiveText = text
            positiveListener = listener
            return this
        }
    }

    fun checkAndRequestPermissions(): Boolean {
        // When a plugin is given, the fragment must be a BMCBaseFragment or the activity a
        // BMCActivity, or the cast throws ClassCastException.
        if (null != fragment) {
            plugin?.let { (fragment as BMCBaseFragment).plugin = it }
        } else if (null != activity) {
            plugin?.let { (activity as BMCActivity).setActivePlugin(it) }
        }
        val permSet: MutableList<String> = ArrayList()

        // For example, with permissions "", CAMERA (granted) and LOCATION (denied), permSet
        // becomes just LOCATION. That one is requested and the method returns false.
        for (perm in permissions) {
            if (!TextUtils.isEmpty(perm) && ContextCompat.checkSelfPermission(
                    context,
                    perm
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permSet.add(perm)
            }
        }
        // False means a request was made, or would have been, and the answer arrives
        // asynchronously through the host's permission result callback. If neither host is set,
        // nothing is requested but false is still returned.
        return if (permSet.isNotEmpty()) {
            if (null != fragment) {
                fragment.requestPermissions(permSet.toTypedArray(), requestCode)
            } else if (null != activity) {
                ActivityCompat.requestPermissions(activity, permSet.toTypedArray(), requestCode)
            }
            false
        } else {
            true
        }
    }

    /**
     * Lets the host match results from the permission callback and the settings screen to this
     * request.
     */
    fun getRequestCode(): Int {
        return requestCode
    }

    fun showDialog() {
        val packageName = context.packageName

        // A new builder is created on each call, so repeated calls produce separate dialogs.
        dialogBuilder = AlertDialog.Builder(context)

        if (title.isNullOrEmpty()) {
            title = context.getString(ResourceIds.getStringId(context, "txt_permission_warning"))
        }

        dialogBuilder!!.setTitle(title)

        if (message.isNullOrEmpty()) {
            message =
                "You need to set permissions to use this feature. \n(Settings→Permissions→[Corresponding function]→On)"
        }
        dialogBuilder!!.setMessage(message)

        // A negativeText without a listener is ignored, and the button falls back to the resource
        // "txt_setting" text, which opens app settings.
        if (negativeListener != null) {
            dialogBuilder!!.setNegativeButton(negativeText, negativeListener)
        } else {
            dialogBuilder!!.setNegativeButton(context.getString(ResourceIds.getStringId(context, "txt_setting"))) { _: DialogInterface, _: Int ->
                openAppSettings(packageName, this)
            }
        }

        // A positiveText without a listener is ignored, and the button falls back to "txt_exit",
        // which shuts the app down.
        if (positiveListener != null) {
            dialogBuilder!!.setPositiveButton(positiveText, positiveListener)
        } else {
            dialogBuilder!!.setPositiveButton(context.getString(ResourceIds.getStringId(context, "txt_exit"))) { _: DialogInterface, _: Int ->
                exitApp(this)
            }
        }
        // The dialog cannot be cancelled, so the user must press one of the two buttons.
        dialogBuilder!!.setCancelable(false)
        dialogBuilder!!.create()
        dialogBuilder!!.show()
    }

    companion object {
        // Keeps polling until this app's process goes to the background, then kills it
        private fun startProcessKiller(activity: Activity) {
            val processKiller = Thread({
                val manager =
                    activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val pName = activity.applicationInfo.processName
                while (true) {
                    for (p in manager.runningAppProcesses) {
                        if (p.processName == pName) {
                            // Higher importance values mean lower priority, so CACHED or above
                            // means the process is no longer in the foreground or visible.
                            if (p.importance >= RunningAppProcessInfo.IMPORTANCE_CACHED) {
                                manager.killBackgroundProcesses(activity.packageName)
                                break
                            }
                            // one of our entries, it's still running
                            Thread.yield()
                            break
                        }
                    }
                }
            }, "Process Killer")
            processKiller.start()
        }

        /**
         * The watcher thread is started first, then the activity is finished, then the current
         * process is killed at once by its own pid.
         */
        private fun finishAndKill(activity: Activity) {
            startProcessKiller(activity)
            activity.finish()
            Process.killProcess(Process.myPid())
        }

        /**
         * Launched for a result with the request's code, so the host can check permissions again
         * when the user returns from the settings screen. If no activity handles the settings
         * intent, the error is printed and nothing opens.
         */
        private fun openAppSettings(packageName: String, permissionRequest: PermissionRequest) {
            try {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
                if (null != permissionRequest.fragment) {
                    permissionRequest.fragment.startActivityForResult(
                        intent,
                        permissionRequest.requestCode
                    )
                } else {
                    permissionRequest.activity?.startActivityForResult(
                        intent,
                        permissionRequest.requestCode
                    )
                }
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        private fun exitApp(permissionRequest: PermissionRequest) {
            if (null != permissionRequest.fragment) {
                // The fragment's host activity is required here; a detached fragment makes the !!
                // throw NullPointerException.
                finishAndKill(permissionRequest.fragment.activity!!)
            } else {
                permissionRequest.activity?.let { finishAndKill(it) }
            }
        }
    }
}
