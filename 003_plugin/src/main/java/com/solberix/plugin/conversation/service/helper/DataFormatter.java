/*
 * Rewrites the elements of a caller's list in place, turning epoch-millisecond values into date
 * text and fractions into percentage text. A numeric type code decides whether anything happens:
 * codes 5 and 16 to 21 select a date pattern, and a separate set of codes turns on percentage
 * output. The locale-aware overload picks a per-locale table from code to formatter, built once in
 * the static block. The two-argument overload uses fixed Chinese patterns. Elements that do not
 * parse as numbers are replaced by their String.valueOf text, so converted lists hold Strings.
 */
package com.solberix.plugin.conversation.service.helper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataFormatter {

    /**
     * 中文（中国）日期格式化器
     */
    public static final DateTimeFormatter YEAR_MONTH_CN = DateTimeFormatter.ofPattern("yyyy年MM月");
    /**
     * The letter q prints the quarter number, so a date in March 2024 gives 2024年第1季度.
     */
    public static final DateTimeFormatter YEAR_QUARTER_CN = DateTimeFormatter.ofPattern("yyyy年第q季度");
    /**
     * YYYY and ww are the week-based year and the week within it. With no locale given, they
     * follow the JVM default locale's week rules, so dates near New Year can show the previous or
     * the next year.
     */
    public static final DateTimeFormatter YEAR_WEEK_CN = DateTimeFormatter.ofPattern("YYYY年第ww周");
    public static final DateTimeFormatter YEAR_MONTH_DAY_CN = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_CN = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH时");
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_MINUTE_CN = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH时mm分");
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_CN = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH时mm分ss秒");

    /**
     * 中文（台湾）日期格式化器
     */
    public static final DateTimeFormatter YEAR_MONTH_CN_TW = DateTimeFormatter.ofPattern("yyyy年MM月");
    public static final DateTimeFormatter YEAR_QUARTER_CN_TW = DateTimeFormatter.ofPattern("yyyy年第q季度");
    public static final DateTimeFormatter YEAR_WEEK_CN_TW = DateTimeFormatter.ofPattern("YYYY年第ww週");
    public static final DateTimeFormatter YEAR_MONTH_DAY_CN_TW = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_CN_TW = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH時");
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_MINUTE_CN_TW = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH時mm分");
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_CN_TW = DateTimeFormatter.ofPattern("yyyy年MM月dd日HH時mm分ss秒");

    /**
     * 英文日期格式化器
     */
    public static final DateTimeFormatter YEAR_MONTH_EN = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);
    /**
     * QQQ prints the short quarter text, so March 2024 gives Q1 2024.
     */
    public static final DateTimeFormatter YEAR_QUARTER_EN = DateTimeFormatter.ofPattern("QQQ yyyy", Locale.ENGLISH);
    /**
     * Quoted parts are literal, so the ninth week of 2024 prints as No.09 Week of 2024, with week
     * numbering under English locale rules.
     */
    public static final DateTimeFormatter YEAR_WEEK_EN = DateTimeFormatter.ofPattern("'No.'ww 'Week of' YYYY", Locale.ENGLISH);
    /**
     * For 5 March 2024 this prints 05 Mar, 2024, and the hour variants below append 24-hour fields
     * to the same layout.
     */
    public static final DateTimeFormatter YEAR_MONTH_DAY_EN = DateTimeFormatter.ofPattern("dd MMM, yyyy", Locale.ENGLISH);
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_EN = DateTimeFormatter.ofPattern("dd MMM, yyyy HH", Locale.ENGLISH);
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_MINUTE_EN = DateTimeFormatter.ofPattern("dd MMM, yyyy HH:mm", Locale.ENGLISH);
    public static final DateTimeFormatter YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_EN = DateTimeFormatter.ofPattern("dd MMM, yyyy HH:mm:ss", Locale.ENGLISH);

    /**
     * Maps a locale to a table from type code to formatter; the static block fills it once and it
     * is only read afterwards. Lookups use Locale equality, so only the four keys put below match.
     */
    private static final Map<Locale, Map<Integer, DateTimeFormatter>> LOCALE_DATE_FORMATTER_MAP = new HashMap<>();
    static {
        Map<Integer, DateTimeFormatter> cnFormatter = new HashMap<>();
        cnFormatter.put(17, YEAR_MONTH_CN);
        cnFormatter.put(16, YEAR_QUARTER_CN);
        cnFormatter.put(18, YEAR_WEEK_CN);
        cnFormatter.put(5, YEAR_MONTH_DAY_CN);
        cnFormatter.put(19, YEAR_MONTH_DAY_HOUR_CN);
        cnFormatter.put(20, YEAR_MONTH_DAY_HOUR_MINUTE_CN);
        cnFormatter.put(21, YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_CN);
        LOCALE_DATE_FORMATTER_MAP.put(Locale.CHINA, cnFormatter);

        Map<Integer, DateTimeFormatter> cnTwFormatter = new HashMap<>();
        cnTwFormatter.put(17, YEAR_MONTH_CN_TW);
        cnTwFormatter.put(16, YEAR_QUARTER_CN_TW);
        cnTwFormatter.put(18, YEAR_WEEK_CN_TW);
        cnTwFormatter.put(5, YEAR_MONTH_DAY_CN_TW);
        cnTwFormatter.put(19, YEAR_MONTH_DAY_HOUR_CN_TW);
        cnTwFormatter.put(20, YEAR_MONTH_DAY_HOUR_MINUTE_CN_TW);
        cnTwFormatter.put(21, YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_CN_TW);
        LOCALE_DATE_FORMATTER_MAP.put(Locale.TRADITIONAL_CHINESE, cnTwFormatter);

        Map<Integer, DateTimeFormatter> enFormatter = new HashMap<>();
        enFormatter.put(17, YEAR_MONTH_EN);
        enFormatter.put(16, YEAR_QUARTER_EN);
        enFormatter.put(18, YEAR_WEEK_EN);
        enFormatter.put(5, YEAR_MONTH_DAY_EN);
        enFormatter.put(19, YEAR_MONTH_DAY_HOUR_EN);
        enFormatter.put(20, YEAR_MONTH_DAY_HOUR_MINUTE_EN);
        enFormatter.put(21, YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_EN);
        LOCALE_DATE_FORMATTER_MAP.put(Locale.ENGLISH, enFormatter);
        // English and US share one table; any other locale, such as en_GB or plain zh, falls back
        // to the China table in the locale-aware overload.
        LOCALE_DATE_FORMATTER_MAP.put(Locale.US, enFormatter);
    }
    
    /**
     * The two-argument overload uses these for codes 5, 16, 17 and 18; their patterns are the same
     * as the China-locale formatters above.
     */
    public static final DateTimeFormatter YEAR_MONTH = DateTimeFormatter.ofPattern("yyyy年MM月");
    public static final DateTimeFormatter YEAR_QUARTER = DateTimeFormatter.ofPattern("yyyy年第q季度");
    public static final DateTimeFormatter YEAR_WEEK = DateTimeFormatter.ofPattern("YYYY年第ww周");
    public static final DateTimeFormatter YEAR_MONTH_DAY = DateTimeFormatter.ofPattern("yyyy年MM月dd日");

    /**
     * 根据时间单位类型格式化时间数据
     *
     * 根据不同的时间单位组合类型调用相应的格式化方法：
     * - 16：格式化为季度显示
     * - 17：格式化为月份显示
     * - 18：格式化为周显示
     * - 5：格式化为完整日期显示
     *
     * @param groupType 时间单位组合类型
     * @param data 待格式化的时间数据
     */
    public static void formatDateTimeIfNecessary(int groupType, List<Object> data) {
        // Codes outside 5 and 16 to 21 leave the list untouched, including any non-numeric
        // elements.
        if (!isNeedFormatTimeUnitType(groupType)) {
            return;
        }

        for (int i = 0; i < data.size(); i++) {
            long timestamp;
            try {
                // String.valueOf lets Long, Integer and numeric String elements all parse, while a
                // decimal such as 1.7E12 or a null element fails here.
                timestamp = Long.parseLong(String.valueOf(data.get(i)));

            } catch (NumberFormatException e) {
                // A value that is not a whole number is kept as its text, so a null element
                // becomes the string null.
                data.set(i, String.valueOf(data.get(i)));
                continue;
            }

            // The JVM default zone decides the calendar date, so timestamp 0 prints 1970年01月01日
            // for code 5 under UTC but gives 1969年12月31日 in a zone behind UTC.
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(timestamp),
                    ZoneOffset.systemDefault()
            );


            String formattedDate;
            // Codes 19, 20 and 21 reuse the China-locale hour, minute and second formatters, so
            // this overload produces only mainland Chinese text.
            switch (groupType) {
                case 16:
                    formattedDate = dateTime.format(YEAR_QUARTER);
                    break;
                case 17:
                    formattedDate = dateTime.format(YEAR_MONTH);
                    break;
                case 18:
                    formattedDate = dateTime.format(YEAR_WEEK);
                    break;
                case 5:
                    formattedDate = dateTime.format(YEAR_MONTH_DAY);
                    break;
                case 19:
                    formattedDate = dateTime.format(YEAR_MONTH_DAY_HOUR_CN);
                    break;
                case 20:
                    formattedDate = dateTime.format(YEAR_MONTH_DAY_HOUR_MINUTE_CN);
                    break;
                case 21:
                    formattedDate = dateTime.format(YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_CN);
                    break;
                default:
                    continue;
            }
            
            data.set(i, formattedDate);
        }
    }

    /**
     * Same conversion as the two-argument overload, but the pattern comes from the table for the
     * given locale. A null or unknown locale gets the China table, because the HashMap holds no
     * null key and getOrDefault falls back.
     */
    public static void formatDateTimeIfNecessary(int widgetType, List<Object> finalValue, Locale locale) {
        if (!isNeedFormatTimeUnitType(widgetType)) {
            return;
        }
        Map<Integer, DateTimeFormatter> formatterMap = LOCALE_DATE_FORMATTER_MAP.getOrDefault(locale, LOCALE_DATE_FORMATTER_MAP.get(Locale.CHINA));
        for (int i = 0; i < finalValue.size(); i++) {
            long value;
            try {
                // Parsing mirrors the other overload: non-integers, including null elements,
                // become their String.valueOf text.
                value = Long.parseLong(String.valueOf(finalValue.get(i)));
            } catch (NumberFormatException e) {
                finalValue.set(i, String.valueOf(finalValue.get(i)));
                continue;
            }
            LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(value), ZoneOffset.systemDefault());
            // Each table holds all seven codes that pass the check above, so every code that gets
            // this far finds a formatter.
            DateTimeFormatter formatter = formatterMap.get(widgetType);
            if (formatter != null) {
                String formattedDate = formatter.format(dateTime);
                finalValue.set(i, formattedDate);
            }
        }
    }

    /**
     * Multiplies each numeric element by 100 and renders it with two decimals and a percent sign,
     * only for the listed widget codes.
     */
    public static void formatProportionIfNecessary(int widgetType, List<Object> finalValue) {
        if (!isNeedFormatProportionType(widgetType)) {
            return;
        }
        for (int i = 0; i < finalValue.size(); i++) {
            try {
                double value = Double.parseDouble(String.valueOf(finalValue.get(i)));
                // 0.1234 becomes 12.34% and 0.5 becomes 50.00%. String.format uses the default
                // locale, so the decimal mark can be a comma, and the text NaN parses and prints
                // as NaN%.
                String formattedValue = String.format("%.2f%%", value * 100);
                finalValue.set(i, formattedValue);
            } catch (NumberFormatException e) {
                // Unparseable elements, including null, are kept as their text.
                finalValue.set(i, String.valueOf(finalValue.get(i)));
            }
        }
    }

    /**
     * These seven codes are exactly the keys of each locale table, so adding a code needs an entry
     * both here and in every table.
     */
    private static boolean isNeedFormatTimeUnitType(int type){
        return (type == 16 || type == 17 ||
                type == 18 || type == 5 ||
                type == 19 || type == 20 ||
                type == 21);
    }

    /**
     * Percentage formatting runs only for these eight codes.
     */
    private static boolean isNeedFormatProportionType(int widgetType) {
        return (widgetType == 12 ||
                widgetType == 30 ||
                widgetType == 32 ||
                widgetType == 31 ||
                widgetType == 33 ||
                widgetType == 34 ||
                widgetType == 4 ||
                widgetType == 35);
    }
}
