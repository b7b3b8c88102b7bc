/*
 * Picker launches report their result through a nullable String callback.
 */
package com.pelritec.rensavik.utils

interface PlatformFilePicker {
    fun launchImagePicker(onResult: (String?) -> Unit)
    fun launchDocumentPicker(onResult: (String?) -> Unit)
}
