package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.Data;

/**
 * 一个字段的一列数据，发给 AI 服务做预测或异常检测，预测结果也以此返回。
 * fieldType 为 "Date" 或 "Metric"；日期列的数据为时间戳，timeUnit 为时间粒度
 */
@Data
public class FieldDataDTO {
    private String fieldName;

    private String fieldType;

    private String timeUnit;

    private String startDate;

    private String endDate;

    private List<Object> data;
}
