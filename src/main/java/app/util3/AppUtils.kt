/*
 * Static helpers, all in the companion object, sit alongside an abstract base type whose
 * subclasses supply a data source, a length and a way to write to a sink. Most helpers convert and
 * compare java.time values: epoch seconds, durations, day truncation, day indexes of a date within
 * a list of day starts, and a font-styled date-range label. They call one another, so null inputs
 * often turn into zero, -1, null or an empty string rather than an exception. Other helpers cancel
 * a voyage's alarms and stored notifications, write correction and picture rows, start camera or
 * picker flows, size coroutine channels, check WorkManager content-URI trigger limits, apply
 * archive file attributes and scan WAV chunk headers. The companion holds only constants, and
 * settings and database handles are fetched anew on each call.
 */
package app.util3

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LifecycleOwner
import androidx.work.impl.WorkDatabase

import com.acis.guides.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velbevik.dao.model.container.travel.TravelListUtils
import com.velbevik.receiver.CheckInFlightBroadcastReceiver
import com.velbevik.receiver.CruiseBroadcastReceiver
import com.velbevik.receiver.EventVisitBroadcastReceiver
import com.velbevik.receiver.ScheduleNotificationBroadcastReceiver
import com.velbevik.receiver.UserReviewBroadcastReceiver
import com.velbevik.workers.location.BaseLocationWorker

import app.util4.AppHelper
import kotlinx.coroutines.channels.Channel as SuspendingChannel
import kotlinx.coroutines.channels.Channel as OverflowChannel
import kotlinx.coroutines.channels.BufferOverflow as OverflowPolicy
import android.util.Log
import androidx.media3.common.util.ParsableByteArray as ParsedBytes
import app.util5.SqlDatabase
import app.util5.DatabaseQuery
import event.UsageEvent
import androidx.media3.extractor.ExtractorInput as MediaInput
import androidx.media3.extractor.WavUtil
import format.FontSpans
import app.common.AuthHelper
import common.StringUtils
import input.DataSource
import intents.ActionIntent
import launcher.ResultLauncher
import output.DataSink
import androidx.media3.common.ParserException as MediaParseException
import permission.PermissionPrompt
import poi.CorrectionType
import settings.AppSettings
import androidx.room.RoomSQLiteQuery as PooledQuery
import config.Formats
import app.storage.FileStorage
import fragments.FragmentUtils
import wav.WavChunkHeader
import work.WorkConfig
import androidx.work.impl.WorkContinuationImpl as WorkChain

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.Temporal
import java.time.temporal.TemporalAccessor
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import java.util.function.Supplier
import java.util.stream.IntStream

import kotlin.math.max

/**
 * Subclasses supply the content members, and the two open hooks do nothing unless overridden; all
 * shared logic lives in the companion object.
 */
abstract class AppUtils {

    abstract val source: DataSource

    /**
     * Reading the length may throw FileNotFoundException, so callers must handle it just as for
     * writeTo.
     */
    @get:Throws(FileNotFoundException::class)
    abstract val length: Long

    @Throws(FileNotFoundException::class)
    abstract fun writeTo(sink: DataSink)

    /**
     * Both hooks are empty by default, so subclasses override only the ones they need.
     */
    open fun bindFab(fab: FloatingActionButton) {}
    open fun onScreenShown() {}


