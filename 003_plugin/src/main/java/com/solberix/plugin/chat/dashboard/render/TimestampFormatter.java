/*
 * Formats an epoch-second timestamp in the server's default time zone at one of five precisions,
 * all using slashes as separators.
 */
package com.solberix.plugin.chat.dashboard.render;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TimestampFormatter {

    // 定义支持的输出格式类型
    public enum FormatType {
        YEAR,
        YEAR_MONTH,
        YEAR_MONTH_DAY,
        YEAR_QUARTER,
        FULL
    }

    /**
     * timestamp is in seconds, not milliseconds; the same instant can give a different day or year
     * on hosts set to different zones.
     */
    public static String format(long timestamp, FormatType type) {
        // 将时间戳转换为 LocalDateTime
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.systemDefault());

        switch (type) {
            case YEAR:
                return time.format(DateTimeFormatter.ofPattern("yyyy"));
            case YEAR_MONTH:
                return time.format(DateTimeFormatter.ofPattern("yyyy/MM"));
            case YEAR_MONTH_DAY:
                return time.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            case YEAR_QUARTER:
                // Months 1-3 map to quarter 1, 4-6 to 2, and so on; e.g. August gives (8 - 1) / 3
                // + 1 = 3.
                int quarter = (time.getMonthValue() - 1) / 3 + 1;  // 计算季度
                return time.getYear() + "/" + quarter;  // 返回格式如 "2024/3"
            case FULL:
                return time.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
            default:
                throw new IllegalArgumentException("Unsupported format type: " + type);
        }
    }
}
