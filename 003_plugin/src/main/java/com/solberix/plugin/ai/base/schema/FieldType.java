/*
 * getValue text follows the constant name, so renaming a constant changes it.
 */
package com.solberix.plugin.ai.base.schema;

/**
 * 主题字段的类型：维度、指标或日期
 */
public enum FieldType {
    Dimension,
    Metric,
    Date;

    /**
     * 类型的文本，即常量名，如 "Metric"
     */
    public String getValue() {
        return name();
    }
}
