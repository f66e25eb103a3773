package com.galvetia.bizmob.base

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.multidex.MultiDex

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.download.AbstractDownloadService
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.config.ConfigLoader
import com.galvetia.bizmob.core.util.res.ResourceUtil
import com.galvetia.bizmob.core.util.res.ImageLoader
import com.galvetia.bizmob.core.util.log.Logger2
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.view.crash.CrashHandler
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.fcm.BMFirebaseMessagingService
import com.galvetia.bizmob.util.WebSocketLogger
import com.galvetia.bizmob.view.DummyActivity
import com.galvetia.bizmob.view.DefaultActivity
import com.galvetia.bizmob.view.SettingsActivity

import java.io.File

class Init : BMCInit() {
    private var dataDirPath: String = ""
    private var providerAuthority: String = ""

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Secondary dex files must be installed here, before onCreate loads any classes from them.
        MultiDex.install(this)
    }

    override fun onCreate() {

        // 세션 만료 시간(단위 - Millisecond)
        sessionTimeout = 301702021522L

        // 디버그모드 설정
        debugMode = true

        // 내부 로그 출력(백키 컨버팅 정보 및 웹소켓 로그 설정시 사용)
        useLogging = true

        // 오류 발생시 캡쳐한 스크린샷 cache 에 저장할것인지 여부
        useCache = true

        // SQLite DB 생성시 최초 1회만 생성할것인지 여부
        firstRun = false

        //단말 설정값, 프로젝트 로드패스이름값 미리 저장
        dataDirPath = applicationInfo.dataDir + "/"
        providerAuthority =  packageName + ".provider"
        // The last dot-separated segment of the package name picks the build type:
        // "com.example.app.dev" gives "dev", while "com.example.app" gives "release". The result
        // must be set before loadConfig, which receives it.
        val lastExtension = Regex("\\.").split(packageName, 0).lastOrNull()
        val applicationId = if (lastExtension == "dev") "dev" else "release"

        //APP 구동시 필수 값인 Config(백그라운드설정값, 설정명 등등) 최우선 로드

        ConfigLoader.loadConfig(applicationContext, applicationId)

        // 빌드 타입 설정
        buildType = applicationId
        // log 레벨 지정
        logLevel = 3

        /** 액티비티 지정영역 **/

        // 로그인 액티비티 지정
        loginActivityClass = SlideFragmentActivity::class.java

        // 초기 페이지 액티비티 지정
        startActivityClass = DefaultActivity::class.java

        // 스플래시 페이지
        mainActivityClass = DummyActivity::class.java

        // 설정 페이지(임의변경 금지)
        settingsActivityClass = SettingsActivity::class.java

        //로컬 파일 프로바이더에 설정값 저장
        BMCLocalFileProvider.setBaseDirectory(dataDirPath)
        BMCLocalFileProvider.setAuthority(providerAuthority)

        //이미지 로딩용 로컬주소값 설정
        ImageLoader.appDataPath = dataDirPath

        // 크래시 로그 저장 경로
        crashLogPath = filesDir.toString() + "/crash_logs/"

        // 에러 로그전송 email제목값, 서버에 전송될 도메인명 지정
        CrashHandler.logDirPath = "BASE35"
        CrashHandler.customFileName = "EXAMPLECORP"
        CrashHandler.install(this)

        // All fields above are assigned before super.onCreate(). BMCManager is read only after it.
        super.onCreate()

        // 단말해상도 기준정보 설정
        ResourceUtil.applyResourceMode(Integer.parseInt(BMCManager.settingsManager!!.resourceMode!!))

        //BLC 로그정보가 표준입출력에서 처리될것인지 설정값에 따라 사용여부 처리변경
        Logger2.resetLogLevel()
        Logger2.fileLoggingEnabled = false

        // 설정값에 따라 외부서버로 로그정보 전송하도록 설정.
        if (BMCManager.settingsManager!!.wlogViewer) {
            // If WebSocket logging is enabled but no address is set, the !! throws here.
            Logger2.listener = WebSocketLogger(BMCManager.settingsManager!!.wlogViewerPort!!)
        }
        AbstractDownloadService.setDownloadRoot(dataDirPath + "download")

        val downloadDirPath = dataDirPath + "download"

        // The external files directory, the external cache directory and the download folder are
        // deleted on every launch. getExternalFilesDir and externalCacheDir can return null when
        // external storage is unavailable, and the !! then throws during startup.
        var extFile = File(getExternalFilesDir(null)!!.absolutePath)
        if (extFile.exists()) {
            FileUtil.deleteFile(extFile)
        }
        extFile = File(externalCacheDir!!.absolutePath)
        if (extFile.exists()) {
            FileUtil.deleteFile(extFile)
        }

        extFile = File(downloadDirPath)
        if (extFile.exists()) {
            FileUtil.deleteFile(extFile)
            Logger2.debug("Init", "delete : $dataDirPath" + "download")
        }

        // 언어설정
        applyLocale("ko_KR")

        //FCM 설정
        val notificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // 오레오 버전 이상에서 사용자 채널 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on API 26 and above. Creating a channel whose ID already
            // exists keeps the user's settings and updates only its name and description.
            val channel = NotificationChannel(BMFirebaseMessagingService.channelId,
                BMFirebaseMessagingService.channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.apply {
                description = BMFirebaseMessagingService.channelDescription
                setShowBadge(true)
                enableLights(true)
                enableVibration(true)
                lightColor = BMFirebaseMessagingService.lightColor
                vibrationPattern = BMFirebaseMessagingService.vibrationPattern
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
            notificationManager.createNotificationChannel(channel)
        }

        applicationContext.getExternalFilesDir(null)

        // The default app normally comes up through FirebaseInitProvider; this returns it, or
        // starts it where no provider ran first.
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // The token arrives asynchronously. If the task fails, any previously stored
        // registration_id is kept.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { saveRegistrationId(it) }
    }

    companion object {

        private fun saveRegistrationId(task: Task<*>) {
            if (task.isSuccessful) {
                val token = task.result as String

                val pref = BMCInit.appContext!!.getSharedPreferences(
                    "pushPref",
                    Context.MODE_PRIVATE
                )

                val editor = pref.edit()
                editor.putString("registration_id", token)
                // commit() writes synchronously and its boolean result is ignored.
                editor.commit()
            }
        }

    }
}
