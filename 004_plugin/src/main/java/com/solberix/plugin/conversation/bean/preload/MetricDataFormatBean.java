/*
 * Holds the display-format options for one metric field; Lombok @Data supplies accessors, equals
 * and hashCode, and PreloadFieldConfigBean stores it as mapped text.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import lombok.Data;

@Data
public class MetricDataFormatBean {
    private FormatStyle formatStyle;
    private String suffix;
    private int precision;
    private NumberUnit numberUnit;
    private boolean thousandSeparator;
    private boolean showHeaderPercent;
}
