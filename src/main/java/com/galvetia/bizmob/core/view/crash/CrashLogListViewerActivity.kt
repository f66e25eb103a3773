/*
 * Browses crash log folders, starting at the directory named by the logFilePath extra. It lists
 * folders first and then files, each group sorted by name without regard to case. Opening a folder
 * pushes the current directory on pathStack. Back and the ".." row pop it, and back with an empty
 * stack closes the screen. Each directory change rebuilds the entries and a new CrashLogAdapter,
 * and choosing a file opens CrashLogViewerActivity with its path and name.
 */
package com.galvetia.bizmob.core.view.crash

import android.app.ListActivity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.util.res.ResourceIds
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.Stack

/**
 * 디버그 정보 파일 리스트
 */
class CrashLogListViewerActivity : ListActivity() {

    private lateinit var currentDir: File
    private lateinit var adapter: CrashLogAdapter
    /**
     * Directories to return to, newest on top; when it is empty, the starting directory is shown.
     */
    private val pathStack = Stack<File>()
    private lateinit var logFilePath: String
    private var isRootDir: Boolean = false

    private fun loadDirectory(dir: File) {
        var dirs: Array<File>? = arrayOf()
        try {
            dirs = dir.listFiles()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The root is left once a folder is opened, i.e. while the stack holds a folder.
        if (!isRootDir || pathStack.isNotEmpty()) {
            title = "Current Dir : " + dir.name
        } else {
            title = "Crash Log Viewer"
            actionBar?.setIcon(android.R.color.transparent)
        }

        val dirList = ArrayList<LogEntry>()
        val fileList = ArrayList<LogEntry>()

        // listFiles returns null when dir cannot be listed, and then only the ".." row, if any, is
        // shown.
        if (dirs == null) {
            Toast.makeText(this, "There is no file or directory.", Toast.LENGTH_SHORT).show()
        } else {
            try {
                for (file in dirs)
                    if (file.isDirectory)
                        // type holds either "Folder" or the byte length as text, so a file's type
                        // never matches the folder or parent labels that onListItemClick checks.
                        dirList.add(LogEntry(file.name, "Folder", file.absolutePath))
                    else
                        fileList.add(LogEntry(file.name, file.length().toString() + "", file.absolutePath))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Sorting uses LogEntry.compareTo, which compares names in lowercase.
            Collections.sort(dirList)
            Collections.sort(fileList)
            dirList.addAll(fileList)
        }

        if (!isRootDir || pathStack.isNotEmpty()) {
            val parentDir = dir.parent
            // ".." is inserted after sorting so it stays first; its path is not used when it is
            // tapped, because onListItemClick pops pathStack instead.
            dirList.add(0, LogEntry("..", "Parent Directory", parentDir))
        }

        val rowId = ResourceIds.getLayoutId(this, "row_crash_log_viewer_file")

        adapter = CrashLogAdapter(this, rowId, dirList)
        listAdapter = adapter
    }

    /**
     * Names equal apart from case compare as 0, and a null name on either side throws.
     */
    inner class LogEntry(val name: String?, val type: String, val path: String) : Comparable<LogEntry> {
        fun compareByName(other: LogEntry): Int {
            val thisName = name ?: throw IllegalArgumentException()
            return thisName.lowercase(Locale.getDefault()).compareTo(other.name!!.lowercase(Locale.getDefault()))
        }

        override fun compareTo(other: LogEntry): Int {
            return compareByName(other)
        }
    }

    private fun openLogFile(entry: LogEntry) {
        val logFileIntent = Intent(this@CrashLogListViewerActivity, CrashLogViewerActivity::class.java)
        logFileIntent.putExtra("logFilePath", entry.path)
        logFileIntent.putExtra("logFileName", entry.name)
        startActivity(logFileIntent)
    }

    override fun onBackPressed() {
        // With no folder to return to, back leaves the viewer.
        if (pathStack.size == 0) {
            finish()
            return
        }
        currentDir = pathStack.pop()
        loadDirectory(currentDir)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required; without it, !! throws and the screen fails to open.
        logFilePath = intent.getStringExtra("logFilePath")!!
        // The root is the directory CrashHandler reads and prunes, BMCInit.crashLogPath; only there
        // is ".." hidden and the fixed title shown.
        if (logFilePath == BMCInit.crashLogPath) {
            isRootDir = true
        }
        currentDir = File(logFilePath)
        loadDirectory(currentDir)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val entry = adapter.getItem(position)
        // The match is case-insensitive against the labels set in loadDirectory, "Folder" and
        // "Parent Directory".
        if (entry.type.equals("folder", ignoreCase = true)) {
            pathStack.push(currentDir)
            currentDir = File(entry.path)
            loadDirectory(currentDir)
        } else if (entry.type.equals("parent directory", ignoreCase = true)) {
            try {
                // An empty stack makes pop throw EmptyStackException, which is caught, and the
                // same directory is reloaded.
                currentDir = pathStack.pop()
            } catch (e: Exception) {
                Toast.makeText(this, "This is root Directory ", Toast.LENGTH_SHORT).show()
            }
            loadDirectory(currentDir)
        } else {
            openLogFile(entry)
        }
    }
}
