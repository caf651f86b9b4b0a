/*
 * Keeps per-user, per-session temporary subject contexts in a Caffeine cache that expires entries
 * 30 minutes after last access and holds at most 5000 of them, plus a map from each registered
 * temp-subject id prefix to its stable subject id. Services register prefixes first, wrap restore
 * or rebuild work in withSessionLock, and then read, store, search and evict contexts by key, by
 * session and user, by datasource type, by ref or by source ids. The prefix map answers whether an
 * id is a temp subject and maps temp ids to stable ids. Any removal other than replacement,
 * whether explicit, expiry or size eviction, runs onContextRemoved. That method closes the
 * context's edit session under an authority rebuilt from the context's user id.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.essential.caffeine.cache.RemovalCause;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * 临时主题缓存管理。
 */
@AutoBind
@Singleton
public class DoraTempSubjectRegistry {

    // 同一用户同一会话上临时主题的创建/恢复在这把锁下互斥执行。
    private static final String SESSION_LOCK_PREFIX = "DORA_TEMP_SUBJECT_SESSION_";
    // 身份类型的临时主题不映射到稳定 subjectId。
    private static final String IDENTITY_SUBJECT_ID = "__IDENTITY__";
    // 记录各类型临时主题前缀及其稳定 id。
    private final Map<String, String> stableSubjectIdsByPrefix = new ConcurrentHashMap<>();
    // 虚拟主题缓存
    private final Cache<String, DoraTempSubjectContext<?>> contextCache = Caffeine.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .maximumSize(5000)
            .removalListener(this::onContextRemoved)
            .build();

    /**
     * 注册临时主题类型。
     *
     * @param tempSubjectPrefix 临时主题前缀
     * @param stableSubjectId 临时主题绑定的稳定 subjectId
     * @param subjectName 临时主题显示名称
     */
    public void registerSubjectType(String tempSubjectPrefix, String stableSubjectId, String subjectName) {
        // The prefix is registered with ConversationSubjectUtil and also recorded here, because
        // isTempSubjectId and standardizeSubjectId only see prefixes held in this map. Registering
        // the same prefix again overwrites its stable id.
        ConversationSubjectUtil.registerVirtualSubjectType(tempSubjectPrefix, stableSubjectId, subjectName);
        stableSubjectIdsByPrefix.put(tempSubjectPrefix, stableSubjectId);
    }

    public void registerIdentitySubjectType(String tempSubjectPrefix, String subjectName) {
        ConversationSubjectUtil.registerIdentityVirtualSubjectType(tempSubjectPrefix, subjectName);
        // The IDENTITY_SUBJECT_ID sentinel takes the place of a stable id, so standardizeSubjectId
        // returns identity-type ids unchanged.
        stableSubjectIdsByPrefix.put(tempSubjectPrefix, IDENTITY_SUBJECT_ID);
    }

    /**
     * 使用会话级锁包裹临时主题恢复/重建过程。
     *
     * @param sessionId 会话 id
     * @param userId 用户 id
     * @param operation 需要串行执行的操作
     * @param <T> 返回值类型
     * @return 操作结果
     */
    public <T> T withSessionLock(String sessionId, String userId, Supplier<T> operation) {
        // The lock is scoped to one session and one user, so other users in the same session are
        // not blocked. For example, session "s1" and user "u1" lock on
        // "DORA_TEMP_SUBJECT_SESSION_s1#u1".
        String lockName = SESSION_LOCK_PREFIX + sessionId + "#" + userId;
        LockUtil.lock(lockName);
        try {
            // Unlocking in finally releases the lock even when the operation throws, so a failed
            // rebuild cannot leave the session locked.
            return operation.get();
        } finally {
            LockUtil.unlock(lockName);
        }
    }

    /**
     * 根据 key 读取缓存中的临时主题上下文
     */
    public Optional<DoraTempSubjectContext<?>> get(String key) {
        // getIfPresent counts as an access and restarts the 30-minute idle timer. A missing or
        // expired entry gives an empty Optional.
        return Optional.ofNullable(contextCache.getIfPresent(key));
    }

    public void put(String key, DoraTempSubjectContext<?> context) {
        // Putting over an existing key reports the old value to onContextRemoved as REPLACED,
        // which is ignored, so the old value's edit session is not closed here.
        contextCache.put(key, context);
    }

    public void invalidate(String key) {
        // Explicit invalidation passes the context to onContextRemoved, which closes its edit
        // session. Caffeine runs removal listeners through its executor, so that close may finish
        // after this method returns.
        contextCache.invalidate(key);
    }

