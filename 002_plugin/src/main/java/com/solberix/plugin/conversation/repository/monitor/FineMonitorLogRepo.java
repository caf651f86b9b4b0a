/*
 * Stores and queries monitor log entities through the conversation DB accessor, with each method
 * opening its own query or DML action and wrapping failures in a RuntimeException after logging
 * them. Projection queries return raw rows as Object arrays, which toOverviewLogBean and
 * countByAgentIdsFromDb unpack by column position. Per-agent usage counts go through a Guava
 * LoadingCache: countByAgentIds filters the ids and asks the cache, and the cache loader falls
 * back to countByAgentIdsFromDb, a grouped count query, for ids it does not hold. save and update
 * do not touch the cache, so a cached count can trail the table until its entry expires.
 */
package com.solberix.plugin.conversation.repository.monitor;

import com.solberix.plugin.conversation.bean.monitor.MonitorOverviewLogBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorLogDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataColumn;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@AutoBind
public class FineMonitorLogRepo implements MonitorLogRepo {

    /**
     * Upper bound on cached agent ids; past it Guava evicts entries.
     */
    private static final int AGENT_USAGE_COUNT_CACHE_MAX_SIZE = 10_000;

    /**
     * An entry expires this many minutes after it was loaded, and the next read reloads it from
     * the database.
     */
    private static final long AGENT_USAGE_COUNT_CACHE_EXPIRE_MINUTES = 30L;

