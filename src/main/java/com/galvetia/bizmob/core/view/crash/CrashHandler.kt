/*
 * Records uncaught exceptions as plain-text crash reports and prunes old dated report files.
 * install sets a CrashHandler as the process-wide default, and its init block first saves the
 * handler that was the default before, so that uncaughtException can pass the crash on after
 * writing. When Logger2.fileLoggingEnabled is set, a report is appended to a file under
 * BMCInit.crashLogPath, or under an internal log folder when that path is empty. The report holds
 * the crash time, package, kernel and OS version, device fields and the trace of every cause.
 * deleteOldLogs reads the same BMCInit.crashLogPath and deletes files dated more than a given
 * number of days back.
 */
package com.galvetia.bizmob.core.view.crash

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.util.file.FileUtil
import com.galvetia.bizmob.core.util.log.Logger2
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 디버그 정보 처리
 */
class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    /**
     * The default handler at construction time, or null if none was set; a null value means the
     * crash is not passed on.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler?

    companion object {

        /**
         * 데이트 스트링
         */
        private val dateString: String
            get() = SimpleDateFormat("yyyyMMdd").format(Date())

        @JvmField
        var logDirPath: String = ""
        @JvmField
        var customFileName: String = ""

        /**
         * 파일 명 밀리세컨드 문자열
         */
        fun toMillis(fileName: String?): Long {

            // Parses a yyyyMMdd string into epoch milliseconds at local midnight of that day.
            val pattern = "yyyyMMdd"
            val simpleDateFormat = SimpleDateFormat(pattern)

            var date: Date? = null

            try {
                date = simpleDateFormat.parse(fileName)
            } catch (parseException: ParseException) {
                parseException.printStackTrace()
            }
            // If parsing fails, date stays null and the !! throws NullPointerException, so callers
            // must pass a parsable string; deleteOldLogs only passes the eight digits taken from
            // names matching its pattern.
            return date!!.time
        }

        // Returns bare entry names, not paths, or null when the path is not a directory; f.list()
        // itself may also return null on an I/O error.
        fun listLogFiles(logDirPath: String?): Array<String>? {

            val f = File(logDirPath)

            if (!f.isDirectory) {

                return null
            }
            return f.list()
        }

        // Each call wraps whatever default is current, so calling it twice chains two
        // CrashHandlers and every crash is written twice.
        fun install(context: Context) {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(context))
        }

        // days is the age limit in whole days, measured from the local midnight of each file's
        // date.
        fun deleteOldLogs(days: Int) {

            val logFiles = listLogFiles(BMCInit.crashLogPath)

            if (logFiles != null) {
                if (logFiles.isNotEmpty()) {

                    for (i in logFiles.indices) {
                        // Only names like "errorlog_yyyyMMdd.txt" carry a date; others, such as
                        // the file named after the device id, are kept.
                        if (!logFiles[i].matches(Regex("errorlog_\\d{8}.*"))) continue
                        val currentMilliseconds = Date().time
                        // "errorlog_" is 9 characters, so indices 9 to 17 hold the date.
                        val filename = logFiles[i].substring(9, 17)

                        val fileMilliSeconds = toMillis(filename)

                        Logger2.debug("CrashHandler", "fileName= $filename")
                        Logger2.debug("CrashHandler", "currentMilliseconds= $currentMilliseconds")
                        Logger2.debug("CrashHandler", "fileMilliseconds= $fileMilliSeconds")
                        Logger2.debug("CrashHandler", "aDay= " + 24 * 60 * 60 * 1000.toLong())
                        Logger2.debug("CrashHandler", "days= $days")

                        // The Long 1000 makes the day length 86,400,000L, so multiplying by days
                        // cannot overflow Int, which an Int product would past 24 days. Example
                        // with days = 7: a file dated 7 days ago is 7 days plus today's elapsed
                        // time old, so it is deleted, while one dated 6 days ago is kept; days = 0
                        // deletes even today's file.
                        if (currentMilliseconds - fileMilliSeconds > 24 * 60 * 60 * 1000.toLong() * days) {
                            val file = File(BMCInit.crashLogPath, logFiles[i])
                            if (file.exists()) {
                                file.delete()
                                Logger2.debug("CrashHandler", file.name + " is deleted !")
                            }
                        }
                    }
                } else {
                    Logger2.debug("CrashHandler", "Crash Log file is not exist!!")
                }
            } else {
                Logger2.debug("CrashHandler", "Crash Log file is not exist!!")
            }
        }
    }

    /**
     * Prints the top-level trace and then a full trace of each cause in turn into one buffer;
     * because printStackTrace also nests the cause chain, each cause appears twice. A null
     * argument yields an empty string.
     */
    private fun stackTraceToString(throwable: Throwable?): String {

        val sw = StringWriter()
        val printWriter = PrintWriter(sw)
        var t: Throwable? = throwable

        while (t != null) {
            t.printStackTrace(printWriter)
            t = t.cause
        }
        val result = sw.toString()
        printWriter.close()

        return result
    }

    /**
     * Gathers device and OS fields at crash time, writes the report when file logging is on, and
     * then always forwards the crash.
     */
    override fun uncaughtException(thread: Thread, ex: Throwable) {

        if (Logger2.fileLoggingEnabled) {
            val os = System.getProperty("os.version")
            val packageName = context.packageName
            val currentVersion = Build.VERSION.RELEASE
            val apiLevel = Build.VERSION.SDK_INT
            val device = Build.DEVICE
            val model = Build.MODEL
            val product = Build.PRODUCT

            val crashDate = Date()
            // hh is the 12-hour clock, with a giving AM or PM.
            val simpleFormat = SimpleDateFormat("yyyy-MM-dd, hh:mm:ss a")

            val strCrashDate = simpleFormat.format(crashDate)

            // trimIndent drops only the final empty line, so each report ends with one newline and
            // no blank line separates appended reports; the header lines have no indent, so the
            // stack frames keep their tabs.
            val report = ("##################Crash Report Start################" + "\n"
                    + "##1. Crash Occurred Time##" + "\n" + strCrashDate + "\n"
                    + "##2. Package Name##" + "\n" + packageName + "\n"
                    + "##3. Kernel Version##" + "\n" + os + "\n"
                    + "##4. OS Version(API Level)##" + "\n" + currentVersion + "(" + apiLevel + ")\n"
                    + "##5. Device ##" + "\n" + device + "\n"
                    + "##6. Device Model##" + "\n" + model + "\n"
                    + "##7. Device Product##" + "\n" + product + "\n"
                    + "##8. StackTrace##" + "\n" + stackTraceToString(ex) + "##################Crash Report End################" + "\n" + "\n").trimIndent()

            Logger2.debug("CrashHandler", "crash log file save path = " + BMCInit.crashLogPath)

            val fileSaveDir = FileUtil.resolvePath("internal", "log")
            // Listing and cleanup read only BMCInit.crashLogPath, so logs written to the fallback
            // directory are never shown or pruned there.
            var dirPath = if (!TextUtils.isEmpty(BMCInit.crashLogPath)) BMCInit.crashLogPath else fileSaveDir

            val errFileDir = File(dirPath)
            if (!errFileDir.exists()) {
                errFileDir.mkdirs()
            }

            val fileName: String
            // With a device id, every crash on every day goes to that one file, so it grows
            // without a date limit.
            fileName = if (TextUtils.isEmpty(BMCInit.deviceId)) {
                "errorlog_$dateString.txt"
            } else {
                BMCInit.deviceId!!
            }

            val errLogFile = File(errFileDir, fileName)
            // Reports accumulate in an existing file; otherwise FileWriter creates it, and it
            // throws IOException if the folder could not be made.
            val append = errLogFile.exists()
            try {

                val fw = FileWriter(errLogFile, append)
                val bw = BufferedWriter(fw)

                bw.write(report)
                bw.close()
            } catch (e: IOException) {
                // A write failure is only printed, and the crash is still forwarded below.
                e.printStackTrace()
            }
        }
        // Forwarding comes last because the platform's default handler normally ends the process,
        // and code after it would not run.
        defaultHandler?.uncaughtException(thread, ex)
    }

    init {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    }
}
