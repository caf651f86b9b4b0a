/*
 * Holds the progress state of a run over tables: the total table count, the table being processed,
 * and the names that succeeded or failed. Lombok generates accessors and both constructors.
 */
package com.solberix.plugin.conversation.bean.copilot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * @descripiton: 进度条
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AliasConfigProgressBean implements Serializable {
    private String subjectId;
    // 总表数
    private int tableSize;
    // 当前处理的表名
    private String currentTableName;
    // 已经处理完成的表名s
    private List<String> currentSuccessTableNames;
    // 失败的表名s
    private List<String> currentFailedTableNames;
}
