/*
 * Checks the formatting and lookup rules under the chat bubbles: the bubble's clock text, the date
 * header's wording, and how FileTypeRegistry decides media kind from a registered MIME type. Times
 * are built in the system zone, so the results do not depend on where the test runs.
 */
package com.pelritec.rensavik.ui.chat

import com.pelritec.rensavik.ui.chat.components.formatTime
import com.pelritec.rensavik.utils.DateUtils
import com.pelritec.rensavik.utils.FileTypeRegistry
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.time.Clock

/**
 * The rules the bubbles and the list's date headers rest on. Run in the Android sandbox: on a plain JVM,
 * kotlin.time.Clock probes android.os.Build from android-all and breaks that class for later tests.
 */
@RunWith(RobolectricTestRunner::class)
class BubbleRulesTest {
    private val zone = TimeZone.currentSystemDefault()
    /**
     * Builds epoch millis for a wall-clock time in the same zone the formatters read.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int) = LocalDateTime(y, mo, d, h, mi).toInstant(zone).toEpochMilliseconds()

    @Test fun bubbleTimeIsTwelveHourWithPaddedMinutes() {
        // Midnight reads as 12 am and noon as 12 pm. Minutes keep two digits, and the hour has no
        // leading zero.
        assertEquals("12:05 am", formatTime(at(2024, 3, 5, 0, 5)))
        assertEquals("9:30 am", formatTime(at(2024, 3, 5, 9, 30)))
        assertEquals("12:00 pm", formatTime(at(2024, 3, 5, 12, 0)))
        assertEquals("1:07 pm", formatTime(at(2024, 3, 5, 13, 7)))
    }

    @Test fun dateHeaderIsTodayYesterdayOrTheDate() {
        val today = Clock.System.now().toLocalDateTime(zone).date
        // One minute after midnight today and one minute before midnight yesterday test both edges
        // of the day boundary.
        assertEquals("Today", DateUtils.formatHeaderDate(today.atTime(0, 1).toInstant(zone).toEpochMilliseconds()))
        val yesterday = today.minus(DatePeriod(days = 1)).atTime(23, 59).toInstant(zone).toEpochMilliseconds()
        assertEquals("Yesterday", DateUtils.formatHeaderDate(yesterday))
        // Older dates fall back to day/month/year, so 5 March 2024 gives 05/03/2024.
        assertEquals("05/03/2024", DateUtils.formatHeaderDate(at(2024, 3, 5, 10, 0)))
    }

    @Test fun registeredMimeTypeDecidesVideoOrImage() {
        // The third argument records a file name alongside the type.
        FileTypeRegistry.register("/cache/a", "video/mp4", "clip.mp4")
        FileTypeRegistry.register("/cache/b", "image/png")
        assertTrue(FileTypeRegistry.isVideo("/cache/a"))
        assertFalse(FileTypeRegistry.isImage("/cache/a"))
        assertTrue(FileTypeRegistry.isImage("/cache/b"))
        assertFalse(FileTypeRegistry.isVideo("/cache/unknown"))
        // a later registration without a name keeps the earlier name and replaces the type
        FileTypeRegistry.register("/cache/a", "image/jpeg")
        assertEquals("clip.mp4", FileTypeRegistry.getFileName("/cache/a"))
        assertTrue(FileTypeRegistry.isImage("/cache/a"))
    }
}
