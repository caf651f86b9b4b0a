/*
 * Request carrying a benchmark query with its subject and chat mode.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import lombok.Data;

@Data
public class BenchmarkExecuteRequestDTO {
    private String query;
    private String subjectId;
    private String chatMode;
}
