package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.activity.BMCActivity
import com.galvetia.bizmob.core.view.fragment.BMCBaseFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * 위치정보 조회 플러그인<br>
 * 사용자의 위치정보를 조회 요청하는 플러그인<br>
 * 새로운 위치 정보 업데이트 확인시 구현된 로직으로 처리<br>
 * 일정 시간내에서 위치 업데이트시 위치정보 Callback 호출<br>
 * *GPS 설정 확인시 설정 활성화 하도록 설정화면 호출<br>
 * **
 * Parameter Example<br>
 * <pre>
 * /*
 * //Request Type<br>
 * type : "location" | "check" | "setting"<br>
 * location : 위치 정보 조회<br>
 * check : GPS 설정 확인<br>
 * setting : GPS 설정 화면 호출<br>
 *
 * // Show progress dialog<br>
 * progress : "true" | "false"<br>
 * progress_message : "progress message"<br>
 * progress_title : "progress title"<br>
 *
 * // GPS Timeout value .<br>
 * timeout : 20 (sec unit)<br>*
 * */
 *
 * {
 * "param": {
 * "callback":"",
 * "type":"location",
 * "timeout": 20,
 * "progress_message":"Updating location ...",
 * "progress":"true" | "false",
 * "progress_title":""
 * }
 * }
</pre> *
 */
class GMSLocationPlugin : BMCPlugin() {
    private var progressTitle: String? = null
    private var progressMessage: String? = null
    private var showProgress: Boolean = false

    private var locationRequest: LocationRequest? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null

    private val permissionRequestCode = 124
    private val gpsSettingsRequestCode = 224
    private val intervalMillis: Long = 1000
    private val fastestIntervalMillis: Long = 500
    private var requestType: String = "location"

    companion object {
        /**
         * Held in the companion, so one pending timeout is shared by every instance of this
         * plugin, not one per instance.
         */
        private var timeoutRunnable: Runnable? = null
        //Location update timeout in milliseconds
        private var timeoutMillis: Long = 10
    }

