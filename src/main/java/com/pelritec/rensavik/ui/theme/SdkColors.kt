/*
 * Holds the SDK's color settings as one global object that any code can reassign at runtime. Most
 * fields are plain properties, so Compose does not track reads of them: a change shows only where
 * something else causes recomposition, so set them before the UI first composes. Only the
 * call-overlay group is observable state.
 */
package com.pelritec.rensavik.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Color definitions used by the SDK UI components.
 *
 * All properties are `var` so they can be overridden to match the host application's theme.
 */
object SdkColors {

    // ==================== Chat bubbles ====================
    var messageBubbleSent: Color = Color(0xFFDCF8C6)
    var messageBubbleReceived: Color = Color.White
    var systemMessageBackground: Color = Color(0xFFE1F5FE)

    // ==================== Accents ====================
    var primaryAccent: Color = Color(0xFF00C853)
    var secondaryAccent: Color = Color(0xFFC659F3)
    /**
     * Starts with the same value as primaryAccent but is a separate field, so overriding one
     * leaves the other unchanged.
     */
    var receiverAccent: Color = Color(0xFF00C853)

    // ==================== Read receipts ====================
    var readReceiptColor: Color = Color(0xFF4FC3F7)
    var unreadReceiptColor: Color = Color.Gray

    // ==================== Audio ====================
    var audioControlsSent: Color = Color(0xFF075E54)
    var audioControlsReceived: Color = Color.Gray
    var microphoneIndicator: Color = Color(0xFF25D366)
    var profilePlaceholder: Color = Color(0xFF4A4A4A)

    // ==================== Document icons ====================
    var documentPdf: Color = Color(0xFFF44336)
    var documentImage: Color = Color(0xFF9C27B0)
    var documentVideo: Color = Color(0xFFE91E63)
    var documentText: Color = Color(0xFF2196F3)
    var documentSpreadsheet: Color = Color(0xFF4CAF50)
    var documentGeneric: Color = Color.Gray

    // ==================== Attachment menu ====================
    var attachmentGallery: Color = Color(0xFFAD49E1)
    var attachmentDocument: Color = Color(0xFFF50057)
    var attachmentCamera: Color = Color(0xFF5E35B1)

    // ==================== Voice recording ====================
    var voiceRecordingBackground: Color = Color(0xFF1E1E1E)
    /**
     * Shares its default with primaryAccent yet is independent, so a host retheming the accent
     * must set this too.
     */
    var voiceRecordingSend: Color = Color(0xFF00C853)

    // ==================== Call overlay ====================
    // Backed by snapshot state so composables recompose when these change.
    var callOverlayBackground: Color by mutableStateOf(Color(0xFF1F1F1F))
    var callControlBackground: Color by mutableStateOf(Color(0xFF2C2C2C))
    var callTimerColor: Color by mutableStateOf(Color.White)
    var endCallButton: Color by mutableStateOf(Color(0xFFD32F2F))
    var acceptCallButton: Color by mutableStateOf(Color(0xFF43A047))

    // ==================== General ====================
    var inputBackground: Color = Color(0xFFF5F5F5)
    /**
     * Also defaults to the primaryAccent value without being linked to it.
     */
    var replyAccentBar: Color = Color(0xFF00C853)
    var textPrimary: Color = Color.Black
    var textSecondary: Color = Color.Gray
    var textOnColor: Color = Color.White
    var sendIconTint: Color = Color.White
    var chatBackground: Color = Color.White
    /**
     * copy keeps black's RGB and sets alpha to 0.05, about 13 out of 255, giving a faint dark
     * tint.
     */
    var overlayBackground: Color = Color.Black.copy(alpha = 0.05f)
}
