/*
 * Plain Lombok bean pairing a table name with its display name; both may be null.
 */
package com.solberix.plugin.ai.base.schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 主题中一张表的名称和显示名（转义名）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TableNamesBean {
    private String tableName;
    private String transferName;
}
