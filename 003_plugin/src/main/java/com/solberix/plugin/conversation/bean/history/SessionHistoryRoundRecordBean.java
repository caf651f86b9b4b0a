/*
 * Holds one question-and-answer round of a session's history and converts it to and from the
 * SessionHistoryQueryEntity used for storage. On the way to storage, toEntity keeps plain strings
 * and numbers as they are, stores each enum field by its constant name, and turns the query
 * sentence and report into strings through HistoryObjectMapper. fromEntity does the reverse. A
 * null field stays null in both directions.
 */
package com.solberix.plugin.conversation.bean.history;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.entity.history.SessionHistoryQueryEntity;
import com.solberix.plugin.conversation.type.HistoryRoundResultType;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import lombok.Data;

import java.util.Optional;

@Data
public class SessionHistoryRoundRecordBean {

    private String queryId;

    private String sessionId;

    /**
     * A structured object here, but stored as a string by HistoryObjectMapper and read back as a
     * QuerySentence.
     */
    private QuerySentence originQuery;

    private String responseStrategy;

    private Long queryTime;

    private Long updateTime;

    private String conversationMode;

    private String tagId;

    private String subjectId;

    private String errorCode;

    private String errorMsg;

    private QueryStatus queryStatus;

    private IntentionStatus intentionStatus;

    private HistoryRoundResultType roundResultType;

    private String queryDataResult;

    private String attributionResult;

    private String analysisPlanResult;

    private String analysisBreakResult;

    private String resolvedCharts;

    /**
     * Like originQuery, stored as a string and read back as a StreamReportBuffer, so its type must
     * be readable by HistoryObjectMapper in both directions.
     */
    private StreamReportBuffer report;

    /**
     * The item must not be null, since its getters are called directly.
     */
    public static SessionHistoryQueryEntity toEntity(SessionHistoryRoundRecordBean item) {
        // Arguments are passed by position, so this order must match the entity constructor's
        // parameter order exactly. Adding or reordering a field means changing both sides
        // together, or values will land in the wrong columns.
        return new SessionHistoryQueryEntity(
                item.getQueryId(), item.getSessionId(), Optional.ofNullable(item.getOriginQuery()).map(HistoryObjectMapper::writeValueAsString).orElse(null),
                item.getResponseStrategy(), item.getQueryTime(), item.getUpdateTime(), item.getConversationMode(),
                item.getTagId(), item.getSubjectId(), item.getErrorCode(), item.getErrorMsg(),
                Optional.ofNullable(item.getQueryStatus()).map(Enum::name).orElse(null),
                Optional.ofNullable(item.getIntentionStatus()).map(Enum::name).orElse(null),
                Optional.ofNullable(item.getRoundResultType()).map(Enum::name).orElse(null),
                item.getQueryDataResult(), item.getAttributionResult(),
                item.getAnalysisPlanResult(), item.getAnalysisBreakResult(),
                item.getResolvedCharts(),
                Optional.ofNullable(item.getReport()).map(HistoryObjectMapper::writeValueAsString).orElse(null)
        );
    }

    /**
     * Returns a new bean, filled field by field from the entity. Fields that are null in the
     * entity are simply left unset.
     */
    public static SessionHistoryRoundRecordBean fromEntity(SessionHistoryQueryEntity historyEntity) {
        SessionHistoryRoundRecordBean recordBean = new SessionHistoryRoundRecordBean();
        recordBean.setQueryId(historyEntity.getQueryId());
        recordBean.setSessionId(historyEntity.getSessionId());
        Optional.ofNullable(historyEntity.getOriginQuery()).ifPresent(r -> recordBean.setOriginQuery(HistoryObjectMapper.read(r, QuerySentence.class)));
        recordBean.setResponseStrategy(historyEntity.getResponseStrategy());
        recordBean.setQueryTime(historyEntity.getQueryTime());
        recordBean.setUpdateTime(historyEntity.getUpdateTime());
        recordBean.setConversationMode(historyEntity.getConversationMode());
        recordBean.setTagId(historyEntity.getTagId());
        recordBean.setSubjectId(historyEntity.getSubjectId());
        recordBean.setErrorCode(historyEntity.getErrorCode());
        recordBean.setErrorMsg(historyEntity.getErrorMsg());
        // valueOf throws IllegalArgumentException when the stored name is not a current constant,
        // for example after an enum constant is renamed. The same applies to the two enum lines
        // that follow.
        Optional.ofNullable(historyEntity.getQueryStatus()).ifPresent(r -> recordBean.setQueryStatus(QueryStatus.valueOf(r)));
        Optional.ofNullable(historyEntity.getIntentionStatus()).ifPresent(r -> recordBean.setIntentionStatus(IntentionStatus.valueOf(r)));
        Optional.ofNullable(historyEntity.getRoundResultType()).ifPresent(r -> recordBean.setRoundResultType(HistoryRoundResultType.valueOf(r)));
        recordBean.setQueryDataResult(historyEntity.getQueryDataResult());
        recordBean.setAttributionResult(historyEntity.getAttributionResult());
        recordBean.setAnalysisPlanResult(historyEntity.getAnalysisPlanResult());
        recordBean.setAnalysisBreakResult(historyEntity.getAnalysisBreakResult());
        recordBean.setResolvedCharts(historyEntity.getResolvedCharts());
        // A report string that HistoryObjectMapper cannot read back fails here, after all the
        // earlier fields have already been set on the bean.
        Optional.ofNullable(historyEntity.getReport()).ifPresent(r -> recordBean.setReport(HistoryObjectMapper.read(r, StreamReportBuffer.class)));
        return recordBean;
    }
}
