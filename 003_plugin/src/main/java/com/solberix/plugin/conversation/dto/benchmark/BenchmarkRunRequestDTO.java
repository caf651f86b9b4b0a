/*
 * Names a benchmark by id, with two evaluation flags that start true.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import lombok.Data;

@Data
public class BenchmarkRunRequestDTO {

    private String benchmarkId;

    private boolean evaluateWithExpectedData = true;

    private boolean evaluateWithLLM = true;
}
