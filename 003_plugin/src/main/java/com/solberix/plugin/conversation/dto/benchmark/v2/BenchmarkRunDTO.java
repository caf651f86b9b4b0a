/*
 * Converts a stored BenchmarkRunBean into the run shape that is sent out. It copies each scalar
 * field and maps every result through RunResultDTO.fromBean.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunBean;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Unknown JSON properties are skipped on read instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BenchmarkRunDTO {
    private String id;
    private String benchmarkSetId;
    private String benchmarkSetName;
    private String status;
    private long startTime;
    private long endTime;
    private int totalCount;
    private int passCount;
    private int failCount;
    private List<RunResultDTO> results;

    /**
     * bean must be non-null. A null results list stays null rather than becoming empty, so callers
     * can still tell missing results apart from an empty list.
     */
    public static BenchmarkRunDTO fromBean(BenchmarkRunBean bean) {
        BenchmarkRunDTO dto = new BenchmarkRunDTO();
        dto.setId(bean.getId());
        dto.setBenchmarkSetId(bean.getBenchmarkSetId());
        dto.setBenchmarkSetName(bean.getBenchmarkSetName());
        dto.setStatus(bean.getStatus());
        dto.setStartTime(bean.getStartTime());
        dto.setEndTime(bean.getEndTime());
        // The counts are copied as stored and are not recomputed from results here.
        dto.setTotalCount(bean.getTotalCount());
        dto.setPassCount(bean.getPassCount());
        dto.setFailCount(bean.getFailCount());
        dto.setResults(bean.getResults() == null ? null
                : bean.getResults().stream().map(RunResultDTO::fromBean).collect(Collectors.toList()));
        return dto;
    }
}
