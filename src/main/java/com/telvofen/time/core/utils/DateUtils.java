/*
 * Converts between Joda-Time values and the strings the app sends to its server, stores locally
 * and shows on screen, and does small calendar calculations on those values. The JSON parsers
 * getJsonDate, getJsonDateIgnoringMillis and getUtcDate turn parse failures into null.
 * getDateTimeFromEBHStatus and the database, caption and numpad parsers let Joda's
 * IllegalArgumentException escape instead. Several display helpers read the device's 12/24-hour
 * setting through TelvofenTimeCoreApp.instance() and localized labels through TranslationService.
 * LocalPattern.init must run with a Context before getDateInLocalFormat, getTimeInLocalFormat or
 * the captions built on them, because its patterns stay null until then.
 */
package com.telvofen.time.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.telvofen.time.core.TelvofenTimeCoreApp;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class DateUtils {
    // remote patterns
    public static final String JSON_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Despite the name, this pattern requires a three-digit .SSS fraction;
     * getJsonDateIgnoringMillis uses it only as the fallback after the plain JSON pattern fails.
     */
    public static final String JSON_DATE_PATTERN_IGNORING_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * The Z is a quoted literal, so it is only matched or printed as a character and never sets
     * the zone of the result.
     */
    public static final String JSON_UTC_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Same text as JSON_UTC_DATE_PATTERN, but getDateTimeFromEBHStatus compiles it again on each
     * call instead of reusing a shared formatter.
     */
    public static final String EBH_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // local patterns
    public static final String DB_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * A 12-hour clock with an AM/PM marker, as read back by getLastSyncDateFromString.
     */
    public static final String CALENDAR_DATE_PATTERN = "yyyy-MM-dd hh:mm:ss aa";
    public static final String MONTH_YEAR_PATTERN = "MMMM yyyy";
    public static final String WEEK_PATTERN = "E";
    public static final String WEEK_DAY_PATTERN = "E d";
    /**
     * Twelve-hour form with the marker; getHoursOnly picks it when the device is not in 24-hour
     * mode, so the suffixes AM and PM in these names do not match the patterns.
     */
    public static final String HOURS_ONLY_PATTERN_AM = "hh:00 aaa";
    public static final String HOURS_ONLY_PATTERN_PM = "HH:00";
    public static final String FULL_MONTH_PATTERN = "MMMM d";
    public static final String ENTRIES_LIST_DATE_PATTERN = "dd MMM";
    public static final String MEMO_DATE_FORMAT = "EEE, MMMM d, YYYY";
    public static final String ENTRIES_HEADER_DATE_PATTERN = "dd MMM yyyy";
    /**
     * Six digits with no separators, for example 09:05:07 as "090507";
     * getFormattedStringFromIntervalTime writes this form and getTimeFromString reads it.
     */
    public static final String INTERVAL_TIME_PATTERN = "HHmmss";
    public static final String INTERVALS_TIME_PATTERN = "h:mm:ss aa";
    public static final String INTERVALS_24_HOURS_TIME_PATTERN = "HH:mm:ss";
    public static final String DAY_MONTH_YEAR_PATTERN = "MM/dd/yyyy";
    public static final String NUMPAD_DATE_PATTERN = "HH:mm";
    public static final String SPECIAL_UF_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * The Joda formatters are immutable and thread-safe, so these shared static instances can be
     * reused from any caller.
     */
    public static final DateTimeFormatter HOURS_ONLY_FORMATTER_AM = DateTimeFormat.forPattern(HOURS_ONLY_PATTERN_AM);
    public static final DateTimeFormatter HOURS_ONLY_FORMATTER_PM = DateTimeFormat.forPattern(HOURS_ONLY_PATTERN_PM);

    public static final DateTimeFormatter JSON_DATE_TIME_FORMATTER = DateTimeFormat.forPattern(JSON_DATE_PATTERN);
    public static final DateTimeFormatter JSON_UTC_DATE_TIME_FORMATTER = DateTimeFormat.forPattern(JSON_UTC_DATE_PATTERN);
    public static final DateTimeFormatter JSON_DATE_TIME_FORMATTER_IGNORING_MILLIS = DateTimeFormat.forPattern(JSON_DATE_PATTERN_IGNORING_MILLIS);
    public static final DateTimeFormatter DB_DATE_TIME_FORMATTER = DateTimeFormat.forPattern(DB_DATE_PATTERN);
    public static final DateTimeFormatter CALENDAR_DATE_TIME_FORMATTER = DateTimeFormat.forPattern(CALENDAR_DATE_PATTERN);
    public static final DateTimeFormatter NUMPAD_DATE_TIME_FORMATTER = DateTimeFormat.forPattern(NUMPAD_DATE_PATTERN);
    public static final DateTimeFormatter INTERVAL_TIME_FORMATTER = DateTimeFormat.forPattern(INTERVAL_TIME_PATTERN);
    public static final DateTimeFormatter INTERVALS_TIME_FORMATTER = DateTimeFormat.forPattern(INTERVALS_TIME_PATTERN);
    public static final DateTimeFormatter DAY_MONTH_YEAR_FORMATTER = DateTimeFormat.forPattern(DAY_MONTH_YEAR_PATTERN);
    public static final DateTimeFormatter SPECIAL_UF_DATE_FORMATTER = DateTimeFormat.forPattern(SPECIAL_UF_DATE_PATTERN);
    public static final DateTimeFormatter INTERVALS_24_HOURS_TIME_FORMATTER = DateTimeFormat.forPattern(INTERVALS_24_HOURS_TIME_PATTERN);
    /**
     * Prints and parses "H:mm": hours with at least one digit, then minutes padded to two digits,
     * both printed even when zero. No seconds field exists, so 5430 seconds prints as "1:30".
     * getDateStringFromLong and getTimeFromNumpadString share it.
     */
    private static final PeriodFormatter PERIOD_FORMATTER = new PeriodFormatterBuilder()
            .printZeroAlways()
            .minimumPrintedDigits(1)
            .appendHours()
            .appendSeparator(":")
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendMinutes()
            .toFormatter();

    public static final DateTimeFormatter WEEK_DAY_FORMATTER = DateTimeFormat.forPattern(WEEK_DAY_PATTERN);
    public static final DateTimeFormatter MEMO_DATE_FORMATTER = DateTimeFormat.forPattern(MEMO_DATE_FORMAT);

    /**
     * Keeps the time of day, zone and chronology of dateTime and replaces only its year, month and
     * day with those of date.
     */
    public static DateTime withLocalDate(DateTime dateTime, LocalDate date) {
        return dateTime.withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
    }

    /**
     * Minutes are always shown as a literal 00, so 14:45 prints "14:00" in 24-hour mode.
     */
    public static String getHoursOnly(Context context, DateTime dateTime) {
        if (DateFormat.is24HourFormat(context)) {
            return dateTime.toString(HOURS_ONLY_FORMATTER_PM);
        } else {
            return dateTime.toString(HOURS_ONLY_FORMATTER_AM);
        }
    }

    public static DateTime getDateTimeFromEBHStatus(String dateTime){
        return DateTimeFormat.forPattern(EBH_TIME_PATTERN).parseDateTime(dateTime);
    }

    /**
     * Null or empty input returns null without reaching the parser; text that does not match
     * "yyyy-MM-dd'T'HH:mm:ss" also returns null through the two-argument overload.
     */
    public static DateTime getJsonDate(String date) {
        DateTime result = null;
        if (!TextUtils.isEmpty(date)) {
            result = getJsonDate(date, null);
        }

        return result;
    }

    /**
     * Drops the time part after parsing in the default zone, so "2020-03-01T23:30:00" gives
     * 2020-03-01. Empty or unparseable input gives null.
     */
    public static LocalDate getJsonDateInLocal(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return null;
        }

        DateTime dateTime = getJsonDate(dateString, null);

        return dateTime == null ? null : dateTime.toLocalDate();
    }

    /**
     * With a null zone the text is read in the default zone; otherwise the same wall-clock fields
     * are read in timeZone, which gives a different instant.
     */
    public static DateTime getJsonDate(String date, DateTimeZone timeZone) {

        try {
            if (timeZone == null) {
                return JSON_DATE_TIME_FORMATTER.parseDateTime(date);
            } else {
                return JSON_DATE_TIME_FORMATTER.withZone(timeZone).parseDateTime(date);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * First tries the pattern without a fraction. If that throws, it retries with the .SSS pattern
     * and rebuilds the result from its fields down to seconds in the same chronology, so
     * "2020-01-01T10:00:00.750" gives 10:00:00.000. If both attempts fail, or the input is empty,
     * the result is null.
     */
    public static DateTime getJsonDateIgnoringMillis(String date, DateTimeZone timeZone) {
        try {
            if (!TextUtils.isEmpty(date)) {
                try {
                    if (timeZone == null) {
                        return JSON_DATE_TIME_FORMATTER.parseDateTime(date);
                    } else {
                        return JSON_DATE_TIME_FORMATTER.withZone(timeZone).parseDateTime(date);
                    }
                } catch (IllegalArgumentException e) {
                    if (timeZone == null) {
                        DateTime dateTimeWithoutMillis = JSON_DATE_TIME_FORMATTER_IGNORING_MILLIS.parseDateTime(date);
                        return new DateTime(dateTimeWithoutMillis.getYear(), dateTimeWithoutMillis.getMonthOfYear(),
                                dateTimeWithoutMillis.getDayOfMonth(), dateTimeWithoutMillis.getHourOfDay(),
                                dateTimeWithoutMillis.getMinuteOfHour(), dateTimeWithoutMillis.getSecondOfMinute(),
                                dateTimeWithoutMillis.getChronology());
                    } else {
                        DateTime dateTimeWithoutMillis =  JSON_DATE_TIME_FORMATTER_IGNORING_MILLIS.withZone(timeZone).parseDateTime(date);
                        return new DateTime(dateTimeWithoutMillis.getYear(), dateTimeWithoutMillis.getMonthOfYear(),
                                dateTimeWithoutMillis.getDayOfMonth(), dateTimeWithoutMillis.getHourOfDay(),
                                dateTimeWithoutMillis.getMinuteOfHour(), dateTimeWithoutMillis.getSecondOfMinute(),
                                dateTimeWithoutMillis.getChronology());
                    }
                }
            } else {
                return null;
            }
        } catch (IllegalArgumentException ignored) {
        }

        return null;
    }

    /**
     * The text must end in a literal Z; the zone comes from the argument or the default, not from
     * that letter.
     */
    public static DateTime getUtcDate(String date, DateTimeZone timeZone) {
        try {
            if (timeZone == null) {
                return JSON_UTC_DATE_TIME_FORMATTER.parseDateTime(date);
            } else {
                return JSON_UTC_DATE_TIME_FORMATTER.withZone(timeZone).parseDateTime(date);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A null argument formats the current moment instead, in the default zone.
     */
    public static String formatDateToJson(DateTime dateTime) {
        return (dateTime != null ? dateTime : DateTime.now()).toString(JSON_DATE_TIME_FORMATTER);
    }

    public static String formatUtcDateToJson(DateTime dateTime) {
        // Unlike formatDateToJson this has no null fallback, and it prints the fields in
        // dateTime's own zone followed by a literal Z.
        return dateTime.toString(JSON_UTC_DATE_TIME_FORMATTER);
    }

    /**
     * Falls back to defaultDateTime when dateTime is null.
     */
    public static String formatDateToJson(DateTime dateTime, DateTime defaultDateTime) {
        return (dateTime != null ? dateTime : defaultDateTime).toString(JSON_DATE_TIME_FORMATTER);
    }

    public static String formatLocalDateToJson(DateTime dateTime) {
        return (dateTime != null ? dateTime : DateTime.now()).toString(JSON_DATE_TIME_FORMATTER);
    }

    public static LocalDate getDbDate(String date) {
        // Throws IllegalArgumentException for anything other than yyyy-MM-dd, and has no
        // empty-string guard.
        return DB_DATE_TIME_FORMATTER.parseLocalDate(date);
    }

    public static LocalDate getSpecialUserFieldDate(String dateString) {
        // Empty input yields null; text that is not yyyy-MM-dd still throws.
        if (!TextUtils.isEmpty(dateString)) {
            return SPECIAL_UF_DATE_FORMATTER.parseLocalDate(dateString);
        }
        return null;
    }

    public static String getStringFromSpecialFieldDate(LocalDate date) {
        return date.toString(SPECIAL_UF_DATE_FORMATTER);
    }

    public static String getMemoFormatString(LocalDate date) {
        return date.toString(MEMO_DATE_FORMATTER);
    }

    public static String getMonthYearFromDate(final DateTime dateTime) {
        // Moves the instant into the default zone first, so the month shown is the local month and
        // not the month in the zone the value was created in.
        return dateTime.withZone(DateTimeZone.getDefault()).toString(MONTH_YEAR_PATTERN);
    }

    public static String getMonthYearFromDate(final LocalDate date) {
        // "LLLL" asks SimpleDateFormat for the standalone month name in the default locale, which
        // some languages spell differently from the form inside a full date.
        return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(date.toDate());
    }

    @SuppressLint("NewApi")
    public static String getFullMonthDate(final LocalDate date) {
        // On API 18 and up the locale chooses the order of month and day from the skeleton; older
        // versions fall back to the fixed FULL_MONTH_PATTERN. The version check is why the lint
        // warning is suppressed.
        return DateFormat.format(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMd")
                        : FULL_MONTH_PATTERN,
                date.toDateTimeAtStartOfDay().toCalendar(Locale.getDefault())).toString();
    }

    @SuppressLint("NewApi")
    public static String getShortMonthDate(final LocalDate date) {
        return DateFormat.format(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd")
                        : "MMM d",
                date.toDateTimeAtStartOfDay().toCalendar(Locale.getDefault())).toString();
    }

    @SuppressLint("NewApi")
    public static String getDayMonthDate(final LocalDate date) {
        return DateFormat.format(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd")
                        : "EEE MMM d",
                date.toDateTimeAtStartOfDay().toCalendar(Locale.getDefault())).toString();
    }

    public static String getDayMonthYearFromDate(final DateTime dateTime) {
        return dateTime.withZone(DateTimeZone.getDefault()).toString(DAY_MONTH_YEAR_PATTERN);
    }

    public static String getDayMonthYearFromDate(LocalDate date) {
        return date.toString(DAY_MONTH_YEAR_PATTERN);
    }

    public static LocalDate getDateFromDayMonthYearString(String formattedDate) {
        return DAY_MONTH_YEAR_FORMATTER.parseLocalDate(formattedDate);
    }

    /**
     * Turns a number of seconds into hours for display. groupingFormat 1 gives "H:mm", 2 gives one
     * decimal place and any other value gives two. Only non-negative values go through
     * RoundingUtils.getDisplayRounding first. As an example, 5400 seconds gives "1:30", "1.5" or
     * "1.50".
     */
    public static String getDateStringFromLong(long seconds, int groupingFormat) {
        if (seconds >= 0) {
            seconds = RoundingUtils.getDisplayRounding(seconds);
        }

        // 1: hours and minutes, 2: one decimal place, otherwise two decimal places
        StringBuilder dateString;
        if (groupingFormat == 1) {
            // Period(long) fills only the time fields, so hours can grow past 24 instead of
            // rolling into days.
            dateString = new StringBuilder(PERIOD_FORMATTER.print(new Period(seconds * 1000)));
        } else {
            DecimalFormat decimalFormat = new DecimalFormat(groupingFormat == 2 ? "0.0" : "0.00");
            // DecimalFormat uses the default locale's decimal separator, which is why getPattern
            // below looks for both "." and ",".
            dateString = new StringBuilder(decimalFormat.format(seconds / 3600.0));
        }

        // Joda signs each negative field, so -1800 seconds prints "0:-30". This block removes
        // every minus after the first character and puts one in front, which gives "-0:30".
        if (seconds < 0) {
            int minusIndex = dateString.indexOf("-", 1);

            while (minusIndex != -1) {
                dateString.deleteCharAt(minusIndex);
                minusIndex = dateString.indexOf("-", 1);
            }

            if (dateString.length() > 0 && dateString.charAt(0) != '-') {
                dateString.insert(0, '-');
            }
        }

        // Removes trailing zero groups, so "2:00" becomes "2" and "1.00" becomes "1". "1.0" from
        // groupingFormat 2 does not end in the separator plus "00" and is kept. The stripping is
        // skipped while no application context exists.
        if (TelvofenTimeCoreApp.instance().getApplicationContext() != null) {
            final String pattern = getPattern(dateString);
            while (dateString.toString().endsWith(pattern + "00")) {
                dateString.delete(dateString.lastIndexOf(pattern), dateString.length());
            }
        }

        return dateString.toString();
    }

    public static DateTime getLastSyncDateFromString(String lastSyncDate) {
        return CALENDAR_DATE_TIME_FORMATTER.parseDateTime(lastSyncDate);
    }

    /**
     * Numpad input has limited format
     *
     * @param dateTimeString should be in NUMPAD_DATE_PATTERN format
     */
    public static Duration getTimeFromNumpadString(String dateTimeString) {
        // Parses "H:mm" with PERIOD_FORMATTER, so "1:30" becomes a 90-minute duration. Any other
        // shape throws IllegalArgumentException.
        return PERIOD_FORMATTER.parsePeriod(dateTimeString).toStandardDuration();
    }

    public static LocalTime getTimeFromString(String timeString) throws UnsupportedOperationException, IllegalArgumentException {
        return INTERVAL_TIME_FORMATTER.parseLocalTime(timeString);
    }

    /**
     * Writes the value as HHmmss in its own zone; any milliseconds left after rounding are not
     * part of the output.
     */
    public static String getFormattedStringFromIntervalTime(DateTime dateTime) {
        dateTime = dateTime.millisOfSecond().roundHalfCeilingCopy();
        return dateTime.toString(INTERVAL_TIME_FORMATTER);
    }

    /**
     * In 24-hour mode strip24Mode removes a final ":00", so "14:30:00" becomes "14:30". In 12-hour
     * mode each ":00" just before the space is removed in a loop, so "2:00:00 PM" becomes "2:00
     * PM" and then "2 PM".
     */
    public static String getStringFromIntervalTime(DateTime dateTime) {
        final boolean is24 = DateFormat.is24HourFormat(TelvofenTimeCoreApp.instance().getApplicationContext());
        if (is24) {
            return strip24Mode(new StringBuilder(dateTime.toString(INTERVALS_24_HOURS_TIME_FORMATTER)));
        } else {
            StringBuilder dateString = new StringBuilder(dateTime.toString(INTERVALS_TIME_FORMATTER));
            String pattern = getPattern(dateString);
            while (dateString.toString().contains(pattern + "00 ")) {
                dateString.delete(dateString.lastIndexOf(pattern), dateString.lastIndexOf(" "));
            }
            return dateString.toString();
        }
    }

    /**
     * Returns the separator to strip on. A colon wins over a dot, a dot wins over a comma, and the
     * comma is also the default for null or text with none of them.
     */
    private static String getPattern(final StringBuilder dateString) {
        if (dateString == null) {
            return ",";
        }
        return dateString.toString().contains(":") ? ":" : (dateString.toString().contains(".") ? "." : ",");
    }

    /**
     * Strips at most one trailing separator plus "00", and only when the separator is not a colon
     * or there are at least two colons. This leaves "14:00" intact but turns "14:30:00" into
     * "14:30". Returns null for null input.
     */
    private static String strip24Mode(StringBuilder dateString) {
        if (dateString != null) {
            final String pattern = getPattern(dateString);
            final String str = dateString.toString();
            final int delimitersAmount = str.length() - str.replace(pattern, "").length();
            if ((pattern.equals(":") && delimitersAmount > 1) || !pattern.equals(":")) {
                if (str.endsWith(pattern + "00")) {
                    dateString.delete(dateString.lastIndexOf(pattern), dateString.length());
                }
            }
            return dateString.toString();
        }

        return null;
    }

    /**
     * @param negativeDays amount of days before date
     * @param futureDays   amount of days after date
     * @return -1 if date < beginDate, 1 if date > endDate and 0 if date is in scope
     */
    public static int isDateOutsideLimitScopes(LocalDate date, int negativeDays, int futureDays) {
        // Both bounds count from today in the default zone and are inclusive. With 7 and 3, today
        // minus 7 days and today plus 3 days both give 0.
        LocalDate beginDate = LocalDate.now().minusDays(negativeDays);
        LocalDate endDate = LocalDate.now().plusDays(futureDays);
        return date.isBefore(beginDate) ? -1 : date.isAfter(endDate) ? 1 : 0;
    }

    /**
     * Returns at most two dates: the first weekday at or after the start and the last weekday at
     * or before the day before the interval's end. The days between are never listed. Both ends
     * are converted to dates in the default zone. If the start is not strictly before end minus
     * one day, the list is empty.
     */
    public static List<LocalDate> getWorkDays(Interval interval) {
        List<LocalDate> workDays = new ArrayList<>();

        if (interval != null) {
            LocalDate startLocalDate = new LocalDate(interval.getStartMillis());
            // The interval end is exclusive, so the last day counted is the one before it. For an
            // interval from a Monday to the next Monday, this gives Sunday, and the steps below
            // then produce Monday and Friday.
            LocalDate endLocalDate = new LocalDate(interval.getEndMillis()).minusDays(1);

            if (startLocalDate.isBefore(endLocalDate)) {
                // A weekend start moves forward to Monday, but only if that Monday is still
                // strictly before the last day.
                if (startLocalDate.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                    if (startLocalDate.plusDays(2).isBefore(endLocalDate)) {
                        workDays.add(startLocalDate.plusDays(2));
                    }
                } else if (startLocalDate.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                    if (startLocalDate.plusDays(1).isBefore(endLocalDate)) {
                        workDays.add(startLocalDate.plusDays(1));
                    }
                } else {
                    workDays.add(startLocalDate);
                }

                // A weekend end moves back to Friday, but only if that Friday is still strictly
                // after the start, so the same date is never added twice.
                if (endLocalDate.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                    if (endLocalDate.minusDays(2).isAfter(startLocalDate)) {
                        workDays.add(endLocalDate.minusDays(2));
                    }
                } else if (endLocalDate.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                    if (endLocalDate.minusDays(1).isAfter(startLocalDate)) {
                        workDays.add(endLocalDate.minusDays(1));
                    }
                } else {
                    workDays.add(endLocalDate);
                }
            }
        }

        return workDays;
    }

    public static boolean isWorkday(LocalDate date) {
        return date.getDayOfWeek() != DateTimeConstants.SATURDAY && date.getDayOfWeek() != DateTimeConstants.SUNDAY;
    }

    /**
     * Depends on LocalPattern.init having run; the pattern is the device's localized short date
     * format.
     */
    public static String getDateInLocalFormat(LocalDate localDate) {
        return localDate.toString(LocalPattern.getInstance().getDatePattern());
    }

    public static String getTimeInLocalFormat(LocalTime localTime) {
        // The device's time pattern is then trimmed the same way as in getStringFromIntervalTime:
        // a single trailing ":00" in 24-hour mode, and each ":00" before the space in 12-hour
        // mode.
        StringBuilder localString = new StringBuilder(localTime.toString(LocalPattern.getInstance().getTimePattern()));

        final boolean is24 = DateFormat.is24HourFormat(TelvofenTimeCoreApp.instance().getApplicationContext());
        if (is24) {
            return strip24Mode(localString);
        } else {
            String pattern = getPattern(localString);
            while (localString.toString().contains(pattern + "00 ")) {
                localString.delete(localString.lastIndexOf(pattern), localString.lastIndexOf(" "));
            }
            return localString.toString();
        }
    }

    public static String getDateTimeInLocalFormat(DateTime dateTime) {
        return getDateInLocalFormat(dateTime.toLocalDate()) + " " + getTimeInLocalFormat(dateTime.toLocalTime());
    }

    public static String getDifferenceBetweenTwoDateTime(DateTime firstDate, DateTime secondDate) {
        // Hours use the default zero handling and are left out when zero, and the colon after them
        // only appears when hours are printed. So 90 seconds gives "01:30", while 3725 seconds
        // gives "1:02:05".
        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                .minimumPrintedDigits(1)
                .appendHours()
                .appendSeparator(":")
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendMinutes()
                .appendSeparator(":")
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendSeconds()
                .toFormatter();

        // The Duration is negative when secondDate is before firstDate. toPeriod fills only time
        // fields, so hours can exceed 24.
        return periodFormatter.print(new Duration(firstDate, secondDate).toPeriod());
    }

    /**
     * Appends each of hours, minutes and seconds only when it is positive, each followed by its
     * short translated label and separated by spaces. 3725 seconds gives 1, 2 and 5 with labels.
     * If nothing was appended, the seconds value, which may be zero or negative, is written anyway
     * so the result is never empty.
     */
    public static String getDifferenceBetweenTwoDateTimeForIntervals(DateTime firstDate, DateTime secondDate) {
        Period period = new Duration(firstDate, secondDate).toPeriod();
        StringBuilder result = new StringBuilder();
        if (period.getHours() > 0) {
            result.append(period.getHours());
            result.append(TranslationService.getTranslation(Translations.HOUR_SHORT));
        }
        if (period.getMinutes() > 0) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(period.getMinutes());
            result.append(TranslationService.getTranslation(Translations.MINUTE_SHORT));
        }
        if (period.getSeconds() > 0) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(period.getSeconds());
            result.append(TranslationService.getTranslation(Translations.SECOND_SHORT));
        } else if (result.length() == 0) {
            result.append(period.getSeconds());
            result.append(TranslationService.getTranslation(Translations.SECOND_SHORT));
        }

        return result.toString();
    }

    /**
     * Like the interval variant, but seconds are dropped. Under one minute, or for a negative
     * span, it shows the minutes value with the minute label; for 59 seconds that is 0.
     */
    public static String getDifferenceBetweenTwoDateTimeForTimers(DateTime firstDate, DateTime secondDate) {
        Period period = new Duration(firstDate, secondDate).toPeriod();
        StringBuilder result = new StringBuilder();
        if (period.getHours() > 0) {
            result.append(period.getHours());
            result.append(TranslationService.getTranslation(Translations.HOUR_SHORT));
        }
        if (period.getMinutes() > 0) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(period.getMinutes());
            result.append(TranslationService.getTranslation(Translations.MINUTE_SHORT));
        } else if (result.length() == 0) {
            result.append(period.getMinutes());
            result.append(TranslationService.getTranslation(Translations.MINUTE_SHORT));
        }

        return result.toString();
    }

    public static String getWeekDayForDate(LocalDate date) {
        return WEEK_DAY_FORMATTER.print(date);
    }

    public static String getWeekForDate(LocalDate date) {
        return date.toString(WEEK_PATTERN);
    }

    public static String getWeekDayFirstLetterForDate(LocalDate date) {
        // Takes the first character of the locale's abbreviated weekday name from the "E" pattern.
        return date.toString(WEEK_PATTERN).substring(0, 1);
    }

    /**
     * SettingsService.getStartDayOfWeek is numbered so that a value of 2 makes weeks start on
     * Monday, and the result steps back 0 to 6 days. With a setting of 2 and a Wednesday (3), the
     * offset is 1 + (3+7-2+1) % 7 = 3, so it steps back 2 days to Monday. A setting of 1 steps
     * back 3 days to Sunday.
     */
    public static LocalDate getStartDateOfWeek(LocalDate date) {
        int dayOfWeek = 1 + ((date.getDayOfWeek() + DateTimeConstants.DAYS_PER_WEEK - SettingsService.getStartDayOfWeek() + 1)
                % DateTimeConstants.DAYS_PER_WEEK);

        return date.minusDays(dayOfWeek - DateTimeConstants.MONDAY);
    }

    public static boolean isToday(LocalDate date) {
        return date.toDateTimeAtStartOfDay().isEqual(LocalDate.now().toDateTimeAtStartOfDay());
    }

    public static boolean isTomorrow(LocalDate date) {
        // Counts days from date to today, so -1 means date is the day after today; isYesterday
        // uses +1 for the day before.
        return Days.daysBetween(date.toDateTimeAtStartOfDay(), LocalDate.now().toDateTimeAtStartOfDay()).getDays() == -1;
    }

    public static boolean isYesterday(LocalDate date) {
        return Days.daysBetween(date.toDateTimeAtStartOfDay(), LocalDate.now().toDateTimeAtStartOfDay()).getDays() == 1;
    }

    /**
     * Returns the translated word for today, yesterday or tomorrow when it applies, and otherwise
     * the caller's caption unchanged.
     */
    public static String getDateCaption(LocalDate date, String defaultCaption) {
        if (DateUtils.isToday(date)) {
            return TranslationService.getTranslation(Translations.MENU_CURRENT_DAY);
        } else if (DateUtils.isYesterday(date)) {
            return TranslationService.getTranslation(Translations.DATE_YESTERDAY);
        } else if (DateUtils.isTomorrow(date)) {
            return TranslationService.getTranslation(Translations.DATE_TOMORROW);
        } else {
            return defaultCaption;
        }
    }

    public static String getDateCaption(LocalDate date) {
        // The default caption is the localized date, so this overload also needs LocalPattern.init
        // to have run.
        String caption = DateUtils.getDateInLocalFormat(date);
        if (DateUtils.isToday(date)) {
            caption = TranslationService.getTranslation(Translations.MENU_CURRENT_DAY);
        } else if (DateUtils.isYesterday(date)) {
            caption = TranslationService.getTranslation(Translations.DATE_YESTERDAY);
        } else if (DateUtils.isTomorrow(date)) {
            caption = TranslationService.getTranslation(Translations.DATE_TOMORROW);
        }
        return caption;
    }

    public static String getDateCaption(DateTime date, String otherDateCaptionPattern) {
        return getDateCaption(date.toLocalDate(), otherDateCaptionPattern);
    }

    /**
     * Reverses getDateCaption. A case-insensitive match on a translated word gives today,
     * yesterday or tomorrow; any other text is parsed with the formatter and throws if it does not
     * match.
     */
    public static LocalDate fromCaption(String caption, DateTimeFormatter pattern) {
        if (caption.equalsIgnoreCase(TranslationService.getTranslation(Translations.MENU_CURRENT_DAY))) {
            return LocalDate.now();
        } else if (caption.equalsIgnoreCase(TranslationService.getTranslation(Translations.DATE_YESTERDAY))) {
            return LocalDate.now().minusDays(1);
        } else if (caption.equalsIgnoreCase(TranslationService.getTranslation(Translations.DATE_TOMORROW))) {
            return LocalDate.now().plusDays(1);
        } else {
            return pattern.parseLocalDate(caption);
        }
    }

    public static DateTime cutMilliseconds(DateTime dateTime) {
        return dateTime.withMillisOfSecond(0);
    }

    /**
     * A null on either side is ignored, and two nulls give null. When both are equal, second is
     * returned.
     */
    public static DateTime getMaxBetweenTwoDateTimes(DateTime first, DateTime second) {
        if (first == null && second == null) {
            return null;
        }
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.isAfter(second) ? first : second;
    }

    /**
     * The argument is used as an epoch-millisecond instant, not as a span. The time since then is
     * bucketed from coarsest to finest: more than one day, exactly one day, hours, minutes, then
     * seconds above 10. Ten seconds or less, or an instant in the future, gives the "just now"
     * text. As an example, 90 minutes gives the singular hour message.
     */
    public static String getLastSyncTimeMessage(long differenceWithLastSync) {
        Duration duration = new Duration(new DateTime(differenceWithLastSync), DateTime.now());
        final Period period = duration.toPeriod();
        // Days come from toStandardDays because a Period built from a Duration holds only time
        // fields, with the whole span in hours.
        int days = period.toStandardDays().getDays();

        if (days > 1) {
            return StringUtils.format(TranslationService.getTranslation(Translations.UPDATED_AGO),
                    days + " " + TranslationService.getTranslation(Translations.UPDATED_DAYS));
        } else if (days == 1) {
            return TranslationService.getTranslation(Translations.UPDATED_YESTERDAY);
        } else if (period.getHours() > 1) {
            return StringUtils.format(TranslationService.getTranslation(Translations.UPDATED_AGO),
                    period.getHours() + " " + TranslationService.getTranslation(Translations.UPDATED_HOURS));
        } else if (period.getHours() == 1) {
            return StringUtils.format(TranslationService.getTranslation(Translations.UPDATED_AGO),
                    period.getHours() + " " + TranslationService.getTranslation(Translations.UPDATED_HOUR));
        } else if (period.getMinutes() > 1) {
            return StringUtils.format(TranslationService.getTranslation(Translations.UPDATED_AGO),
                    period.getMinutes() + " " + TranslationService.getTranslation(Translations.UPDATED_MINUTES));
        } else if (period.getMinutes() == 1) {
            return StringUtils.format(TranslationService.getTranslation(Translations.UPDATED_AGO),
                    period.getMinutes() + " " + TranslationService.getTranslation(Translations.UPDATED_MINUTE));
        } else if (period.getSeconds() > 10) {
            return StringUtils.format(TranslationService.getTranslation(Translations.UPDATED_AGO),
                    period.getSeconds() + " " + TranslationService.getTranslation(Translations.UPDATED_SECONDS));
        } else {
            return TranslationService.getTranslation(Translations.UPDATED_JUST_NOW);
        }
    }

    public static int getCurrentTimezoneOffset() {
        // Uses the offset at the current instant, so daylight saving time is included; +05:30
        // gives 19800000 ms, which is 330 minutes.
        int offset = DateTimeZone.getDefault().getOffset(new DateTime().getMillis());
        return offset / 60000; // from milliseconds to minutes
    }

    public static DateTimeZone fromOffset(Integer offsetMinutes) {
        if (offsetMinutes == null) {
            return DateTimeZone.getDefault();
        }
        // Integer division drops the part below a whole hour, truncating toward zero: 330 gives
        // +05:00 and -90 gives -01:00. A null offset returns the device zone.
        int offsetHours = offsetMinutes / 60;
        int offsetMillis = offsetHours * 60 * 60 * 1000;
        return DateTimeZone.forOffsetMillis(offsetMillis);
    }

    /**
     * Null-safe: two nulls count as equal, and a single null never equals a date.
     */
    public static boolean isEqual(LocalDate first, LocalDate second) {
        if (first == null) {
            return second == null;
        } else {
            return second != null && first.isEqual(second);
        }
    }

    /**
     * Negative amounts give 0; otherwise seconds become hours, so 5400 gives 1.5.
     */
    public static float getFloatFromAmount(long seconds) {
        if (seconds < 0) {
            return 0f;
        } else {
            return seconds / 3600f;
        }
    }

    /**
     * Holds the device's localized date and time patterns in one shared instance created when the
     * class loads.
     */
    public static class LocalPattern {
        private static final LocalPattern instance = new LocalPattern();

        private String datePattern;
        private String timePattern;

        public static LocalPattern getInstance() {
            return instance;
        }

        /**
         * Must be called before getDatePattern or getTimePattern return anything but null. The
         * casts assume Android returns SimpleDateFormat instances here. Calling it again replaces
         * both patterns, for example after the user changes the format.
         */
        public void init(Context context) {
            this.datePattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
            this.timePattern = ((SimpleDateFormat) DateFormat.getTimeFormat(context)).toLocalizedPattern();
        }

        public String getDatePattern() {
            return datePattern;
        }

        public String getTimePattern() {
            return timePattern;
        }
    }
}
