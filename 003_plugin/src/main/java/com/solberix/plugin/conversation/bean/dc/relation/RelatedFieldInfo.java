/*
 * The constructor order is modelId, fieldId, fieldName; two instances are equal only when all
 * three strings are equal, nulls included.
 */
package com.solberix.plugin.conversation.bean.dc.relation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分析范围内的一个字段：所在模型、字段 id 和字段名。按三者比较，可放入集合去重
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RelatedFieldInfo {
    private String modelId;

    private String fieldId;

    private String fieldName;
}
