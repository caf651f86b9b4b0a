/*
 * Prepares user questions for the AI service and reads a user's recent questions back. Cutting
 * first resolves a subject ID, either from the sentence or from the chat session's focused
 * subject. It then merges the session's disambiguation beans with any taken from quoted content
 * via QueryAssistant and hands everything to AIConnector. History reads the newest monitor query
 * records for the user and the session's available subjects on a dedicated reader thread pool. It
 * then returns up to ten distinct query texts, newest first.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryColumnFilterBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryPaginationBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQuerySortBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.ai.base.repository.MonitorRepo;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.input.QueryInputDTO;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.dto.monitor.query.FilterOperatorType;
import com.solberix.plugin.conversation.service.ConversationInputService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationInputService implements ConversationInputService {

    /**
     * Collaborators come from ConversationContext at construction time, so they must be registered
     * before this service is built. The reader pool comes from the MONITOR_RECORD_READER entry of
     * ConversationThreadPoolManager.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);

    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);

    private final ConversationThreadPool monitorReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();

    @Override
    public QuerySentence cut(QuerySentence sentence, String chatSessionId, AIFunction aiFunction) {
        // Delegates with no quoted content, so only the session's own disambiguation beans are
        // used.
        return cut(sentence, chatSessionId, aiFunction, null);
    }

    @Override
    public QuerySentence cut(QuerySentence sentence, String chatSessionId, AIFunction aiFunction, @Nullable QuotedContentDTO quotedContent) {
        ConversationChatSession conversationChatSession = sessionService.getConversationChatSession(chatSessionId);
        String subjectId;
        // A subject ID already set on the sentence takes precedence over the session's focused
        // subject.
        if (sentence.getSubjectId() != null) {
            subjectId = sentence.getSubjectId();
        } else {
            Optional<ConversationSubjectSessionInfo> focusingSubject = conversationChatSession.getFocusingSubject();
            if (!focusingSubject.isPresent()) {
                FineLoggerFactory.getLogger().warn("cut sentence failed, focusingSubject is empty, chatSessionId: {}", chatSessionId);
                // When neither source provides a subject, the sentence is returned unchanged and
                // AIConnector is never called, so callers get an uncut sentence rather than an
                // error.
                return sentence;
            } else {
                subjectId = focusingSubject.get().getSubjectId();
            }
        }
        // 拼接用户指定消歧词 + 引用的消歧词
        List<DisambiguationBean> disambiguationList = getDisambiguationBeans(quotedContent, conversationChatSession);
        return aiConnector.cut(sentence, disambiguationList, chatSessionId, subjectId, aiFunction);
    }

    /**
     * 用户指定消歧词
     * + 引用的消歧词
     *
     * @param quotedContent             引用信息
     * @param conversationChatSession 内存chat session
     * @return 消歧词列表
     */
    @NotNull
    private List<DisambiguationBean> getDisambiguationBeans(@Nullable QuotedContentDTO quotedContent, ConversationChatSession conversationChatSession) {
        List<DisambiguationBean> disambiguationList;
        // With quoted content, the session's beans come first and the quoted beans follow. An
        // empty quoted list adds nothing.
        if (quotedContent != null) {
            AIQuotedContentBean aiQuotedContentBean = queryAssistant.buildAIQuotedContentBean(conversationChatSession, quotedContent);
            List<DisambiguationBean> quotedDisambiguationBeans = CollectionUtils.isNotEmpty(aiQuotedContentBean.getQuotedDisambiguationBeans()) ? aiQuotedContentBean.getQuotedDisambiguationBeans() : Collections.emptyList();
            disambiguationList = Stream.of(conversationChatSession.getDisambiguationBeans().stream(),
                            quotedDisambiguationBeans.stream()).flatMap(Function.identity())
                    .collect(Collectors.toList());
        } else {
            // Both branches return a new list, so callers can change the result without changing
            // the session's own list.
            disambiguationList = new ArrayList<>(conversationChatSession.getDisambiguationBeans());
        }
        return disambiguationList;
    }

    @Override
    public QueryOutputDTO recommendWords(QueryInputDTO queryInputDTO, String chatSessionId) {
        return new QueryOutputDTO();
    }

    @Override
    public List<QuerySentence> getHistorySentences(String chatSessionId, UserAuthority userAuthority) {
        // The session is fetched before the try block, so a failure here escapes unwrapped, while
        // failures inside the block become a RuntimeException.
        ConversationSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        try {
            MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();
            MonitorQueryColumnFilterBean monitorQueryColumnFilterBean = new MonitorQueryColumnFilterBean();
            monitorQueryColumnFilterBean.setColumnName("subjectId");
            monitorQueryColumnFilterBean.setOperator(FilterOperatorType.IN);
            // Each available subject ID is passed through getStandardSubjectId before it becomes a
            // value of the IN filter on the subjectId column.
            monitorQueryColumnFilterBean.setColumnValue(
                    conversationSession.getAvailableSubjectIds()
                            .stream()
                            .map(ConversationSubjectUtil::getStandardSubjectId)
                            .collect(Collectors.toList())
            );
            MonitorQueryColumnFilterBean userQueryColumnFilterBean = new MonitorQueryColumnFilterBean();
            userQueryColumnFilterBean.setColumnName("userId");
            userQueryColumnFilterBean.setOperator(FilterOperatorType.EQUALS);
            userQueryColumnFilterBean.setColumnValue(
                    userAuthority.getUserId()
            );
            // Both filters are set together: records must match one of the subjects and have a
            // userId equal to the caller's ID.
            monitorQueryTemplateBean.setFilters(
                    Stream.of(monitorQueryColumnFilterBean, userQueryColumnFilterBean)
                            .collect(Collectors.toList())
            );
            MonitorQuerySortBean monitorQuerySortBean = new MonitorQuerySortBean();
            monitorQuerySortBean.setColumnName("queryTime");
            monitorQuerySortBean.setDesc(true);
            monitorQueryTemplateBean.setSort(monitorQuerySortBean);
            // Only the first page of 30 records, newest queryTime first, is read. The ten-item cap
            // applies after deduplication, so 30 records holding only four distinct queries yield
            // four sentences.
            MonitorQueryPaginationBean monitorQueryPaginationBean = new MonitorQueryPaginationBean();
            monitorQueryPaginationBean.setPage(1);
            monitorQueryPaginationBean.setPageSize(30);
            monitorQueryTemplateBean.setPagination(monitorQueryPaginationBean);
            // The repository read runs on the monitor reader pool while this thread blocks in
            // futureGetWithTimeout. A timeout or a task failure lands in the catch below.
            Future<List<MonitorQueryRecordBean>> future = monitorReaderThreadPool.submit(() -> monitorRepo.getQueryRecordsWithoutAssociations(monitorQueryTemplateBean));
            List<MonitorQueryRecordBean> queryRecordBeans = ConcurrentUtils.futureGetWithTimeout(future);
            // Records without a sentence are dropped before deduplication.
            List<QuerySentence> querySentenceList = queryRecordBeans.stream()
                    .map(MonitorQueryRecordBean::getSentence)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // 为了保持顺序和去重
            LinkedHashMap<String, QuerySentence> querySentenceMap = new LinkedHashMap<>();
            // putIfAbsent keeps a key at its first insertion position and keeps its first value.
            // Each query text therefore stays at the slot of its newest record, and the stored
            // sentence comes from that newest record. Example: records "a", "b", "a" (newest
            // first) give ["a", "b"], with "a" holding the first record's sentence.
            querySentenceList.forEach(querySentence -> {
                QuerySentence sentence = querySentenceMap.putIfAbsent(querySentence.getQuery(), querySentence);
            });
            // Keeps at most ten entries, which are the newest distinct queries.
            return querySentenceMap.values().stream().limit(10).collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure in the block, checked or unchecked, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Nullable
    private QuerySentence deserializeQuerySentence(String sentence) {
        try {
            return ModelUtils.mapper.readValue(sentence, QuerySentence.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("deserializeQuerySentence error: ", e);
            return null;
        }
    }
}
