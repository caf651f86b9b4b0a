/*
 * Field data type with two converters, one from free text and one from the base schema's field
 * type, and both fall back to STRING.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum FieldType {
    STRING,
    NUMBER,
    DATE,
    BOOLEAN;

    /**
     * 从字符串转换为字段类型枚举
     *
     * @param type 类型字符串
     * @return 字段类型枚举，无法识别时返回 STRING
     */
    public static FieldType fromString(String type) {
        // Unlike the trimming parsers, the text is not trimmed, so "number " resolves to STRING.
        if (type == null) {
            return STRING;
        }

        try {
            return FieldType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            return STRING;
        }
    }

    /**
     * 从 com.solberix.plugin.ai.base.schema.FieldType 转换为 bean.enums.FieldType
     *
     * @param fieldType Base FieldType 枚举
     * @return bean.enums.FieldType 枚举
     */
    public static FieldType fromTableFieldType(com.solberix.plugin.ai.base.schema.FieldType fieldType) {
        if (fieldType == null) {
            return STRING;
        }

        // Metric maps to NUMBER and Date maps to DATE, while Dimension and every other base
        // constant map to STRING, so no base value yields BOOLEAN.
        switch (fieldType) {
            case Metric:
                return NUMBER;
            case Dimension:
                return STRING;
            case Date:
                return DATE;
            default:
                return STRING;
        }
    }
}
