/*
 * Turns epoch-millisecond timestamps into display strings for date headers, last-seen status and
 * message times. Each function reads the current clock and the system default time zone, then
 * converts both instants to local date-times. It compares calendar dates, not elapsed hours. The
 * two time formatters build a 12-hour clock string by hand and differ only in whether today's
 * result gets a "Today at" prefix.
 */
package com.pelritec.rensavik.utils

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

object DateUtils {

    /**
     * For Date Headers
     * Returns: "Today", "Yesterday", or "dd/MM/yyyy"
     */
    fun formatHeaderDate(timestamp: Long): String {
        // Converting to millis and back drops sub-millisecond precision before the local date is
        // taken.
        val now = Clock.System.now().toEpochMilliseconds()
            .let { Instant.fromEpochMilliseconds(it)
                .toLocalDateTime(TimeZone.currentSystemDefault()) }

        val date = Instant.fromEpochMilliseconds(timestamp)
            .toLocalDateTime(TimeZone.currentSystemDefault())

        // This counts calendar days, so 23:59 yesterday and 00:01 today differ by 1. A future
        // timestamp gives a negative value and falls through to the dd/MM/yyyy branch.
        val daysDiff = now.date.toEpochDays() - date.date.toEpochDays()

        return when {
            daysDiff == 0L -> "Today"
            daysDiff == 1L -> "Yesterday"
            else -> {
                // Day and month are zero-padded, so 5 March 2024 becomes "05/03/2024".
                val day = date.day.toString().padStart(2, '0')
                val month = date.month.number.toString().padStart(2, '0')
                val year = date.year
                "$day/$month/$year"
            }
        }
    }

    /**
     * For Last Seen Status
     * Returns the time for today, otherwise "Yesterday at h:mm a" or "dd/MM/yyyy at h:mm a".
     */
    fun formatLastSeen(timestamp: Long): String {
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val date = Instant.fromEpochMilliseconds(timestamp)
            .toLocalDateTime(TimeZone.currentSystemDefault())


        // Dates are compared in the same time zone, so "today" follows the device's local
        // midnight.
        val isToday = now.date == date.date

        val hour = date.hour
        val ampm = if (hour < 12) "AM" else "PM"
        // Hour 0 maps to 12 AM and 12 stays 12 PM because it is not above 12. Hour 13 becomes 1
        // PM. Minutes are padded, so 9:05 stays "9:05", while the hour is not padded.
        val hour12 = if (hour == 0) 12 else if (hour > 12) hour - 12 else hour
        val minuteStr = date.minute.toString().padStart(2, '0')
        val timeString = "$hour12:$minuteStr $ampm"

        return if (isToday) {
            timeString
        } else {
            // This is only reached for a different calendar day. A diff of 1 gives "Yesterday at
            // 6:00 PM", and any other value, including a future date, gives the full date.
            val daysDiff = now.date.toEpochDays() - date.date.toEpochDays()

            val dateString = when (daysDiff) {
                1L -> "Yesterday"
                else -> {
                    val day = date.day.toString().padStart(2, '0')
                    val month = date.month.number.toString().padStart(2, '0')
                    "$day/$month/${date.year}"
                }
            }
            "$dateString at $timeString"
        }
    }

    /**
     * For Message Time
     * Returns: "Today at 2:30 PM", "Yesterday at 6:00 PM" or "dd/MM/yyyy at h:mm a"
     */
    fun formatTime(timestamp: Long): String {

        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val date = Instant.fromEpochMilliseconds(timestamp)
            .toLocalDateTime(TimeZone.currentSystemDefault())
        val isToday = now.date == date.date

        // Manually build time string: h:mm a
        val hour = date.hour
        val ampm = if (hour < 12) "AM" else "PM"
        val hour12 = if (hour == 0) 12 else if (hour > 12) hour - 12 else hour
        val minuteStr = date.minute.toString().padStart(2, '0')
        val timeString = "$hour12:$minuteStr $ampm"


        // Unlike formatLastSeen, today's result carries the "Today at" prefix, for example "Today
        // at 2:30 PM".
        return if (isToday) {
            "Today at $timeString"
        } else {
            val daysDiff = now.date.toEpochDays() - date.date.toEpochDays()

            val dateString = when (daysDiff) {
                1L -> "Yesterday"
                else -> {
                    val day = date.day.toString().padStart(2, '0')
                    val month = date.month.number.toString().padStart(2, '0')
                    "$day/$month/${date.year}"
                }
            }
            "$dateString at $timeString"
        }
    }
}
