/*
 * Rewrites a list of grouped values in place into display strings, chosen by an integer group or
 * calculation type code. Timestamp codes become localized date labels in the JVM default time
 * zone, and proportion codes become percentages with two decimals. Each format method first checks
 * its matching is...Type predicate and leaves the list untouched when the code does not qualify.
 * The list must be mutable, since elements are replaced with set.
 */
package com.solberix.plugin.conversation.service.helper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class DataFormatter {
    public static final DateTimeFormatter YEAR_MONTH = DateTimeFormatter.ofPattern("yyyy年MM月");
    public static final DateTimeFormatter YEAR_QUARTER = DateTimeFormatter.ofPattern("yyyy年第q季度");
    /**
     * YYYY is the week-based year and ww the week of that year, so a date in early January can be
     * labelled with the previous year.
     */
    public static final DateTimeFormatter YEAR_WEEK = DateTimeFormatter.ofPattern("YYYY年第ww周");
    public static final DateTimeFormatter YEAR_MONTH_DAY = DateTimeFormatter.ofPattern("yyyy年MM月dd日");


    public static void formatDateTimeIfNecessary(int groupType, List<Object> data){
        if (!isTimeUnitType(groupType)) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            // Each element is read through its string form, so Long and numeric String values both
            // work. A null or non-numeric element throws NumberFormatException partway through,
            // and elements already converted stay converted.
            long timestamp = Long.parseLong(String.valueOf(data.get(i)));
            LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.systemDefault());
            String formattedDate;
            switch (groupType) {
                case 17:
                    // 月度
                    formattedDate = dateTime.format(YEAR_MONTH);
                    break;
                case 18:
                    // 周
                    formattedDate = dateTime.format(YEAR_WEEK);
                    break;
                case 5:
                    // 天
                    formattedDate = dateTime.format(YEAR_MONTH_DAY);
                    break;
                case 16:
                    // 季度
                    formattedDate = dateTime.format(YEAR_QUARTER);
                    break;
                // Codes accepted by isTimeUnitType that have no case here skip the set call, and
                // their raw value stays in the list.
                default:
                    continue;
            }
            data.set(i, formattedDate);
        }

    }

    public static void formatProportionIfNecessary(int groupType, List<Object> data) {
        if (!isProportionType(groupType)) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            double value = Double.parseDouble(String.valueOf(data.get(i)));
            // The value is scaled by 100 and rounded to two places with a literal percent sign,
            // e.g. 0.1234 becomes "12.34%".
            String formattedValue = String.format("%.2f%%", value * 100.00);
            data.set(i, formattedValue);
        }
    }


    // group type codes whose values are timestamps
    public static boolean isTimeUnitType(int groupKey){
        return groupKey == 6 || groupKey == 16 || groupKey == 17 || groupKey == 18 || groupKey == 5;
    }

    // calculation type codes whose values are shown as percentages
    public static boolean isProportionType(int groupKey){
        return groupKey == 12
                || groupKey == 30
                || groupKey == 32
                || groupKey == 31
                || groupKey == 33
                || groupKey == 34
                || groupKey == 4
                || groupKey == 35;
    }

}
