/*
 * Serves query input for an existing chat session. Each public method first looks up the session
 * by id and fails with AISessionNotExistException when there is none. cut then hands the sentence
 * and the session's disambiguation beans to the AI connector, and recommendWords hands the
 * session, sentence and cursor index to the recommender. getHistorySentences asks the monitor
 * repository for this subject's and user's newest query records. It then turns them into at most
 * 10 distinct sentences, keeping the newest copy of each query text.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryColumnFilterBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryPaginationBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQuerySortBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.connector.AIConnector;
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
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.log.FineLoggerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationInputService implements ConversationInputService {

    private final AIConnector aiConnector;
    private final SentenceRecommender sentenceRecommender;
    private final ConversationSubjectSessionManager sessionManager;
    private final MonitorRepo monitorRepo;

    /**
     * The connector, session manager and repository are taken from ConversationContext at
     * construction, so those beans must already be registered when this service is built; the
     * recommender is created directly.
     */
    public FineConversationInputService() {
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
        this.sentenceRecommender = new FineSentenceRecommender();
        this.sessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);
        this.monitorRepo = ConversationContext.getBean(MonitorRepo.class);
    }

    @Override
    public QuerySentence cut(QuerySentence sentence, String chatSessionId) {
        // orElseThrow turns an unknown session id into AISessionNotExistException instead of
        // letting a null session reach the connector.
        ConversationSubjectSession conversationSubjectSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        return this.aiConnector.cut(sentence, conversationSubjectSession.getDisambiguationBeans(), chatSessionId);
    }

    @Override
    public QueryOutputDTO recommendWords(QueryInputDTO queryInputDTO, String chatSessionId) {
        ConversationSubjectSession conversationSubjectSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        return this.sentenceRecommender.recommend(conversationSubjectSession, queryInputDTO.getSentence(), queryInputDTO.getIndex());
    }

    @Override
    public List<QuerySentence> getHistorySentences(String chatSessionId, UserAuthority userAuthority) {
        // The lookup sits outside the try block, so a missing session surfaces as
        // AISessionNotExistException itself rather than wrapped in the RuntimeException below.
        ConversationSubjectSession conversationSubjectSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        try {
            MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();

            MonitorQueryColumnFilterBean monitorQueryColumnFilterBean = new MonitorQueryColumnFilterBean();
            monitorQueryColumnFilterBean.setColumnName("subjectId");
            monitorQueryColumnFilterBean.setOperator(FilterOperatorType.EQUALS);
            // The session's subject id goes through ConversationSubjectUtil.getStandardSubjectId
            // before being used as the filter value.
            monitorQueryColumnFilterBean.setColumnValue(ConversationSubjectUtil.getStandardSubjectId(conversationSubjectSession.getSubjectId()));

            MonitorQueryColumnFilterBean userQueryColumnFilterBean = new MonitorQueryColumnFilterBean();
            userQueryColumnFilterBean.setColumnName("userId");
            userQueryColumnFilterBean.setOperator(FilterOperatorType.EQUALS);
            userQueryColumnFilterBean.setColumnValue(userAuthority.getUserId());

            monitorQueryTemplateBean.setFilters(Stream.of(monitorQueryColumnFilterBean, userQueryColumnFilterBean).collect(Collectors.toList()));

            MonitorQuerySortBean monitorQuerySortBean = new MonitorQuerySortBean();
            monitorQuerySortBean.setColumnName("queryTime");
            // Descending queryTime puts the newest records first, which is what makes the later
            // putIfAbsent keep the newest copy of each query.
            monitorQuerySortBean.setDesc(true);
            monitorQueryTemplateBean.setSort(monitorQuerySortBean);

            MonitorQueryPaginationBean monitorQueryPaginationBean = new MonitorQueryPaginationBean();
            monitorQueryPaginationBean.setPage(1);
            // Only the first page of 30 records is read, so history is built from at most 30
            // records; if those 30 all share one query text, only one sentence is returned even
            // when older distinct queries exist.
            monitorQueryPaginationBean.setPageSize(30);
            monitorQueryTemplateBean.setPagination(monitorQueryPaginationBean);

            List<MonitorQueryRecordBean> queryRecordBeans = monitorRepo.getQueryRecordsWithoutAssociations(monitorQueryTemplateBean);

            // Records whose sentence is null are dropped before de-duplication, so they never take
            // one of the 10 slots.
            List<QuerySentence> querySentenceList = queryRecordBeans.stream()
                    .map(MonitorQueryRecordBean::getSentence)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // de-duplicate by query text while keeping first-seen order
            LinkedHashMap<String, QuerySentence> querySentenceMap = new LinkedHashMap<>();
            // Map position and value both follow the first (newest) occurrence of each query
            // text.
            querySentenceList.forEach(querySentence -> querySentenceMap.putIfAbsent(querySentence.getQuery(), querySentence));

            // The cap applies after de-duplication; for example 30 records holding 15 distinct
            // query texts yield the first 10 distinct ones in newest-first order.
            return querySentenceMap.values().stream().limit(10).collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure in building the query, reading the repository or mapping the records is
            // rethrown as an unchecked RuntimeException carrying the original as cause.
            throw new RuntimeException(e);
        }
    }


    /**
     * Parses a string into a QuerySentence with ModelUtils.mapper; any parse failure is logged and
     * null is returned, so a caller must handle null.
     */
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
