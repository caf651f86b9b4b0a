package com.solberix.common.impl.helper.vo;

/**
 * Host stand-in: the BI platform's BIDcModelVOHelper, with only the members the plug-in calls.
 */
public class BIDcModelVOHelper {

    /**
     * Date fields (48) become 110, number fields (32) 109, all others 108.
     */
    public static int getDimensionColumnType(int fieldType) {
        if (fieldType == 48) {
            return 110;
        }
        return fieldType == 32 ? 109 : 108;
    }

    public static int getMeasureColumnType(int fieldType) {
        return 111;
    }

    /**
     * @param calculated whether the metric is calculated from other fields
     */
    public static int getMetricColumnType(boolean calculated) {
        return calculated ? 112 : 111;
    }
}
