/*
 * Loads media-store mini thumbnails for images and videos, downsampled by a caller-given factor,
 * and turns them upright. getExifRotation maps a file's EXIF orientation tag to 90, 180 or 270
 * degrees, or 0 otherwise, which a caller can pass as the rotation argument to either loader; both
 * loaders finish in rotateBitmap. Failures are caught rather than thrown: the loaders return null
 * or whatever bitmap they had so far, and rotation keeps the input bitmap.
 */
package com.galvetia.bizmob.view.image

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.provider.MediaStore

import java.io.IOException

public object ThumbnailLoader {

	/**
	 * A null path or an unreadable file gives 0, and so does any orientation other than the three
	 * plain rotations, such as a flipped one, because the when has no branch for it.
	 */
	fun getExifRotation(path:String?): Int {
		try {
			val ei = if (path != null) ExifInterface(path) else null
			val orientation = ei?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

			when (orientation) {
			ExifInterface.ORIENTATION_ROTATE_90 ->  return 90

			ExifInterface.ORIENTATION_ROTATE_180-> return 180

			ExifInterface.ORIENTATION_ROTATE_270->  return 270
			}

		} catch (e: IOException) {
		}

		return 0
	}

	fun loadImageThumbnail(resolver: ContentResolver, id:Int, rotation:Int, sampleSize:Int): Bitmap? {
		var bitmap:Bitmap? = null

		try {
			val options = BitmapFactory.Options()

			// The decoder keeps one pixel in every sampleSize per side, so 4 turns a 512x384
			// thumbnail into 128x96.
			options.inSampleSize = sampleSize

			// The thumbnail's file path is read from the media store first so the file can be
			// decoded with the caller's sample size.
			var cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(resolver, id.toLong(),
					MediaStore.Images.Thumbnails.MINI_KIND, null)

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst()

				val index = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA)
				val path = cursor.getString(index)

				bitmap = BitmapFactory.decodeFile(path, options)
			}

			cursor!!.close()

			// If no thumbnail row was found or its file did not decode, the media store is asked
			// for the thumbnail directly with the same options.
			if (bitmap == null) {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id.toLong(),
						MediaStore.Images.Thumbnails.MINI_KIND, options)
			}

			bitmap = rotateBitmap(bitmap, rotation)
		} catch (e: Exception) {
		}

		return bitmap
	}

	fun loadVideoThumbnail(resolver: ContentResolver, id:Int, rotation:Int, sampleSize:Int): Bitmap? {
		var bitmap:Bitmap? = null

		try {

			val options = BitmapFactory.Options()

			options.inSampleSize = sampleSize

			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id.toLong(),
					MediaStore.Video.Thumbnails.MINI_KIND, options)

			if (bitmap == null) {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id.toLong(),
						MediaStore.Video.Thumbnails.MINI_KIND, options)
			}

			bitmap = rotateBitmap(bitmap, rotation)
		} catch (e: Exception) {
		}

		return bitmap
	}

	/**
	 * Rotates about the bitmap's centre, and createBitmap fits the output to the turned image, so
	 * a 90-degree turn of a 128x96 bitmap gives 96x128; a rotation of 0 or a null bitmap returns
	 * the input as is.
	 */
	fun rotateBitmap(bitmap:Bitmap?, rotation:Int): Bitmap? {
		var newBitmap = bitmap

		if (rotation != 0 && bitmap != null) {

			val matrix = Matrix()

			matrix.setRotate(rotation.toFloat(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f)

			try {
				newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
			} catch (e: OutOfMemoryError) {
				// Keep the unrotated bitmap when there is not enough memory
			}

		}

		return newBitmap
	}


}
