/*
 * Formats millisecond timestamps as text and turns assorted date values into epoch milliseconds,
 * all in the JVM's default time zone. Both public converters go through toTimestamp. It checks the
 * value's type first. For any other object it tries the trimmed toString as a digit string, then
 * as one of DATE_PATTERNS. A null result means the value could not be read.
 */
package com.solberix.plugin.conversation.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间的格式化与转换，按系统时区
 */
public class DateTimeUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private DateTimeUtil() {
    }

    /**
     * 按 yyyy-MM-dd HH:mm:ss 格式化毫秒时间戳
     */
    public static String formatTimestamp(long timestamp) {
        return formatTimestamp(timestamp, DEFAULT_PATTERN);
    }

    public static String formatTimestamp(long timestamp, String pattern) {
        // A new SimpleDateFormat is made on each call, so no instance is shared between threads.
        return new SimpleDateFormat(pattern).format(new Date(timestamp));
    }

    /**
     * 把日期值（毫秒时间戳、Date、Calendar、LocalDateTime 或日期文本）转为毫秒时间戳；无法识别时原样返回
     */
    public static Object transferDateToTimestamp(Object date) {
        Long timestamp = toTimestamp(date);
        // Unreadable input comes back unchanged, so callers get either a Long or the original
        // object.
        return timestamp == null ? date : timestamp;
    }

    /**
     * 日期值是否带有时分秒（不在零点）
     */
    public static boolean hasTimeComponent(Object value) {
        Long timestamp = toTimestamp(value);
        if (timestamp == null) {
            return false;
        }
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        // Any non-zero second or nanosecond counts, so a date-only text, which parses to local
        // midnight, gives false.
        return dateTime.toLocalTime().toSecondOfDay() != 0 || dateTime.getNano() != 0;
    }

    private static Long toTimestamp(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        String text = value.toString().trim();
        // A digit string, optionally negative, is taken as milliseconds; one outside the long
        // range makes parseLong throw NumberFormatException.
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                // Only patterns of the text's exact length are tried, so a 19-character text meets
                // both full date-time patterns and a 10-character one both date-only patterns;
                // strict parsing rejects out-of-range fields, and a text with a single-digit month
                // or day fits no pattern.
                if (text.length() == pattern.length()) {
                    return format.parse(text).getTime();
                }
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
