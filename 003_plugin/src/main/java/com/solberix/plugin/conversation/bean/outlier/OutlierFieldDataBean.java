/*
 * Plain Lombok data bean; groupType is a primitive int that defaults to 0, and the other fields
 * default to null.
 */
package com.solberix.plugin.conversation.bean.outlier;

import java.util.List;

import lombok.Data;

/**
 * 异常检测用的一列字段数据：字段 id、显示名、字段类型（日期或指标）、时间粒度、日期分组类型和数据
 */
@Data
public class OutlierFieldDataBean {
    private String fieldId;

    private String fieldName;

    private String fieldType;

    private String timeUnit;

    private int groupType;

    private List<Object> data;
}
