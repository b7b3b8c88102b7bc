/*
 * Supplies the Android actual for getPlatform, building a new AndroidPlatform on each call.
 */
@file:JvmName("Platform_androidKt")

package com.pelritec.rensavik

fun getPlatform(): Platform = AndroidPlatform()
