/*
 * One message attachment: id, content type and URL are required, while the other metadata defaults
 * to null.
 */
package com.pelritec.rensavik.data.model

data class Attachment(
    val id: String,
    val type: MessageContentType,
    val url: String,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val mimeType: String? = null,
    val thumbnailUrl: String? = null
)
