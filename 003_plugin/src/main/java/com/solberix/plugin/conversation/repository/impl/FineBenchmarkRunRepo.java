/*
 * Persists benchmark runs together with the query result rows tied to them by runId, and reads
 * them back in pages or one at a time. A saved run is written with its results in one DML action.
 * Paged reads return runs without results. A lookup by id loads the run's results and the queries
 * of its benchmark set from BenchmarkSetRepo, so each result can be mapped to its query. Deletes
 * remove a run's result rows before the run row.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkQueryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.BenchmarkRunDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.QueryResultDAO;
import com.solberix.plugin.conversation.entity.BenchmarkRunEntity;
import com.solberix.plugin.conversation.entity.QueryResultEntity;
import com.solberix.plugin.conversation.repository.BenchmarkRunRepo;
import com.solberix.plugin.conversation.repository.BenchmarkSetRepo;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class FineBenchmarkRunRepo implements BenchmarkRunRepo {

    /**
     * Resolved from ConversationContext at construction; getById uses it to fetch the set's
     * queries.
     */
    private final BenchmarkSetRepo setRepo = ConversationContext.getBean(BenchmarkSetRepo.class);

    @Override
    public void saveRun(BenchmarkRunBean run) {
        try {
            // Both conversions run before the DML action opens, so a conversion failure leaves the
            // database untouched.
            BenchmarkRunEntity runEntity = run.toEntity();
            List<QueryResultEntity> results = run.toResultEntities();

            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                BenchmarkRunDAO runDAO = context.getDAO(BenchmarkRunDAO.class);
                runDAO.addOrUpdate(runEntity);

                // A run with no result entities saves only the run row.
                if (results != null) {
                    QueryResultDAO resultDAO = context.getDAO(QueryResultDAO.class);
                    for (QueryResultEntity result : results) {
                        resultDAO.addOrUpdate(result);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to save BenchmarkRun", e);
        }
    }

    @Override
    public List<BenchmarkRunBean> getBySetId(String setId, int page, int size) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                BenchmarkRunDAO runDAO = context.getDAO(BenchmarkRunDAO.class);
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("benchmarkSetId", setId));
                queryCondition.addSort("startTime", true);
                // Pages start at 1. The cast to long happens before the multiplication, so a large
                // page times size does not overflow int. Example: page 3, size 20 gives skip 40
                // and count 20.
                queryCondition.setSkip((long) (page - 1) * size);
                queryCondition.setCount(size);

                List<BenchmarkRunEntity> entities = runDAO.find(queryCondition);
                // Results are passed as null, so beans from this list carry no result rows;
                // getById is the way to load them.
                return entities.stream().map(e -> BenchmarkRunBean.fromEntity(e, null)).collect(Collectors.toList());
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to get BenchmarkRuns by set id", e);
        }
    }

    @Override
    public long countBySetId(String setId) {
        try {
            // Counts runs for the set with the same restriction as getBySetId, so totals and pages
            // agree.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                BenchmarkRunDAO runDAO = context.getDAO(BenchmarkRunDAO.class);
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("benchmarkSetId", setId));
                return runDAO.count(queryCondition);
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to count BenchmarkRuns", e);
        }
    }

    @Override
    public Optional<BenchmarkRunBean> getById(String id) {
        try {
            // getById on the DAO returns null for an unknown id, which this method turns into
            // Optional.empty before any further query.
            BenchmarkRunEntity runEntity = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                BenchmarkRunDAO runDAO = context.getDAO(BenchmarkRunDAO.class);
                return runDAO.getById(id);
            });

            if (runEntity == null) {
                return Optional.empty();
            }

            // Results come from a separate query action, not from the one that loaded the run.
            List<QueryResultEntity> results = getResultsByRunIdInternal(id);

            // Fetch queries for mapping
            List<BenchmarkQueryBean> queryBeans = setRepo.getQueriesBySetId(runEntity.getBenchmarkSetId());
            // Keys the set's queries by id so that fromEntity can attach each result to its query;
            // two queries with the same id would make toMap throw, and the catch below wraps that.
            Map<String, BenchmarkQueryBean> queryMap = queryBeans.stream()
                    .collect(Collectors.toMap(BenchmarkQueryBean::getId, q -> q));

            return Optional.of(BenchmarkRunBean.fromEntity(runEntity, results, queryMap));
        } catch (Exception e) {
            throw new RuntimeException("Failed to get BenchmarkRun by id", e);
        }
    }

    /**
     * Returns every result row for runId; its failures are wrapped with their own message, then
     * wrapped again by the caller's catch.
     */
    private List<QueryResultEntity> getResultsByRunIdInternal(String runId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryResultDAO resultDAO = context.getDAO(QueryResultDAO.class);
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("runId", runId));
                return resultDAO.find(queryCondition);
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to get QueryResults", e);
        }
    }


    @Override
    public void deleteBySetId(String setId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // Page 1 with Integer.MAX_VALUE as size gives skip 0 and no practical limit, so
                // every run of the set is loaded.
                List<BenchmarkRunBean> runs = getBySetId(setId, 1, Integer.MAX_VALUE);
                for (BenchmarkRunBean run : runs) {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("runId", run.getId()));
                    // Result rows are removed by runId before the run row itself, for each run in
                    // turn.
                    context.getDAO(QueryResultDAO.class).remove(queryCondition);
                    context.getDAO(BenchmarkRunDAO.class).remove(run.getId());
                }
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete runs for set", e);
        }
    }

    @Override
    public void deleteByRunIds(List<String> runIds) {
        // A null or empty list returns at once, without opening a DB action.
        if (CollectionUtils.isEmpty(runIds)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // Each id goes through the same two-step removal as deleteBySetId; an id with no
                // rows removes nothing.
                for (String runId : runIds) {
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("runId", runId));
                    context.getDAO(QueryResultDAO.class).remove(queryCondition);
                    context.getDAO(BenchmarkRunDAO.class).remove(runId);
                }
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete runs by runIds", e);
        }
    }
}
