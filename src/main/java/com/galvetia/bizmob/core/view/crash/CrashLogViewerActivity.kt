/*
 * Shows the text of one crash log file, whose path and title come from the logFilePath and
 * logFileName extras. It also offers to send that text through the system share chooser. onCreate
 * sets the layout before bindViews looks up txt_log, txt_title and btn_mailto. The file is read
 * only if it exists, and the text is kept in logContent, which the mail button sends as the
 * message body.
 */
package com.galvetia.bizmob.core.view.crash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.galvetia.bizmob.core.util.res.ResourceIds
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

/**
 * 디버그 정보 파일 조회
 */
class CrashLogViewerActivity : Activity(), View.OnClickListener {

    private lateinit var logTextView: TextView
    private lateinit var titleTextView: TextView
    private lateinit var mailButton: Button
    private var logFilePath: String = ""
    private var logFileName: String = ""
    private lateinit var logFile : File
    /**
     * Stays null until displayLog runs, so when the file is missing the shared message has no
     * body.
     */
    private var logContent: String? = null

    private fun bindViews() {
        logTextView = findViewById<TextView>(ResourceIds.getIdId(this@CrashLogViewerActivity, "txt_log"))!!
        titleTextView = findViewById<TextView>(ResourceIds.getIdId(this@CrashLogViewerActivity, "txt_title"))!!
        mailButton = findViewById<Button>(ResourceIds.getIdId(this@CrashLogViewerActivity, "btn_mailto"))!!
        mailButton.setOnClickListener(this)
        if (logFileName.isNotEmpty()) {
            titleTextView.text = logFileName
        }
    }

    /**
     * Adds "\n" after every line, so \r\n endings become \n and the text always ends with a
     * newline; any IOException yields an empty string.
     */
    private fun readFile(logFile: File): String {
        return try {

            val buf = BufferedReader(FileReader(logFile))
            val builder = StringBuilder()
            var line = buf.readLine()
            while (line != null) {
                builder.append(line).append("\n")
                line = buf.readLine()
            }
            buf.close()
            builder.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    private fun displayLog(logFile: File) {
        logContent = readFile(logFile)
        // Empty content leaves the layout's default text in place.
        if (logContent!!.isNotEmpty()) {
            logTextView.text = logContent
        }
    }

    /**
     * createChooser always shows an app picker, even when a default app is set for ACTION_SEND;
     * toWhom fills the recipient field of apps that read EXTRA_EMAIL.
     */
    fun sendMail(toWhom: Array<String>?, title: String?, content: String?) {

        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_EMAIL, toWhom)
        i.putExtra(Intent.EXTRA_SUBJECT, title)
        i.putExtra(Intent.EXTRA_TEXT, content)

        startActivity(Intent.createChooser(i, "Shared"))
    }

    override fun onClick(view: View) {
        sendMail(arrayOf("crash-report@mail.example"), "(" + packageName + ") Crash LogFile", logContent)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ResourceIds.getLayoutId(this@CrashLogViewerActivity, "activity_crash_log_viewer"))

        logFilePath = intent.getStringExtra("logFilePath")!!
        // Both extras are required; a missing one makes !! throw.
        logFileName = intent.getStringExtra("logFileName")!!

        bindViews()

        logFile = File(logFilePath)
        if (logFile.exists()) {
            Toast.makeText(this, "File Opened : $logFilePath", Toast.LENGTH_SHORT).show()
            displayLog(logFile)
        }
    }
}
