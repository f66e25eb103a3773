/*
 * Fills each list row from one LogEntry, putting the name in TextView01 and a byte count or the
 * entry's type label in TextView02. Rows are reused through convertView, and view ids are looked
 * up by name with ResourceIds.
 */
package com.galvetia.bizmob.core.view.crash

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.galvetia.bizmob.core.util.res.ResourceIds
import java.text.NumberFormat

class CrashLogAdapter(private val context: Context, private val layoutResId: Int, private val items: List<CrashLogListViewerActivity.LogEntry>) : ArrayAdapter<CrashLogListViewerActivity.LogEntry>(context, layoutResId, items) {

    /**
     * Reads from the same list that was given to the ArrayAdapter, so the activity's click lookup
     * matches the displayed row.
     */
    override fun getItem(i: Int): CrashLogListViewerActivity.LogEntry {
        return items[i]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var localConvertView = convertView
        if (null == localConvertView) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null parent ignores the root LayoutParams of the row layout.
            localConvertView = inflater.inflate(layoutResId, null)
        }

        val entry = items[position]

        val name = localConvertView.findViewById<View>(ResourceIds.getIdId(context, "TextView01")) as TextView
        val size = localConvertView.findViewById<View>(ResourceIds.getIdId(context, "TextView02")) as TextView

        name.text = entry.name
        // Folder and parent entries carry a label instead of a byte count
        val fileSize = entry.type.toIntOrNull()
        // Example: type "12345" shows as "File Size : 12,345 bytes" in a locale grouping with
        // commas. Lengths above Int.MAX_VALUE also fail toIntOrNull and show as raw digits.
        size.text = if (fileSize != null) "File Size : " + NumberFormat.getNumberInstance().format(fileSize) + " bytes" else entry.type

        return localConvertView
    }
}
