package com.solberix.data.fusion.impl.helper;

import com.solberix.expression.api.function.AggregateFunction;

/**
 * Host stand-in: the BI platform's FormulaViewTranslator, with only the members the plug-in calls.
 */
public class FormulaViewTranslator {
    /**
     * The aggregate function of a widget summary type: 4 max, 5 min, 6 average, 7 median,
     * 8 standard deviation, 9 variance; any other type sums.
     */
    public static AggregateFunction getAggFunction(int summaryType) {
        switch (summaryType) {
            case 4:
                return AggregateFunction.MAX;
            case 5:
                return AggregateFunction.MIN;
            case 6:
                return AggregateFunction.AVG;
            case 7:
                return AggregateFunction.MEDIAN;
            case 8:
                return AggregateFunction.STDDEV;
            case 9:
                return AggregateFunction.VARIANCE;
            default:
                return AggregateFunction.SUM;
        }
    }
}
