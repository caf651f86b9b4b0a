/*
 * Describes how a metric's numbers are displayed, with Lombok @Data generating the accessors, plus
 * a factory for the default automatic format.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import lombok.Data;

@Data
public class MetricDataFormat {

    /**
     * 数据格式的风格
     */
    private FormatStyle formatStyle;

    /**
     * 后缀
     */
    private String suffix;

    /**
     * 小数点保留的位数
     */
    private int precision;

    /**
     * 数字单位
     */
    private NumberUnit numberUnit;

    /**
     * 是否启用千位分隔符
     */
    private boolean thousandSeparator;

    /**
     * 是否展示表头中的占比
     */
    private boolean showHeaderPercent;

    /**
     * 是否自动适配时间单位
     */
    private boolean autoTimeUnit;

    /**
     * 创建一个自动的指标数据格式
     */
    public static MetricDataFormat getAuto() {
        // Fields not set here keep Java defaults, so showHeaderPercent and autoTimeUnit stay
        // false. The result uses AUTO style, no suffix and no unit, thousand separators and 2
        // decimal places.
        MetricDataFormat metricDataFormat = new MetricDataFormat();
        metricDataFormat.setFormatStyle(FormatStyle.AUTO);
        metricDataFormat.setSuffix("");
        metricDataFormat.setNumberUnit(NumberUnit.NONE);
        metricDataFormat.setThousandSeparator(true);
        metricDataFormat.setPrecision(2);
        return metricDataFormat;
    }
}
