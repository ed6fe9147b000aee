/*
 * Copies a picked content URI into the app cache and returns it as staged media for organizing
 * uploads. stageOrganizingMedia copies the stream to a temp file, then asks preservePhotoFormat
 * whether a photo's original bytes are kept: GIF, APNG and TIFF types always are, and WebP or PNG
 * files are kept when their headers pass its checks. Every other photo goes through decodePhoto,
 * which downsamples and applies EXIF orientation, then writeBoundedJpeg, which re-encodes until
 * the JPEG fits PHOTO_MAX_BYTES. A finally block deletes each temp file not handed back, and photo
 * failures are rethrown with a localized message.
 */
package com.bridavio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.roundToInt

/**
 * Longest edge in pixels that decodePhoto scales re-encoded photos down to; smaller photos are not
 * enlarged.
 */
private const val PHOTO_MAX_EDGE = 1600

/**
 * Upload budget of 786,432 bytes, applied both to preserved originals and to re-encoded JPEGs.
 */
private const val PHOTO_MAX_BYTES = 768 * 1024

fun stageOrganizingMedia(
    context: Context,
    uri: Uri,
    selectedType: String,
): StagedOrganizingMedia {
    val isPhoto = selectedType.startsWith("image/")
    // Unknown MIME types get a ".bin" suffix; the extension is used only in the temp file name.
    val extension = MimeTypeMap.getSingleton()
        .getExtensionFromMimeType(selectedType)
        ?: "bin"
    val source = File.createTempFile("organize-", ".$extension", context.cacheDir)
    // These track which temp files exist, so the outer finally can delete all but the one
    // returned.
    var normalized: File? = null
    var staged: File? = null
    try {
        return try {
            (context.contentResolver.openInputStream(uri)
                ?: throw IOException("The selected file cannot be opened.")).use { input ->
                source.outputStream().use { output -> input.copyTo(output) }
            }
            if (isPhoto && !preservePhotoFormat(source, selectedType)) {
                val jpeg = File.createTempFile("organize-", ".jpg", context.cacheDir)
                // Set before decoding, so a failed decode or encode still deletes the JPEG temp
                // file.
                normalized = jpeg
                val photo = decodePhoto(source)
                try {
                    photo.writeBoundedJpeg(jpeg)
                } finally {
                    // Frees the pixel memory even when encoding throws.
                    photo.recycle()
                }
                staged = jpeg
                StagedOrganizingMedia(jpeg, "image/jpeg")
            } else {
                // Photos kept in their original format must already fit the upload budget.
                if (isPhoto && source.length() !in 1..PHOTO_MAX_BYTES.toLong()) {
                    // A zero-length copy also fails here, since the allowed range starts at 1.
                    throw IOException("Multi-frame photo exceeds the upload budget")
                }
                staged = source
                StagedOrganizingMedia(source, selectedType)
            }
        } catch (error: IOException) {
            // For photos, every IOException, including budget and decode failures, becomes the
            // localized unreadable-photo message with the original as cause; other files rethrow
            // unchanged.
            if (isPhoto) {
                throw IOException(context.getString(R.string.unreadable_organizing_photo), error)
            }
            throw error
        }
    } finally {
        // On success the file in staged survives and the other copy is deleted; on failure staged
        // is null, so both temp files go.
        if (source != staged) source.delete()
        if (normalized != staged) normalized?.delete()
    }
}

private fun preservePhotoFormat(source: File, selectedType: String): Boolean {
    if (
        selectedType == "image/gif" ||
        selectedType == "image/apng" ||
        selectedType == "image/tiff"
    ) return true
    if (selectedType != "image/webp" && selectedType != "image/png") return false
    RandomAccessFile(source, "r").use { file ->
        if (selectedType == "image/webp") {
            // The checks read up to byte 20, so shorter files are re-encoded.
            if (file.length() < 21L) return false
            file.seek(12)
            // An extended (VP8X) WebP header carries the animation flag.
            if (file.readInt() != 0x56503858) return false
            file.seek(20)
            // Byte 20 is the first VP8X payload byte, after the 4-byte chunk size; only bit 0x02
            // is tested.
            return (file.readUnsignedByte() and 0x02) != 0
        }
        // An acTL chunk before the first IDAT chunk marks an animated PNG.
        var offset = 8L
        // Scans at most 262,144 bytes.
        val limit = minOf(256L * 1024L, file.length())
        while (offset + 12L <= limit) {
            file.seek(offset)
            // Read unsigned so a huge length jumps past the limit instead of going negative.
            val length = Integer.toUnsignedLong(file.readInt())
            when (file.readInt()) {
                0x49444154 -> return false
                0x6163544c -> return true
            }
            offset += length + 12L
        }
        // Returns true only when the window ends before the file does and neither chunk was found.
        return offset + 12L > limit && limit < file.length()
    }
}

