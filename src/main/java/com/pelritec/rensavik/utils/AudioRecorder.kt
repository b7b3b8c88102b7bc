/*
 * Contract for suspending audio capture; stopping yields a file path or null.
 */
package com.pelritec.rensavik.utils

interface AudioRecorder {
    suspend fun startRecording(): Boolean
    suspend fun stopRecording(): String?
    suspend fun cancelRecording()
    suspend fun pauseRecording()
    suspend fun resumeRecording()
    fun isRecording(): Boolean
}
