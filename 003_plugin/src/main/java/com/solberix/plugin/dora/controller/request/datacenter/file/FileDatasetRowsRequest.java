/*
 * Holds the parameters for reading rows of a file dataset and converts them, with any nested
 * preview source, into a FileDatasetRowsQuery.
 */
package com.solberix.plugin.dora.controller.request.datacenter.file;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetRowsQuery;

import lombok.Data;

@Data
public class FileDatasetRowsRequest {

    private String nodeId;
    private String sourceId;
    private String sheetId;
    private Integer pageIndex;
    private Integer pageSize;
    private Integer previewLimit;
    private String keyword;
    private FileDatasetPreviewSourceRequest previewSource;

    /**
     * Copies each field unchanged, so null paging values reach the query as null; the nested
     * previewSource is converted only when present and otherwise stays null.
     */
    public FileDatasetRowsQuery toQuery() {
        return FileDatasetRowsQuery.builder()
                .nodeId(nodeId)
                .sourceId(sourceId)
                .sheetId(sheetId)
                .pageIndex(pageIndex)
                .pageSize(pageSize)
                .previewLimit(previewLimit)
                .keyword(keyword)
                .previewSource(previewSource == null ? null : previewSource.toQuery())
                .build();
    }
}
