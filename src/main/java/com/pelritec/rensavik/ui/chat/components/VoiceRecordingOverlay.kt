/*
 * Shows a recording panel that starts the AudioRecorder as soon as it enters composition, then
 * drives three pieces of local state: a seconds counter, a pause flag that also pauses and
 * resumes the recorder, and a running flag. Two effects keyed on the pause and running flags
 * advance the timer once a second and replace 25 bar amplitudes every 100 ms. The amplitudes are
 * random values, not read from the audio. The Cancel and Send buttons call the recorder from the
 * remembered coroutine scope and then report to the caller through onCancel, or through onSend
 * with the file path and the counted seconds.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.utils.AudioRecorder

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Voice Recording Overlay
 * 
 * Shows a bottom overlay while recording voice message.
 * Features:
 * - Timer display on the left
 * - Simulated waveform visualization in the middle
 * - Cancel, Pause/Resume, and Send buttons
 */
@Composable
fun VoiceRecordingOverlay(
    audioRecorder: AudioRecorder,
    onCancel: () -> Unit,
    onSend: (String, Int) -> Unit
) {
    // Scope tied to this overlay's composition, used by the button handlers to call the recorder
    // from coroutines.
    val scope = rememberCoroutineScope()
    // Whole seconds counted by the timer effect; this is the duration passed to onSend, not a
    // value read from the recorder.
    var recordingTime by remember { mutableStateOf(0) }
    var isPaused by remember { mutableStateOf(false) }
    // Starts false, so neither loop runs until startRecording has reported success.
    var isRecording by remember { mutableStateOf(false) }
    
    // Simulated waveform data
    var waveformAmplitudes by remember { mutableStateOf(List(25) { 0.2f }) }
    
    // Start recording when overlay appears
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the overlay first composes; recomposition does not
        // start a second recording.
        val started = audioRecorder.startRecording()
        isRecording = started
        // On failure isRecording stays false, so both loops never start and the caller is told to
        // close the overlay.
        if (!started) {
            onCancel()
        }
    }
    
    // Waveform animation simulation
    LaunchedEffect(isPaused, isRecording) {
        // Changing either key cancels this coroutine and starts a new one, so pausing ends the
        // loop and resuming starts it again.
        while (!isPaused && isRecording) {
            delay(100)
            waveformAmplitudes = waveformAmplitudes.map { 
                // Each bar has a 70% chance of a new random height in [0.2, 1.0) and otherwise
                // falls back to the 0.2 floor. For example, nextFloat 0.5 gives 0.5 * 0.8 + 0.2 =
                // 0.6.
                if (Random.nextFloat() > 0.3f) Random.nextFloat() * 0.8f + 0.2f else 0.2f 
            }
        }
    }
    
    // Timer increment - increases recording time every second
    LaunchedEffect(isPaused, isRecording) {
        while (!isPaused && isRecording) {
            // A restart caused by a key change begins a fresh 1000 ms wait, so time counted toward
            // the current second before a pause is dropped.
            delay(1000)
            recordingTime++
        }
    }
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SdkColors.voiceRecordingBackground)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Timer and Waveform Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Timer display
            Text(
                text = formatRecordingTime(recordingTime),
                color = SdkColors.textOnColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal
            )

            // Waveform visualization
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each bar's animateFloatAsState is created inside the loop, so its state is tied
                // to the bar's position in the list; the list always has 25 entries.
                waveformAmplitudes.forEachIndexed { index, amplitude ->
                    val animatedHeight by animateFloatAsState(
                        targetValue = amplitude,
                        animationSpec = tween(150),
                        label = "waveform_$index"
                    )

                    val minHeight = 8.dp
                    val maxHeight = 48.dp
                    // Maps amplitude linearly onto 8–48 dp. For example, 0.6 gives 8 + 40 * 0.6 =
                    // 32 dp, and the 0.2 floor gives 16 dp.
                    val barHeight = minHeight + (maxHeight - minHeight) * animatedHeight

                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(barHeight)
                            .padding(horizontal = 1.dp, vertical = 0.dp)
                            .background(
                                color = if (isPaused) SdkColors.textOnColor.copy(alpha = 0.3f) else SdkColors.textOnColor.copy(alpha = 0.7f)
                            )
                    )
                }
            }
        }
        
        // Controls Row
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel button
            IconButton(
                onClick = {
                    scope.launch {
                        // The recorder is cancelled before the caller is told, so onCancel runs
                        // only after cancelRecording returns.
                        audioRecorder.cancelRecording()
                        onCancel()
                    }
                },
                modifier = Modifier.size(56.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Cancel",
                    tint = Color.Black,
                    modifier = Modifier.size(32.dp)
                )
            }
            
            // Pause/Resume button
            IconButton(
                onClick = {
                    isPaused = !isPaused
                    // The recorder follows the button, so speech while paused is not captured.
                    val paused = isPaused
                    scope.launch {
                        if (paused) audioRecorder.pauseRecording() else audioRecorder.resumeRecording()
                    }
                },
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        if (isPaused) SdkColors.textOnColor.copy(alpha = 0.2f) 
                        else SdkColors.endCallButton,
                        CircleShape
                    )
            ) {
                // The label shows the action the button will take: play while paused, the pause
                // glyph while running.
                Text(
                    text = if (isPaused) "▶" else "II",
                    color = SdkColors.textOnColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            
            // Send button
            IconButton(
                onClick = {
                    scope.launch {
                        // A null path means no file was produced, and the overlay then closes
                        // through onCancel instead of sending.
                        val filePath = audioRecorder.stopRecording()
                        if (filePath != null) {
                            // recordingTime is read when the coroutine reaches this line, which is
                            // after stopRecording returns.
                            onSend(filePath, recordingTime)
                        } else {
                            onCancel()
                        }
                    }
                },
                modifier = Modifier
                    .size(40.dp)
                    .background(SdkColors.voiceRecordingSend, CircleShape)
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Send",
                    tint = Color.White,
                    modifier = Modifier.size(28.dp)
                )
            }
        }
    }
}

/**
 * Format recording time as minutes and zero-padded seconds ("M:SS")
 */
fun formatRecordingTime(seconds: Int): String {
    // Example: 125 seconds gives mins 2 and secs 5, which padStart turns into "2:05"; 59 gives
    // "0:59".
    val mins = seconds / 60
    val secs = seconds % 60
    // Minutes are not padded and have no upper limit, so 600 seconds renders as "10:00".
    return "$mins:${secs.toString().padStart(2, '0')}"
}
