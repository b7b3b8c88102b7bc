/*
 * Records microphone audio to an AAC-in-MPEG-4 file in the app cache, running all recorder work on
 * the IO dispatcher. startRecording creates the file and the MediaRecorder, pauseRecording and
 * resumeRecording hold and continue the capture, stopRecording finalises the file and returns its
 * path, and cancelRecording tears everything down and deletes the file. The methods share
 * mediaRecorder, outputFile and isCurrentlyRecording, so stop and cancel only act on a recorder
 * that a successful start left behind.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidAudioRecorder(
    private val context: Context
) : AudioRecorder {
    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var isCurrentlyRecording = false

    /**
     * Returns true only when prepare and start both succeed. An exception from either releases
     * the recorder, leaves the field null and the flag false, and any other exception also yields
     * false.
     */
    override suspend fun startRecording(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            outputFile = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            // From API 31 (Android 12) the Context-taking constructor is used; older versions only
            // have the no-argument one.
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }.apply {
                // MediaRecorder needs the source, then the format, then the encoder and output
                // file, all before prepare, so this order must be kept.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(outputFile?.absolutePath)

                try {
                    prepare()
                    start()
                    isCurrentlyRecording = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    release()
                }
            }.takeIf { isCurrentlyRecording }
            isCurrentlyRecording
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * On success this returns the finished file's path. If stop throws, the recording is
     * cancelled, which deletes the file, and null is returned.
     */
    override suspend fun stopRecording(): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            mediaRecorder?.apply {
                stop()
                release()
            }
            mediaRecorder = null
            isCurrentlyRecording = false
            outputFile?.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            cancelRecording()
            null
        }
    }

    override suspend fun cancelRecording() {
        withContext(Dispatchers.IO) {
            // Errors from stop are ignored because the file is discarded anyway. The state is
            // reset afterwards regardless, so a fresh start is possible.
            try {
                mediaRecorder?.apply {
                    stop()
                    release()
                }
            } catch (e: Exception) {
                // Ignore
            }
            mediaRecorder = null
            isCurrentlyRecording = false
            outputFile?.delete()
            outputFile = null
        }
    }

    override suspend fun pauseRecording() {
        withContext(Dispatchers.IO) {
            try {
                mediaRecorder?.pause()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override suspend fun resumeRecording() {
        withContext(Dispatchers.IO) {
            try {
                mediaRecorder?.resume()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun isRecording(): Boolean = isCurrentlyRecording
}
