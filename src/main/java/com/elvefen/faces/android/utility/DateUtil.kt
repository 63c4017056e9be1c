/*
 * Converts between several time forms: GMT strings in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS, epoch
 * milliseconds, second counts, UUID timestamps and short labels shown to the user. Most helpers
 * build a new SimpleDateFormat on each call and pin it to GMT+0 so that string fields mean UTC.
 * convertISOTimeToShort is the main consumer: it parses a GMT string, compares it with the current
 * time in the device's time zone, and calls numberOfDaysDifferent to choose between a relative
 * label and a formatted date. The one shared state is FULL_DATE_FORMATE, whose time zone
 * convertTimestampToTime sets before formatting. Most methods catch exceptions and return an empty
 * string, null, false, zero, the current time or the input.
 */
package com.elvefen.faces.android.utility

import android.text.TextUtils
import com.elvefen.faces.android.R
import com.elvefen.faces.android.system.Freepp
import java.sql.Timestamp
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class DateUtil {

    companion object {

        private val TAG = DateUtil::class.java.simpleName

        /**
         * Shared formatter created without a time zone; convertTimestampToTime sets it to GMT+0
         * before each format, and any other caller sees whatever zone was set last.
         */
        val FULL_DATE_FORMATE = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                Locale.US)
        /**
         * Subtracted from a UUID timestamp so the count starts at the Unix epoch instead of the
         * UUID epoch.
         */
        val NUM_100NS_INTERVALS_SINCE_UUID_EPOCH: Long = 0x01b21dd213814000L
        /**
         * These are Int values, but in convertISOTimeToShort they are multiplied by a Long day
         * count, so that arithmetic runs in Long.
         */
        val MILLI_SECOND_OF_ONE_DAY = 86400000
        val MILLI_SECOND_OF_ONE_HOUR = 3600000
        val MILLI_SECOND_OF_ONE_MINUTE = 60000

        /**
         * Treats seconds as a duration. It builds a Date that many seconds after the epoch and
         * formats only its clock fields in GMT, so 125 gives "2:05" and 4000 gives "1:06:40".
         */
        @JvmStatic
        fun convertSecondsToTime(seconds: Long): String {
            val date = Date(seconds * 1000)
            var readableTime = ""
            try {
                val dateFormat = getDateFormatBySeconds(seconds)
                // In any zone with an offset, the hour field would be shifted by that offset and
                // would no longer match the elapsed time.
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
                readableTime = dateFormat.format(date)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return readableTime
        }

        /**
         * Picks a pattern by size. Under 600 seconds, or a negative value, uses "m:ss", so 59
         * gives "0:59". From 600 to 3600 inclusive it uses "mm:ss", so 754 gives "12:34". Up to
         * 36000 it uses "H:mm:ss", and above that "HH:mm:ss". The bounds are inclusive and the
         * earlier branch is tested first.
         */
        @JvmStatic
        fun getDateFormatBySeconds(seconds: Long): SimpleDateFormat {
            var dateFormat = SimpleDateFormat("m:ss", Locale.US)
            if (seconds >= 10 * 60) {
                if (10 * 60 <= seconds && 60 * 60 >= seconds) {
                    dateFormat = SimpleDateFormat("mm:ss", Locale.US)
                } else if (60 * 60 <= seconds && 60 * 60 * 10 >= seconds) {
                    dateFormat = SimpleDateFormat("H:mm:ss", Locale.US)
                } else {
                    dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
                }
            }
            return dateFormat
        }

        /**
         * Parses a GMT ISO string into a java.sql.Timestamp holding the same epoch milliseconds.
         * It returns null only when parsing throws ParseException; other exceptions propagate.
         */
        @JvmStatic
        fun covertTimestamp(msgTime: String): Timestamp? {
            var timestamp: Timestamp? = null
            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
                val date = dateFormat.parse(msgTime)
                timestamp = Timestamp(date.time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return timestamp
        }

        /**
         * Reads a "minutes:seconds" string as total seconds, so "3:07" gives 187. Empty input
         * gives 0. Only the first two fields are used, so "1:02:03" gives 62. A missing colon or
         * non-numeric text throws, and nothing here catches it.
         */
        @JvmStatic
        fun convertTimeToLongValue(duration: String): Long {
            if (TextUtils.isEmpty(duration)) {
                return 0
            }
            // Trailing empty fields are dropped, so "5:" becomes a single element and reading
            // index 1 throws.
            val strings = duration.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val min = Integer.parseInt(strings[0])
            val sec = Integer.parseInt(strings[1])
            return (min * 60 + sec).toLong()
        }

        /**
         * Integer division truncates, so 1999 ms gives 1.
         */
        @JvmStatic
        fun convertElapsedRealtimeToSeconds(elapsedRealtime: Long): Long {
            return elapsedRealtime / 1000
        }

        /**
         * Formats epoch milliseconds in the shared full ISO pattern, in GMT.
         */
        @JvmStatic
        fun convertTimestampToTime(time: Long): String {
            return convertTimestampToTime(time, FULL_DATE_FORMATE)
        }

        /**
         * Mutates the caller's formatter, which stays set to GMT+0 after the call. It returns ""
         * if formatting throws.
         */
        @JvmStatic
        fun convertTimestampToTime(time: Long, dateFormat: SimpleDateFormat): String {

            var readableTime = ""
            try {
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
                readableTime = dateFormat.format(time)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return readableTime
        }

        @JvmStatic
        fun convertTimeToTimestamp(time: String): Long {
            // Starts at the current moment, so a failed parse returns the time of the call instead
            // of an error value.
            var timestamp = Date()
            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
                timestamp = dateFormat.parse(time)
            } catch (e: Exception) {
                e.printStackTrace()
                return timestamp.time
            }

            return timestamp.time
        }

        /**
         * Converts a GMT time in the format 2017-08-09T16:02:00.000 to a short local form.
         *
         * Under two hours, or earlier the same day -> STRID_000_028
         * Previous calendar day -> STRID_067_007
         * Same year -> day and month
         * Other year -> day, month and year
         *
         * Unless [forUserMoment] is set, the time of day is included.
         * On a parse failure the input is returned unchanged.
         *
         * @return readable short time
         */
        @JvmStatic
        fun convertISOTimeToShort(isoTime: String, forUserMoment: Boolean = false): String {
            var shortTime: String

            try {
                /** format transfer */
                val shortTimeFormat = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                        Locale.getDefault())
                shortTimeFormat.timeZone = TimeZone.getTimeZone("GMT+0")
                val isoTimeDate = shortTimeFormat.parse(isoTime)

                /** get target time's features */
                val isoTimeCalendar = Calendar.getInstance(TimeZone.getDefault())
                // Both calendars use the device zone, so the DATE and YEAR checks below compare
                // local days, while the millisecond difference is zone-independent.
                isoTimeCalendar.time = isoTimeDate

                /** get current time's features */
                val nowDate = Date(System.currentTimeMillis())
                val nowDateCalendar = Calendar.getInstance(TimeZone.getDefault())
                nowDateCalendar.time = nowDate

                /** time difference */
                val timeDifferent = nowDate.time - isoTimeDate.time
                // Truncating division splits the gap. For example, 26h30m gives days=1, hours=2
                // and minutes=30. A time in the future gives a negative gap, days below 1, and so
                // takes the under-one-day branch.
                val days = timeDifferent / MILLI_SECOND_OF_ONE_DAY
                val hours = (timeDifferent -
                        MILLI_SECOND_OF_ONE_DAY * days) / MILLI_SECOND_OF_ONE_HOUR
                val minutes = (timeDifferent -
                        MILLI_SECOND_OF_ONE_DAY * days -
                        MILLI_SECOND_OF_ONE_HOUR * hours) / MILLI_SECOND_OF_ONE_MINUTE

                /** under one day */
                if (days < 1) {

                    if (hours < 2) {
                        // The bare HH:mm formatter has no zone set, so the appended time of day is
                        // in the device's default zone.
                        return if (forUserMoment) {
                            Freepp.context.resources.getText(R.string.STRID_000_028) as String
                        } else {
                            (Freepp.context.resources.getText(R.string.STRID_000_028) as String) +
                                    ", " +
                                    SimpleDateFormat("HH:mm").format(isoTimeDate)
                        }
                    } else {

                        // Only the day-of-month is compared. Now 01:00 and an input at 22:00 the
                        // evening before is a 3-hour gap on different dates, so it gets the
                        // previous-day label.
                        return if (nowDateCalendar.get(Calendar.DATE) !=
                                isoTimeCalendar.get(Calendar.DATE)) {
                            if (forUserMoment) {
                                Freepp.context.resources.getText(R.string.STRID_067_007) as String
                            } else {
                                (Freepp.context.resources.getText(R.string.STRID_067_007) as String) +
                                        ", " +
                                        SimpleDateFormat("HH:mm").format(isoTimeDate)
                            }

                        } else {
                            if (forUserMoment) {
                                Freepp.context.resources.getText(R.string.STRID_000_028) as String
                            } else {
                                (Freepp.context.resources.getText(R.string.STRID_000_028) as String) +
                                        ", " +
                                        SimpleDateFormat("HH:mm").format(isoTimeDate)
                            }

                        }

                    }


                    /** over one day but different days is only one day */

                } else {

                    // A gap of at least 24 hours can still be the previous calendar day. Now 20:00
                    // and an input at 10:00 the day before is 34 hours, but one day apart. A
                    // failure inside numberOfDaysDifferent yields 0, which falls through to the
                    // year checks.
                    shortTime = if (numberOfDaysDifferent(nowDateCalendar, isoTimeCalendar) == 1L) {
                        if (forUserMoment) {
                            Freepp.context.resources.getText(R.string.STRID_067_007) as String
                        } else {
                            (Freepp.context.resources.getText(R.string.STRID_067_007) as String) +
                                    ", " +
                                    SimpleDateFormat("HH:mm").format(isoTimeDate)
                        }

                        /** in same year */
                    } else if (isoTimeCalendar.get(Calendar.YEAR) ==
                            nowDateCalendar.get(Calendar.YEAR)) {

                        if (forUserMoment) {

                            // The locale is matched by substring of its toString. Chinese and
                            // Japanese locales get a 日 suffix after the day, and forUserMoment
                            // stacks the parts on separate lines.
                            if (Locale.getDefault().toString().contains("zh") ||
                                            Locale.getDefault().toString().contains("ja")) {
                                SimpleDateFormat("d日\nMMM").format(isoTimeDate)
                            } else {
                                SimpleDateFormat("d\nMMM").format(isoTimeDate)
                            }

                        } else {
                            if (Locale.getDefault().toString().contains("zh") ||
                                            Locale.getDefault().toString().contains("ja")) {
                                SimpleDateFormat("MMM d日, HH:mm").format(isoTimeDate)
                            } else {
                                SimpleDateFormat("MMMM d, HH:mm").format(isoTimeDate)
                            }
                        }

                        /** other year */
                    } else {

                        if (forUserMoment) {

                            if (Locale.getDefault().toString().contains("zh") ||
                                            Locale.getDefault().toString().contains("ja")) {
                                SimpleDateFormat("d日\nMMM\nyyyy").format(isoTimeDate)
                            } else {
                                SimpleDateFormat("d\nMMM\nyyyy").format(isoTimeDate)
                            }

                        } else {
                            // This pattern has no locale branch, so every locale gets numeric
                            // month/day/year followed by the local time of day.
                            SimpleDateFormat("M/d/yyyy, HH:mm").format(isoTimeDate)
                        }


                    }
                }

                return shortTime

            } catch (e: Exception) {

                Print.w(TAG, "Wrong Time Format!! " + e.message)
                return isoTime

            }

        }

        /**
         * Rebuilds each calendar's local year, month (plus 1 because Calendar.MONTH starts at 0)
         * and day as a midnight string. Both strings are parsed with one formatter in the default
         * zone, and the gap is divided by a day with truncation, so the 5th and the 3rd of the
         * same month give 2. Unpadded month and day digits parse because numeric fields accept any
         * digit count. Any exception gives 0.
         */
        @JvmStatic
        fun numberOfDaysDifferent(nowDateCalendar: Calendar, parsedDateCalendar: Calendar): Long {

            return try {
                val originalDateFormat = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                        Locale.US)

                val nowDateString = nowDateCalendar.get(Calendar.YEAR).toString() +
                        "-" + (nowDateCalendar.get(Calendar.MONTH) + 1) +
                        "-" + nowDateCalendar.get(Calendar.DAY_OF_MONTH) +
                        "T" + "00:00:00.000"

                val parsedDateString = parsedDateCalendar.get(Calendar.YEAR).toString() +
                        "-" + (parsedDateCalendar.get(Calendar.MONTH) + 1) +
                        "-" + parsedDateCalendar.get(Calendar.DAY_OF_MONTH) +
                        "T" + "00:00:00.000"

                val nowDate = originalDateFormat.parse(nowDateString)
                val parsedDate = originalDateFormat.parse(parsedDateString)

                val daysDifferent = (nowDate.time - parsedDate.time) / MILLI_SECOND_OF_ONE_DAY

                daysDifferent

            } catch (e: Exception) {

                Print.w(TAG, "Wrong Time Format!! " + e.message)
                0

            }


        }

        /**
         * Returns true only when time1 is strictly before time2. Equal times, a later time1 or an
         * unparsable string all give false.
         */
        @JvmStatic
        fun isEarlierThan(time1: String, time2: String): Boolean {
            var smallTime = Date()
            var bigTime = Date()

            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+0")

                smallTime = dateFormat.parse(time1)
                bigTime = dateFormat.parse(time2)


                val result = smallTime.time - bigTime.time

                if (result < 0) {
                    return true
                }
            } catch (e: Exception) {

                e.printStackTrace()
            }

            return false

        }

        /**
         * Formats the current moment as a GMT string in the full ISO pattern, or "" if that
         * throws.
         */
        @JvmStatic
        fun getCurrentTime(): String {
            var currentTime = ""
            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                val timeZone = TimeZone.getTimeZone("GMT+0")
                dateFormat.timeZone = timeZone
                val calendar = Calendar.getInstance(timeZone)
                val date = calendar.time
                currentTime = dateFormat.format(date)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return currentTime
        }

        /**
         * Shifts the current moment by adjValue seconds, negative meaning earlier, so 90 gives a
         * GMT string 90000 ms after now.
         */
        @JvmStatic
        fun getAdjustedISOTime(adjValue: Int): String {
            var adjustedTime = ""

            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                val timeZone = TimeZone.getTimeZone("GMT+0")
                dateFormat.timeZone = timeZone
                val calendar = Calendar.getInstance(timeZone)
                val targetDate = calendar.time

                adjustedTime = dateFormat.format(targetDate.time + adjValue * 1000)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return adjustedTime
        }

        /**
         * Same shift applied to a parsed GMT string. It returns "" when timeStamp cannot be
         * parsed.
         */
        @JvmStatic
        fun getAdjustedISOTime(timeStamp: String, adjValue: Int): String {

            var adjustedTime = ""

            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+0")

                val targetDate = dateFormat.parse(timeStamp)

                adjustedTime = dateFormat.format(targetDate.time + adjValue * 1000)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return adjustedTime
        }

        /**
         * UUID.timestamp() counts 100-nanosecond units and throws for UUIDs that are not
         * time-based. The epoch offset is subtracted first, and dividing by 10000 then turns the
         * 100-nanosecond units into milliseconds.
         */
        @JvmStatic
        fun getTimeFromUUID(uuid: UUID): Long {
            return (uuid.timestamp() - NUM_100NS_INTERVALS_SINCE_UUID_EPOCH) / 10000
        }

        /**
         * Formats the current moment as a 14-digit local-time string in the device's default zone,
         * with no separators.
         */
        @JvmStatic
        fun getCurrentFormatString(): String {

            val now = Date()

            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")

            return dateFormat.format(now)
        }

        /**
         * Renders a second count as zero-padded "mm:ss". Whole hours are dropped by the modulo, so
         * 3725 gives "02:05" and 65 gives "01:05".
         */
        @JvmStatic
        fun getStandardTime(time: Int): String {
            val ss = (time % 60)
            val mm = (time / 60 % 60)

            return ((if (mm >= 10) mm.toString() + "" else "0" + mm)
                    + ":"
                    + if (ss >= 10) ss.toString() + "" else "0" + ss)
        }

    }

}
