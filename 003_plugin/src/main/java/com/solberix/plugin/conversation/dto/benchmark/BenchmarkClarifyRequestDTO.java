/*
 * Carries the query text and subject id, with accessors generated by Lombok.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import lombok.Data;

/**
 * 请求大模型为评测问句生成期望结果的描述
 */
@Data
public class BenchmarkClarifyRequestDTO {

    private String query;

    private String subjectId;
}
