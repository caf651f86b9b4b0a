/*
 * Maps numeric field-type codes to display labels, with a fallback label for codes it does not
 * know.
 */
package com.solberix.plugin.assistant.general.common;

public enum AnalysisFieldType {
    STRING(16, "字符串类型"),
    NUMBER(32, "数值类型"),
    DATE(48, "日期类型"),
    /**
     * Shares its label with DATE, so getFieldName(48) and getFieldName(49) return the same text.
     */
    DATE_TIME(49, "日期类型");

    private final int code;
    private final String name;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    AnalysisFieldType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Scans the constants in declaration order and returns the first matching label; an unknown
     * code such as 50 falls back to STRING's label.
     */
    public static String getFieldName(int code) {
        for (AnalysisFieldType type : AnalysisFieldType.values()) {
            if (type.getCode() == code) {
                return type.getName();
            }
        }
        return STRING.getName();
    }

}
