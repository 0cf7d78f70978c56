/*
 * Static helpers for dates: one parses a timestamp string in seconds into a LocalDateTime, the
 * other turns a LocalDate into the label used for gallery headers. The label depends on the
 * default locale: a year-first Chinese form, a day/month/year form outside the US, and for the US
 * a year form for earlier years or Today, Yesterday or a short weekday form within the current
 * year.
 */
package com.selvaria.browser;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    private static final String TODAY = "Today";
    private static final String YESTERDAY = "Yesterday";
    private static final DateTimeFormatter DATA_TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss", Locale.US);
    /**
     * A shared SimpleDateFormat instance; it formats the epoch time in the default time zone, and
     * that text is parsed back with DATA_TIME_FORMAT.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);

    private static final DateTimeFormatter dateOutputFormatter = DateTimeFormatter.ofPattern("E, MMM d", Locale.US);

    private static final DateTimeFormatter dateWithYearOutputFormatter = DateTimeFormatter.ofPattern("E, MMM d, yyyy", Locale.US);

    private static final DateTimeFormatter dateWithYearOutputFormatterChinese = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINESE);

    private static final DateTimeFormatter dateWithYearOutputFormatterOther = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private DateTimeUtil() {
    }

    // The timestamp is given in seconds
    public static LocalDateTime converStringToDate(String timestamp) {
        if (timestamp == null) {
            throw new IllegalStateException("Input date is null");
        }
        // The seconds are multiplied by 1000 for Date, formatted as local wall-clock text and
        // parsed again, so the result is local time to the second; for example, "60" becomes an
        // instant 60000 ms after the epoch. A non-numeric string fails in Long.parseLong.
        return LocalDateTime.parse(dateTimeFormat.format(new Date(Long.parseLong(timestamp) * 1000L)).trim(), DATA_TIME_FORMAT);
    }

    public static String changeDateFormat(LocalDate date) {
        if (date == null) {
            throw new IllegalStateException("Input date is null");
        } else if (Locale.getDefault().getDisplayLanguage(Locale.US).equals(Locale.CHINESE.getDisplayLanguage(Locale.US))) {
            return date.format(dateWithYearOutputFormatterChinese);
        } else {
            // Any country other than US, including a locale with no country, gets dd/MM/yyyy with
            // no Today or Yesterday labels.
            if (!Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
                return date.format(dateWithYearOutputFormatterOther);
            }
            // Only a date from an earlier calendar year shows the year; dates in later years fall
            // through to the day-of-year comparison.
            if (LocalDate.now().getYear() - date.getYear() > 0) {
                return date.format(dateWithYearOutputFormatter);
            }
            // Day-of-year difference within the same year: day 100 against day 99 gives 1, which
            // becomes "Yesterday"; 0 gives "Today". Any other value, including a negative one for
            // a future date, uses the short weekday form.
            int diff = LocalDate.now().getDayOfYear() - date.getDayOfYear();
            if (diff == 0) {
                return TODAY;
            }
            if (diff != 1) {
                return date.format(dateOutputFormatter);
            }
            return YESTERDAY;
        }
    }
}
