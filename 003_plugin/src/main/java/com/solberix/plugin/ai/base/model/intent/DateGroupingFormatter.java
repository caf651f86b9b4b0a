/*
 * Turns a LocalDateTime into a localized label at a chosen time granularity, and can wrap a value
 * in an "on date" or "in date" sentence. formatValueInDate calls format, which fetches a locale
 * pattern through getPatternKeyByType and fills it with as many date parts as the granularity
 * needs. Month text comes from getMonthDisplay, and all wording comes from the international
 * provider.
 */
package com.solberix.plugin.ai.base.model.intent;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.Locale;

public class DateGroupingFormatter {
    /**
     * Pattern argument {0} receives the formatted date and {1} the value, so each localized
     * pattern decides the word order.
     */
    public static String formatValueInDate(String value, LocalDateTime date, TimeUnitType type, Locale locale) {
        String dateString = format(date, type, locale);
        String formatPattern;
        // Only DAY uses the "on" wording; every other granularity, including HOUR and SECOND, uses
        // the "in" pattern.
        if (type.equals(TimeUnitType.DAY)) {
            formatPattern = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Value_On_Date");
        } else {
            formatPattern = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Value_In_Date");
        }
        return MessageFormat.format(formatPattern, dateString, value);
    }

    /**
     * Pattern arguments are positional: the year is always {0}, followed by month, day, hour,
     * minute and second as the granularity gets finer, while QUARTER and WEEK put their number in
     * {1}.
     */
    public static String format(LocalDateTime date, TimeUnitType type, Locale locale) {
        // 获取日期的各个组件
        int year = date.getYear();
        // Passing the year as a string keeps MessageFormat from applying number grouping, which
        // would print a four-digit year such as 1234 as 1,234 in many locales.
        String yearStr = String.valueOf(year);
        int month = date.getMonthValue();
        // Integer division maps months 1 to 3 onto quarter 1; for month 8, (8 - 1) / 3 + 1 = 3.
        int quarter = (month - 1) / 3 + 1;
        // Week numbering follows the locale's first day of week and minimum days in the first
        // week, so the same date can get different week numbers in different locales.
        int week = date.get(WeekFields.of(locale).weekOfYear());
        int day = date.getDayOfMonth();
        int hour = date.getHour();
        int minute = date.getMinute();
        int second = date.getSecond();

        // 根据时间单位格式化并返回结果
        String pattern = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, getPatternKeyByType(type));
        switch (type) {
            case YEAR:
                return MessageFormat.format(pattern, yearStr);
            case MONTH:
                return MessageFormat.format(pattern, yearStr, getMonthDisplay(month, locale));
            case QUARTER:
                return MessageFormat.format(pattern, yearStr, quarter);
            case WEEK:
                return MessageFormat.format(pattern, yearStr, week);
            case DAY:
                return MessageFormat.format(pattern, yearStr, getMonthDisplay(month, locale), day);
            case HOUR:
                return MessageFormat.format(pattern, yearStr, getMonthDisplay(month, locale), day, hour);
            case MINUTE:
                return MessageFormat.format(pattern, yearStr, getMonthDisplay(month, locale), day, hour, minute);
            case SECOND:
                return MessageFormat.format(pattern, yearStr, getMonthDisplay(month, locale), day, hour, minute, second);
            default:
                throw new IllegalArgumentException("Unknown group type: " + type);

        }
    }

    /**
     * Each key returned here must match the argument list that format builds for the same
     * constant.
     */
    private static String getPatternKeyByType(TimeUnitType type){
        switch (type) {
            case YEAR:
                return "Fine-Plugin-ChatBI_Date_Format_Y";
            case MONTH:
                return "Fine-Plugin-ChatBI_Date_Format_YM";
            case QUARTER:
                return "Fine-Plugin-ChatBI_Date_Format_YQ";
            case WEEK:
                return "Fine-Plugin-ChatBI_Date_Format_YW";
            case DAY:
                return "Fine-Plugin-ChatBI_Date_Format_YMD";
            case HOUR:
                return "Fine-Plugin-ChatBI_Date_Format_YMDH";
            case MINUTE:
                return "Fine-Plugin-ChatBI_Date_Format_YMDHM";
            case SECOND:
                return "Fine-Plugin-ChatBI_Date_Format_YMDHMS";
            default:
                throw new IllegalArgumentException("Unknown group type: " + type);
        }
    }

    /**
     * The full month name is used only when the locale equals Locale.ENGLISH exactly; a locale
     * with a country, such as Locale.US, is not equal and gets the numeric form.
     */
    private static String getMonthDisplay(int month, Locale locale) {
        if (locale.equals(Locale.ENGLISH)) {
            // The year and day are placeholders; only the month is read back.
            return LocalDate.of(2000,month,1).getMonth().getDisplayName(TextStyle.FULL, locale);
        }
        // Other locales get the month number followed by localized text, so month 3 becomes "3"
        // plus that text.
        return month + ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale,"Fine-Plugin-ChatBI_Date_Month");
    }
}
