/*
 * Lombok data holder. The all-args constructor takes this page's runs first, then the overall
 * total.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 评测运行历史的一页：本页的运行和运行总数
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BenchmarkRunHistoryDTO {

    private List<BenchmarkRunDTO> data;

    private long total;
}