    /**
     * 当业务资源发生变化时，批量淘汰命中的临时主题缓存
     *
     * @param datasourceType 临时主题来源类型
     * @param sourceIds 需要淘汰的原始资源标识集合
     */
    public void invalidateBySourceIds(DatasourceType datasourceType, Set<String> sourceIds) {
        // A null type, or a null or empty id set, evicts nothing.
        if (datasourceType == null || sourceIds == null || sourceIds.isEmpty()) {
            return;
        }
        // The loop runs over a copied snapshot, so invalidating entries during it does not change
        // the collection being iterated.
        for (Map.Entry<String, DoraTempSubjectContext<?>> entry : new ArrayList<>(contextCache.asMap().entrySet())) {
            DoraTempSubjectContext<?> context = entry.getValue();
            if (context == null || datasourceType != context.getDatasourceType()) {
                continue;
            }
            // One mapping is enough to evict the context, and null mappings are skipped. For
            // example, mappings with source ids "a" and "b" checked against {"b"} cause eviction.
            boolean affected = context.getModelMappings().stream()
                    .anyMatch(mapping -> mapping != null && sourceIds.contains(mapping.getSourceId()));
            if (affected) {
                contextCache.invalidate(entry.getKey());
            }
        }
    }

    /**
     * 查询某个 session 当前用户下指定类型的所有临时主题缓存上下文
     *
     * @param sessionId 会话 id
     * @param userId 用户 id
     * @param datasourceType 临时主题来源类型
     * @return 同一 session 内可参与恢复的临时主题上下文
     */
    public List<DoraTempSubjectContext<?>> findBySession(String sessionId, String userId, DatasourceType datasourceType) {
        // This is a linear scan of every cached context. StringUtils.equals treats two nulls as
        // equal, so null ids only match contexts that also carry null ids.
        return contextCache.asMap().values().stream()
                .filter(context -> context != null
                        && StringUtils.equals(sessionId, context.getSessionId())
                        && StringUtils.equals(userId, context.getUserId())
                        && datasourceType == context.getDatasourceType())
                .collect(Collectors.toList());
    }

