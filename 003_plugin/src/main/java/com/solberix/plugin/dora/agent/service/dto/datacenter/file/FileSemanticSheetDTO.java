/*
 * Describes one sheet of a file by id, name and position index, together with the fields that
 * belong to it.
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
public class FileSemanticSheetDTO {
    private String sheetId;
    private String sheetName;
    /**
     * A boxed Integer, so an index that was never set stays null instead of defaulting to zero.
     */
    private Integer sheetIndex;
    private List<FileSemanticFieldDTO> fields;
}