    /**
     * timeoutRunnable 실행 처리 함수입니다.
     * */
    private fun onLocationTimeout() {
        // Updates are stopped and the client is dropped so that no late fix arrives after the
        // timeout error has been reported.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient!!.removeLocationUpdates(locationCallback!!)
        }
        locationCallback = null
        fusedLocationClient = null
        if (showProgress) secondaryDialog?.dismiss()
        val resJson = JSONObject()
        resJson.put("result", false)
        resJson.put("error_code", "ERR0002")
        resJson.put("error_message", "timeout")
        listener?.onPluginEvent("callback", callback, resJson)
    }

    /**
     * 지정된 시간 간격 (intervalMillis)으로 위치 정보를 수신하도록 Location Request를 생성합니다.
     * Location provider에 할당된 후 locationCallback으로 수신됩니다.
     * 지정된 timeout 시간까지 해당 작업을 진행합니다.
     */
    private fun startLocationUpdates() {
        //If progress show
        if (showProgress) {
            showProgressDialog()
        }
        // The timeout is posted before the request is made, so it covers the whole wait for the
        // first fix.
        timeoutRunnable?.let { handler.postDelayed(it, timeoutMillis) }
        //LocationRequest 생성 & 전달
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)

        // The interval settings only affect how soon the first fix can arrive, because the
        // callback stops updates after one result.
        locationRequest = LocationRequest.create()
            .setInterval(intervalMillis)
            .setFastestInterval(fastestIntervalMillis)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        /**
         * receives location updates
         * */
        locationCallback =  object : LocationCallback() {
            /**
             * The implementation of onLocationResult() in LocationCallback is where
             * your app processes the update. The onLocationResult() callback receives a parameter
             * of type LocationResult that contains a list of Location objects.
             *
             * You should get the location using the latest location in the list.
             * */
            override fun onLocationResult(result: LocationResult) {
                // Updates and the timeout are cancelled after the first result even when
                // lastLocation is null. In that case no callback is sent at all.
                result.lastLocation?.run {
                    //Location Callback
                    val json = JSONObject()
                    json.put("result", true)
                    json.put("time", time)
                    json.put("accuracy", accuracy)
                    json.put("latitude", latitude)
                    json.put("longitude", longitude)
                    json.put("altitude", altitude)
                    json.put("bearing", bearing)
                    json.put("speed", speed)

                    listener?.onPluginEvent("callback", callback, json)
                }
                // 위치 수신 후 업데이트와 예약된 timeout 작업을 종료
                fusedLocationClient?.removeLocationUpdates(this)
                timeoutRunnable?.let { handler.removeCallbacks(it) }
                if (showProgress) secondaryDialog?.dismiss()
            }
        }
        //location request 호출
        fusedLocationClient!!.requestLocationUpdates(locationRequest!!, locationCallback!!, Looper.getMainLooper())
    }
    private fun showProgressDialog() {
        // The dialog is only touched while the activity is alive, and always on the UI thread.
        // Nothing is shown when secondaryDialog is null.
        if (activity != null && !activity!!.isFinishing) {
            activity!!.runOnUiThread {
                if (secondaryDialog != null) {
                    if (!TextUtils.isEmpty(progressTitle)) {
                        secondaryDialog!!.setTitle(progressTitle)
                    }
                    if (!TextUtils.isEmpty(progressMessage)) {
                        (secondaryDialog as ProgressDialog).setMessage(progressMessage)
                    }
                    secondaryDialog!!.show()
                }
            }
        }
    }
    /**
     * 플러그인 요청 파라미터에 따라 GPS 확인, 설정 화면 호출 또는 위치 조회를 수행한다.
     */
    override fun handle(jsonObject: JSONObject?) {
        // Any exception, including a missing "param" object, is only printed. No callback is sent
        // in that case.
        try {
            //Param JSON parsing
            val param = jsonObject!!.getJSONObject("param")
            if (param.has("callback")) {
                callback = param.getString("callback")
            }
            if (param.has("type")) {
                requestType = param.getString("type")
            }
            // Types match case-insensitively. A missing or unknown type falls through to a
            // location request. Because requestType is a field, a call without "type" reuses the
            // previous call's type.
            if (requestType.equals("check",true)) {
                try {
                    val resJson = JSONObject()
                    resJson.put("result", true)
                    resJson.put("gps_enabled", isGpsEnabled)
                    // callback 호출
                    if (!TextUtils.isEmpty(callback)) {
                        listener!!.onPluginEvent(
                                "callback",
                                callback,
                                resJson
                        )
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            } else if (requestType.equals("setting", true)) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // The settings screen does not report the GPS state in its result code, so
                // onActivityResult reads isGpsEnabled again.
                startActivityForResult(intent, gpsSettingsRequestCode)

            } else {
                // A timeout left over from an earlier location request is cancelled first, so it
                // cannot fire an ERR0002 against this request's callback.
                timeoutRunnable?.run {
                    //handler에 작업 예약된경우 제거 및 새로운 작업 생성
                    if (handler.hasCallbacks(this)) {
                        handler.removeCallbacks(this)
                    }
                    timeoutRunnable = null
                }
                // The timeout is given in seconds and converted to milliseconds. For example,
                // "timeout": 20 gives 20000 ms, and the default of 10 gives 10000 ms.
                timeoutMillis = if (param.has("timeout")) param.getLong("timeout") else 10
                timeoutMillis *= 1000
                timeoutRunnable = Runnable { onLocationTimeout() }

                if (param.has("progress"))
                    // JSONObject.getBoolean accepts both true and the string "true", so either
                    // form of "progress" works. Progress values not supplied keep the values from
                    // an earlier call.
                    showProgress = param.getBoolean("progress")
                if (param.has("progress_title"))
                    progressTitle = param.getString("progress_title")
                if (param.has("progress_message"))
                    progressMessage = param.getString("progress_message")

                // If either permission is missing, both are requested. The result returns through
                // onRequestPermissionsResult, which starts the updates or reports ERR0001.
                if (ContextCompat.checkSelfPermission(
                                activity!!,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(
                                activity!!,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED) {
                    val permissions = arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                    val fragment = attachedFragment as BMCBaseFragment?
                    if (fragment != null) {
                        fragment.plugin = this
                        fragment.requestPermissions(permissions, permissionRequestCode)
                    } else {
                        (activity as BMCActivity).setActivePlugin(this)
                        ActivityCompat.requestPermissions(activity!!, permissions, permissionRequestCode)
                    }
                } else startLocationUpdates()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    override fun onActivityResult(reqCode: Int, resCode: Int, intent: Intent?) {
        super.onActivityResult(reqCode, resCode, intent)
        // Only results from the settings screen are answered. Any other request code is left to
        // the superclass.
        if(reqCode == gpsSettingsRequestCode){
            val resJson = JSONObject()
            try {
                resJson.put("result", true)
                resJson.put("gps_enabled", isGpsEnabled)
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            // callback 호출
            if (!TextUtils.isEmpty(callback)) {
                listener!!.onPluginEvent("callback", callback, resJson)
            }
        }
    }
    /**
     * 권한 요청 결과 수신 시 모두 승인된 경우 위치 업데이트를 시작하고, 거부된 경우 오류를 callback으로 전달한다.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if (requestCode == permissionRequestCode) {
            // 요청이 중단되면 결과 배열이 비어 있으므로 승인으로 보지 않는다
            var allGranted = grantResults.isNotEmpty()
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    allGranted = false
                }
            }
            if (allGranted) {
                //권한 획득시 재 요청
                startLocationUpdates()
            } else {
                val resJson = JSONObject()
                try {
                    resJson.put("result", false)
                    resJson.put("error_code", "ERR0001")
                    resJson.put("error_message", "Gps permission denied, cannot proceed.")
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
                // callback 호출
                if (!TextUtils.isEmpty(callback)) {
                    listener!!.onPluginEvent("callback", callback, resJson)
                }
            }
        }
    }
    /**
     * GPS 또는 네트워크 위치 제공자가 활성화되어 있는지 확인한다.
     */
    val isGpsEnabled: Boolean
        get() {
            val locationManager =  activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Either provider counts as enabled, so this returns true with GPS off as long as
            // network location is on.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
}