    companion object{
        /**
         * Compares instants rather than wall times, so 10:00+01:00 and 09:00Z count as equal; two
         * nulls are equal, and one null against a value is not.
         */
        @JvmStatic
        fun isSameOffsetInstant(a: java.time.OffsetDateTime?, b: java.time.OffsetDateTime?): Boolean {
            return when {
                a == null && b == null -> true
                a == null || b == null -> false
                else -> a.isEqual(b)
            }
        }
        /**
         * Converts the exact duration to fractional days and rounds half up. For example, 36 hours
         * gives 1.5 days, which rounds to 2, and 11 hours gives 0.46, which rounds to 0. A null on
         * either side returns 0 without computing anything.
         */
        @JvmStatic
        fun daysBetweenRounded(start: OffsetDateTime?, end: OffsetDateTime?): Long {
            if (start == null || end == null) return 0

            val duration = durationBetween(start, end)
            val hours = duration.toMillis().toDouble() / 1000.0 / 60.0 / 60.0
            val days = hours / 24.0

            return Math.round(days)
        }
        /**
         * Duration.toDays truncates toward zero, so 47 hours gives 1 and an end 30 hours before
         * the start gives -1; nulls give 0 through durationBetween.
         */
        @JvmStatic
        fun daysBetween(start: Temporal?, end: Temporal?): Long {
            val duration = durationBetween(start, end)
            return duration.toDays()
        }
        /**
         * Shared base of the day and duration helpers. A null on either side yields Duration.ZERO
         * instead of an exception. Both temporals must support seconds, so passing LocalDate
         * values makes Duration.between throw.
         */
        @JvmStatic
        fun durationBetween(start: Temporal?, end: Temporal?): Duration {
            if (start == null || end == null) return Duration.ZERO
            return Duration.between(start, end)
        }
        /**
         * Measures from the current UTC instant, so the result is negative for dates in the past
         * and zero for a null date.
         */
        @JvmStatic
        fun durationUntil(date: OffsetDateTime?): Duration {
            return durationBetween(Instant.now().atOffset(ZoneOffset.UTC), date)
        }
        /**
         * Reads the platform emoji consistency set; any failure or unexpected content yields an empty set.
         */
        @JvmStatic
        fun getEmojiConsistencySet(): Set<*> {
            // Reflection finds the class and method at run time, so a missing class or method
            // throws and the catch returns an empty set. A null result also returns empty.
            try {
                val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.emptySet<Any>()
                val set = result as Set<*>
                // One element that is not an IntArray rejects the whole set rather than filtering
                // it out.
                for (item in set) {
                    if (item !is IntArray) return Collections.emptySet<Any>()
                }
                return set
            } catch (e: Throwable) {
                return Collections.emptySet<Any>()
            }
        }
        /**
         * Epoch seconds are read as UTC, so the result always carries offset +00:00.
         */
        @JvmStatic
        fun epochToOffsetDateTime(epoch: Long): OffsetDateTime? {
            return epochToLocalDateTime(epoch)?.atOffset(ZoneOffset.UTC)
        }
        /**
         * Truncating both ends to midnight first counts calendar-day changes rather than full
         * 24-hour spans. For example, 23:00 to 01:00 on the next day gives 1 here, while
         * daysBetween gives 0 for the same two hours. Each end keeps its own offset when
         * truncated, and a null end gives 0.
         */
        @JvmStatic
        fun daysBetweenTruncated(start: OffsetDateTime?, end: OffsetDateTime?): Long {
            val startDay = truncateToDayOffset(start)
            val endDay = truncateToDayOffset(end)
            return daysBetween(startDay, endDay)
        }
        @JvmStatic
        fun toOffsetDateTime2(value: Any?, tzIdString: String?): OffsetDateTime? {
            if (value == null) return null
            val zone = if (StringUtils.isEmpty(tzIdString)) ZoneOffset.UTC else ZoneId.of(tzIdString)
            return when (value) {
                is LocalDateTime -> value.atZone(zone).toOffsetDateTime()
                is LocalDate -> value.atStartOfDay().atZone(zone).toOffsetDateTime()
                is Long -> Instant.ofEpochSecond(value).atZone(zone).toOffsetDateTime()
                else -> throw IllegalArgumentException("Unsupported type for conversion to OffsetDateTime")
            }
        }
        @JvmStatic
        fun utcNowLocal(): LocalDateTime? {
            return Instant.now().atOffset(ZoneOffset.UTC).toLocalDateTime()
        }
        @JvmStatic
        fun currentEpochMillis(): Long {
            return OffsetDateTime.now().toEpochSecond() * 1000
        }
        @JvmStatic
        fun currentEpochSeconds(): Long {
            return currentEpochMillis() / 1000
        }
        @JvmStatic
        fun todayStartUtc(): OffsetDateTime? {
            return truncateToDayOffset(OffsetDateTime.now())
        }
        @JvmStatic
        fun todayEpochSeconds(): Long {
            // The !! cannot fail here, because truncateToDayOffset returns null only for a null
            // input.
            return todayStartUtc()!!.toEpochSecond()
        }
        @JvmStatic
        fun parseTime(value: String?): LocalTime? {
            // Empty or null input returns null. Otherwise the text must be exactly two-digit hours
            // and minutes, so "09:30" parses but "9:30" throws DateTimeParseException.
            if (StringUtils.isEmpty(value)) return null
            return LocalTime.parse(value, DateTimeFormatter.ofPattern("HH:mm"))
        }
        @JvmStatic
        fun toOffsetDateTimes(dates: Array<LocalDateTime>?): Array<OffsetDateTime?>? {
            // No main trip gives null dates: the caller's own null branch handles it.
            if (dates == null) return null
            // Each element is read as a UTC wall time, and the array keeps the input order and
            // length.
            return Array(dates.size) { i: Int -> dates[i].atOffset(ZoneOffset.UTC) }
        }
        @JvmStatic
        fun indexOfDate(target: LocalDateTime?, dates: Array<LocalDateTime?>?): Int {
            if (target == null) return 0
            return IntStream.range(0, dates!!.size)
                .filter { i: Int -> Objects.equals(target.dayOfYear, dates[i]!!.dayOfYear) && Objects.equals(target.year, dates[i]!!.year) }
                .mapToObj { i: Int -> i }
                .findFirst()
                .orElseGet(Supplier { computeFallbackIndex(dates as Array<LocalDateTime>, target) }) as Int
        }

        /**
         * Extrapolates a day position for a target outside the list. Before the first day it gives
         * a negative count: with the first element on day 10 and target on day 7, it returns -3.
         * After the last day, with three elements ending on day 12 and target on day 14 at 09:00,
         * it gives 2 + 2 = 4. A target inside the span that matched no element gives 0.
         */
        private fun computeFallbackIndex(dates: Array<LocalDateTime>, target: LocalDateTime ): Int {
            return when{
                target.isBefore(AppUtils.startOfDayLocal( dates[0])) -> ChronoUnit.DAYS.between(AppUtils.startOfDayLocal( dates[0]), AppUtils.startOfDayLocal(target)).toInt()
                target.isAfter(AppUtils.endOfDayLocal(dates[dates.size - 1])) -> {
                    (dates.size - 1) + ChronoUnit.DAYS.between(AppUtils.startOfDayLocal( dates[dates.size - 1]), target).toInt()
                }
                else -> 0
            }
        }
        @JvmStatic
        fun toSystemOffsetDateTime(date: LocalDate, time: LocalTime?): OffsetDateTime {
            // A missing time means midnight, so the result is the start of that date.
            val localDateTime: LocalDateTime = if (time == null) {
                date.atTime(0, 0) // default start of day
            } else {
                date.atTime(time)
            }

            val zoneId: ZoneId = ZoneId.systemDefault()
            // The local date and time are kept as given and paired with whatever offset the system
            // zone's rules report for that moment.
            val offset: ZoneOffset = zoneId.rules.getOffset(localDateTime)
            return OffsetDateTime.of(localDateTime, offset)
        }
        /**
         * Builds a date range label, optionally with times; with [sameAsSystem] every part is wrapped
         * in its font family.
         */
        @JvmStatic
        fun formatDateRange(
            startDate: OffsetDateTime?,
            endDate: OffsetDateTime?,
            isTimeIncluded: Boolean,
            isTimeMultiDay: Boolean,
            boldFontFamily: String?,
            regularFontFamily: String?,
            dateFormat: DateTimeFormatter?,
            timeFormat: DateTimeFormatter?,
            sameAsSystem : Boolean
        ): String {
            // Stays empty unless times are shown and isTimeMultiDay is set, so the single-time
            // layouts never print an end time.
            var endTimeStr = ""
            if (startDate != null && endDate != null) {
                // Both formatters are used without null checks, so any formatter the chosen branch
                // needs must be non-null.
                val startDateStr = startDate.format(dateFormat)
                if (!isTimeIncluded) {
                    // Calendar dates are compared in each value's own offset, so one day gives
                    // only the date and two days give "start - end", with no times.
                    if (startDate.toLocalDate().isEqual(endDate.toLocalDate())) {
                        return if (sameAsSystem) FontSpans.applyFont(startDateStr, boldFontFamily) else startDateStr
                    }
                    return app.common.StringBuilders.concat(
                        if (sameAsSystem) FontSpans.applyFont(startDateStr, boldFontFamily) else startDateStr, " - ",
                        if (sameAsSystem) FontSpans.applyFont(endDate.format(dateFormat), boldFontFamily)
                        else endDate.format(dateFormat)
                    )
                }
                val startTimeStr = startDate.format(timeFormat)
                if (isTimeMultiDay) {
                    endTimeStr = endDate.format(timeFormat)
                }
                // The same instant prints a single "date, time" pair even when isTimeMultiDay is
                // set.
                if (startDate.isEqual(endDate)) {
                    return app.common.StringBuilders.concat(
                        if (sameAsSystem) FontSpans.applyFont(startDateStr, boldFontFamily) else startDateStr, ", ",
                        if (sameAsSystem) FontSpans.applyFont(startTimeStr, regularFontFamily) else startTimeStr
                    )
                }
                // On one calendar day, multi-day mode gives "date, 09:00 - 17:00"; otherwise only
                // the start time follows the date.
                if (startDate.toLocalDate().isEqual(endDate.toLocalDate())) {
                    if (isTimeMultiDay) {
                        return app.common.StringBuilders.concat(
                            if (sameAsSystem) FontSpans.applyFont(startDateStr, boldFontFamily) else startDateStr, ", ",
                            if (sameAsSystem) FontSpans.applyFont(startTimeStr + " - " + endTimeStr, regularFontFamily)
                            else app.common.StringBuilders.concat(startTimeStr, " - ", endTimeStr)
                        )
                    }
                    return app.common.StringBuilders.concat(
                        if (sameAsSystem) FontSpans.applyFont(startDateStr, boldFontFamily) else startDateStr, ", ",
                        if (sameAsSystem) FontSpans.applyFont(startTimeStr, regularFontFamily) else startTimeStr
                    )
                }
                // Across different days the two ends are joined with a bullet. Multi-day mode
                // gives "startDate, startTime • endDate, endTime"; otherwise the end keeps only
                // its date.
                if (isTimeMultiDay) {
                    val startDatePart = if (sameAsSystem) FontSpans.applyFont(startDateStr, boldFontFamily) else startDateStr
                    val startTimePart = if (sameAsSystem) FontSpans.applyFont(startTimeStr, regularFontFamily) else startTimeStr
                    val endDatePart = if (sameAsSystem) FontSpans.applyFont(endDate.format(dateFormat), boldFontFamily)
                    else endDate.format(dateFormat)
                    val endTimePart = if (sameAsSystem) FontSpans.applyFont(endTimeStr, regularFontFamily) else endTimeStr
                    return app.common.StringBuilders.append(
                        StringBuilder().append(startDatePart).append(", ").append(startTimePart)
                            .append(" \u2022 ").append(endDatePart), ", ", endTimePart
                    )
                }
                return (if (sameAsSystem) FontSpans.applyFont(startDateStr, boldFontFamily) else startDateStr) + ", " +
                        (if (sameAsSystem) FontSpans.applyFont(startTimeStr, regularFontFamily) else startTimeStr) + " \u2022 " +
                        (if (sameAsSystem) FontSpans.applyFont(endDate.format(dateFormat), boldFontFamily)
                        else endDate.format(dateFormat))
            }
            // With no end date, only the start is shown, as "date, time" or a plain date. Without
            // a start date, the end is ignored and the label is empty.
            if (startDate != null) {
                if (isTimeIncluded) {
                    return app.common.StringBuilders.concat(
                        if (sameAsSystem) FontSpans.applyFont(startDate.format(dateFormat), boldFontFamily)
                        else startDate.format(dateFormat), ", ",
                        if (sameAsSystem) FontSpans.applyFont(startDate.format(timeFormat), regularFontFamily)
                        else startDate.format(timeFormat)
                    )
                }
                return if (sameAsSystem) FontSpans.applyFont(startDate.format(dateFormat), boldFontFamily)
                else startDate.format(dateFormat)
            }
            return ""
        }
        @JvmStatic
        fun  toEpochSeconds(temporal: TemporalAccessor?): Long {
            return when (temporal) {

                null -> -1L
                is LocalDateTime -> temporal.toEpochSecond(ZoneOffset.UTC)
                is OffsetDateTime -> temporal.toEpochSecond()
                is ZonedDateTime -> temporal.toEpochSecond()
                is LocalDate -> temporal.atStartOfDay().toEpochSecond(ZoneOffset.UTC)
                else -> Instant.from(temporal).toEpochMilli() / 1000L
            }
        }
        @JvmStatic
        fun  epochMillisOf(temporal: TemporalAccessor?): Long {
            // A null input yields -1000, since the -1 marker from toEpochSeconds is multiplied
            // too.
            return toEpochSeconds(temporal) * 1000L
        }
        @JvmStatic
        fun epochDifference(start: Long, end: Long): Duration {
            // Both arguments are epoch seconds read as UTC, so start 0 and end 90 give a 90-second
            // duration, and a later start gives a negative one.
            return durationBetween(toOffsetDateTime2(start, null), toOffsetDateTime2(end, null))
        }
        @JvmStatic
        fun dayIndexOffset(date: OffsetDateTime?, dayStarts: Array<OffsetDateTime>?): Int {
            if (dayStarts != null) {
                for (i in dayStarts.indices) {
                    val start = dayStarts[i]
                    val end = start.with(LocalTime.MAX)
                    if (isWithinOffsetRange(date, start, end)) return i
                }
            }
            if (dayStarts != null && dayStarts.size > 0) {
                // Only non-null dates reach this point once a non-empty array matched nothing, so
                // the !! throws for a null date.
                if (date!!.isAfter(dayStarts[dayStarts.size - 1].with(LocalTime.MAX))) {
                    val anchor = dayStarts[dayStarts.size - 1].with(LocalTime.MIN)
                    // Counts the days past the last day. With starts on days 1 to 3 and a date on
                    // day 5 at 10:00, the distance to day 3's midnight is 2 days, so the result is
                    // 4.
                    return (dayStarts.size - 1) + Math.abs(ChronoUnit.DAYS.between(date, anchor))
                        .toInt()
                }
                if (date.isBefore(dayStarts[0].with(LocalTime.MIN))) {
                    val anchor = dayStarts[0].with(LocalTime.MIN)
                    // Both ends are midnights here, so a date on day -2 relative to the first
                    // start at day 0 gives -2.
                    return ChronoUnit.DAYS.between(anchor, date.with(LocalTime.MIN)).toInt()
                }
            }
            return 0
        }
        @JvmStatic
        fun dayIndexInRange(
            date: OffsetDateTime?,
            from: OffsetDateTime?,
            to: OffsetDateTime?
        ): Int {
            // Returns a 1-based day number for date inside the span from the midnight of "from" to
            // the end of "to"'s day. A null argument, a date outside the span, or a span of one
            // whole day or less gives -1.
            if (date == null || from == null || to == null) return -1
            val normalized = truncateToDayOffset(date)
            var start = truncateToDayOffset(from)!!
            val end = to.with(LocalTime.MAX)
            if (isWithinOffsetRange(normalized, start, end) == false) return -1
            // The value comes from a whole-day count, so the fractional check below leaves count
            // equal to diff. For example, from day 1 at 10:00 to day 4 at 12:00, diff is 3.
            val diff: Double = ChronoUnit.DAYS.between(start, end).toDouble()
            if (diff <= 1) return -1
            val count: Double = if (diff.toInt() < diff) diff + 1 else diff
            var i = 0
            // Walks the days from the first midnight. A date on the third day matches at i = 2 and
            // returns 3, which makes the result 1-based.
            while (i <= count) {
                if (isWithinOffsetRange(normalized, start, start.with(LocalTime.MAX))) return i + 1
                start = start.plusDays(1L)
                i++
            }
            // This runs only when the walk found no day: a date on or past the day after the last
            // one checked gives count - 1, and anything else gives 1.
            if (normalized!!.with(LocalTime.MAX) == start.with(LocalTime.MAX) || normalized.isAfter(
                    start.with(
                        LocalTime.MAX
                    )
                )
            ) return (count - 1).toInt()
            return 1
        }
        @JvmStatic
        fun isOlderThanTwoDays(date: LocalDateTime?): Boolean {
            if (date == null) return false
            // Compares calendar dates in the system zone and ignores the time. If today is day 10,
            // day 7 gives true, while day 8 gives false because it is not before day 8.
            val now = LocalDate.now(ZoneId.systemDefault())
            return date.toLocalDate().isBefore(now.minusDays(2))
        }
        @JvmStatic
        fun endOfDayLocal(date: LocalDateTime): LocalDateTime? {
            // The UTC round trip leaves the value unchanged, so the result is the last nanosecond
            // of that date; the nullable return type makes callers handle null.
            return LocalDateTime.of(date.toLocalDate(), LocalTime.MAX)
                .atOffset(ZoneOffset.UTC).toLocalDateTime()
        }
        @JvmStatic
        fun startOfDayLocal(date: LocalDateTime): LocalDateTime? {
            // Midnight of the same date, passed through the same round trip as endOfDayLocal.
            return LocalDateTime.of(date.toLocalDate(), LocalTime.MIN)
                .atOffset(ZoneOffset.UTC).toLocalDateTime()
        }
        @JvmStatic
        fun dayIndexLocal(target: LocalDateTime?, dates: Array<LocalDateTime>?): Int {
            if (dates != null) {
                for (i in dates.indices) if (isWithinRange(
                        target,
                        dates[i],
                        endOfDayLocal(dates[i])
                    )
                ) return i
            }
            if (dates != null && dates.size > 0) {
                // The !! throws for a null target once a non-empty array matched nothing, because
                // a null target never falls within any range.
                if (target!!.isAfter(endOfDayLocal(dates[dates.size - 1]))) {
                    // Counts from the last day's midnight to the target's exact time, so the
                    // partial days are dropped: the last day plus 2 days and 5 hours adds 2.
                    return (dates.size - 1) + ChronoUnit.DAYS.between(
                        startOfDayLocal(
                            dates[dates.size - 1]
                        ), target
                    ).toInt()
                }
                if (target.isBefore(startOfDayLocal(dates[0]))) return ChronoUnit.DAYS.between(
                    startOfDayLocal(dates[0]),
                    startOfDayLocal(target)
                ).toInt()
            }
            return 0
        }
        @JvmStatic
        fun minLocal(a: LocalDateTime?, b: LocalDateTime?): LocalDateTime? {
            // Returns null when either value is missing, rather than the one that is present.
            // Equal values return a.
            if (a == null || b == null) return null
            return if (a.isAfter(b)) b else a
        }
        @JvmStatic
        fun minOffset(a: OffsetDateTime?, b: OffsetDateTime?): OffsetDateTime? {
            // Compares instants, so on a tie, including the same instant at different offsets, a
            // is returned.
            if (a == null || b == null) return null
            return if (a.isAfter(b)) b else a
        }
        @JvmStatic
        fun maxLocal(a: LocalDateTime?, b: LocalDateTime?): LocalDateTime? {
            // On equal values, b is returned, since a wins only when it is strictly after b.
            if (a == null || b == null) return null
            return if (a.isAfter(b)) a else b
        }
        @JvmStatic
        fun maxOffset(a: OffsetDateTime?, b: OffsetDateTime?): OffsetDateTime? {
            // Compares instants, and on a tie the second argument b is returned.
            if (a == null || b == null) return null
            return if (a.isAfter(b)) a else b
        }
        @JvmStatic
        fun addPermissionIfSet(
            pemString: Byte,
            permNr: Int,
            perms: HashSet<PosixFilePermission>,
            permAdd: PosixFilePermission
        ) {
            // Adds permAdd to the set only when TextBodies.isBitSet reports bit permNr of the
            // byte; the set is changed in place.
            if (TextBodies.isBitSet(permNr, pemString)) perms.add(permAdd)
        }

        @JvmStatic
        fun isWithinRange(
            target: LocalDateTime?,
            startDate: LocalDateTime?,
            endDate: LocalDateTime?
        ): Boolean {
            // Inclusive at both ends; LocalDateTime.isEqual compares wall times, so no zone is
            // involved. Any null gives false.
            return if (startDate == null || endDate == null || target == null) false else target.isEqual(
                startDate
            ) || target.isEqual(endDate) || target.isAfter(startDate) && target.isBefore(endDate)
        }
        @JvmStatic
        fun isBetweenInclusive(
            target: LocalDateTime?,
            start: LocalDateTime?,
            end: LocalDateTime?
        ): Boolean {
            // Gives the same inclusive result as isWithinRange, written as "not before start and
            // not after end".
            return if (target == null || start == null || end == null) false else !target.isBefore(
                start
            ) && !target.isAfter(end)
        }
        @JvmStatic
        fun isBetweenInclusiveOffset(
            target: OffsetDateTime?,
            start: OffsetDateTime?,
            end: OffsetDateTime?
        ): Boolean {
            // The offset form compares instants, so the boundaries match across different offsets.
            return if (target == null || start == null || end == null) false else !target.isBefore(
                start
            ) && !target.isAfter(end)
        }
        @JvmStatic
        fun isWithinOffsetRange(
            target: OffsetDateTime?,
            startDate: OffsetDateTime?,
            endDate: OffsetDateTime?
        ): Boolean {
            // Inclusive on both ends and compared by instant. Callers pass an end of day built
            // with LocalTime.MAX, so the whole last day counts.
            return if (startDate == null || endDate == null || target == null) false else target.isEqual(
                startDate
            ) || target.isEqual(endDate) || target.isAfter(startDate) && target.isBefore(endDate)
        }
        @JvmStatic
        fun truncateToDayLocal(date: LocalDateTime?): LocalDateTime? {
            // Drops the time part to midnight of the same date; a null input stays null.
            return date?.truncatedTo(ChronoUnit.DAYS)
        }
        @JvmStatic
        fun truncateToDayOffset(date: OffsetDateTime?): OffsetDateTime? {
            // Truncates in the value's own offset and keeps that offset. For example, 23:30+02:00
            // becomes 00:00+02:00 on the same local date, which is still the previous day in UTC.
            return date?.truncatedTo(ChronoUnit.DAYS)
        }
        @JvmStatic
        fun playTogetherWithDelay(animatorSet: AnimatorSet, mAnimators: ArrayList<Animator>) {
            // The longest delay plus duration among the animators. For example, one animator of
            // 300 ms with a 200 ms delay and another of 400 ms with no delay give 500.
            var totalDuration: Long = 0
            for (i in mAnimators.indices) {
                val animator = mAnimators[i]
                totalDuration =
                    max(totalDuration, animator.duration + animator.startDelay)
            }
            // A 0-to-0 animator changes no value and runs for that total, so the set's play time
            // spans every delayed animator.
            val openAnimation = ValueAnimator.ofInt(0, 0)
            openAnimation.duration = totalDuration
            // The caller's list is changed: the padding animator is inserted at the front before
            // the set receives the list.
            mAnimators.add(0, openAnimation)
            animatorSet.playTogether(mAnimators)
        }
        @JvmStatic
        fun markPictureSuggested(pictureId: Int, database: SqlDatabase) {
            val values = ContentValues()
            values.put("ZALREADYSUGGESTED", 1)
            // Sets the flag on the single row whose rowid equals pictureId, with the id passed as
            // a bound argument.
            database.update("zpicture", "rowid=?", values, arrayOf("" + pictureId))
        }
        @JvmStatic
        fun toEventBundles(events: ArrayList<UsageEvent>): ArrayList<Bundle> {
            // Builds one bundle per event, in list order, holding only the type and the timestamp.
            val bundles = ArrayList<Bundle>()
            for (event in events) {
                val bundle = Bundle()
                bundle.putInt("event_type", event.type)
                bundle.putLong("event_timestamp", event.timestamp)
                bundles.add(bundle)
            }
            return bundles
        }
        @JvmStatic
        fun handlePermissionResult(
            requestCode: Int,
            pickPhoto: ResultLauncher,
            openCamera: ResultLauncher,
            screen: LifecycleOwner
        ): Boolean {
            // The camera code asks for the CAMERA permission through the openCamera launcher, and
            // the other code opens the image picker. The return value reports whether the code was
            // handled, so an unknown code gives false and nothing runs.
            if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                FragmentUtils.requestPermissions(
                    arrayOf<String>(Manifest.permission.CAMERA),
                    openCamera
                )
                return true
            } else if (requestCode == REQUEST_PERMISSION_CODE) {
                StringUtils.openImagePicker(pickPhoto, screen)
                return true
            }
            return false
        }
        @JvmStatic
        fun showError(s: String?, screen: LifecycleOwner) {
            // Without a context the screen shows nothing. The error text gets s appended in
            // braces, and a null s shows as "null".
            val act = FragmentUtils.getContext(screen)
            if (act == null) return
            AppHelper.showErrorMessage(
                act.getString(R.string.Missing_informations),
                act.getString(R.string
                    .An_error_has_occured__please_try_later) + "\n{" + s + "}", screen
            )
        }
        @JvmStatic
        fun suggestPoiCorrection(
            poiId: Int,
            value: String?,
            fieldType: Int,
            type: String?,
            info: String?,
            database: SqlDatabase
        ): Boolean {
            // Ids below 1 are rejected before anything is written.
            if (poiId < 1) return false
            val columnName = CorrectionType.getColumnName(fieldType)
            val values = ContentValues()
            values.put("ZPOIIDMTRIP", poiId)
            // When the field type maps to no column name, the correction is stored as a free type
            // and info pair; otherwise the value goes into the mapped column.
            if (StringUtils.isEmpty(columnName)) {
                values.put("ztype", type)
                values.put("zinfo", info)
            } else {
                values.put(columnName, value)
            }
            values.put("ZCREATEDAT", currentEpochSeconds())
            // Reports success when the insert result is positive.
            return database.insert("ZSUGGESTPOICORRECTION", values) > 0L
        }
        @JvmStatic
        fun cancelScheduledWork(act: Context) {
            // Runs the same cancellation steps as cancelVoyageNotifications with id -1, plus
            // cancelAll, the location worker and no database deletes. One exception skips every
            // later step, and it is not propagated.
            try {
                StringUtils.cancelAlarm(USER_REVIEW_REQUEST_CODE, act, UserReviewBroadcastReceiver
                    .createIntent(-1, act))
                CheckInFlightBroadcastReceiver.cancel(-1, act)
                EventVisitBroadcastReceiver.cancel(-1, act)
                ScheduleNotificationBroadcastReceiver.cancelAll(act)
                val setting = AppSettings.getInstance(act)
                // For id -1, this removes the key "key.SAVE_TIME_-1".
                setting.remove(java.lang.String.format("key.SAVE_TIME_%s", -1))
                StringUtils.cancelAlarm(CRUISE_REQUEST_CODE, act, CruiseBroadcastReceiver.createAlarmIntent(-1, act))
                StringUtils.cancelAlarm(
                    CRUISE_REQUEST_CODE,
                    act,
                    CruiseBroadcastReceiver.createReminderIntent(
                        -1,
                        act
                    )
                )
                BaseLocationWorker.cancelWork(act)
            } catch (ex: Exception) {
                // cancelling is best effort
            }
        }
        /**
         * Fails when the content URI trigger workers already enqueued plus those in [continuation]
         * exceed the configured limit.
         */
        @JvmStatic
        fun checkContentUriTriggerLimit(
            workDatabase: WorkDatabase,
            configuration: WorkConfig,
            continuation: WorkChain
        ) {
            val continuations = arrayListOf(continuation)
            var enqueuedCount = 0
            var requestedCount = 0
            // Walks the continuation graph with a stack, pushing parents, and counts every work
            // request that has at least one content URI trigger.
            while (continuations.isNotEmpty()) {
                val current = continuations.removeLast()
                requestedCount += current.work.count { it.workSpec.constraints.contentUriTriggers.isNotEmpty() }
                val parents = current.parents
                if (parents != null) {
                    continuations.addAll(parents)
                }
            }
            // When nothing in the graph uses triggers, the check ends here, so no database query
            // runs.
            if (requestedCount == 0) return
            val specQueries = workDatabase.workSpecDao()
            val query = PooledQuery.acquire(
                "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)",
                0
            )
            // The DAO runs its queries on the work database itself.
            val db: androidx.room.RoomDatabase = workDatabase
            // This Room check runs on the calling thread before the blocking query.
            db.assertNotSuspendingTransaction()
            val cursor = DatabaseQuery.query(db, query, false)
            // The cursor is closed and the pooled query is released even when reading fails, so
            // the statement returns to Room's pool.
            try {
                if (cursor.moveToFirst()) {
                    enqueuedCount = cursor.getInt(0)
                }
            } finally {
                cursor.close()
                query.release()
            }
            val limit = configuration.contentUriTriggersLimit
            // For example, with a limit of 8, 6 already enqueued and 3 requested, 9 exceeds 8 and
            // the call throws; exactly reaching the limit passes.
            if (enqueuedCount + requestedCount > limit) {
                throw IllegalArgumentException(
                    app.common.StringBuilders.append(
                        TravelListUtils.builderWithIds(
                            "Too many workers with contentUriTriggers are enqueued:\ncontentUriTrigger workers limit: ",
                            limit, ";\nalready enqueued count: ", ";\ncurrent enqueue operation count: ", enqueuedCount
                        ), requestedCount,
                        ".\nTo address this issue you can: \n1. enqueue less workers or batch some of workers with content uri triggers together;\n2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\nPlease beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed."
                    )
                )
            }
        }
        @JvmStatic
        fun openCamera(launcher: ResultLauncher, screen: LifecycleOwner) {
            // Without a context the method returns silently. Without the camera permission, the
            // denied prompt is shown and no intent is launched.
            val context = FragmentUtils.getContext(screen) ?: return
            if (StringUtils.hasPermissionGranted(context, "android.permission.CAMERA")) {
                val cameraContext = FragmentUtils.getContext(screen)
                val intent: Intent?
                if (cameraContext == null) {
                    intent = null
                } else {
                    val folder = FileStorage.getInstance(FragmentUtils.getContext(screen)).getFolderPath()
                    // Names the file after the current epoch millis, which are whole seconds times
                    // 1000, inside the storage folder, using the configured locale for formatting.
                    val fileName = String.format(
                        Formats.locale, app.common.StringBuilders.concat(folder, "/camera_%d.jpg"),
                        currentEpochMillis()
                    )
                    StringUtils.createFolder(folder)
                    try {
                        File(fileName).createNewFile()
                    } catch (e: Exception) {
                        // the camera app can still create the file itself
                    }
                    intent = Intent("android.media.action.IMAGE_CAPTURE")
                    // The chosen path is stored in settings under "C_IMAGE_FILE_NAME_", and a URI
                    // for it is given to the capture intent as the MediaStore "output" extra.
                    AppSettings.getInstance(cameraContext).putString("C_IMAGE_FILE_NAME_", fileName)
                    intent.putExtra("output", StringUtils.getFileUri(cameraContext, File(fileName)))
                }
                // Intent stays null only when the second context lookup fails, and that null is
                // still passed to the launch call.
                FragmentUtils.launch(intent, launcher)
            } else {
                PermissionPrompt.showDenied(screen)
            }
        }
        @JvmStatic
        fun cancelVoyageNotifications(voyageId: Int, act: Context) {
            // The alarm cancellations here and after the try block run whether or not the database
            // cleanup fails.
            StringUtils.cancelAlarm(USER_REVIEW_REQUEST_CODE, act, UserReviewBroadcastReceiver
                .createIntent(voyageId, act))
            CheckInFlightBroadcastReceiver.cancel(voyageId, act)
            EventVisitBroadcastReceiver.cancel(voyageId, act)
            val d = SqlDatabase.getInstance(act)
            try {
                // Deletes the stored notifications for this voyage and the current user, with both
                // ids concatenated into the where clause, then deletes the voyage's schedule
                // relations and cancels its scheduled and pending notifications.
                d.delete(
                    "znotification", " zvoyageid=" +
                            voyageId + " and zuserid= " + AuthHelper.getUserId(
                        d.context
                    ), null
                )
                d.database.delete(
                    "ZSCHEDULENOTIFICATIONRELATION", "zvoyageid=" + voyageId, null
                )
                ScheduleNotificationBroadcastReceiver.cancelScheduled(
                    voyageId,
                    d.context
                )
                ScheduleNotificationBroadcastReceiver.cancelPending(
                    voyageId,
                    d.context
                )
            } catch (ex: Exception) {
                // clearing stored notifications is best effort
            }
            val setting = AppSettings.getInstance(act)
            // Removes the per-voyage save-time key, for example "key.SAVE_TIME_42", and then
            // cancels both cruise alarms that share one request code.
            setting.remove(java.lang.String.format("key.SAVE_TIME_%s", voyageId))
            StringUtils.cancelAlarm(CRUISE_REQUEST_CODE, act, CruiseBroadcastReceiver.createAlarmIntent(voyageId, act))
            StringUtils.cancelAlarm(
                CRUISE_REQUEST_CODE,
                act,
                CruiseBroadcastReceiver.createReminderIntent(
                    voyageId,
                    act
                )
            )
        }
        @JvmStatic
        fun areEqual(first: Any?, second: Any?): Boolean {
            // Identity is checked first, so two nulls are equal; otherwise equals decides, and a
            // null first value never equals a non-null second one.
            return first === second || first != null && first.equals(second)
        }
        @JvmStatic
        fun createChannel(capacity: Int, onBufferOverflow: OverflowPolicy = OverflowPolicy.SUSPEND): SuspendingChannel<Any?> {
            // Chooses a channel from the capacity: OPTIONAL_CHANNEL becomes buffered, CONFLATED
            // becomes capacity 1 dropping the oldest element, RENDEZVOUS stays 0, UNLIMITED stays
            // unbounded, and any other value is used as given. A non-suspending overflow policy
            // turns OPTIONAL_CHANNEL and RENDEZVOUS into capacity 1 with that policy, CONFLATED
            // rejects it, and UNLIMITED ignores it.
            return when (capacity) {
                OPTIONAL_CHANNEL -> {
                    if (onBufferOverflow == OverflowPolicy.SUSPEND)
                        SuspendingChannel(SuspendingChannel.BUFFERED)
                    else
                        OverflowChannel(1, onBufferOverflow, null)
                }
                CONFLATED -> {
                    if (onBufferOverflow != OverflowPolicy.SUSPEND)
                        throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                    OverflowChannel(1, OverflowPolicy.DROP_OLDEST, null)
                }
                RENDEZVOUS -> {
                    if (onBufferOverflow == OverflowPolicy.SUSPEND)
                        SuspendingChannel(RENDEZVOUS)
                    else
                        OverflowChannel(1, onBufferOverflow, null)
                }
                UNLIMITED -> {
                    SuspendingChannel(SuspendingChannel.UNLIMITED)
                }
                else -> {
                    if (onBufferOverflow == OverflowPolicy.SUSPEND)
                        SuspendingChannel(capacity)
                    else
                        OverflowChannel(capacity, onBufferOverflow, null)
                }
            }

        }
        @JvmStatic
        fun formatDateTimeWithZone(dateIso: String, zoneId: ZoneId): String {
            // Every "Z" is stripped and the text is read as a wall time with no offset. The zone's
            // offset for that wall time is then appended without shifting the clock. For example,
            // "...T10:15:30Z" with a +05:30 zone gives "...T10:15:30+05:30".
            val ldt = LocalDateTime.parse(dateIso.replace("Z", ""))
            val zonedDateTime = ldt.atZone(zoneId)
            val offsetDateTime = zonedDateTime.toOffsetDateTime()

            val offsetStr = offsetDateTime.offset.toString() // e.g., +05:30 or Z
            val normalizedOffset = if ("Z".equals(offsetStr, ignoreCase = true)) {
                "+00:00" // normalize Z to +00:00
            } else {
                offsetStr
            }

            // The pattern keeps whole seconds only, so any fraction in the input is dropped from
            // the output.
            val customFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
            return offsetDateTime.format(customFormatter) + normalizedOffset
        }
        @JvmStatic
        fun epochToLocalDateTime(epoch: Long): LocalDateTime? {
            // Goes through toOffsetDateTime2 with a null zone, so epoch seconds are read as UTC
            // wall time.
            return toOffsetDateTime2(epoch, null)?.toLocalDateTime()
        }
        @JvmStatic
        fun createVoyageIntent(voyageId: Int, action: String?, target: Class<*>?, context: Context?): Intent {
            // Sets the action and stores voyageId under "VOYAGE_ID", so receivers built from this
            // intent can tell voyages apart.
            return ActionIntent(context, target, action).setAction(action).putExtra("VOYAGE_ID", voyageId)
        }
        /**
         * Applies stored attributes to a file or folder: DOS attributes on Windows,
         * POSIX permissions on macOS and Linux.
         *
         * @param file     path of the file
         * @param unixMode attribute bytes from the zipped file; [0] holds the DOS attributes,
         * [2] and [3] the POSIX permission bits
         */
        @JvmStatic
        fun applyFilePermissions(file: Path?, unixMode: ByteArray?) {
            var result: IOException? = null
            // Nothing is applied for a null or empty attribute array; the POSIX branch reads bytes
            // 2 and 3, so it needs at least four bytes.
            if (unixMode == null || unixMode.size == 0) return
            if (System.getProperty("os.name").lowercase(Locale.getDefault())
                    .contains("win")
            ) {
                // The DOS attributes are skipped when their byte is zero. Otherwise read-only,
                // hidden, system and archive come from bits 0, 1, 2 and 5 without following links,
                // and an IOException is caught, so the method returns normally.
                if (unixMode[0].toInt() != 0) {
                    val options = arrayOf<LinkOption>(LinkOption.NOFOLLOW_LINKS)
                    val fileAttributeView = Files.getFileAttributeView(
                        file, DosFileAttributeView::class.java,
                        *options
                    )
                    if (fileAttributeView != null) {
                        try {
                            fileAttributeView.setReadOnly(TextBodies.isBitSet(0, unixMode[0]))
                            fileAttributeView.setHidden(TextBodies.isBitSet(1, unixMode[0]))
                            fileAttributeView.setSystem(TextBodies.isBitSet(2, unixMode[0]))
                            fileAttributeView.setArchive(TextBodies.isBitSet(5, unixMode[0]))
                        } catch (e: IOException) {
                            result = e
                        }
                    }
                }
            } else if (System.getProperty("os.name").lowercase(Locale.getDefault()).contains("mac")
                || System.getProperty("os.name").lowercase(Locale.getDefault()).contains("nux")
            ) {
                // Skipped when both permission bytes are zero. Otherwise owner read comes from bit
                // 0 of byte 3, and the other eight permissions come from bits 7 down to 0 of byte
                // 2. The whole set then replaces the file's permissions in one call.
                if (unixMode[2].toInt() != 0 || unixMode[3].toInt() != 0) {
                    val perms = HashSet<PosixFilePermission>()
                    try {
                        addPermissionIfSet(unixMode[3], 0, perms, PosixFilePermission.OWNER_READ)
                        addPermissionIfSet(unixMode[2], 7, perms, PosixFilePermission.OWNER_WRITE)
                        addPermissionIfSet(unixMode[2], 6, perms, PosixFilePermission.OWNER_EXECUTE)
                        addPermissionIfSet(unixMode[2], 5, perms, PosixFilePermission.GROUP_READ)
                        addPermissionIfSet(unixMode[2], 4, perms, PosixFilePermission.GROUP_WRITE)
                        addPermissionIfSet(unixMode[2], 3, perms, PosixFilePermission.GROUP_EXECUTE)
                        addPermissionIfSet(unixMode[2], 2, perms, PosixFilePermission.OTHERS_READ)
                        addPermissionIfSet(unixMode[2], 1, perms, PosixFilePermission.OTHERS_WRITE)
                        addPermissionIfSet(unixMode[2], 0, perms, PosixFilePermission.OTHERS_EXECUTE)
                        Files.setPosixFilePermissions(file, perms)
                    } catch (e: IOException) {
                        result = e
                    }
                }
            }
        }
        /**
         * The capacity markers are matched by createChannel; the request codes below are matched
         * by handlePermissionResult and used to cancel alarms.
         */
        private const val CONFLATED: Int = -1
        private const val UNLIMITED: Int = Int.MAX_VALUE
        private const val RENDEZVOUS: Int = 0
        private const val OPTIONAL_CHANNEL: Int = -2
        private const val CAMERA_PERMISSION_REQUEST_CODE: Int = 4510000
        private const val REQUEST_PERMISSION_CODE: Int = 4500000
        private const val USER_REVIEW_REQUEST_CODE: Int = 124
        private const val CRUISE_REQUEST_CODE: Int = 122
        @JvmStatic
        fun create(looper: Looper): Handler {
            // From API 28 the public async factory is used. On older APIs, reflection calls the
            // Handler constructor that takes a looper, a callback and an async flag, passing true.
            return when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                    Handler.createAsync(looper)
                else -> try {
                    val cs = arrayOf<Class<*>>(Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                    Handler::class.java.getDeclaredConstructor(*cs)
                        .newInstance(looper, null, java.lang.Boolean.TRUE)
                } catch (ignored: IllegalAccessException) {
                    // When the reflective constructor is missing or not accessible, the fallback
                    // is an ordinary Handler on the same looper.
                    Handler(looper)
                } catch (ignored: InstantiationException) {
                    Handler(looper)
                } catch (ignored: NoSuchMethodException) {
                    Handler(looper)
                } catch (e: InvocationTargetException) {
                    // An exception thrown inside the constructor is rethrown unwrapped if it is a
                    // RuntimeException or an Error, and wrapped in RuntimeException otherwise.
                    val cause: Throwable? = e.cause
                    if (cause is RuntimeException) throw cause
                    else if (cause is Error) throw cause
                    else throw RuntimeException(cause)
                }
            }
        }
        @JvmStatic
        fun findSiblingFiles(file: File): Array<File> {

            val fileName = file.name
            // The base name is cut at the last dot, so "clip.en.srt" gives "clip.en", and a name
            // without a dot is used whole.
            val dotIndex = fileName.lastIndexOf(".")
            val sibling = if (dotIndex != -1) {
                fileName.substring(0, dotIndex)
            } else
                fileName

            // Matching is a prefix test, so the list includes the file itself and also names such
            // as "clip2.mp4" for base "clip". A missing parent directory or a failed listing gives
            // an empty array.
            val siblingFiles = file.parentFile?.listFiles { _: File?, name: String? -> name!!.startsWith(sibling) } ?: return emptyArray()
            Arrays.sort(siblingFiles)
            return siblingFiles
        }
        @JvmStatic
        @Throws(MediaParseException::class)
        fun findWavChunk(chunkId: Int, input: MediaInput, chunkHeaderHolder: ParsedBytes): WavChunkHeader {
            // Repeats until a header with the requested id appears, skipping each other chunk with
            // a warning logged; the matching header is returned without being skipped.
            var chunkHeader = WavChunkHeader.peek(input, chunkHeaderHolder)
            while (chunkHeader.id != chunkId) {
                Log.w("WavHeaderReader", "Ignoring unknown WAV chunk: " + chunkHeader.id)
                // Skips the 8-byte header plus the body. For example, a body of 5 bytes also has a
                // padding byte, so 14 bytes are skipped.
                var bytesToSkip = 8L + chunkHeader.size
                if (chunkHeader.size % 2L != 0L) {
                    // odd-sized chunks are followed by a padding byte
                    bytesToSkip++
                }
                // skipFully takes an Int, so larger skips are reported as malformed content
                // instead of overflowing the cast.
                if (bytesToSkip > Int.Companion.MAX_VALUE) {
                    throw MediaParseException.createForMalformedContainer("Chunk is too large (~2GB+) to skip; id: " + chunkHeader.id, null)
                }
                input.skipFully(bytesToSkip.toInt())
                chunkHeader = WavChunkHeader.peek(input, chunkHeaderHolder)
            }
            return chunkHeader
        }

