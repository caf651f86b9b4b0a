/*
 * Handles sentence input for a chat session: it splits a query sentence through the AI connector,
 * recommends words, and lists a user's recent distinct queries. Each public method first resolves
 * the session from ConversationSessionManager by its ID and throws AISessionNotExistException when
 * none exists. cut takes the subject either from the sentence or from the session's focused
 * subject. getHistorySentences builds a monitor query template of filters, sort and paging before
 * it reads records from MonitorRepo.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryColumnFilterBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryPaginationBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQuerySortBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.input.QueryInputDTO;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.dto.monitor.query.FilterOperatorType;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.recommand.FineSentenceRecommender;
import com.solberix.plugin.conversation.recommand.SentenceRecommender;
import com.solberix.plugin.conversation.repository.MonitorRepo;
import com.solberix.plugin.conversation.service.ConversationInputService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.log.FineLoggerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationInputService implements ConversationInputService {

    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    /**
     * Unlike the other collaborators, the recommender is created directly rather than taken from
     * ConversationContext, so each service instance has its own.
     */
    private final SentenceRecommender sentenceRecommender = new FineSentenceRecommender();
    private final ConversationSessionManager sessionManager = ConversationContext.getBean(ConversationSessionManager.class);
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);

    @Override
    public QuerySentence cut(QuerySentence sentence, String chatSessionId, AIFunction aiFunction) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        String subjectId;
        // An editable sentence, or one without a subject ID, is cut against the session's focused
        // subject. If the session focuses on no subject, the sentence is returned uncut after a
        // warning instead of failing.
        if (sentence.isEditable() || sentence.getSubjectId() == null) {
            Optional<ConversationSubjectSessionInfo> focusingSubject = conversationSession.getFocusingSubject();
            if (!focusingSubject.isPresent()) {
                FineLoggerFactory.getLogger().warn("cut sentence failed, focusingSubject is empty, chatSessionId: {}", chatSessionId);
                return sentence;
            }
            subjectId = focusingSubject.get().getSubjectId();
        } else {
            subjectId = sentence.getSubjectId();
        }

        // The session's disambiguation beans are passed along with the chosen subject ID and the
        // calling AI function.
        return aiConnector.cut(sentence,
                conversationSession.getDisambiguationBeans(),
                chatSessionId,
                subjectId,
                aiFunction);
    }

    @Override
    public QueryOutputDTO recommendWords(QueryInputDTO queryInputDTO, String chatSessionId) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        // The recommendation works on the sentence and index taken from the input DTO, within the
        // resolved session.
        return sentenceRecommender.recommend(conversationSession, queryInputDTO.getSentence(), queryInputDTO.getIndex());
    }

    @Override
    public List<QuerySentence> getHistorySentences(String chatSessionId, final UserAuthority userAuthority) {
        // The session lookup sits outside the try block, so a missing session surfaces as
        // AISessionNotExistException rather than being wrapped.
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        try {
            MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();

            MonitorQueryColumnFilterBean monitorQueryColumnFilterBean = new MonitorQueryColumnFilterBean();
            monitorQueryColumnFilterBean.setColumnName("subjectId");
            monitorQueryColumnFilterBean.setOperator(FilterOperatorType.IN);
            // A record must match one of the session's available subject IDs, each converted with
            // ConversationSubjectUtil.getStandardSubjectId, and must also match the user's ID
            // exactly.
            monitorQueryColumnFilterBean.setColumnValue(conversationSession.getAvailableSubjectIds().stream()
                    .map(ConversationSubjectUtil::getStandardSubjectId)
                    .collect(Collectors.toList()));

            MonitorQueryColumnFilterBean userQueryColumnFilterBean = new MonitorQueryColumnFilterBean();
            userQueryColumnFilterBean.setColumnName("userId");
            userQueryColumnFilterBean.setOperator(FilterOperatorType.EQUALS);
            userQueryColumnFilterBean.setColumnValue(userAuthority.getUserId());
            monitorQueryTemplateBean.setFilters(Stream.of(monitorQueryColumnFilterBean, userQueryColumnFilterBean).collect(Collectors.toList()));

            // Newest records come first, and only the first page of 30 records is read.
            MonitorQuerySortBean monitorQuerySortBean = new MonitorQuerySortBean();
            monitorQuerySortBean.setColumnName("queryTime");
            monitorQuerySortBean.setDesc(true);
            monitorQueryTemplateBean.setSort(monitorQuerySortBean);

            MonitorQueryPaginationBean monitorQueryPaginationBean = new MonitorQueryPaginationBean();
            monitorQueryPaginationBean.setPage(1);
            monitorQueryPaginationBean.setPageSize(30);
            monitorQueryTemplateBean.setPagination(monitorQueryPaginationBean);

            List<MonitorQueryRecordBean> queryRecordBeans = monitorRepo.getQueryRecordsWithoutAssociations(monitorQueryTemplateBean);
            // Records without a sentence are dropped before de-duplication.
            List<QuerySentence> querySentenceList = queryRecordBeans.stream().map(MonitorQueryRecordBean::getSentence).filter(Objects::nonNull).collect(Collectors.toList());
            // de-duplicate by query text while keeping insertion order
            LinkedHashMap<String, QuerySentence> querySentenceMap = new LinkedHashMap<>();
            querySentenceList.forEach(querySentence -> {
                // A repeated query keeps the position and the record of its first, newest
                // occurrence.
                QuerySentence sentence = querySentenceMap.putIfAbsent(querySentence.getQuery(), querySentence);
            });
            // At most 10 distinct queries are returned, drawn only from the 30 records read, so
            // heavy repetition gives fewer: 30 records that hold 4 distinct query texts yield 4
            // sentences.
            return querySentenceMap.values().stream().limit(10).collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure while building the query or reading records, checked or not, is rethrown
            // as an unchecked RuntimeException that wraps the cause.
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
