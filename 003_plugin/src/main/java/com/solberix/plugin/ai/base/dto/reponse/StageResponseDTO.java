package com.solberix.plugin.ai.base.dto.reponse;

import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import lombok.Data;

/**
 * One event of a staged (streamed) answer: which query and task it belongs to, the stage that
 * sent it, that stage's status, and either the stage's thinking or its result data.
 */
@Data
public class StageResponseDTO {
    private String queryId;
    private String taskId;
    private String stage;
    private TaskStatus status;
    private RetrievalThinkingResponseDTO thinking;
    private RetrievalResponseDTO data;
    private long timestamp;
    /**
     * Time the stage took in milliseconds; null on every event but the one that ends the stage.
     */
    private Long duration;

    /**
     * A result event of the given stage, stamped with the current time.
     */
    public static StageResponseDTO buildDataResponse(String queryId, String stage, TaskStatus status, RetrievalResponseDTO data, String taskId) {
        StageResponseDTO response = new StageResponseDTO();
        response.setQueryId(queryId);
        response.setStage(stage);
        response.setStatus(status);
        response.setData(data);
        response.setTaskId(taskId);
        response.setTimestamp(System.currentTimeMillis());
        return response;
    }

    /**
     * A thinking event of the given stage; like the tasks' own thinking events it is PROCESSING.
     */
    public static StageResponseDTO buildThinking(String stage, String queryId, RetrievalThinkingResponseDTO thinking, String taskId) {
        StageResponseDTO response = new StageResponseDTO();
        response.setStage(stage);
        response.setQueryId(queryId);
        response.setThinking(thinking);
        response.setStatus(TaskStatus.PROCESSING);
        response.setTaskId(taskId);
        response.setTimestamp(System.currentTimeMillis());
        return response;
    }
}
