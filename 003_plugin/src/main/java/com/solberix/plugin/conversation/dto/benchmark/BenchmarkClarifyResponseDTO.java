/*
 * Result holder meant to be built through its two factory methods, each of which fills only the
 * fields that match its outcome.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import lombok.Data;

/**
 * 期望结果描述的生成结果：成功时为描述，失败时为错误信息
 */
@Data
public class BenchmarkClarifyResponseDTO {

    private boolean success;

    private String expectedDescription;

    private String errorMessage;

    /**
     * Sets success to true and fills only the description. errorMessage stays null.
     */
    public static BenchmarkClarifyResponseDTO success(String expectedDescription) {
        BenchmarkClarifyResponseDTO response = new BenchmarkClarifyResponseDTO();
        response.setSuccess(true);
        response.setExpectedDescription(expectedDescription);
        return response;
    }

    /**
     * Sets success to false and fills only the message, leaving expectedDescription null. Callers
     * therefore read whichever field matches success.
     */
    public static BenchmarkClarifyResponseDTO error(String errorMessage) {
        BenchmarkClarifyResponseDTO response = new BenchmarkClarifyResponseDTO();
        response.setSuccess(false);
        response.setErrorMessage(errorMessage);
        return response;
    }
}