private fun decodePhoto(source: File): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(source.path, bounds)
    val width = bounds.outWidth
    val height = bounds.outHeight
    if (width <= 0 || height <= 0) throw IOException("Missing photo dimensions")
    val orientation = ExifInterface(source.path)
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    // Doubles the sample until both limits hold, e.g. 8000x6000 gives sample 4, decoding
    // 2000x1500.
    var sample = 1
    while (
        maxOf(width, height) / sample > 3_200 ||
        (width / sample).toLong() * (height / sample).toLong() > 5_000_000L
    ) {
        sample *= 2
    }
    val sampled = BitmapFactory.decodeFile(
        source.path,
        BitmapFactory.Options().apply { inSampleSize = sample },
    ) ?: throw IOException("Unreadable photo")

    // Transpose and transverse become a 90° or 270° rotation plus a mirror, and vertical flip a
    // 180° rotation plus a mirror.
    val rotation = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90,
        ExifInterface.ORIENTATION_TRANSPOSE -> 90f
        ExifInterface.ORIENTATION_ROTATE_180,
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
        ExifInterface.ORIENTATION_ROTATE_270,
        ExifInterface.ORIENTATION_TRANSVERSE -> 270f
        else -> 0f
    }
    val mirrored = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
        orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
        orientation == ExifInterface.ORIENTATION_TRANSVERSE
    return try {
        // Never above 1, so 2000x1500 scales by 0.8 to 1600x1200.
        val scale = minOf(
            1f,
            PHOTO_MAX_EDGE.toFloat() / maxOf(sampled.width, sampled.height),
        )
        val matrix = Matrix().apply {
            setRotate(rotation)
            postScale(if (mirrored) -scale else scale, scale)
        }
        // Rotation can move the image to negative coordinates; mapping its rectangle and
        // translating by the negative left and top puts it back at the origin.
        val bounds = RectF(0f, 0f, sampled.width.toFloat(), sampled.height.toFloat())
        matrix.mapRect(bounds)
        matrix.postTranslate(-bounds.left, -bounds.top)
        Bitmap.createBitmap(
            bounds.width().roundToInt().coerceAtLeast(1),
            bounds.height().roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        ).also { rotated ->
            Canvas(rotated).apply {
                // JPEG has no alpha, so transparent pixels become white.
                drawColor(Color.WHITE)
                drawBitmap(sampled, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
            }
        }
    } finally {
        sampled.recycle()
    }
}

private fun Bitmap.writeBoundedJpeg(destination: File) {
    // Overwrites destination on each call and reports whether the result fits the budget.
    fun Bitmap.encode(quality: Int): Boolean {
        destination.outputStream().buffered().use { output ->
            if (!compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                throw IOException("JPEG encoding failed")
            }
        }
        return destination.length() in 1..PHOTO_MAX_BYTES.toLong()
    }

    // Quality 86, then 74, at full size.
    if (encode(86) || encode(74)) return
    // Then shrinks the longest edge by a quarter per round at quality 80, e.g. 1600, 1200, 900,
    // 675.
    var edge = maxOf(width, height)
    while (edge > 1) {
        edge = (edge * 3 / 4).coerceAtLeast(1)
        val scale = edge.toFloat() / maxOf(width, height)
        val upload = Bitmap.createScaledBitmap(
            this,
            (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        try {
            if (upload.encode(80)) return
        } finally {
            upload.recycle()
        }
    }
    // The last failed attempt stays in destination; the caller's finally deletes it.
    throw IOException("Could not fit photo into upload budget")
}
