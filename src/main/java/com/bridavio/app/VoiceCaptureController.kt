/*
 * Records microphone audio as AAC in an MPEG-4 temporary file under the app cache directory, then
 * hands the finished file out as a content Uri. One recorder and its output file are kept as
 * shared state. Only a successful start sets them, and stop or cancel clears them, so calls must
 * go start, then stop or cancel.
 */
package com.bridavio.app

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

class VoiceCaptureController(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    fun start() {
        // Rejects a second start, so an active recorder is never overwritten and left unreleased.
        check(recorder == null) { "Voice recording is already active" }
        val directory = File(context.cacheDir, "captures").apply { mkdirs() }
        val file = File.createTempFile("voice-", ".m4a", directory)
        // API 31 and newer pass the Context to the constructor; older versions use the no-argument
        // form.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setOutputFile(file.absolutePath)
            next.prepare()
            next.start()
        } catch (exception: Exception) {
            // On any setup failure, releases the recorder and deletes the empty temp file before
            // rethrowing, leaving the controller idle.
            next.release()
            file.delete()
            throw exception
        }
        output = file
        recorder = next
    }

    fun stop(): Uri {
        val active = checkNotNull(recorder) { "Voice recording is not active" }
        val file = checkNotNull(output)
        // If stop throws, the file is deleted; finally releases the recorder and clears state
        // either way.
        try {
            active.stop()
        } catch (exception: Exception) {
            file.delete()
            throw exception
        } finally {
            active.release()
            recorder = null
            output = null
        }
        // The authority is the package name plus ".files", so it must match a FileProvider
        // declared for this app.
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    fun cancel() {
        // Ignores a failing stop so release and deletion still happen; when idle, cancel does
        // nothing.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        output?.delete()
        output = null
    }
}
