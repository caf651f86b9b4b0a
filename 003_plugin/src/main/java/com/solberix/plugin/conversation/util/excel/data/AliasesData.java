/*
 * Holds one row of the synonym spreadsheet as four string columns. HEADERS gives one single-cell
 * header list per column, in the same order as the fields.
 */
package com.solberix.plugin.conversation.util.excel.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 同义词表格的一行：类型（表、字段、维度枚举值、自定义词等）、名称、以逗号分隔的同义词和所属字段。
 * 字段按列的顺序声明，写出表格时按此顺序成列
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AliasesData {
    /**
     * These captions are the only source of the HEADERS labels, so renaming one changes the
     * written header.
     */
    public static final String TYPE = "类型";
    public static final String NAME = "名称";
    public static final String ALIASES = "同义词";
    public static final String FIELD_NAME = "所属字段";

    /**
     * 表头，每列一项
     */
    public static final List<List<String>> HEADERS = Arrays.asList(
            Collections.singletonList(TYPE),
            Collections.singletonList(NAME),
            Collections.singletonList(ALIASES),
            Collections.singletonList(FIELD_NAME));

    private String type;
    private String name;
    private String aliases;
    private String fieldName;
}
