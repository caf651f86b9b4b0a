/*
 * One row of a dataset's update history, ready for display, with status, timing, row counts and
 * operator for the run.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 文件数据集的一条更新历史。时间为格式化后的文本；数据变化说明以 i18n 键加参数给出。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetUpdateRecordDTO {

    private String recordId;

    private String taskId;

    private String fileName;

    private String mode;

    private String triggerType;

    private String datasetName;

    private String status;

    private String startedAt;

    private String finishedAt;

    /**
     * Boxed, so either row count may be null.
     */
    private Integer importedRows;

    private Integer totalRows;

    private String operatorName;

    private String taskStartedAt;

    /**
     * Pairs with dataChangeTextArgs, which hold the values for the text this key names.
     */
    private String dataChangeTextKey;

    private List<Object> dataChangeTextArgs;

    private String messageKey;

    private String message;
}
