/*
 * Draws two chat bubble pieces: a small triangular tail and a voice message bubble, with previews
 * that render sample bubbles. The voice bubble first asks its caller, by message id, to load voice
 * data while none is attached, and shows a loading row meanwhile. Once data exists it resolves a
 * playable path, and the play button toggles an AudioPlayer through a coroutine. A polling loop
 * copies the player's playing flag, progress and duration into three remembered states every 200
 * ms, and those states drive the icon, the progress bar and the time text.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.utils.AudioPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Fills a 12 by 12 dp triangle in the given color, with its apex at the middle of one side and its
 * base along the opposite side; flipped picks which side the apex points to.
 */
@Composable
fun MessageTail(
    color: Color,
    flipped: Boolean
) {
    Canvas(
        modifier = Modifier.size(12.dp, 12.dp)
    ) {
        val path = Path().apply {
            // For flipped, the three points on the 12 dp canvas are the top-left corner, the
            // middle of the right edge and the bottom-left corner, so the base sits against the
            // bubble's right edge.
            if (flipped) {
                // Right-pointing tail (for sent messages)
                moveTo(0f, 0f)
                lineTo(size.width, size.height / 2)
                lineTo(0f, size.height)
            } else {
                // Left-pointing tail (for received messages)
                moveTo(size.width, 0f)
                lineTo(0f, size.height / 2)
                lineTo(size.width, size.height)
            }
            // Closing joins the last point back to the first so the filled triangle has its third
            // side.
            close()
        }

        drawPath(
            path = path,
            color = color
        )
    }
}

/**
 * Renders one voice message inside a CardLayout, either as a loading row or as play/pause controls
 * with progress and time; when no shared player is passed, a remembered player is kept for this
 * bubble alone.
 */
