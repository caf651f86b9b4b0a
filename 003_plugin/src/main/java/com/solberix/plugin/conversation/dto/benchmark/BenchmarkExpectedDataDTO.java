/*
 * Holds a benchmark's expected table: headers, row values, counts and confirmation state, with
 * Lombok generating accessors, a builder and constructors.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Benchmark 预期数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BenchmarkExpectedDataDTO {
    private List<String> headers;
    private List<List<Object>> rows;
    private int sampleSize;
    private int totalRowCount;
    private boolean confirmed;
    /**
     * Boxed, so it may be null, unlike the primitive fields.
     */
    private Long confirmedAt;
}
