/*
 * Declares the single contract each platform implements: a readable platform name.
 */
package com.pelritec.rensavik

interface Platform {
    val name: String
}
