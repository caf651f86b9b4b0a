/*
 * Rewrites chart column values in place as display strings, chosen by an integer group type.
 * formatDateTimeIfNecessary turns epoch-millisecond values into dates labelled with 年, 月 and 日 for
 * types 16, 17, 18 and 5. formatProportionIfNecessary turns numbers into two-decimal percentages
 * for the proportion types. Other types leave the list untouched. Values that fail to parse become
 * their String.valueOf form, so a processed list holds only strings.
 */
package com.solberix.plugin.conversation.service.helper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * 数据格式化器
 * 负责对图表返回的数据进行格式化处理
 *
 * 具体功能：
 * 1. 时间类型处理：根据不同的时间单位组合格式化时间数据
 * 2. 百分比类型处理：将数值转换为百分比格式
 *
 */
public class DataFormatter {


    public static final DateTimeFormatter YEAR_MONTH = DateTimeFormatter.ofPattern("yyyy年MM月");
    /**
     * q prints the quarter number, so a date in August gives 第3季度.
     */
    public static final DateTimeFormatter YEAR_QUARTER = DateTimeFormatter.ofPattern("yyyy年第q季度");
    /**
     * Uppercase Y is the week-based year, paired with ww week of year so dates near the turn of
     * the year stay consistent; week numbering follows the default locale.
     */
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
        if (!isNeedFormatTimeUnitType(groupType)) {
            return;
        }

        for (int i = 0; i < data.size(); i++) {
            long timestamp;
            try {
                // Values are parsed through their string form, so Long values and digit strings
                // work, but a Double or a decimal string such as "1.5" goes to the catch.
                timestamp = Long.parseLong(String.valueOf(data.get(i)));

            } catch (NumberFormatException e) {
                // Unparseable values, including null, which becomes "null", are kept as strings.
                data.set(i, String.valueOf(data.get(i)));
                continue;
            }

            // The JVM default time zone decides the calendar date, so one timestamp can format to
            // different days on servers in different zones.
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(timestamp),
                    ZoneOffset.systemDefault()
            );


            String formattedDate;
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
                default:
                    continue;
            }
            
            data.set(i, formattedDate);
        }
    }
    
    /**
     * 根据百分比类型格式化数值数据
     *
     * 将数值乘以100后格式化为保留两位小数的百分比
     *
     * @param groupType 数据类型
     * @param data 待格式化的数值数据
     */
    public static void formatProportionIfNecessary(int groupType, List<Object> data) {
        if (!isNeedFormatProportionType(groupType)) {
            return;
        }
        
        for (int i = 0; i < data.size(); i++) {
            try {
                // parseDouble also accepts NaN and Infinity, which come out as "NaN%" and
                // "Infinity%".
                double value = Double.parseDouble(String.valueOf(data.get(i)));

                // E.g. 0.1234 becomes "12.34%"; String.format uses the default locale, so the
                // decimal separator can vary.
                String formattedPercentage = String.format("%.2f%%", value * 100);
                data.set(i, formattedPercentage);
            } catch (NumberFormatException e) {

                // Unparseable values, and null, are replaced by their string form rather than left
                // as objects.
                data.set(i, String.valueOf(data.get(i)));
            }
        }
    }
    

    /**
     * 判断是否需要格式化时间类型
     *
     * @param groupKey 数据类型
     * @return 如果需要格式化返回 true，否则返回 false
     */
    private static boolean isNeedFormatTimeUnitType(int groupKey) {
        // Must match the switch cases in formatDateTimeIfNecessary, or an admitted type would be
        // left as a raw timestamp.
        return groupKey == 16 ||
               groupKey == 17 ||
               groupKey == 18 ||
               groupKey == 5;
    }
    

    /**
     * 判断是否需要格式化百分比类型
     *
     * @param groupKey 数据类型
     * @return 如果需要格式化返回 true，否则返回 false
     */
    private static boolean isNeedFormatProportionType(int groupKey) {
        return groupKey == 12 ||
               groupKey == 30 ||
               groupKey == 32 ||
               groupKey == 31 ||
               groupKey == 33 ||
               groupKey == 34 ||
               groupKey == 4 ||
               groupKey == 35;
    }
}