    /**
     * 按指定来源类型查找能覆盖当前 ref 的临时主题缓存
     *
     * @param sessionId 会话 id
     * @param userId 用户 id
     * @param datasourceType 期望的临时主题来源类型
     * @param ref 当前原始数据引用
     * @return 可覆盖当前 ref 的临时主题上下文
     */
    public Optional<DoraTempSubjectContext<?>> findContext(String sessionId, String userId, DatasourceType datasourceType, String ref) {
        // A blank session, user or ref returns empty without scanning.
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(userId) || StringUtils.isBlank(ref)) {
            return Optional.empty();
        }
        // The cache's map view has no defined order, so when several contexts match the ref, which
        // one comes first is not fixed.
        return findBySession(sessionId, userId, datasourceType).stream()
                .filter(context -> context.matchesRef(ref))
                .findFirst();
    }

    /**
     * 不限制来源类型，直接按 session 和 ref 查找临时主题缓存。
     */
    public Optional<DoraTempSubjectContext<?>> findContext(String sessionId, String userId, String ref) {
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(userId) || StringUtils.isBlank(ref)) {
            return Optional.empty();
        }
        // Same match as the typed overload but across every datasource type, so a context of any
        // source type can be returned.
        return contextCache.asMap().values().stream()
                .filter(context -> context != null
                        && StringUtils.equals(sessionId, context.getSessionId())
                        && StringUtils.equals(userId, context.getUserId())
                        && context.matchesRef(ref))
                .findFirst();
    }

    /**
     * 当一个 session 内切换到新的临时主题上下文时，淘汰旧缓存并返回被清理的 tempSubjectId。
     */
    public Set<String> evictOtherContexts(String sessionId, String userId, DatasourceType datasourceType,
                                          String keepKey, Set<String> excludedSubjectIds) {
        // The result is seeded with a copy of the caller's exclusions, so the caller's set is not
        // modified and receives one combined set of ids to drop.
        Set<String> result = excludedSubjectIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(excludedSubjectIds);
        for (Map.Entry<String, DoraTempSubjectContext<?>> entry : new ArrayList<>(contextCache.asMap().entrySet())) {
            DoraTempSubjectContext<?> context = entry.getValue();
            // Only entries with the same session, user and type are evicted, and the entry under
            // keepKey is always kept.
            if (context == null
                    || !StringUtils.equals(sessionId, context.getSessionId())
                    || !StringUtils.equals(userId, context.getUserId())
                    || datasourceType != context.getDatasourceType()
                    || StringUtils.equals(keepKey, entry.getKey())) {
                continue;
            }
            // The id is recorded before invalidation, and the invalidation closes that context's
            // edit session through the removal listener.
            result.add(context.getTempSubjectId());
            contextCache.invalidate(entry.getKey());
        }
        return result;
    }

    /**
     * @return 当前 subjectId 是否落在任一已注册的临时主题前缀下
     */
    public boolean isTempSubjectId(String subjectId) {
        // This checks the prefix only, not the cache. An id under a registered prefix counts even
        // after its context has expired; containsTempSubjectId is the check for a live context.
        return StringUtils.isNotBlank(subjectId)
                && stableSubjectIdsByPrefix.keySet().stream().anyMatch(prefix -> StringUtils.startsWith(subjectId, prefix));
    }

    /**
     * 判断 subjectId 是否对应当前有效的临时主题上下文。
     */
    public boolean containsTempSubjectId(String subjectId) {
        // Only contexts still in the cache count, compared by exact tempSubjectId.
        return contextCache.asMap().values().stream()
                .anyMatch(context -> context != null && StringUtils.equals(subjectId, context.getTempSubjectId()));
    }

    /**
     * 统一标准化 subjectId：
     * 1. 临时主题统一落成稳定底座 subjectId；
     * 2. 身份类型的临时主题保持原 subjectId。
     */
    public List<String> standardizeSubjectIds(List<String> subjectIds) {
        // A null list gives an empty list, and blank ids are dropped. distinct runs after mapping,
        // so two temp ids under the same non-identity prefix collapse into one stable id.
        if (subjectIds == null) {
            return Collections.emptyList();
        }
        return subjectIds.stream()
                .filter(StringUtils::isNotBlank)
                .map(this::standardizeSubjectId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 关闭临时主题对应的编辑会话。
     */
    public void closeEditSession(EditSession editSession, String userId, UserAuthority userAuthority) {
        // Without an edit session id or an authority, nothing is closed.
        if (editSession == null || StringUtils.isBlank(editSession.getEditSessionId()) || userAuthority == null) {
            return;
        }
        try {
            // A failure is logged and not rethrown, so eviction and the removal listener carry on.
            SubjectEditSessionManager.closeEditSession(editSession, userId, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[DoraTempSubjectRegistry] Close temp subject edit session failed, editSessionId={}",
                    editSession.getEditSessionId(), e
            );
        }
    }

    /**
     * 关闭临时主题的编辑会话，并清空上下文里的编辑会话引用。
     */
    public void closeContext(DoraTempSubjectContext<?> context, UserAuthority userAuthority) {
        if (context == null) {
            return;
        }
        // The reference is taken and cleared before closing, so the context stops referring to the
        // session even if closing fails. A second call finds null and returns early in
        // closeEditSession.
        EditSession editSession = context.getEditSession();
        context.setEditSession(null);
        closeEditSession(editSession, context.getUserId(), userAuthority);
    }

    private String standardizeSubjectId(String subjectId) {
        // The loop returns at the first registered prefix the id starts with.
        for (Map.Entry<String, String> entry : stableSubjectIdsByPrefix.entrySet()) {
            if (StringUtils.startsWith(subjectId, entry.getKey())) {
                // 身份类型保持原 id，其余落到对应的稳定 subjectId。
                return IDENTITY_SUBJECT_ID.equals(entry.getValue()) ? subjectId : entry.getValue();
            }
        }
        // An id under no registered prefix is returned unchanged.
        return subjectId;
    }

    private void onContextRemoved(String key, DoraTempSubjectContext<?> context, RemovalCause cause) {
        // REPLACED is skipped because the service puts restored contexts back under the same key,
        // often as the same object. Closing on replacement would clear the edit session of the
        // live context.
        if (context == null || cause == RemovalCause.REPLACED) {
            return;
        }

        FineLoggerFactory.getLogger().info(
                "[DoraTempSubjectRegistry] Temp subject context removed, key={}, tempSubjectId={}, cause={}",
                key, context.getTempSubjectId(), cause
        );

        try {
            // The listener has no caller authority, so one is built from the stored user id. A
            // failure here or in closing is logged, which keeps the cache removal unaffected.
            UserAuthority authority = UserAuthorityUtil.constructUserByUserId(context.getUserId());
            closeContext(context, authority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[DoraTempSubjectRegistry] Failed to clean temp subject edit session, tempSubjectId={}",
                    context.getTempSubjectId(), e
            );
        }
    }

}
