/*
 * Shows one folder at a time in a single list. Each call to show rebuilds entries and the list's
 * labels from the same ordered list, so the row index a click hands back always picks the matching
 * File. A folder row simply calls show again.
 */
package com.galvetia.bizmob.view.filebrowser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.galvetia.bizmob.core.util.res.ResourceIds
import java.io.File

/**
 * 파일 선택 화면 (FileBrowserOldPlugin). 외부 저장소에서 시작해 폴더를 오가며, 파일을 누르면 그 경로를
 * "filePath" 로 돌려준다(RESULT_OK). 뒤로 가기는 선택 없이 닫는다(RESULT_CANCELED).
 */
class FileBrowserActivity : Activity() {
    private lateinit var pathView: TextView
    private lateinit var listView: ListView
    /**
     * Files behind the rows, in row order; when the parent row is shown it sits at index 0.
     */
    private var entries: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.getLayoutId(this, "activity_file_browser"))
        pathView = findViewById<TextView>(ResourceIds.getIdId(this, "file_browser_path"))!!
        listView = findViewById<ListView>(ResourceIds.getIdId(this, "file_browser_list"))!!
        listView.setOnItemClickListener { _, _, position, _ ->
            val file = entries[position]
            if (file.isDirectory) {
                show(file)
            } else {
                setResult(RESULT_OK, Intent().putExtra("filePath", file.absolutePath))
                finish()
            }
        }
        val external = Environment.getExternalStorageDirectory()
        // Starts at external storage only when it exists and can be read; otherwise it starts at
        // the app's own files folder.
        show(if (external != null && external.canRead()) external else filesDir)
    }

    private fun show(dir: File) {
        // listFiles gives null for an unreadable folder, which is taken as empty, so at most the
        // parent row remains. Folders sort first because false orders before true, then names are
        // compared ignoring case: folder b with files c.txt and A.txt gives b/, A.txt, c.txt.
        val children = (dir.listFiles() ?: emptyArray())
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        val parent = dir.parentFile
        // There is no parent row at the top of the tree or when the parent can't be read.
        entries = if (parent != null && parent.canRead()) listOf(parent) + children else children
        val labels = entries.map { f ->
            when {
                // File equality compares paths, so only the parent entry gets the two-dot label.
                f == parent -> ".."
                f.isDirectory -> f.name + "/"
                else -> f.name
            }
        }
        pathView.text = dir.absolutePath
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }
}
