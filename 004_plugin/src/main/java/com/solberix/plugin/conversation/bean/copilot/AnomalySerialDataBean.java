/*
 * Describes anomalies in one named field's series: outlier values plus abnormal and steeply
 * changing intervals, each built from a two-element start/end list.
 */
package com.solberix.plugin.conversation.bean.copilot;

import lombok.Data;

import java.util.List;

@Data
public class AnomalySerialDataBean {

    private String fieldName;

    private List<Integer> outliers;

    private List<IntervalBean> abnormalIntervals;//异常区间

    private List<IntervalBean> steeplyChangingIntervals;//陡变区间

    @Data
    public static class IntervalBean {
        private Integer startIndex;
        private Integer endIndex;
        private boolean rise;
    }

    public static IntervalBean getAbnormalIntervalBean(List<Integer> risingPoints, boolean rising) {

        IntervalBean risingAnomalyResult = new IntervalBean();

        // Exactly two points are required, start then end, and any other size throws a
        // RuntimeException.
        if (risingPoints.size() != 2) {
            throw new RuntimeException("unexpected rising points");
        }

        risingAnomalyResult.setRise(rising);
        // For [3, 7] with rising true, the interval runs from index 3 to 7 with rise set.
        risingAnomalyResult.setStartIndex(risingPoints.get(0));
        risingAnomalyResult.setEndIndex(risingPoints.get(1));

        return risingAnomalyResult;
    }
}
