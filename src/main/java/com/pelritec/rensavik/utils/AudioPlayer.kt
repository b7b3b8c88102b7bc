/*
 * Suspending playback contract for audio files addressed by path, exposing play state and
 * position.
 */
package com.pelritec.rensavik.utils

interface AudioPlayer {

    suspend fun play(filePath: String): Boolean
    suspend fun pause()
    suspend fun stop()
    suspend fun seekTo(position: Long)
    fun isPlaying(): Boolean
    fun getCurrentPosition(): Long
    suspend fun getDuration(filePath: String): Long
}
