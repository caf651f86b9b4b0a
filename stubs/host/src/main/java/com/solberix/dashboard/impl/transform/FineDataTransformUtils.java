package com.solberix.dashboard.impl.transform;

import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Host stand-in: the BI platform's FineDataTransformUtils, with only the members the plug-in calls.
 */
public class FineDataTransformUtils {

    /**
     * Formats a number by the dimension's number settings: the number of decimals (negative keeps the
     * value as it is), thousands separators, and the unit appended.
     */
    public static String formatNumber(double value, DimensionSettingsBean settings) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        BigDecimal number = BigDecimal.valueOf(value);
        if (settings == null) {
            return number.stripTrailingZeros().toPlainString();
        }
        if (settings.getFormatDecimal() >= 0) {
            number = number.setScale(settings.getFormatDecimal(), RoundingMode.HALF_UP);
        } else {
            number = number.stripTrailingZeros();
        }
        String text = settings.isNumSeparators()
                ? String.format("%,." + Math.max(number.scale(), 0) + "f", number)
                : number.toPlainString();
        return settings.getUnit() == null ? text : text + settings.getUnit();
    }
}
