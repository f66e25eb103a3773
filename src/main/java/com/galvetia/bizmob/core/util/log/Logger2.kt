package com.galvetia.bizmob.core.util.log

import android.text.TextUtils
import android.webkit.ConsoleMessage.MessageLevel
import com.galvetia.bizmob.core.manager.BMCManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

object Logger2 {
	val messageLevels = arrayOf<MessageLevel>(
			MessageLevel.ERROR,
			MessageLevel.WARNING,
			MessageLevel.TIP)

	@JvmStatic
	var listener: RemoteLogSink? = null

	private val consoleLogger: Logger = AndroidLogger()

	/**
	 * 초기 로그 레벨 결정에 쓰이는 설정 환경값
	 */
	private val environment: String? = BMCManager.settingsManager!!.environment

	/**
	 * Logging 레벨 변경
	 *
	 * @param level
	 */
	var logLevel: Int = if (environment == "dev") 3 else 7
		set(level) {
			// The setter stores level - 1, so setting 4 stores 3 and enables debug (< 4). The
			// initial 3 or 7 is stored directly, without this subtraction.
			field = level - 1
		}

	/**
	 * 파일 Logging 설정
	 */
	var fileLoggingEnabled: Boolean = false
	@JvmField
	var bufferingEnabled: Boolean = false

	/**
	 * buffer에 대한 스트링빌더
	 */
	@JvmField
	var buffer: StringBuffer = StringBuffer(1024 * 1024)

	/**
	 * 로그 파일명 및 로그 파일 디렉토리
	 */
	var fileName: String = ""
	var logDirectory: String = ""

	/**
	 * DEBUG 로그
	 *
	 * @param tag
	 * @param content
	 */
	@JvmStatic
	fun debug(tag: String?, content: String?) {
		if (logLevel < 4) {
			consoleLogger.debug(tag, content)
			if (bufferingEnabled) {
				buffer.append(timestamp + " D/" + tag + ": " + content)
			}

			if (fileLoggingEnabled) {
				writeToFileAsync(timestamp + " D/" + tag + ": " + content)
			}
		}

		// The listener receives every message whatever logLevel is.
		if (listener != null) {
			listener!!.write(timestamp + " D/" + tag + ": " + content)
		}
	}

	/**
	 * ERROR 로그
	 *
	 * @param tag
	 * @param content
	 */
	@JvmStatic
	fun error(tag: String?, content: String?) {
		if (logLevel < 7) {
			consoleLogger.error(tag, content)
			if (bufferingEnabled) {
				buffer.append(timestamp + " E/" + tag + ": " + content)
			}
		}

		// Unlike debug and info, errors go to the file regardless of logLevel.
		if (fileLoggingEnabled) {
			writeToFileAsync(timestamp + " E/" + tag + ": " + content)
		}

		if (listener != null) {
			listener!!.write(timestamp + " E/" + tag + ": " + content)
		}
	}

	/**
	 * FATAL 로그
	 *
	 * @param tag
	 * @param content
	 */
	@JvmStatic
	fun fatal(tag: String?, content: String?) {
		if (logLevel == 2) { // logLevel == 2 : WebView 로그 사용
			consoleLogger.debug(tag, content + "  FOR_WEB")
			if (bufferingEnabled) {
				buffer.append(timestamp + " F/" + tag + ": " + content + "  FOR_WEB")
			}
			if (fileLoggingEnabled) {
				writeToFileAsync(timestamp + " F/" + tag + ": " + content + "  FOR_WEB")
			}
		} else if (logLevel < 4) { //WebView 로그 말고 일반 FATAL 로그 여부 확인
			consoleLogger.debug(tag, content)
			if (bufferingEnabled) {
				buffer.append(timestamp + " F/" + tag + ": " + content)
			}
			if (fileLoggingEnabled) {
				writeToFileAsync(timestamp + " F/" + tag + ": " + content)
			}
		}

		// The listener never gets the "FOR_WEB" suffix.
		if (listener != null) {
			listener!!.write(timestamp + " F/" + tag + ": " + content)
		}
	}

	/**
	 * INFO 로그
	 *
	 * @param tag
	 * @param content
	 */
	@JvmStatic
	fun info(tag: String?, content: String?) {
		if (logLevel < 5) {
			consoleLogger.info(tag, content)
			if (bufferingEnabled) {
				buffer.append(timestamp + " I/" + tag + ": " + content)
			}
			if (fileLoggingEnabled) {
				writeToFileAsync(timestamp + " I/" + tag + ": " + content)
			}
		}

		if (listener != null) {
			listener!!.write(timestamp + " I/" + tag + ": " + content)
		}
	}

	/**
	 * 설정의 환경값(dev 여부)에 따라 현재 로그 레벨 변경
	 */
	@JvmStatic
	fun resetLogLevel() {
		// This goes through the setter, so dev stores 2, not the initial 3. That makes fatal()
		// take the WebView branch. Other environments store 6, which still lets error through.
		logLevel = if (BMCManager.settingsManager!!.environment == "dev") 3 else 7
	}

	val timestamp: String
		get() {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe. Output
			// is month-day and time to milliseconds, with no year.
			val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS")
			return dateFormat.format(Calendar.getInstance().time)
		}

	/**
	 * Thread 객체로 감싸 파일에 로그 작성 (run() 호출이므로 호출한 스레드에서 실행됨)
	 *
	 * @param content
	 */
	fun writeToFileAsync(content: String?) {
		// Both fields start empty, so nothing is written until the app sets them.
		if (!TextUtils.isEmpty(logDirectory) && !TextUtils.isEmpty(fileName)) {
			object : Thread() {
				override fun run() {
					writeToFile(content)
				}
			}.run()
		}
	}

	/**
	 * 파일에 로그 작성
	 *
	 * @param content
	 */
	private fun writeToFile(content: String?) {
		try {
			val dir = File(logDirectory)
			if (!dir.exists()) {
				dir.mkdirs()
			}

			val file = File(logDirectory, fileName)
			val append = file.exists()
			val fw = FileWriter(file, append)
			val out = BufferedWriter(fw)

			// trimIndent strips common indentation and blank first or last lines. No line break is
			// added after each entry.
			out.write(content.toString().trimIndent())
			out.close()
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}
}
