/*
 * Holds the outcome of one skill run: a success flag, a payload that can summarise itself, an
 * optional artifact reference, data for the LLM and for SSE, and flags. The static factories fill
 * common shapes through the Lombok builder, and unset fields keep their defaults.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.plugin.dora.agent.core.artifact.AgentArtifactRef;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Deprecated
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillResult {
    private boolean success;
    private SkillResultData data;
    private AgentArtifactRef artifactRef;
    private Object llmData;
    private Object sseData;
    private String sseDataType;

    private String errorMessage;
    private boolean requireUserInteraction;

    private String llmInstruction;

    public static SkillResult success(SkillResultData data) {
        return SkillResult.builder()
                .success(true)
                .data(data)
                .build();
    }

    public static SkillResult userInteraction(Object data) {
        // Any argument that is not a SkillResultData is wrapped as text through toString. A null
        // argument becomes an empty string, so it still yields a text payload.
        SkillResultData resultData = (data instanceof SkillResultData) ? (SkillResultData) data : TextResultData.of(data != null ? data.toString() : "");
        return SkillResult.builder()
                .success(true)
                .data(resultData)
                .requireUserInteraction(true)
                .build();
    }


    public static SkillResult successWithSse(SkillResultData data, Object sseData, String sseDataType) {
        return SkillResult.builder()
                .success(true)
                .data(data)
                .sseData(sseData)
                .sseDataType(sseDataType)
                .build();
    }

    /**
     * A failure still sets data, with "tool execute error: " before the message, so readers of
     * data alone see the error. A null message appears as "null".
     */
    public static SkillResult failure(String errorMessage) {
        return SkillResult.builder()
                .success(false)
                .data(new TextResultData("tool execute error: " + errorMessage))
                .errorMessage(errorMessage)
                .build();
    }
}
