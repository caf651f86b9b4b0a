/*
 * Holds how a metric value is displayed; Lombok generates the accessors, equals and hashCode.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Setter
@Data
@EqualsAndHashCode
public class MetricDataFormat {
    private FormatStyle formatStyle;
    private String suffix;
    private int precision;
    private NumberUnit numberUnit;
    private boolean thousandSeparator;
    private boolean showHeaderPercent;
    /**
     * Builds a new default on each call: automatic style, empty suffix, no unit, separators on and
     * two decimals; showHeaderPercent is left at false.
     */
    public static MetricDataFormat getAuto(){
        MetricDataFormat format = new MetricDataFormat();
        format.setFormatStyle(FormatStyle.AUTO);
        format.setSuffix("");
        format.setNumberUnit(NumberUnit.NONE);
        format.setThousandSeparator(true);
        format.setPrecision(2);
        return format;
    }

}
