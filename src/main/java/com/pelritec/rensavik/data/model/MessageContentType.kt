/*
 * Lists the kinds of content that a message or the original it replies to can hold.
 */
package com.pelritec.rensavik.data.model

enum class MessageContentType {
    TEXT, // Regular text message
    IMAGE, // Image file
    VIDEO, // Video file
    AUDIO, // Audio file
    DOCUMENT, // Document file
    VOICE // Voice message (recorded audio)
}
