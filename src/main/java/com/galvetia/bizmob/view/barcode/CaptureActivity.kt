package com.galvetia.bizmob.view.barcode

import android.content.pm.ActivityInfo
import android.os.Bundle

/**
 * QR/바코드 스캔 화면 (QrAndBarcodeReaderPlugin). 스캔은 zxing-android-embedded 가 하고, 결과는
 * IntentIntegrator.parseActivityResult 가 읽는 SCAN_RESULT 로 돌려준다.
 * "orientation" extra: "1" 세로, "2" 가로, "0" 자동(회전 허용).
 */
class CaptureActivity : com.journeyapps.barcodescanner.CaptureActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val orientation = when (intent.getStringExtra("orientation")) {
            "1" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "2" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        requestedOrientation = orientation
        super.onCreate(savedInstanceState)
        // The scanner locks to the current rotation when SCAN_ORIENTATION_LOCKED; the requested one wins.
        requestedOrientation = orientation
    }
}
