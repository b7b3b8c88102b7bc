/*
 * Plays one audio file at a time through a single MediaPlayer, first turning http URLs into a
 * local copy through AndroidMediaCache. play, stop and getDuration share mediaPlayer and
 * currentFilePath. play either resumes the player that already holds the resolved path, or stops
 * it and prepares a new one. Preparing runs on the IO dispatcher and start runs on Main.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simple Android implementation of AudioPlayer using MediaPlayer
 */
class AndroidAudioPlayer(private val context: Context) : AudioPlayer {
    /**
     * The only live player. It is null before the first successful play and after stop.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The resolved path of the loaded file, which play checks to choose between resuming and
     * restarting.
     */
    private var currentFilePath: String? = null
 
    override suspend fun play(filePath: String): Boolean = withContext(Dispatchers.IO) {
        Log.d("AndroidAudioPlayer", "play requested for: $filePath")
        try {
            val mediaCache = AndroidMediaCache.getInstance(context)
            
            // Handle URL if provided
            val finalPath = if (filePath.startsWith("http")) {
                // Tries an already cached file first, then a fresh download, and streams the URL
                // itself when both return null.
                mediaCache.getCachedPath(filePath) ?: mediaCache.downloadFile(filePath) ?: filePath
            } else {
                filePath
            }
            
            // If already playing the same file, just resume
            if (finalPath == currentFilePath && mediaPlayer != null) {
                Log.d("AndroidAudioPlayer", "Resuming current playback")
                withContext(Dispatchers.Main) {
                    mediaPlayer?.start()
                }
                return@withContext true
            }
            
            // Reset and stop current playback
            if (currentFilePath != finalPath) {
                Log.d("AndroidAudioPlayer", "Stopping previous playback")
                // stop releases the old player and clears currentFilePath, so only one player
                // stays alive.
                stop()
            }
            
            Log.d("AndroidAudioPlayer", "Preparing new player for: $finalPath")
            val mp = MediaPlayer()
            try {
                mp.apply {
                    setDataSource(finalPath)
                    setOnErrorListener { _, what, extra ->
                        Log.e("AndroidAudioPlayer", "MediaPlayer Error: what=$what, extra=$extra")
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to report completion.
                        true
                    }
                    prepare() // Blocking on IO thread
                }
            } catch (e: Exception) {
                // A player that could not be prepared is released before the failure is reported.
                mp.release()
                throw e
            }
            Log.d("AndroidAudioPlayer", "Prepared successfully")
            
            withContext(Dispatchers.Main) {
                // A play that overlapped this one may have set its player meanwhile; it is
                // released so that only this one stays alive.
                mediaPlayer?.release()
                mediaPlayer = mp
                mp.start()
                Log.d("AndroidAudioPlayer", "Started playback")
            }
            
            // This is set only after start succeeds, so a failed prepare leaves the path cleared
            // by stop.
            currentFilePath = finalPath
            true
        } catch (e: Exception) {
            Log.e("AndroidAudioPlayer", "Error in play: ${e.message}", e)
            false
        }
    }
 
    override suspend fun pause() {
        withContext(Dispatchers.IO) {
            try {
                mediaPlayer?.pause()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
 
    override suspend fun stop() {
        withContext(Dispatchers.IO) {
            try {
                mediaPlayer?.apply {
                    stop()
                    release()
                }
                mediaPlayer = null
                currentFilePath = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
 
    override fun getCurrentPosition(): Long {
        return try {
            // Reports 0 when nothing is loaded or the player throws.
            mediaPlayer?.currentPosition?.toLong() ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
 
    override suspend fun getDuration(filePath: String): Long = withContext(Dispatchers.IO) {
        try {
            // For the loaded file, the current player's duration is read without a second prepare.
            if (filePath == currentFilePath && mediaPlayer != null) {
                return@withContext mediaPlayer?.duration?.toLong() ?: 0L
            }
            
            // Any other file gets a temporary player that is prepared only to read its duration in
            // milliseconds, then released.
            val mp = MediaPlayer()
            try {
                mp.setDataSource(filePath)
                mp.prepare()
                mp.duration.toLong()
            } finally {
                mp.release()
            }
        } catch (e: Exception) {
            Log.e("AndroidAudioPlayer", "Error getting duration for $filePath: ${e.message}")
            0L
        }
    }
 
    override fun isPlaying(): Boolean {
        return try {
            mediaPlayer?.isPlaying ?: false
        } catch (e: Exception) {
            false
        }
    }
 
    override suspend fun seekTo(position: Long) {
        withContext(Dispatchers.IO) {
            try {
                // MediaPlayer takes the position as Int milliseconds, so the Long is narrowed.
                mediaPlayer?.seekTo(position.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