        @JvmStatic
        fun isWavFile(inputReader: MediaInput): Boolean {
            // Only peeks are used here, so the input's read position does not move and parsing can
            // start from the beginning afterwards.
            val scratch = ParsedBytes(8)
            val chunkHeader = WavChunkHeader.peek(inputReader, scratch)
            // "RIFF" or "RF64"
            if (chunkHeader.id != WavUtil.RIFF_FOURCC && chunkHeader.id != WavUtil.RF64_FOURCC) {
                return false
            }
            // Peeks the 4 bytes after the 8-byte chunk header, and a short input throws instead of
            // returning early. The buffer is rewound before the form type is read.
            inputReader.peekFully(scratch.data, 0, 4, false)
            scratch.setPosition(0)
            val riffFormType = scratch.readInt()
            // "WAVE"
            if (riffFormType != WavUtil.WAVE_FOURCC) {
                Log.w("WavHeaderReader", "Unsupported form type: $riffFormType")
                return false
            }
            return true
        }
        // Members used by app.trip.query.TripQueries.
        @JvmStatic
        fun latest(a: OffsetDateTime?, b: OffsetDateTime?): OffsetDateTime? = maxOffset(a, b)
        /**
         * Returns the earlier instant, or null when either is null.
         */
        @JvmStatic
        fun earliest(a: OffsetDateTime?, b: OffsetDateTime?): OffsetDateTime? = minOffset(a, b)
        /**
         * Returns epoch millis rounded down to whole seconds, as currentEpochMillis does.
         */
        @JvmStatic
        fun now(): Long = currentEpochMillis()
        /**
         * A null date yields -1000, following the -1 marker from toEpochSeconds.
         */
        @JvmStatic
        fun timestampToEpochMillis(date: OffsetDateTime?): Long = epochMillisOf(date)
    }


}
