package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunBean;

import java.util.List;
import java.util.Optional;

/**
 * Stores the benchmark runs of a question set. A run is also the request detail.
 */
public interface BenchmarkRunRepo {
    /**
     * 保存或更新具体批测记录
     */
    void saveRun(BenchmarkRunBean run);

    /**
     * 获取列表
     */
    List<BenchmarkRunBean> getBySetId(String setId, int page, int size);


    /**
     * The total for a set, used together with page and size in getBySetId.
     */
    long countBySetId(String setId);

    /**
     * 请求明细就是run 不用再寻找run中的query
     */
    Optional<BenchmarkRunBean> getById(String runId);

    /**
     * Removes every run of the set.
     */
    void deleteBySetId(String setId);

    void deleteByRunIds(List<String> runIds);
}
