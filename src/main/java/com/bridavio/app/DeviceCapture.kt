/*
 * Creates an empty temp file in the cache's captures folder and pairs it with a FileProvider
 * content URI.
 */
package com.bridavio.app

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlin.Pair

/**
 * Photo captures use a photo- prefix and a .jpg suffix.
 */
@Throws(IOException::class)
internal fun newPhotoCapture(context: Context): Pair<File, Uri> = newMediaCapture(context, "photo-", ".jpg")

@Throws(IOException::class)
internal fun newMediaCapture(context: Context, prefix: String, extension: String): Pair<File, Uri> {
    val directory = File(context.cacheDir, "captures").apply { mkdirs() }
    val file = File.createTempFile(prefix, extension, directory)
    // The authority must match a declared FileProvider whose paths cover this folder.
    return file to FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        file,
    )
}
