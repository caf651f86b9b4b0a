/*
 * Reports the outcome of a semantic import as a success flag, success and failure counts, and a
 * list of error entries.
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
public class FileSemanticImportResultDTO {
    /**
     * The fields use boxed types, so each one reads as null rather than false or zero when unset.
     */
    private Boolean success;
    private Integer successCount;
    private Integer failedCount;
    private List<FileSemanticImportErrorDTO> errors;
}
