/*
 * Holds one detected anomaly in a data series as a start and an end Outlier plus the kind of
 * anomaly; Lombok generates accessors, equals, hashCode and toString for the fields.
 */
package com.solberix.plugin.conversation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
public class AbnormalDataDTO {

    private Outlier start;
    private Outlier end;
    private OutlierType outlierType;

    public enum OutlierType {
        /**
         * 上升过程开始/结束
         */
        RISING_INTERVAL,
        /**
         * 下降过程开始/结束
         */
        FAILING_INTERVAL,

        /**
         * 快速上升过程开始/结束
         */
        STEEPLY_RISING_INTERVAL,
        /**
         * 快速下降过程开始/结束
         */
        STEEPLY_FAILING_INTERVAL,

        /**
         * 数据点异常
         */
        POINT,

    }

    /**
     * Lombok gives Outlier a no-argument constructor and an all-field one taking index,
     * metricName, dimensionName, dimensionValue and metricValue in declaration order.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    public static class Outlier {
        /**
         * 异常数据点位于数据集合的下标
         */
        private int index;
        /**
         * 指标名称
         */
        private String metricName;
        /**
         * 数据项 X坐标
         */
        @Nullable
        private String dimensionName;
        /**
         * 数据项 X坐标值
         */
        @Nullable
        private Object dimensionValue;
        /**
         * 数据项 Y坐标值
         */
        private Object metricValue;
    }
}
