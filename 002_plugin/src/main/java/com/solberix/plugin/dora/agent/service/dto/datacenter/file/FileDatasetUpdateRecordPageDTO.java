/*
 * One page of update records together with the total count. total is boxed, so it stays null when
 * the builder or setter does not set it.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One page of file dataset update records.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetUpdateRecordPageDTO {

    private List<FileDatasetUpdateRecordDTO> list;
    private Integer total;
}
