/*
 * Plays the device's default ringtone in a loop and stops it on request. startRinging builds and
 * starts one MediaPlayer held in mediaPlayer, and stopRinging stops and releases that same player,
 * so the two calls are meant to be paired. Failures in either method are logged and never thrown.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

class AndroidCallSoundManager(private val context: Context) : CallSoundManager {
    private var mediaPlayer: MediaPlayer? = null

    override fun startRinging() {
        android.util.Log.d("CallSoundManager", "startRinging() called")
        // Calling startRinging again while the sound is still playing returns early instead of
        // creating a second player.
        if (mediaPlayer?.isPlaying == true) {
            android.util.Log.d("CallSoundManager", "Already playing, skipping")
            return
        }

        try {
            var ringtoneUri: Uri? = null
            
            // 1. Try explicit Ringtone type
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            // 2. Fallback to Notification type
            if (ringtoneUri == null) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
            
            // 3. Fallback to Alarm type
            if (ringtoneUri == null) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            }
            
            android.util.Log.d("CallSoundManager", "Using ringtone URI: $ringtoneUri")

            // A player left from an earlier ring that is no longer playing is released first.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                // If all three default lookups returned null, the !! throws here and the catch
                // below logs the error, so no sound plays.
                setDataSource(context, ringtoneUri!!)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                // Looping keeps the ring going until stopRinging is called. prepare is
                // synchronous, so start can follow it directly.
                isLooping = true 
                prepare()
                start()
            }
            android.util.Log.d("CallSoundManager", "MediaPlayer started")
        } catch (e: Exception) {
            android.util.Log.e("CallSoundManager", "Error playing ringing sound", e)
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    override fun stopRinging() {
        try {
            mediaPlayer?.apply {
                // stop is only called while the player is playing. release always frees the
                // player, and the field is cleared so the next startRinging builds a new one.
                if (isPlaying) {
                    stop()
                }
                release()
            }
            mediaPlayer = null
        } catch (e: Exception) {
            android.util.Log.e("CallSoundManager", "Error stopping ringing sound", e)
        }
    }
}
