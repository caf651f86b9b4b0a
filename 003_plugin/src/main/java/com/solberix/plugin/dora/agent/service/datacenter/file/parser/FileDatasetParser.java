package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetRowsQuery;

/**
 * 文件数据集解析器接口。
 */
public interface FileDatasetParser {
    /**
     * 是否支持指定文件。
     */
    boolean supports(String fileName);

    /**
     * 解析元数据。
     *
     * @return 文件解析结果
     */
    ParsedFileDataset parseMetadata(FileDatasetInput input, String fileName, int rowLimit);

    /**
     * 读取行数据。
     *
     * @return 表格数据
     */
    ParsedSheetData readRows(FileDatasetInput input, String fileName, FileDatasetRowsQuery query);
}
