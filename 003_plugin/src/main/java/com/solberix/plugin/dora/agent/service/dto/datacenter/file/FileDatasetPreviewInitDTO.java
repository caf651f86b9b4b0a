/*
 * Groups the data needed to start a preview: the file's info, its list of sheets and the active
 * sheet id.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetPreviewInitDTO {
    private FileDatasetInfoDTO fileInfo;
    private List<FileDatasetSheetDTO> sheets;
    private String activeSheetId;
}
