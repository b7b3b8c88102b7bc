/*
 * Renders a chat voice message as a Compose bubble with playback controls, and formats message
 * timestamps as 12-hour clock text. VoiceMessageBubble takes its audio source from the first
 * attachment, or from the message text when there is none. It loads the duration once through a
 * file-level cache keyed by that source. While playing, it samples the player position to keep a
 * 0..1 progress fraction, which drives both the 20-dot progress line and the time label. A reply
 * quote, the sender initial, status ticks and an upload-complete badge are layered on from message
 * fields. formatTime converts epoch milliseconds in the device time zone.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.data.model.UploadProgress
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.ui.theme.appTypography
import com.pelritec.rensavik.utils.rememberAudioPlayer
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// Cache for audio durations to avoid refetching
private val audioDurationCache = mutableMapOf<String, Long>()

/**
 * Voice Message Bubble - audio player
 * Shows: Profile image, Microphone icon, Play/Pause button, Timer, Dotted progress line, Read status ticks
 */
@Composable
fun VoiceMessageBubble(
    message: Message,
    isFromMe: Boolean,
    backgroundColor: Color,
    currentUserId: String = "",
    uploadProgress: UploadProgress? = null,
    onReplyClick: (String) -> Unit = {}
) {
    // One player instance serves the duration lookup, playback and position sampling for this
    // bubble.
    val audioPlayer = rememberAudioPlayer()
    // The scope belongs to this composition, so play and stop calls launched from clicks are
    // cancelled when the bubble leaves composition.
    val scope = rememberCoroutineScope()
    
    var isPlaying by remember { mutableStateOf(false) }
    // Fraction of the audio played, from 0 to 1. Zero also means not started, which makes the
    // timer show the total duration instead of elapsed time.
    var currentProgress by remember { mutableStateOf(0f) }
    // Stays 0 until the duration loads; while it is 0 the progress stays 0 and the timer reads
    // 0:00.
    var totalDurationMillis by remember { mutableStateOf(0L) }
    
    val attachment = message.attachments.firstOrNull()
    // The same string keys the duration cache and is passed to play, so both must refer to the
    // same audio.
    val filePath = attachment?.url ?: message.message
    
    // Check cache first
    val cachedDuration = remember(filePath) { audioDurationCache[filePath] }
    
    // Load duration after composition
    LaunchedEffect(filePath) {
        // A cache hit, read once per source, skips asking the player, so recomposing or
        // re-entering the list does not repeat the lookup.
        if (cachedDuration != null) {
            totalDurationMillis = cachedDuration
        } else {
            // On a miss, the player is asked and the result is stored, so any later bubble with
            // the same source reuses it.
            val duration = audioPlayer.getDuration(filePath)
            totalDurationMillis = duration
            audioDurationCache[filePath] = duration
        }
    }
    
    // Poll for playback progress
    LaunchedEffect(isPlaying) {
        // False until the first pass has run. The first position sample is taken immediately, and
        // every later sample waits 50 ms.
        var isPastFirstIteration = false
        // The effect is keyed on isPlaying, so it restarts on every toggle. When restarted with
        // isPlaying false, it breaks out on its first pass.
        while (true) {
            if (isPastFirstIteration) {
                delay(50)
            } else {
                isPastFirstIteration = true
            }
            
            if (isPlaying) {
                val currentPos = audioPlayer.getCurrentPosition()
                // Example: a position of 4500 ms in a 9000 ms clip gives 0.5. Clamping keeps a
                // position past the reported duration at 1.
                currentProgress = if (totalDurationMillis > 0) {
                    (currentPos.toFloat() / totalDurationMillis).coerceIn(0f, 1f)
                } else 0f
                
                // End of playback is a stopped player that has moved past the start, whatever
                // share of the loaded duration that is (it may be 0, or longer than the audio). A
                // player still being prepared is at 0 and leaves the state untouched.
                if (!audioPlayer.isPlaying() && currentPos > 0) {
                    // Resetting here restores the play icon and the total-duration label. It also
                    // restarts this effect, which then exits.
                    isPlaying = false
                    currentProgress = 0f
                    audioPlayer.stop()
                }
            } else {
                break
            }
        }
    }
    
    // Helper function to toggle audio playback
    fun togglePlayback() {
        // The state is captured before flipping, so the launched coroutine acts on what was true
        // at click time even though isPlaying changes before it runs.
        val wasPlaying = isPlaying
        scope.launch {
            if (wasPlaying) {
                audioPlayer.stop()
            } else {
                audioPlayer.play(filePath)
            }
        }
        // Flipping immediately updates the icon and starts or stops the sampling effect without
        // waiting for play or stop to finish.
        isPlaying = !wasPlaying
    }
    
    // The top corner on the sender's side is square: top-end for own messages, top-start for
    // others.
    val containerShape = if (isFromMe) {
        RoundedCornerShape(
            topStart = 10.dp,
            topEnd = 0.dp,
            bottomEnd = 10.dp,
            bottomStart = 10.dp
        )
    } else {
        RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 10.dp,
            bottomEnd = 10.dp,
            bottomStart = 10.dp
        )
    }
    
    // The Box clamps the bubble to 200–280 dp wide and lets the upload badge be centred over all
    // of the content.
    Box(
        modifier = Modifier
            .background(backgroundColor, containerShape)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .widthIn(min = 200.dp, max = 280.dp)
    ) {
        // Max intrinsic width makes the column as wide as its widest child, so the reply quote and
        // the content row line up.
        Column(modifier = Modifier.width(IntrinsicSize.Max)) {
            // Reply bubble (if this is a reply)
            if (message.replyToMessageId != null) {
                // A reply counts as the current user's only when the sender ids match. An empty
                // currentUserId never matches.
                val isReplyFromCurrentUser = message.replyToSenderId == currentUserId && currentUserId.isNotEmpty()
                val voiceReplyMessage = Message(
                    id = message.replyToMessageId,
                    conversationId = message.conversationId,
                    ticketId = message.ticketId,
                    senderId = message.replyToSenderId ?: "",
                    senderType = if (isReplyFromCurrentUser) "customer" else "agent",
                    senderName = message.replyToSenderName ?: "",
                    type = MessageType.CUSTOMER,
                    message = message.replyToContent ?: "",
                    messageType = message.replyToMessageType ?: MessageContentType.TEXT,
                    status = MessageStatus(0L),
                    createdAt = 0L,
                    updatedAt = 0L,
                    isFromMe = isReplyFromCurrentUser
                )
                
                // Keyed on message and onReplyClick, the lambda keeps the same identity across
                // recompositions until either of them changes.
                val onVoiceReplyClick = remember(message, onReplyClick) {
                    {
                        // A click forwards the replied-to id; if that id is null, the click does
                        // nothing.
                        message.replyToMessageId?.let { replyToId ->
                            onReplyClick(replyToId)
                        }
                        Unit // Explicit Unit return
                    }
                }
                
                ReplyMessageQuote(
                    replyTo = voiceReplyMessage,
                    isFromMe = isFromMe,
                    onClick = onVoiceReplyClick
                )
            }
            
            // Main voice message content
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
            // Profile image with microphone icon
            val initial = if (isFromMe) {
                "U"
            } else {
                // Own messages always show "U". For others, the first character of the trimmed
                // sender name is upper-cased ("  zed" gives "Z"), and a blank name falls back to
                // "A".
                message.senderName.trim().firstOrNull()?.toString()?.uppercase() ?: "A"
            }
            
            // The 40 dp frame holds a 36 dp avatar, with the 15 dp microphone badge overlapping
            // its bottom-end corner.
            Box(modifier = Modifier.size(40.dp)) {
                // Profile image
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(SdkColors.profilePlaceholder, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initial,
                        color = SdkColors.textOnColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                
                // Microphone icon overlay (bottom right)
                Box(
                    modifier = Modifier
                        .size(15.dp)
                        .align(Alignment.BottomEnd)
                        .background(SdkColors.microphoneIndicator, CircleShape)
                        .padding(2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Mic,
                        contentDescription = "Voice",
                        modifier = Modifier.size(14.dp),
                        tint = SdkColors.textOnColor
                    )
                }
            }
            
            // Play/Pause button
            IconButton(
                onClick = {
                    togglePlayback()
                },
                modifier = Modifier.size(40.dp)
            ) {
                // The icon and its description follow isPlaying, which changes on click before
                // playback actually starts or stops.
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(40.dp),
                    tint = SdkColors.audioControlsReceived
                )
            }
            
            // Timer and dotted progress line (two rows)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Dotted progress line showing playback progress
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot count fixes the resolution of the progress line: each dot stands for
                    // 5% of the clip.
                    val totalDots = 20
                    // Example: progress 0.37 gives 7. Index 7 becomes the large marker, indices
                    // 0–6 are opaque and 8–19 are faded. At progress 1.0 the value is 20, so no
                    // marker is drawn and every dot is opaque.
                    val filledDots = (currentProgress * totalDots).toInt()
                    
                    // Larger dot marks the current position; played dots are opaque, the rest faded
                    repeat(totalDots) { index ->
                        if (index == filledDots) {
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .background(SdkColors.audioControlsReceived, CircleShape)
                            )
                        } else {
                            val isFilled = index < filledDots
                            
                            Box(
                                modifier = Modifier
                                    .size(4.dp)
                                    .background(
                                        if (isFilled) {
                                            SdkColors.audioControlsReceived
                                        } else {
                                            SdkColors.audioControlsReceived.copy(alpha = 0.3f)
                                        },
                                        CircleShape
                                    )
                            )
                        }
                    }
                }
                
                // Timer with dynamic update during playback
                val currentSeconds = (currentProgress * (totalDurationMillis / 1000)).toLong()
                // Whole seconds only. Example: 125400 ms gives 125 s, shown as "2:05". At 0.5
                // progress the elapsed value is 62 s, shown as "1:02".
                val totalSeconds = totalDurationMillis / 1000
                // Elapsed time shows only while progress is strictly between 0 and 1. Before
                // playback and after the end-of-clip reset, the total shows instead.
                val displayTime = if (currentProgress > 0f && currentProgress < 1f) {
                    // Show current time when playing
                    "${currentSeconds / 60}:${(currentSeconds % 60).toString().padStart(2, '0')}"
                } else {
                    // Show total duration when not playing
                    "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
                }
                Text(
                    text = displayTime,
                    color = SdkColors.audioControlsReceived,
                    fontSize = 14.sp,
                    style = appTypography().labelSmall
                )
            }
            
            // Time + Status (time and ticks in a single row)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The message's creation time is shown in the device's local 12-hour form.
                Text(
                    text = formatTime(message.createdAt),
                    color = SdkColors.audioControlsReceived,
                    fontSize = 13.sp,
                    style = appTypography().labelSmall
                )
                
                // Read receipt ticks - only for sent messages
                if (isFromMe) {
                    // Delivery and read ticks appear only on the user's own messages.
                    MessageStatusIcon(
                        status = message.status,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
        }
        
        // Upload complete check icon - centered over the bubble
        if (uploadProgress != null && !uploadProgress.isUploading && uploadProgress.isComplete) {
            // The badge appears only when the upload reports complete and no longer uploading.
            // Declared last in the Box, it draws above the bubble content.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(32.dp)
                    .background(Color(0xFF4CAF50).copy(alpha = 0.9f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.DoneAll,
                    contentDescription = "Uploaded",
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Format timestamp to time string (e.g., "2:28 pm")
 */
fun formatTime(timestamp: Long): String {
    // The timestamp is read as milliseconds since the Unix epoch.
    val instant = Instant.fromEpochMilliseconds(timestamp)
    // The device's time zone is looked up on each call, so the same timestamp can format
    // differently after a zone change.
    val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    val hours = localDateTime.hour
    val minutes = localDateTime.minute
    
    val amPm = if (hours < 12) "am" else "pm"
    // Converts 24-hour to 12-hour: hour 0 becomes 12 am, 12 stays 12 pm, and 13 becomes 1 pm.
    val displayHours = when {
        hours == 0 -> 12
        hours > 12 -> hours - 12
        else -> hours
    }
    
    // Minutes are zero-padded and hours are not. For example, 14:28 gives "2:28 pm" and 09:05
    // gives "9:05 am".
    return "$displayHours:${minutes.toString().padStart(2, '0')} $amPm"
}