    /**
     * Maps agentId to its log row count. Both loader methods answer agents without rows with 0, so
     * such an agent is cached as 0 and not queried again on every call.
     */
    private final LoadingCache<String, Long> agentUsageCountCache = CacheBuilder.newBuilder()
            .maximumSize(AGENT_USAGE_COUNT_CACHE_MAX_SIZE)
            .expireAfterWrite(AGENT_USAGE_COUNT_CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
            .build(new CacheLoader<String, Long>() {
                @Override
                public Long load(String agentId) {
                    Map<String, Long> result = countByAgentIdsFromDb(Collections.singleton(agentId));
                    return result.getOrDefault(agentId, 0L);
                }

                @Override
                public Map<String, Long> loadAll(Iterable<? extends String> agentIds) {
                    Set<String> missingAgentIds = new LinkedHashSet<>();
                    for (String agentId : agentIds) {
                        if (agentId != null && !agentId.isEmpty()) {
                            missingAgentIds.add(agentId);
                        }
                    }
                    Map<String, Long> result = countByAgentIdsFromDb(missingAgentIds);
                    // getAll needs a value for each requested key, so agents the grouped query did
                    // not return get 0. Example: requesting a1 and a2 when the database returns
                    // only a1=5 gives a1=5, a2=0.
                    missingAgentIds.forEach(agentId -> result.putIfAbsent(agentId, 0L));
                    return result;
                }
            });

    @Override
    public void save(MonitorLogEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                context.getDAO(MonitorLogDAO.class).add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save monitor log failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(MonitorLogEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                context.getDAO(MonitorLogDAO.class).update(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update monitor log failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public MonitorLogEntity findById(String id) {
        try {
            // Returns whatever getById returns, with no null check here.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                    context.getDAO(MonitorLogDAO.class).getById(id));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find monitor log by id failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public MonitorLogEntity findByQueryId(String queryId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // count(1L) caps the result at one row; when several rows share a queryId the
                // condition sets no order, so which one comes back is not fixed here.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId))
                        .count(1L);
                List<MonitorLogEntity> entities = context.getDAO(MonitorLogDAO.class).find(condition);
                // A null or empty result is reported as null.
                return entities == null || entities.isEmpty() ? null : entities.get(0);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find monitor log by queryId failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorLogEntity> findAllByQueryId(String queryId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId));
                List<MonitorLogEntity> entities = context.getDAO(MonitorLogDAO.class).find(condition);
                // A null DAO result becomes an immutable empty list, so callers can iterate
                // without checking for null.
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find monitor logs by queryId failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorLogEntity> query(QueryCondition condition) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // The caller's condition reaches the DAO unchanged, so filters, ordering and
                // paging all come from the caller.
                List<MonitorLogEntity> entities = context.getDAO(MonitorLogDAO.class).find(condition);
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query monitor logs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MonitorOverviewLogBean> queryOverviewLogs(QueryCondition condition) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // This column order must match the indexes read in toOverviewLogBean.
                List<Object> rows = context.getDAO(MonitorLogDAO.class).findInProjection(condition,
                        new String[]{"agentId", "agentName", "userId", "createdAt", "inputTokens", "outputTokens", "totalTokens"});
                if (rows == null || rows.isEmpty()) {
                    return Collections.emptyList();
                }
                return rows.stream().map(this::toOverviewLogBean).collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query monitor dashboard overview logs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> queryAgentIds(QueryCondition condition) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<Object> agentIds = context.getDAO(MonitorLogDAO.class).findInProjection(condition, new String[]{"agentId"});
                if (agentIds == null || agentIds.isEmpty()) {
                    return Collections.emptyList();
                }
                // Non-null values are turned into strings, empty strings are dropped, and distinct
                // keeps the first occurrence of each id in query order.
                return agentIds.stream()
                        .filter(Objects::nonNull)
                        .map(String::valueOf)
                        .filter(value -> !value.isEmpty())
                        .distinct()
                        .collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query monitor log agent ids failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long count(QueryCondition condition) {
        try {
            Long result = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                    context.getDAO(MonitorLogDAO.class).count(condition));
            // A null count from the DAO is reported as 0.
            return result == null ? 0L : result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count monitor logs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Long> countByAgentIds(Set<String> agentIds) {
        // Null or empty input returns a new mutable empty map without touching the cache.
        if (agentIds == null || agentIds.isEmpty()) {
            return new HashMap<>();
        }
        // Filtering here matters: getAll rejects null keys, and loadAll would drop an empty id and
        // leave getAll without a value for it.
        Set<String> safeAgentIds = agentIds.stream()
                .filter(agentId -> agentId != null && !agentId.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (safeAgentIds.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // getAll loads all missing ids in one loadAll call and returns an immutable map, which
            // is copied into a HashMap so the caller may change it.
            return new HashMap<>(agentUsageCountCache.getAll(safeAgentIds));
        } catch (ExecutionException e) {
            FineLoggerFactory.getLogger().error("Count monitor logs by agent ids from cache failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs one grouped query that bypasses the cache; ids with no rows are simply absent from the
     * result.
     */
    private Map<String, Long> countByAgentIdsFromDb(Set<String> agentIds) {
        if (agentIds == null || agentIds.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // IN on the ids plus GROUP BY agentId, projected as agentId and a row count, yields
            // one row per agent that has logs.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("agentId", agentIds))
                    .addGroupBy("agentId");

            List<Object> rows = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                    context.getDAO(MonitorLogDAO.class).findInProjection(condition,
                            new DataColumn[]{new DataColumn("agentId"), DataColumn.rowsCountColumn()}));

            Map<String, Long> result = new HashMap<>();
            if (rows == null || rows.isEmpty()) {
                return result;
            }
            for (Object row : rows) {
                // Each row is an Object array in projection order: agentId, then its count.
                Object[] values = (Object[]) row;
                // Rows that are too short or lack an agentId are skipped.
                if (values.length < 2 || values[0] == null) {
                    continue;
                }
                // toLong accepts any Number or numeric string for the count column.
                result.put(String.valueOf(values[0]), toLong(values[1]));
            }
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count monitor logs by agent ids failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Null maps to 0 and a Number is narrowed with longValue; anything else is parsed from its
     * string form, so "42" gives 42 and a non-numeric value throws NumberFormatException.
     */
    private long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(String.valueOf(value));
    }

    private MonitorOverviewLogBean toOverviewLogBean(Object row) {
        // Indexes follow the projection in queryOverviewLogs: agentId, agentName, userId,
        // createdAt, then input, output and total tokens.
        Object[] values = (Object[]) row;
        return new MonitorOverviewLogBean(
                toNullableString(values[0]),
                toNullableString(values[1]),
                toNullableString(values[2]),
                toNullableLong(values[3]),
                toNullableLong(values[4]),
                toNullableLong(values[5]),
                toNullableLong(values[6])
        );
    }

    private String toNullableString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Keeps null as null, so an absent value is not reported as 0 the way toLong would report it.
     */
    private Long toNullableLong(Object value) {
        return value == null ? null : toLong(value);
    }
}
