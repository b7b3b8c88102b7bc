/*
 * Supplies the Android actual for getPlatform, building a new AndroidPlatform on each call.
 */
package com.pelritec.rensavik

fun getPlatform(): Platform = AndroidPlatform()
