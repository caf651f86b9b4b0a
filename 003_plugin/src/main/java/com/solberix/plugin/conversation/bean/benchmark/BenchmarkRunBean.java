/*
 * Carries a benchmark run between its stored entity and callers. fromEntity builds the bean from a
 * run entity plus optional result entities. toEntity and toResultEntities split it back into a run
 * entity and result entities tied to the run id. The counts are copied as given and never
 * recomputed from the results.
 */
package com.solberix.plugin.conversation.bean.benchmark;

import com.solberix.plugin.conversation.entity.BenchmarkRunEntity;
import com.solberix.plugin.conversation.entity.QueryResultEntity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 一次评测运行：所属评测集、状态（RUNNING、COMPLETED、STOPPED 等）、起止时间、计数和每个问句的结果
 */
@Data
public class BenchmarkRunBean {
    private String id;
    private String benchmarkSetId;
    private String benchmarkSetName;
    private String status;
    private long startTime;
    private long endTime;
    private int totalCount;
    private int passCount;
    private int failCount;
    private List<RunResultBean> results;

    /**
     * results 为空时只填运行本身的字段
     */
    public static BenchmarkRunBean fromEntity(BenchmarkRunEntity entity, List<QueryResultEntity> results) {
        BenchmarkRunBean bean = new BenchmarkRunBean();
        bean.setId(entity.getId());
        bean.setBenchmarkSetId(entity.getBenchmarkSetId());
        bean.setBenchmarkSetName(entity.getBenchmarkSetName());
        bean.setStatus(entity.getStatus());
        bean.setStartTime(entity.getStartTime());
        bean.setEndTime(entity.getEndTime());
        bean.setTotalCount(entity.getTotalCount());
        bean.setPassCount(entity.getPassCount());
        bean.setFailCount(entity.getFailCount());
        // Only null leaves results unset; an empty list gives an empty results list.
        if (results != null) {
            bean.setResults(results.stream().map(RunResultBean::fromEntity).collect(Collectors.toList()));
        }
        return bean;
    }

    /**
     * 结果中带上问句侧的字段（问句文本、校验方式、期望结果）
     */
    public static BenchmarkRunBean fromEntity(BenchmarkRunEntity entity, List<QueryResultEntity> results,
                                              Map<String, BenchmarkQueryBean> queryMap) {
        // Fills the run fields through the two-argument form with null, then pairs each result
        // with its query from queryMap. A queryId missing from the map gives null, and queryMap
        // must be non-null whenever results is.
        BenchmarkRunBean bean = fromEntity(entity, null);
        if (results != null) {
            bean.setResults(results.stream()
                    .map(r -> RunResultBean.fromEntity(r, queryMap.get(r.getQueryId())))
                    .collect(Collectors.toList()));
        }
        return bean;
    }

    /**
     * Results are not part of the run entity; toResultEntities returns them separately.
     */
    public BenchmarkRunEntity toEntity() {
        BenchmarkRunEntity entity = new BenchmarkRunEntity();
        entity.setId(id);
        entity.setBenchmarkSetId(benchmarkSetId);
        entity.setBenchmarkSetName(benchmarkSetName);
        entity.setStatus(status);
        entity.setStartTime(startTime);
        entity.setEndTime(endTime);
        entity.setTotalCount(totalCount);
        entity.setPassCount(passCount);
        entity.setFailCount(failCount);
        return entity;
    }

    public List<QueryResultEntity> toResultEntities() {
        if (results == null) {
            return null;
        }
        // Each result entity is given this run's id, so a bean whose id was never set yields
        // results with a null run id.
        return results.stream().map(r -> r.toEntity(id)).collect(Collectors.toList());
    }
}
