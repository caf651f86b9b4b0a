package com.solberix.common.api.transform;

import com.solberix.common.impl.desensitization.parser.DesensitizationParser;
import com.solberix.common.impl.transform.strategy.DataTransformer;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Host stand-in: the BI platform's CommonDataTransformManager, with only the members the plug-in calls.
 */
public class CommonDataTransformManager {
    /**
     * Numbers in plain notation, without exponent or trailing zeros.
     */
    public static DataTransformer getDefaultNumberFieldTransformer() {
        return data -> {
            if (data == null) {
                return null;
            }
            if (data instanceof Number) {
                return new BigDecimal(data.toString()).stripTrailingZeros().toPlainString();
            }
            return data.toString();
        };
    }

    /**
     * Dates, and epoch milliseconds, in the given pattern.
     */
    public static DataTransformer getDefaultDateFieldTransformer(String pattern) {
        return data -> {
            if (data == null) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            if (data instanceof Date) {
                return format.format((Date) data);
            }
            if (data instanceof Number) {
                return format.format(new Date(((Number) data).longValue()));
            }
            return data.toString();
        };
    }

    public static DataTransformer getStringDesensitizationDataTransformer(DesensitizationParser parser) {
        return data -> {
            Object converted = parser.convertObject(data);
            return converted == null ? null : converted.toString();
        };
    }

    public static DataTransformer getEmptyDataTransformer() {
        return data -> data == null ? null : data.toString();
    }
}
