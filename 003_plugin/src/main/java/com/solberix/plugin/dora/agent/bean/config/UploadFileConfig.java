package com.solberix.plugin.dora.agent.bean.config;

import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Config of a datasource built from an uploaded Excel or CSV file: the attachment it was read from.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UploadFileConfig implements DatasourceConfig {

    /** 附件 id */
    private String fileId;

    private String fileName;

    private String filePath;

    /** 文件扩展名，如 xlsx、csv */
    private String fileFormat;

    /**
     * The type follows the file format: CSV for a csv file, EXCEL otherwise.
     */
    @Override
    public String getType() {
        return "csv".equalsIgnoreCase(fileFormat) ? DatasourceType.CSV.name() : DatasourceType.EXCEL.name();
    }
}
