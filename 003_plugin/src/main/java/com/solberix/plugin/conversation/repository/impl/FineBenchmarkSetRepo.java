/*
 * Stores benchmark sets and their query rows through the conversation DB accessor, and keeps a
 * set's queries in step with the set row. Writes run inside runDMLAction and reads inside
 * runQueryAction, and each lambda takes its DAOs from the context it is given. Query rows are tied
 * to a set only by their benchmarkSetId column, so save and delete both clear rows by that column
 * and the readers load them by it. Any failure is rethrown as a RuntimeException that carries the
 * cause.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.benchmark.BenchmarkQueryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.BenchmarkQueryDAO;
import com.solberix.plugin.conversation.dao.BenchmarkSetDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.entity.BenchmarkQueryEntity;
import com.solberix.plugin.conversation.entity.BenchmarkSetEntity;
import com.solberix.plugin.conversation.repository.BenchmarkSetRepo;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

@AutoBind
public class FineBenchmarkSetRepo implements BenchmarkSetRepo {
    @Override
    public void save(BenchmarkSetBean benchmarkSet) {
        try {
            // Both conversions run before the accessor call, so a bean that fails to convert
            // throws before anything is written; that failure is still wrapped by the catch below.
            BenchmarkSetEntity entity = benchmarkSet.toEntity();
            java.util.List<BenchmarkQueryEntity> queries = benchmarkSet.toQueryEntities();
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                context.getDAO(BenchmarkSetDAO.class).addOrUpdate(entity);
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("benchmarkSetId", entity.getId()));
                // Saving replaces the queries rather than merging them: every stored query with
                // this set id is removed and then the bean's queries are added. A set that had 3
                // stored queries and is saved with 2 ends up with exactly those 2.
                context.getDAO(BenchmarkQueryDAO.class).remove(queryCondition);
                // A null query list still goes through the removal above, so the set is left with
                // no queries.
                if (queries != null) {
                    for (BenchmarkQueryEntity q : queries) {
                        context.getDAO(BenchmarkQueryDAO.class).add(q);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to save BenchmarkSet in repo", e);
        }
    }

    @Override
    public java.util.List<BenchmarkSetBean> listByCreatorId(String creatorId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("creatorId", creatorId));
                // These beans are built with null queries; callers that need the queries load them
                // through getQueriesBySetId.
                java.util.List<BenchmarkSetEntity> entities = context.getDAO(BenchmarkSetDAO.class).find(queryCondition);
                return entities.stream()
                        .map(e -> BenchmarkSetBean.fromEntity(e, null))
                        .collect(java.util.stream.Collectors.toList());
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to list BenchmarkSets", e);
        }
    }

    @Override
    public java.util.Optional<BenchmarkSetBean> getById(String id) {
        try {
            BenchmarkSetEntity entity = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(BenchmarkSetDAO.class).getById(id));
            // When no set row has this id, the method returns empty without running the second
            // lookup.
            if (entity == null) {
                return java.util.Optional.empty();
            }
            // The queries are read in a separate runQueryAction call and passed to fromEntity as
            // DAO entities.
            java.util.List<BenchmarkQueryEntity> queries = getQueriesBySetIdInternal(id);
            return java.util.Optional.of(BenchmarkSetBean.fromEntity(entity, queries));
        } catch (Exception e) {
            throw new RuntimeException("Failed to get BenchmarkSet by id", e);
        }
    }

    /**
     * Used by getById and getQueriesBySetId; returns the entities that match on benchmarkSetId and
     * wraps its own failures, which getById then wraps a second time.
     */
    private java.util.List<BenchmarkQueryEntity> getQueriesBySetIdInternal(String setId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("benchmarkSetId", setId));
                return context.getDAO(BenchmarkQueryDAO.class).find(queryCondition);
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to list queries for set", e);
        }
    }

    @Override
    public java.util.List<BenchmarkQueryBean> getQueriesBySetId(String setId) {
        // Converts each entity with BenchmarkQueryBean.fromEntity and keeps the order of the list
        // the DAO returned.
        return getQueriesBySetIdInternal(setId).stream()
                .map(BenchmarkQueryBean::fromEntity)
                .collect(java.util.stream.Collectors.toList());
    }

    @Override
    public java.util.Optional<BenchmarkQueryBean> getQueryById(String id) {
        try {
            BenchmarkQueryEntity queryEntity = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> context.getDAO(BenchmarkQueryDAO.class).getById(id));
            // ofNullable turns a null result from fromEntity into an empty Optional.
            return java.util.Optional.ofNullable(BenchmarkQueryBean.fromEntity(queryEntity));
        } catch (Exception e) {
            throw new RuntimeException("Failed to get BenchmarkQuery by id", e);
        }
    }

    @Override
    public void delete(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("benchmarkSetId", id));
                // The set's query rows are removed before the set row, and both removals run in
                // the same runDMLAction call.
                context.getDAO(BenchmarkQueryDAO.class).remove(queryCondition);
                context.getDAO(BenchmarkSetDAO.class).remove(id);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete BenchmarkSet", e);
        }
    }
}
