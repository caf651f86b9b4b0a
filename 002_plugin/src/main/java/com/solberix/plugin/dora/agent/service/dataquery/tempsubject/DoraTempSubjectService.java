/*
 * Provides the shared restore-or-rebuild flow for one datasource type's temporary subjects, and
 * leaves the source-specific steps to subclasses: prefix, ref normalization, validation, resource
 * key, rebuilding refs from a context, availability check and session builder. ensureSession
 * starts from refs and looks up the cache by key. restoreConversationSession starts from subject
 * ids and picks the best cached context for the session. Both run under the registry's session
 * lock, try restoreSession first, and on a miss or failure evict the session's other contexts of
 * this type and build a fresh session from the surviving subjects. Each success stores the context
 * in the registry and registers the chat session with the session manager.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 临时主题 Service 的模板实现。
 *
 * @param <R> 原始数据引用类型
 * @param <M> 临时主题模型映射类型
 */
public abstract class DoraTempSubjectService<R, M extends DoraTempSubjectModelMapping>
    implements DoraTempSubjectSessionService {

    /**
     * The registry instance is shared by every service that receives it, so the cache and the
     * locks are shared across datasource types.
     */
    protected final DoraTempSubjectRegistry tempSubjectRegistry;
    // 临时主题来源类型
    private final DatasourceType datasourceType;

    /**
     * 构造时注册临时主题类型。
     */
    protected DoraTempSubjectService(DoraTempSubjectRegistry tempSubjectRegistry,
                                     DatasourceType datasourceType,
                                     String tempSubjectPrefix,
                                     String stableSubjectId,
                                     String subjectName) {
        this.tempSubjectRegistry = tempSubjectRegistry;
        this.datasourceType = datasourceType;
        // Registration happens in this constructor, before any subclass constructor body runs.
        // isTempSubject uses getTempSubjectPrefix, not the prefix passed here.
        this.tempSubjectRegistry.registerSubjectType(tempSubjectPrefix, stableSubjectId, subjectName);
    }

    /**
     * 保证当前会话存在对应的临时主题会话，并同步缓存运行时上下文。
     *
     * @param sessionId 会话 id
     * @param userId 用户 id
     * @param refs 原始数据引用
     * @param userAuthority 用户权限
     * @return 当前临时主题会话
     */
    public DoraTempSubjectSession<M> ensureSession(String sessionId, String userId, List<R> refs,
                                                   UserAuthority userAuthority) {
        // Refs are normalized before validation and key building, so equivalent ref lists produce
        // the same cache key. Validation runs outside the lock and can throw before any locking.
        List<R> normalizedRefs = normalizeRefs(refs);
        validate(sessionId, userId, normalizedRefs, userAuthority);
        // The lookup, restore, eviction and rebuild all run inside the session lock, so concurrent
        // calls for the same session and user do not build duplicate temp subjects.
        return tempSubjectRegistry.withSessionLock(sessionId, userId, () ->
                ensureSessionLocked(sessionId, userId, normalizedRefs, userAuthority));
    }

    /**
     * 在给定普通主题集合的前提下，确保当前会话存在对应的临时主题会话。
     */
    public Optional<DoraTempSubjectSession<M>> ensureSessionWithSubjects(String sessionId, String userId, List<String> subjectIds,
                                                                         UserAuthority userAuthority) {
        // Unlike ensureSession, there is no validate call here, and blank ids or a null authority
        // return empty instead of throwing.
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(userId) || userAuthority == null) {
            return Optional.empty();
        }
        return tempSubjectRegistry.withSessionLock(sessionId, userId, () ->
                ensureSessionWithSubjectsLocked(sessionId, userId, subjectIds, userAuthority));
    }

    /**
     * 在同一 session 下按 ref 查找缓存中的临时主题上下文。
     */
    public Optional<DoraTempSubjectContext<M>> findContext(String sessionId, String userId, String ref) {
        // The registry has already filtered by datasourceType, so castContext's type check passes
        // for every context it returns.
        return tempSubjectRegistry.findContext(sessionId, userId, datasourceType, ref)
                .map(this::castContext);
    }

    /**
     * 判断 subjectId 是否由当前 Service 对应的类型生成。
     */
    public boolean isTempSubject(String subjectId) {
        // Matching is by prefix only, and a null subjectId gives false through
        // StringUtils.startsWith.
        return StringUtils.startsWith(subjectId, getTempSubjectPrefix());
    }

    @Override
    public DatasourceType getDatasourceType() {
        return datasourceType;
    }

    @Override
    public Optional<ConversationChatSession> restoreConversationSession(String sessionId, String userId,
                                                                        List<String> subjectIds,
                                                                        UserAuthority userAuthority) {
        // Returns empty when no cached context of this type exists for the session and user.
        // Rebuilding from nothing happens only in ensureSession.
        return ensureSessionWithSubjects(sessionId, userId, subjectIds, userAuthority)
            .map(DoraTempSubjectSession::getSession);
    }

    // ==================== 钩子方法由子类实现 ====================

    // 当前虚拟的固定前缀
    protected abstract String getTempSubjectPrefix();

    // 标准化 ref 以保证每次取出来的结果一致
    protected abstract List<R> normalizeRefs(List<R> refs);

    // 触发一些权限校验
    protected abstract void validate(String sessionId, String userId, List<R> refs,
                                     UserAuthority userAuthority);

    // 获取资源 id 用于生成 key
    protected abstract String buildResourceKey(List<R> refs);

    // 从上下文还原原始数据引用
    protected abstract List<R> toRefs(DoraTempSubjectContext<M> context);

    // 校验临时主题依赖的资源仍然可用
    protected abstract void ensureTempSubjectAvailable(DoraTempSubjectContext<M> context, UserAuthority authority);

    // 用于创建一个虚拟主题构造器
    protected abstract DoraTempSubjectSessionBuilder<M> createSessionBuilder(List<String> availableSubjectIds,
                                                                             UserAuthority authority,
                                                                             String sessionId, String userId,
                                                                             List<R> refs,
                                                                             DoraTempSubjectContext<M> existingContext);

    // 用于日志输出
    protected String describeRefs(List<R> refs) {
        // The default is String.valueOf, so a null list is logged as "null".
        return String.valueOf(refs);
    }

    /**
     * 按 refs 查找缓存并在必要时重建 session。
     */
    private DoraTempSubjectSession<M> ensureSessionLocked(String sessionId, String userId, List<R> normalizedRefs,
                                                          UserAuthority userAuthority) {
        String key = buildKey(sessionId, userId, normalizedRefs);
        // A context whose restore fails is added here, so the merge drops its temp id from the old
        // session's subjects.
        Set<String> excludedTempSubjectIds = new HashSet<>();
        DoraTempSubjectContext<M> context = tempSubjectRegistry.get(key)
                .map(this::castContext)
                .orElse(null);
        if (context != null) {
            // touch updates the last access time that shouldPreferContext uses to break ties.
            context.touch();
            try {
                // With no additional subjects, an existing session is reused as long as it still
                // lists this context's temp subject id.
                DoraTempSubjectSession<M> restored = restoreSession(
                        sessionId,
                        userId,
                        userAuthority,
                        context,
                        Collections.emptyList()
                );
                // The context is put back under the same key, which the registry listener sees as
                // REPLACED, so its edit session stays open.
                tempSubjectRegistry.put(key, restored.getContext());
                cacheSession(restored.getSession(), userAuthority);
                return restored;
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error(
                        "[DoraTempSubjectService] Restore temp subject failed, datasourceType={}, refs={}, tempSubjectId={}",
                        datasourceType, describeRefs(normalizedRefs), context.getTempSubjectId(), e
                );
                // After a failure the context is excluded and invalidated, which closes its edit
                // session, and control falls through to a full rebuild.
                excludedTempSubjectIds.add(context.getTempSubjectId());
                tempSubjectRegistry.invalidate(key);
            }
        }
        // 淘汰同会话其余临时主题后，合并会话中保留的主题
        List<String> mergedSubjectIds = getMergedSubjectIds(
                sessionId,
                Collections.emptyList(),
                tempSubjectRegistry.evictOtherContexts(sessionId, userId, datasourceType, key, excludedTempSubjectIds)
        );
        // A null existing context makes the builder start fresh. mergedSubjectIds carries only the
        // session's surviving subjects, so the new temp subject must come from the builder itself.
        DoraTempSubjectSession<M> result = createSessionBuilder(mergedSubjectIds, userAuthority, sessionId, userId, normalizedRefs, null).buildTempSubjectSession();
        tempSubjectRegistry.put(key, result.getContext());
        cacheSession(result.getSession(), userAuthority);
        return result;
    }

    /**
     * 根据当前 session 和传入 subjectIds 恢复或重建带临时主题的会话上下文。
     */
    private Optional<DoraTempSubjectSession<M>> ensureSessionWithSubjectsLocked(String sessionId, String userId,
                                                                                List<String> subjectIds,
                                                                                UserAuthority userAuthority) {
        // Holds the temp id of a context whose restore fails, so the rebuild's merge leaves it
        // out.
        Set<String> excludedTempSubjectIds = new HashSet<>();
        // 同一会话有多个临时主题上下文时，选出最合适的一个
        DoraTempSubjectContext<M> context = null;
        // Requested subject ids are later tested with matchesRef in contextPriority, so a
        // requested id counts as a ref for choosing a context.
        List<String> requestedSubjectIds = normalizeSubjectIds(subjectIds);
        for (DoraTempSubjectContext<?> item : tempSubjectRegistry.findBySession(sessionId, userId, datasourceType)) {
            DoraTempSubjectContext<M> candidate = castContext(item);
            // The first candidate is taken, and later ones replace it only when preferred. For
            // example, a priority 1 context is replaced by a priority 0 one but kept over a
            // priority 2 one.
            if (context == null || shouldPreferContext(candidate, context, requestedSubjectIds, sessionId)) {
                context = candidate;
            }
        }
        // With no cached context there is nothing to restore, so this returns empty and builds
        // nothing.
        if (context == null) {
            return Optional.empty();
        }
        // The key is recomputed through toRefs. It matches the key the context was stored under
        // only when buildResourceKey gives the same value for those refs as at creation.
        String key = buildKey(context);
        context.touch();
        try {
            // 借助缓存的上下文恢复会话
            DoraTempSubjectSession<M> restored = restoreSession(sessionId, userId, userAuthority, context, subjectIds);
            tempSubjectRegistry.put(key, restored.getContext());
            cacheSession(restored.getSession(), userAuthority);
            return Optional.of(restored);
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error(
                    "[DoraTempSubjectService] Restore temp subject with subjects failed, datasourceType={}, refs={}, tempSubjectId={}",
                    datasourceType, describeRefs(toRefs(context)), context.getTempSubjectId(), e
            );
            excludedTempSubjectIds.add(context.getTempSubjectId());
            // Invalidation closes the failed context's edit session, while its refs are still used
            // below for the rebuild.
            tempSubjectRegistry.invalidate(key);
            // 淘汰同会话其余临时主题后，合并会话中保留的主题与当前请求提供的主题
            List<String> mergedSubjectIds = getMergedSubjectIds(
                    sessionId,
                    subjectIds,
                    tempSubjectRegistry.evictOtherContexts(sessionId, userId, datasourceType, key, excludedTempSubjectIds)
            );
            // The rebuild reuses the failed context's refs, with a null existing context and with
            // the requested subjects merged in.
            DoraTempSubjectSession<M> result = createSessionBuilder(mergedSubjectIds, userAuthority, sessionId, userId, toRefs(context), null).buildTempSubjectSession();
            tempSubjectRegistry.put(key, result.getContext());
            cacheSession(result.getSession(), userAuthority);
            return Optional.of(result);
        }
    }

    /**
     * 借助上下文恢复会话
     */
    private DoraTempSubjectSession<M> restoreSession(String sessionId, String userId, UserAuthority userAuthority, DoraTempSubjectContext<M> context, List<String> additionalSubjectIds) {
        // 校验临时主题是否仍然可用
        ensureTempSubjectAvailable(context, userAuthority);
        // ensureTempSubjectAvailable runs first. An exception from it or from the builder reaches
        // the callers' catch blocks, which then rebuild.
        ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        // 试图获取会话信息
        Optional<ConversationChatSession> existing = sessionManager.getSession(sessionId);
        // 已有会话已包含临时主题和请求的主题时直接复用
        List<String> requestedSubjectIds = normalizeSubjectIds(additionalSubjectIds);
        if (existing.isPresent()) {
            Set<String> availableSubjectIds = new HashSet<>(existing.get().getAvailableSubjectIds());
            // The session is reused only when it already lists the temp id and every requested id.
            // For example, a session with [T1, S1] is reused for requested [S1], but requested
            // [S2] forces a rebuild.
            if (availableSubjectIds.contains(context.getTempSubjectId())
                    && availableSubjectIds.containsAll(requestedSubjectIds)) {
                return new DoraTempSubjectSession<>(existing.get(), context);
            }
        }

        // The rebuild list is the requested ids followed by the temp id. The merge then puts the
        // session's surviving subjects ahead of them, and the existing context is handed to the
        // builder.
        List<String> rebuildSubjectIds = new ArrayList<>(requestedSubjectIds);
        rebuildSubjectIds.add(context.getTempSubjectId());
        // 否则合并主题后基于原上下文重建会话
        return createSessionBuilder(getMergedSubjectIds(sessionId, rebuildSubjectIds), userAuthority, sessionId, userId, toRefs(context), context).buildTempSubjectSession();
    }

    /**
     * 重建会话时沿用旧会话的可用主题
     */
    private List<String> getMergedSubjectIds(String sessionId, List<String> subjectIds) {
        // No exclusions apply, but temp ids whose contexts are no longer cached are still dropped
        // by shouldKeepExistingSubjectId.
        return getMergedSubjectIds(sessionId, subjectIds, Collections.emptySet());
    }

    private List<String> getMergedSubjectIds(String sessionId, List<String> subjectIds,
                                             Set<String> excludedSubjectIds) {
        ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        List<String> mergedSubjectIds = new ArrayList<>();
        // Without an existing session, the result holds only the normalized subjectIds.
        sessionManager.getSession(sessionId).ifPresent(session -> {
            for (String subjectId : session.getAvailableSubjectIds()) {
                // 跳过被淘汰或已失效的临时主题
                if (shouldKeepExistingSubjectId(subjectId, excludedSubjectIds)
                        && !mergedSubjectIds.contains(subjectId)) {
                    mergedSubjectIds.add(subjectId);
                }
            }
        });

        // Existing subjects keep their order first, and new ids are appended without duplicates.
        // For example, session [A, T_old] with T_old excluded, plus subjectIds [B, A], gives [A,
        // B].
        for (String subjectId : normalizeSubjectIds(subjectIds)) {
            if (!mergedSubjectIds.contains(subjectId)) {
                mergedSubjectIds.add(subjectId);
            }
        }
        return mergedSubjectIds;
    }

    /**
     * A null list gives an empty list. Blank ids are removed, and duplicates are removed while
     * first-seen order is kept.
     */
    private List<String> normalizeSubjectIds(List<String> subjectIds) {
        if (subjectIds == null) {
            return Collections.emptyList();
        }
        return subjectIds.stream()
            .filter(StringUtils::isNotBlank)
            .distinct()
            .collect(Collectors.toList());
    }

    private boolean shouldKeepExistingSubjectId(String subjectId, Set<String> excludedSubjectIds) {
        if (StringUtils.isBlank(subjectId)) {
            return false;
        }
        // Excluded ids are dropped first. After that, ordinary subjects are kept, and temp
        // subjects are kept only while their context is still cached.
        if (excludedSubjectIds != null && excludedSubjectIds.contains(subjectId)) {
            // 需要删除的临时主题
            return false;
        }
        // 普通主题和本轮依旧有效的临时主题
        return !tempSubjectRegistry.isTempSubjectId(subjectId)
                || tempSubjectRegistry.containsTempSubjectId(subjectId);
    }

    private boolean shouldPreferContext(DoraTempSubjectContext<M> candidate,
                                        DoraTempSubjectContext<M> current,
                                        List<String> requestedSubjectIds,
                                        String sessionId) {
        // 优先级数值小者优先，相同时取最近访问的
        int candidatePriority = contextPriority(candidate, requestedSubjectIds, sessionId);
        // A lower priority number wins outright.
        int currentPriority = contextPriority(current, requestedSubjectIds, sessionId);
        if (candidatePriority != currentPriority) {
            return candidatePriority < currentPriority;
        }
        // On equal priority the more recently accessed context wins. Equal access times keep the
        // current context.
        return candidate.getLastAccessTime() > current.getLastAccessTime();
    }

    private int contextPriority(DoraTempSubjectContext<M> context,
                                List<String> requestedSubjectIds,
                                String sessionId) {
        // Priority 0 means a requested id matches this context's refs.
        if (CollectionUtils.isNotEmpty(requestedSubjectIds)
                && requestedSubjectIds.stream().anyMatch(context::matchesRef)) {
            return 0;
        }
        ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        // The session is looked up again for every context scored.
        Optional<ConversationChatSession> existing = sessionManager.getSession(sessionId);
        if (existing.isPresent()
                && existing.get().getAvailableSubjectIds().contains(context.getTempSubjectId())) {
            // Priority 1 means the existing session already lists this context's temp subject, and
            // priority 2 covers everything else.
            return 1;
        }
        return 2;
    }

    /**
     * 增加相关会话信息
     */
    private void cacheSession(ConversationChatSession session, UserAuthority userAuthority) {
        ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        // The session is stored before being marked active for the user.
        sessionManager.putSession(session);
        sessionManager.addActiveUserSession(session.getChatSessionId(), userAuthority);
    }

    private String buildKey(String sessionId, String userId, List<R> refs) {
        // 同 session、同用户、同 ref 才能共享临时主题
        return sessionId + "#" + userId + "#" + datasourceType.name() + "#" + buildResourceKey(refs);
    }

    private String buildKey(DoraTempSubjectContext<M> context) {
        // The key is rebuilt from the stored session, user and refs, so it depends on toRefs
        // agreeing with the refs used at creation.
        return buildKey(context.getSessionId(), context.getUserId(), toRefs(context));
    }

    // 检测当前与 datasourceType 是否匹配，不匹配就无法进行后续操作了
    @SuppressWarnings("unchecked")
    private DoraTempSubjectContext<M> castContext(DoraTempSubjectContext<?> context) {
        // Only the datasource type can be checked. Generics are erased, so M itself is assumed
        // from the type match.
        if (context.getDatasourceType() != datasourceType) {
            throw new IllegalArgumentException(
                    "Unexpected temporary subject datasource type: " + context.getDatasourceType()
            );
        }
        return (DoraTempSubjectContext<M>) context;
    }

    public DoraTempSubjectRegistry getTempSubjectRegistry() {
        return tempSubjectRegistry;
    }
}
