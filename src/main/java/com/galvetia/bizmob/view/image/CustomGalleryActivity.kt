/*
 * Lets the user pick up to maxCount media store images or videos from a grid, newest first, and
 * hands the choice back as a JSON string. onCreate fills items from one or two media queries
 * before the adapter exists, and grid positions index straight into that list. selected holds the
 * same Item objects and finds them again by identity, because Item is a plain class. Thumbnails
 * load on one background thread and are stored in the thumbnails map on the UI thread, and a
 * redraw follows each bitmap.
 */
package com.galvetia.bizmob.view.image

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.galvetia.bizmob.core.util.res.ResourceIds
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * 사진/동영상 여러 장 선택 화면 (CustomGalleryPlugin).
 * extras: "typeList" (JSON 배열 문자열, "image" / "video"; 비어 있으면 사진만), "max_count" (최대 선택 수).
 * 결과: "result" (확인 true, 닫기 false), "images" (선택 항목 JSON 배열 문자열: uri, filename, size, type).
 */
class CustomGalleryActivity : Activity() {

    /**
     * id is the media store row id handed to ThumbnailLoader; date comes from DATE_ADDED and
     * orders the grid.
     */
    private class Item(val id: Int, val path: String, val size: Long, val type: String, val date: Long)

    private val items = ArrayList<Item>()
    private val selected = ArrayList<Item>()
    /**
     * Keyed by grid position. A present key with a null value marks a load already queued or one
     * that gave no bitmap, so getView starts at most one load per position.
     */
    private val thumbnails = HashMap<Int, Bitmap?>()
    /**
     * One worker thread, so thumbnail loads run one at a time in the order getView asks for them.
     */
    private val loader = Executors.newSingleThreadExecutor()
    private var maxCount = 5
    private lateinit var countView: TextView
    private lateinit var adapter: GalleryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.getLayoutId(this, "activity_custom_gallery"))
        // The default of 5 also applies when the extra is absent.
        maxCount = intent.getIntExtra("max_count", 5)

        // A missing extra and text that isn't a JSON array both end as an empty array, which means
        // images only.
        val types = try {
            JSONArray(intent.getStringExtra("typeList") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }
        // Names are lowercased, so a list such as ["Image","VIDEO"] runs both queries.
        val typeNames = (0 until types.length()).map { types.optString(it).lowercase() }
        if (typeNames.isEmpty() || typeNames.contains("image")) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image")
        }
        if (typeNames.contains("video")) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video")
        }
        // The sort is stable, so items with the same DATE_ADDED keep query order, images before
        // videos.
        items.sortByDescending { it.date }

        // Back or close answers "no selection"
        finishWith(false)

        countView = findViewById<TextView>(ResourceIds.getIdId(this, "gallery_count"))!!
        adapter = GalleryAdapter()
        val grid = findViewById<GridView>(ResourceIds.getIdId(this, "gallery_grid"))!!
        grid.adapter = adapter
        // A tap on a chosen item frees its slot. A tap on a new one counts only while fewer than
        // maxCount are chosen, so with max_count 2 and two chosen, a third tap does nothing.
        grid.setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            if (selected.contains(item)) {
                selected.remove(item)
            } else if (selected.size < maxCount) {
                selected.add(item)
            }
            updateCount()
            adapter.notifyDataSetChanged()
        }
        // finishWith only stores the result; it must run before finish so the caller receives it.
        findViewById<Button>(ResourceIds.getIdId(this, "gallery_ok"))!!.setOnClickListener {
            finishWith(true)
            finish()
        }
        findViewById<Button>(ResourceIds.getIdId(this, "gallery_cancel"))!!.setOnClickListener {
            finishWith(false)
            finish()
        }
        updateCount()
    }

    override fun onDestroy() {
        // Interrupts the running load and drops queued ones when the screen goes away.
        loader.shutdownNow()
        super.onDestroy()
    }

    private fun query(uri: Uri, type: String) {
        // The cursor reads below use column indexes 0 to 3 in this order, so the two must change
        // together.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED
        )
        try {
            contentResolver.query(uri, projection, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // Rows without a DATA path are skipped rather than stored with a null path.
                    val path = c.getString(1) ?: continue
                    items.add(Item(c.getInt(0), path, c.getLong(2), type, c.getLong(3)))
                }
            }
        } catch (e: Exception) {
            // A failed query is only logged, so the other media type can still fill the grid.
            e.printStackTrace()
        }
    }

    private fun updateCount() {
        // The string resource takes two format arguments: the number chosen, then maxCount.
        countView.text = getString(ResourceIds.getStringId(this, "txt_gallery_count"), selected.size, maxCount)
    }

    private fun finishWith(result: Boolean) {
        val images = JSONArray()
        if (result) {
            for (item in selected) {
                val info = JSONObject()
                info.put("uri", item.path)
                // Text after the last slash: /sdcard/DCIM/a.jpg gives a.jpg. A path with no slash
                // gives lastIndexOf -1, so the whole path is kept.
                info.put("filename", item.path.substring(item.path.lastIndexOf('/') + 1))
                // Size in bytes is sent as a string, not a number.
                info.put("size", item.size.toString())
                info.put("type", item.type)
                images.put(info)
            }
        }
        // When result is false, images is always the empty array [].
        setResult(
            if (result) RESULT_OK else RESULT_CANCELED,
            Intent().putExtra("result", result).putExtra("images", images.toString())
        )
    }

    private fun loadThumbnail(position: Int) {
        val item = items[position]
        // The null placeholder goes in before the task is queued, so redraws in the meantime don't
        // queue a second load.
        thumbnails[position] = null
        loader.execute {
            val bitmap = if (item.type == "video") {
                ThumbnailLoader.loadVideoThumbnail(contentResolver, item.id, 0, 2)
            } else {
                // Images are turned by the file's EXIF rotation, read from its path; videos are
                // given 0 instead.
                ThumbnailLoader.loadImageThumbnail(contentResolver, item.id, ThumbnailLoader.getExifRotation(item.path), 2)
            }
            runOnUiThread {
                // Written on the UI thread, where getView reads the map too.
                thumbnails[position] = bitmap
                // A null bitmap keeps the empty tile and triggers no redraw.
                if (bitmap != null) adapter.notifyDataSetChanged()
            }
        }
    }

    private inner class GalleryAdapter : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = items[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled tiles are reused. A new tile is 110 dp tall, which is 220 pixels at density
            // 2.0, and fills its column's width.
            val view = convertView as ImageView? ?: ImageView(this@CustomGalleryActivity).apply {
                val side = (resources.displayMetrics.density * 110).toInt()
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // Only a position never seen before starts a load.
            if (!thumbnails.containsKey(position)) loadThumbnail(position)
            val bitmap = thumbnails[position]
            if (bitmap != null) view.setImageBitmap(bitmap) else view.setImageDrawable(null)
            val isSelected = selected.contains(items[position])
            // A chosen tile shows a blue frame made by 6 pixels of padding, with the whole tile at
            // 70 percent opacity; other tiles sit on light gray.
            view.setBackgroundColor(if (isSelected) Color.parseColor("#3F51B5") else Color.LTGRAY)
            view.setPadding(if (isSelected) 6 else 0, if (isSelected) 6 else 0, if (isSelected) 6 else 0, if (isSelected) 6 else 0)
            view.alpha = if (isSelected) 0.7f else 1f
            return view
        }
    }
}
