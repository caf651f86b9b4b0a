/*
 * Builds a conversation session that puts one temporary subject alongside the ordinary subjects.
 * buildTempSubjectSession runs a fixed sequence of steps on the session-builder thread pool and
 * blocks until it ends. The temporary context is reused or created first, and its id is merged
 * into availableSubjectIds. Schemas are then loaded into it, and every subject becomes a session
 * info before the result is wrapped with the context. Subclasses decide how a context is created,
 * how its table schemas are loaded and how its subject info is built. A context this builder
 * created is closed again when a step fails.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.builder.AbstractConversationSessionBuilder;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionInfoBuilder;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * AI 数据查询临时主题会话构造抽象。
 * <p>
 * 该抽象类把临时主题创建、上下文后处理、会话构造的固定流程收敛到内部，
 * 具体如何创建临时主题、如何加载每张表的 schema，由子类实现。
 *
 * @param <M> 临时主题上下文持有的模型映射类型
 */
public abstract class DoraTempSubjectSessionBuilder<M extends DoraTempSubjectModelMapping> extends AbstractConversationSessionBuilder {
    /**
     * Resolved from ConversationContext when the builder is constructed; buildDefaultSubjectInfo
     * reads preload subject settings through it.
     */
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    protected final String userId;
    protected final DoraTempSubjectRegistry tempSubjectRegistry;
    /**
     * A context passed in by the caller. When it is non-null it is reused instead of creating one,
     * and it is never closed by this builder on failure.
     */
    protected final DoraTempSubjectContext<M> existingContext;
    /**
     * Set by prepareTempSubject. Later steps and the returned DoraTempSubjectSession read it, so
     * it is null until that step runs.
     */
    protected DoraTempSubjectContext<M> tempSubjectContext;

    protected DoraTempSubjectSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority, String chatSessionId, String userId,
                                            DoraTempSubjectRegistry tempSubjectRegistry, DoraTempSubjectContext<M> existingContext) {
        // A null subject list is replaced by an empty list, so later iteration and merging never
        // see null.
        super(availableSubjectIds == null ? Collections.emptyList() : availableSubjectIds, userAuthority, chatSessionId);
        this.userId = userId;
        this.tempSubjectRegistry = tempSubjectRegistry;
        this.existingContext = existingContext;
    }

    @Override
    public ConversationChatSession buildSession() {
        return buildTempSubjectSession().getSession();
    }

    public DoraTempSubjectSession<M> buildTempSubjectSession() {
        // prepareTempSubject must come before loadTempSubjectSchemas and buildSubjectInfos,
        // because it assigns tempSubjectContext and adds the temporary id to availableSubjectIds.
        // The memory limit is checked again after the chat session is opened.
        Future<DoraTempSubjectSession<M>> future = ConversationThreadPoolManager.SESSION_BUILDER.getConversationTreadPool().submit(() -> {
            try {
                checkMemoryLimit();
                prepareTempSubject();
                openAIChatSession();
                checkMemoryLimit();
                loadTempSubjectSchemas(tempSubjectContext);
                buildSubjectInfos();
                getPredictable();
                generateUserProfile();
                return new DoraTempSubjectSession<>(buildConversationSession(), tempSubjectContext);
            } catch (RuntimeException | Error e) {
                // Only a context created in this run is closed. If the failure happens before
                // prepareTempSubject assigns the field, tempSubjectContext is passed as it stands,
                // possibly null. The error is rethrown unchanged.
                if (existingContext == null) {
                    tempSubjectRegistry.closeContext(tempSubjectContext, userAuthority);
                }
                throw e;
            }
        });
        // The calling thread waits here, and the wait is bounded by the timeout that
        // ConcurrentUtils applies.
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    protected List<String> getAISubjectIds() {
        // The raw ids are passed through the registry's standardisation before they reach the AI
        // layer.
        return tempSubjectRegistry.standardizeSubjectIds(availableSubjectIds);
    }

    @Override
    protected void buildSubjectInfos() {
        List<ConversationSubjectSessionInfo> subjectInfos = new java.util.ArrayList<>();
        List<String> existSubjectIds = aiConnector.getExistSubjectIds(AIFunction.CONVERSATION);
        // With availableSubjectIds [s1, tmpA, tmpB] and the context id tmpA, s1 gets a default
        // info and tmpA gets the subclass info. tmpB is dropped if the registry reports it as a
        // temporary id, so only this session's temporary subject is included.
        for (String subjectId : availableSubjectIds) {
            if (tempSubjectContext != null && StringUtils.equals(subjectId, tempSubjectContext.getTempSubjectId())) {
                subjectInfos.add(buildTempSubjectInfo(tempSubjectContext));
                continue;
            }
            if (tempSubjectRegistry.isTempSubjectId(subjectId)) {
                continue;
            }
            subjectInfos.add(buildDefaultSubjectInfo(subjectId, existSubjectIds));
        }
        availableSubjectInfos = subjectInfos;
        // Resident memory is the sum over every subject info built above, including the temporary
        // one.
        residentMemorySize = availableSubjectInfos.stream()
                .mapToLong(ConversationSubjectSessionInfo::getResidentMemorySize).sum();
    }

    /**
     * 子类负责创建当前数据源类型对应的临时主题上下文。
     */
    protected abstract DoraTempSubjectContext<M> createTempSubjectContext();

    /**
     * 子类负责把每张表的实时 schema 加载到临时主题上下文。
     */
    protected abstract void loadTempSubjectSchemas(DoraTempSubjectContext<M> context);

    /**
     * 子类负责根据临时主题上下文构造对应的主题会话信息。
     */
    protected abstract ConversationSubjectSessionInfo buildTempSubjectInfo(DoraTempSubjectContext<M> context);

    private void prepareTempSubject() {
        // The context is touched whether it was reused or newly created.
        tempSubjectContext = existingContext == null ? createTempSubjectContext() : existingContext;
        tempSubjectContext.touch();
        // The temporary subject id is appended once, after the existing ids, with blanks and
        // duplicates removed.
        availableSubjectIds = mergeSubjectIds(availableSubjectIds, tempSubjectContext.getTempSubjectId());
    }

    private ConversationSubjectSessionInfo buildDefaultSubjectInfo(String subjectId, List<String> existSubjectIds) {
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = preLoadService.getPreLoadFieldConfigDTOs(subjectId);
        PreloadSubjectBean preloadSubjectBean = preloadSubjectRepo.getPreloadSubject(subjectId);
        // A null field-config list becomes an empty list before it is handed to the info builder.
        return new FineConversationSubjectSessionInfoBuilder(subjectId, userAuthority, aiChatSession.getChatSessionId(),
                preLoadFieldConfigDTOs == null ? Collections.emptyList() : preLoadFieldConfigDTOs, preloadSubjectBean, existSubjectIds, AIFunction.CONVERSATION).build();
    }

    /**
     * Keeps the first occurrence of each non-blank id in order, then appends subjectId if it is
     * new. For example, ["a", " ", "a", "b"] with "c" gives ["a", "b", "c"], and with "b" gives
     * ["a", "b"].
     */
    private List<String> mergeSubjectIds(List<String> subjectIds, String subjectId) {
        List<String> merged = new java.util.ArrayList<>();
        if (subjectIds != null) {
            for (String current : subjectIds) {
                if (StringUtils.isNotBlank(current) && !merged.contains(current)) {
                    merged.add(current);
                }
            }
        }
        if (StringUtils.isNotBlank(subjectId) && !merged.contains(subjectId)) {
            merged.add(subjectId);
        }
        return merged;
    }
}
