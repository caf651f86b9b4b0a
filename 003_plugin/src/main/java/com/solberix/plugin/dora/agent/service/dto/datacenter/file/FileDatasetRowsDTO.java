package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 文件型数据集当前 Sheet 的行级分页预览结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetRowsDTO {

    /**
     * 预览来源说明 DTO。
     */
    private FileDatasetPreviewSourceDTO previewSource;

    /**
     * 当前读取的 Sheet 标识。
     */
    private String sheetId;

    /**
     * 当前页码。
     */
    private Integer pageIndex;

    /**
     * 每页大小。
     */
    private Integer pageSize;

    /**
     * 当前预览候选范围上限。
     */
    private Integer previewLimit;

    /**
     * 当前行级搜索关键字。
     */
    private String keyword;

    /**
     * 当前 Sheet 在当前解析限制下的原始总行数。
     */
    private Integer rawTotalRows;

    /**
     * 当前预览候选范围内的总行数。
     */
    private Integer previewTotalRows;

    /**
     * 当前关键字过滤后的总行数。
     */
    private Integer matchedTotalRows;

    /**
     * 当前关键字过滤后的总页数。
     */
    private Integer totalPages;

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

    /**
     * 当前 Sheet 的列定义。
     */
    private List<FileDatasetColumnDTO> columns;

    /**
     * 当前页预览行。
     */
    private List<Map<String, String>> rows;
}