@Composable
private fun VoiceMessageBubble(
    message: Message,
    isFromMe: Boolean,
    bubbleColor: Color,
    onVoiceRequest: (String) -> Unit = {},
    audioPlayer: AudioPlayer? = null,
    modifier: Modifier = Modifier
) {
    // Use the passed in shared AudioPlayer if available, otherwise create a fallback
    val voiceAudioPlayer = audioPlayer ?: remember { AudioPlayer() }
    // This scope runs both the toggle coroutines and the polling loop.
    val playerScope = rememberCoroutineScope()

    // These three states are written by the polling loop and by togglePlayback, and read by the
    // icon, progress bar and time text.
    val isPlaying = remember { mutableStateOf(false) }
    val currentProgress = remember { mutableStateOf(0f) }
    val totalDurationMillis = remember { mutableStateOf(0L) }

    // Pauses when playing, otherwise starts playback and marks the bubble as playing once it has started
    fun togglePlayback(scope: CoroutineScope, audioPlayer: AudioPlayer, filePath: String) {
        // Pausing clears the flag at once, but a play attempt sets it only if play reports that it
        // started; the polling loop then overwrites the flag with the player's own value on its
        // next tick.
        scope.launch {
            if (isPlaying.value) {
                // If already playing, pause it
                audioPlayer.pause()
                isPlaying.value = false
            } else {
                // Play new audio
                val started = audioPlayer.play(filePath)
                if (started) {
                    isPlaying.value = true
                }
            }
        }
    }

    // Load voice message if not already loaded
    LaunchedEffect(message.voiceMessage) {
        // Keyed on voiceMessage, so this runs again whenever the data changes, and it asks for
        // data only while none is attached and the message has an id; an exception thrown by the
        // callback is printed, not rethrown.
        if (message.voiceMessage == null) {
            message.id?.let { messageId ->
                try {
                    onVoiceRequest(messageId)
                } catch (e: Exception) {
                    println("VoiceMessageBubble: Failed to request voice message: ${e.message}")
                }
            }
        }
    }

    // Monitor playback state
    DisposableEffect(voiceAudioPlayer) {
        // While the player is paused or stopped, only the playing flag is refreshed, so progress
        // and duration keep their last values and the bar stays where it stopped.
        val checkPlayingJob = playerScope.launch {
            while(true) {
                isPlaying.value = voiceAudioPlayer.isPlaying()
                if (isPlaying.value) {
                    currentProgress.value = voiceAudioPlayer.getProgress()
                    totalDurationMillis.value = voiceAudioPlayer.getDuration()
                }
                kotlinx.coroutines.delay(200)
            }
        }

        onDispose {
            // Cancelling ends the old loop when the player instance changes or the bubble leaves,
            // so two loops never write the same states.
            checkPlayingJob.cancel()
        }
    }

    CardLayout(
        isFromMe = isFromMe,
        bubbleColor = bubbleColor,
        modifier = modifier
    ) {
        // Stays on the loading row until the caller supplies voice data through the message.
        if (message.voiceMessage == null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(4.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = SdkColors.textPrimary
                )
                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = AppStrings.LOADING_VOICE_MESSAGE,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
                    color = SdkColors.textSecondary
                )
            }
        } else {
            var durationSeconds = 0.0
            var rawFilePath = ""
            var filePath = ""
            // Any exception while reading or resolving the voice data is kept as loadError, and
            // the bubble then shows a text with its message instead of controls.
            val loadError = try {
                // A durationSeconds entry that is missing or not a Double gives 0.0.
                durationSeconds = message.voiceMessage["durationSeconds"] as? Double ?: 0.0
                // A null resolved path becomes an empty string, and a null playable URI falls back
                // to the raw path.
                rawFilePath = FileUtils.resolveVoiceMessageFilePath(message.voiceMessage) ?: ""
                // Convert platform path to a local file:// URI for the Android MediaPlayer
                filePath = FileUtils.pathToPlayableUri(rawFilePath) ?: rawFilePath
                null
            } catch (e: Exception) {
                e
            }

            if (loadError != null) {
                // Fallback text
                Text("Voice Message (Error: ${loadError.message})")
            } else {
                // Set total duration from message if not already set from player
                LaunchedEffect(durationSeconds) {
                    // The message's duration fills the total only while it is still zero, so a
                    // duration already read from the player while playing is not replaced.
                    if (totalDurationMillis.value == 0L) {
                        totalDurationMillis.value = (durationSeconds * 1000).toLong()
                    }
                }

                // Display voice controls directly in the card
                Column(
                    modifier = Modifier.padding(4.dp)
                ) {
                    // Controls row
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Play/Pause button
                        IconButton(
                            onClick = {
                                if (rawFilePath.isNotEmpty()) {
                                    // The non-empty check is made on the raw path because filePath
                                    // is derived from it.
                                    togglePlayback(playerScope, voiceAudioPlayer, filePath)
                                } else {
                                    println("VoiceMessageBubble: No valid filePath found in voice message")
                                }
                            },
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(
                                imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (isPlaying.value) "Pause" else "Play",
                                modifier = Modifier.size(26.dp),
                                tint = SdkColors.audioControlsReceived
                            )
                        }

                        Spacer(modifier = Modifier.width(8.dp))

                        // Whole seconds are split into minutes and seconds, so 125.7 seconds shows
                        // as 2:05.
                        val durationMins = durationSeconds.toInt() / 60
                        val durationSecs = durationSeconds.toInt() % 60

                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            // Dynamic progress bar with player controls
                            LinearProgressIndicator(
                                progress = { currentProgress.value },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(3.dp),
                                color = SdkColors.textSecondary,
                                trackColor = SdkColors.textSecondary.copy(alpha = 0.15f)
                            )

                            Spacer(modifier = Modifier.height(2.dp))

                            // Duration text showing current/total time
                            Text(
                                text = if (totalDurationMillis.value > 0) {
                                    // The elapsed time is progress times the total in
                                    // milliseconds; with progress 0.5 and a total of 90000 ms this
                                    // gives 45 seconds, shown as 0:45, while the total part of the
                                    // text always comes from the message's durationSeconds.
                                    val currentSecs = ((currentProgress.value * totalDurationMillis.value.toFloat()) / 1000f).toInt()
                                    val currentMins = currentSecs / 60
                                    "${currentMins}:${(currentSecs % 60).toString().padStart(2, '0')} / ${durationMins}:${durationSecs.toString().padStart(2, '0')}"
                                       } else {
                                           "$durationMins:${durationSecs.toString().padStart(2, '0')}"
                                       },
                                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                                color = SdkColors.textSecondary
                            )
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun previewImageMessage() {
    // Renders a received image bubble with no image bytes and no-op tap and request callbacks.
    ImageMessageBubble(
        message = Message(
            id = "img-123",
            senderId = "operator",
            senderType = "system",
            senderName = "Support",
            timestamp = "2025-10-13T10:10:00Z",
        ),
        imageUrl = "https://media.example/api/chat/v1/Media/download/139b805c-c90c-4b6a-859a-b2587e3c4afb",
        isFromMe = false,
        bubbleColor = Color(0xFFEDE9FB),
        onImageTap = { },
        onImageRequest = { },
        imageBytes = null
    )
}

@Preview
@Composable
fun PreviewVoiceMessage() {
    // Mock voice message
    val message = Message(
        id = "1",
        conversationId = "conv-1",
        ticketId = "ticket-1",
        senderId = "user-1",
        senderType = "customer",
        senderName = "User",
        messageType = MessageType.SYSTEM,
        timestamp = "Today",
        contentType = MessageContentType.TEXT,
        status = MessageStatus(12L),
        createdAt = 12L,
        updatedAt = 12L,
        isDeleted = false
    )

    // No audio player and no request callback are passed, so the bubble uses its own remembered
    // player, and the default callback does nothing when voice data is requested.
    VoiceMessageBubble(
        message = message,
        isFromMe = true,
        bubbleColor = SdkColors.messageBubbleSent
    )
}
