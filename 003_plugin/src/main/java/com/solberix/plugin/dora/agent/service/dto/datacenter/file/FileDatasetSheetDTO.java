package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件型数据集 Sheet 元数据子 DTO。
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class FileDatasetSheetDTO {

    /**
     * Sheet 标识。
     */
    private String sheetId;

    /**
     * Sheet 名称。
     */
    private String sheetName;

    /**
     * Sheet 索引。
     */
    private Integer sheetIndex;

    /**
     * Sheet 原始总行数。
     */
    private Integer rawTotalRows;

    /**
     * Sheet 总列数。
     */
    private Integer totalColumns;

    /**
     * 当时实际解析时使用的工程侧限制。
     */
    private Integer parseLimit;

    /**
     * 当前 Sheet 实际解析到的行数。
     */
    private Integer parsedRowCount;

    /**
     * 当前 Sheet 内容是否触发限制。
     */
    private Boolean limited;
}
