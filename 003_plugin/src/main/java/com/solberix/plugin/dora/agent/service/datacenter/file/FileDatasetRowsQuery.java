/*
 * Groups the inputs of FileDatasetService.queryRows: which node, source and sheet to read, paging,
 * a preview limit, a keyword and a preview source.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileDatasetRowsQuery {
    private String nodeId;

    private String sourceId;

    private String sheetId;

    private Integer pageIndex;

    private Integer pageSize;

    private Integer previewLimit;

    private String keyword;

    private FileDatasetPreviewSource previewSource;
}
