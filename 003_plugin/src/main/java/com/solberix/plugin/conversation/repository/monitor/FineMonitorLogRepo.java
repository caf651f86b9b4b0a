/*
 * Persists and reads monitor log entities through the conversation DB accessor. Each write runs
 * inside a DML action and each read inside a query action, and both get a MonitorLogDAO from the
 * action context. Every public method logs a failure and rethrows it wrapped in a
 * RuntimeException. Per-agent usage counts come from a bounded, time-expiring Guava cache. Its
 * loader runs one grouped IN query for all uncached agent ids, so repeated count requests for the
 * same agents skip the database until their entries expire.
 */
package com.solberix.plugin.conversation.repository.monitor;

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
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * SolbeRix 监控日志存储库实现。
 * 负责监控日志的持久化操作。
 */
@AutoBind
public class FineMonitorLogRepo implements MonitorLogRepo {

    /**
     * Upper bound on cached agent ids; once the cache grows past this size Guava evicts entries,
     * so memory stays bounded however many distinct agents are counted.
     */
    private static final int AGENT_USAGE_COUNT_CACHE_MAX_SIZE = 10000;
    /**
     * Each cached count expires this many minutes after it was loaded. No method here invalidates
     * entries, so a count can lag newly saved logs by up to 30 minutes.
     */
    private static final long AGENT_USAGE_COUNT_CACHE_EXPIRE_MINUTES = 30L;
    // agentId维度计数缓存，按agentId缓存，容量上限 + TTL避免长期占用内存。
    private final LoadingCache<String, Long> agentUsageCountCache = CacheBuilder.newBuilder()
            .maximumSize(AGENT_USAGE_COUNT_CACHE_MAX_SIZE)
            .expireAfterWrite(AGENT_USAGE_COUNT_CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
            .build(new CacheLoader<String, Long>() {
                @Override
                public Long load(String agentId) {
                    // Single-key path used by get(): reuses the batch query with a one-element set
                    // and falls back to 0 when the agent has no rows, because a Guava loader may
                    // not return null.
                    Map<String, Long> result = countByAgentIdsFromDb(Collections.singleton(agentId));
                    return result.getOrDefault(agentId, 0L);
                }

                @Override
                public Map<String, Long> loadAll(Iterable<? extends String> agentIds) {
                    // Drops null and empty ids and keeps their order; countByAgentIds already
                    // filters these, so every key Guava asks for reaches the query.
                    Set<String> missingAgentIds = new LinkedHashSet<>();
                    for (String agentId : agentIds) {
                        if (agentId != null && !agentId.isEmpty()) {
                            missingAgentIds.add(agentId);
                        }
                    }
                    // One grouped query covers all the uncached ids at once.
                    Map<String, Long> result = countByAgentIdsFromDb(missingAgentIds);
                    // 兜底：数据库分组结果缺失的agentId默认写入0，避免缓存反复穿透到DB
                    missingAgentIds.forEach(agentId -> result.putIfAbsent(agentId, 0L));
                    // The map must contain every requested key, or Guava's getAll fails with
                    // InvalidCacheLoadException; the zero-fill above makes sure of that.
                    return result;
                }
            });

    @Override
    public void save(MonitorLogEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                monitorLogDAO.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save monitor log failed", e);
            // Logs and rethrows unchecked, so callers see a RuntimeException wrapping the accessor
            // or DAO error; every public method in this class follows the same pattern.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(MonitorLogEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                monitorLogDAO.update(entity);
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
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                return (MonitorLogEntity) monitorLogDAO.getById(id);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find monitor log by id failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public MonitorLogEntity findByQueryId(String queryId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // count(1L) limits the query to one row. No ordering is set, so when several logs
                // share a queryId, which one comes back is not determined here; a null or empty
                // list yields null.
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId)).count(1L);
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                List<MonitorLogEntity> entities = monitorLogDAO.find(condition);
                return entities != null && !entities.isEmpty() ? entities.get(0) : null;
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
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId));
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                List<MonitorLogEntity> entities = monitorLogDAO.find(condition);
                // A null DAO result becomes an empty list so callers can iterate without a null
                // check; query() below does the same.
                return entities != null ? entities : Collections.emptyList();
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
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                List<MonitorLogEntity> entities = monitorLogDAO.find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query monitor logs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long count(QueryCondition condition) {
        try {
            Long result = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                return monitorLogDAO.count(condition);
            });
            // A null count from the DAO is reported as 0.
            return result != null ? result : 0L;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count monitor logs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Long> countByAgentIds(Set<String> agentIds) {
        // Null or empty input returns a fresh mutable empty map without touching the cache.
        if (agentIds == null || agentIds.isEmpty()) {
            return new HashMap<>();
        }
        // Null and empty ids are removed before the cache lookup because Guava rejects null keys;
        // for example {"a", "", null} becomes {"a"}.
        Set<String> safeAgentIds = agentIds.stream()
                .filter(agentId -> agentId != null && !agentId.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (safeAgentIds.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // getAll loads only the ids not already cached, in one loadAll call, and the immutable
            // result is copied so callers get a mutable HashMap. Unchecked loader failures arrive
            // as UncheckedExecutionException and propagate past this catch.
            return new HashMap<>(agentUsageCountCache.getAll(safeAgentIds));
        } catch (ExecutionException e) {
            FineLoggerFactory.getLogger().error("Count monitor logs by agent ids from cache failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 批量统计 agentId 在监控日志表中的出现次数，避免逐个 agentId 单独 count。
     * @param agentIds agentId集合
     * @return key=agentId, value=监控日志条数
     */
    private Map<String, Long> countByAgentIdsFromDb(Set<String> agentIds) {
        if (agentIds == null || agentIds.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // IN plus GROUP BY on agentId; with the projection below, each agent that has logs
            // yields one row of the form [agentId, rowCount].
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("agentId", agentIds))
                    .addGroupBy("agentId");
            List<Object> rows = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                MonitorLogDAO monitorLogDAO = context.getDAO(MonitorLogDAO.class);
                return monitorLogDAO.findInProjection(condition,
                        new DataColumn[]{new DataColumn("agentId"),
                        DataColumn.rowsCountColumn()});
            });
            Map<String, Long> result = new HashMap<>();
            // Agents with no logs produce no row, so the map can hold fewer keys than were
            // requested; loadAll fills those gaps with 0.
            if (rows == null || rows.isEmpty()) {
                return result;
            }
            for (Object row : rows) {
                Object[] values = (Object[]) row;
                // Skips rows that lack the count column or have a null id. Example: rows [["a",
                // 5], ["b", 2]] for ids {a, b, c} give {a=5, b=2}.
                if (values.length < 2 || values[0] == null) {
                    continue;
                }
                result.put(String.valueOf(values[0]), toLong(values[1]));
            }
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count monitor logs by agent ids failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a count cell: null gives 0, a Number is narrowed with longValue, and anything else
     * is parsed from its string form, so "12" gives 12. A non-numeric string throws
     * NumberFormatException, which the caller's catch wraps.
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
}
