package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of a file dataset update task; times are formatted text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetUpdateTaskDTO {

    private String taskId;
    private String status;
    private String mode;
    private String messageKey;
    private String message;
    private String createdAt;
    private String finishedAt;
}
