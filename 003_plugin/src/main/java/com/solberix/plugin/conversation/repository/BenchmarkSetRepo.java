/*
 * Stores benchmark question sets and the queries inside them. Sets are read by creator or by id,
 * queries by set or by their own id, and `delete` removes a set together with its queries.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkQueryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSetBean;

import java.util.List;
import java.util.Optional;

public interface BenchmarkSetRepo {


    void save(BenchmarkSetBean benchmarkSet);

    List<BenchmarkSetBean> listByCreatorId(String creatorId);

    Optional<BenchmarkSetBean> getById(String setId);

    /**
     * 根据问题集ID获取问题集下面的所有问题
     *
     * @param setId 问题集ID
     */
    List<BenchmarkQueryBean> getQueriesBySetId(String setId);

    Optional<BenchmarkQueryBean> getQueryById(String queryId);

    /**
     * 删除问题集及其问题
     */
    void delete(String setId);
}
