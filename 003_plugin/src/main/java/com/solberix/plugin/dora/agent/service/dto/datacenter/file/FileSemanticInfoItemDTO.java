/*
 * One business-term entry for a field or enum value of a file dataset, the element type of
 * FileSemanticSaveCommand.items.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件数据集字段或枚举值的一条语义：所在 Sheet 与字段、业务术语与来源。时间为格式化后的文本。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticInfoItemDTO {

    private String id;

    private String sourceId;

    private String sheetId;

    private String sheetName;

    private String objectType;

    private String fieldId;

    private String fieldName;

    private String enumValue;

    /**
     * Kept as a single string; this DTO does not split it into separate terms.
     */
    private String businessTerms;

    private String fieldSource;

    private String createdBy;

    private String createdAt;

    private String updatedAt;
}
