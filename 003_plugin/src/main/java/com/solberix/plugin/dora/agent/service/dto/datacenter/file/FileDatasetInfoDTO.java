/*
 * Describes one file dataset by its ids, preview status and file metadata; Lombok supplies
 * accessors, a builder and constructors.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetInfoDTO {
    private String nodeId;
    private String sourceId;
    private String previewStatus;
    private String fileName;
    private String fileType;
    /**
     * Wrapper types such as Long and Boolean stay null when unset, for example after the no-args
     * constructor.
     */
    private Long fileSize;
    private String creator;
    private String uploadTime;
    private Integer sheetCount;
    private Boolean hasData;
    private Boolean downloadable;
}
