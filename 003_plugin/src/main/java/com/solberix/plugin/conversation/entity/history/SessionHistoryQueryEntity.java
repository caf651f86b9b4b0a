/*
 * Maps one conversation round to a row of fine_ai_conv_query_history, keyed by its query id and
 * tied to a session through session_id. A row holds the original query text, the response
 * strategy, two timestamps, the mode, tag and subject in effect, status fields and error details.
 * It also holds six large result texts: query data, attribution, analysis plan, analysis
 * breakdown, resolved charts and a report. The query_id, session_id and update_time columns are
 * indexed, so rounds can be fetched one at a time, per session, or in order of update time.
 */
package com.solberix.plugin.conversation.entity.history;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * 会话轮次表
 */
@Entity
@Table(name = "fine_ai_conv_query_history", indexes = {
        @Index(name = "ai_query_hist_query_id_idx" , columnList = "query_id"),
        @Index(name = "ai_query_hist_session_id_idx" , columnList = "session_id"),
        @Index(name = "ai_query_hist_update_time_idx" , columnList = "update_time")
})
public class SessionHistoryQueryEntity extends BaseEntity {

    // The full constructor also copies this value into the primary key; the separate index on
    // query_id supports lookups on this column itself.
    @Column(name = "query_id")
    private String queryId;
    // Uses the same column name as SessionHistoryEntity, whose full constructor makes its id equal
    // to its session id. So when both rows come from full constructors, a round's sessionId also
    // works as that session's primary key.
    @Column(name = "session_id")
    private String sessionId;
    // 64 * 1024 gives 65536 characters for the original query text.
    @Column(name = "origin_query" , length = 64 * 1024)
    private String originQuery;
    @Column(name = "response_strategy")
    private String responseStrategy;
    // queryTime and updateTime are separate Long values, and only update_time is indexed, so
    // ordering by query_time has no index support.
    @Column(name = "query_time")
    private Long queryTime;
    @Column(name = "update_time")
    private Long updateTime;
    @Column(name = "conversation_mode")
    private String conversationMode;
    @Column(name = "tag_id")
    private String tagId;
    @Column(name = "subject_id")
    private String subjectId;
    // errorCode and errorMsg declare no length, so they get the JPA default of 255 characters; a
    // longer message does not fit the column as declared.
    @Column(name = "error_code")
    private String errorCode;
    @Column(name = "error_msg")
    private String errorMsg;
    // The statuses and the round result type are free strings; this class uses no enum or check to
    // limit their values.
    @Column(name = "query_status")
    private String queryStatus;
    @Column(name = "intention_status")
    private String intentionStatus;
    @Column(name = "round_result_type")
    private String roundResultType;
    // The six result columns each declare a length of 16777216 and are plain String fields, so
    // every loaded entity carries whatever text they hold.
    @Column(name = "query_data_result" , length = 16777216)
    private String queryDataResult;
    @Column(name = "attribution_result" , length = 16777216)
    private String attributionResult;
    @Column(name = "analysis_plan_result" , length = 16777216)
    private String analysisPlanResult;
    @Column(name = "analysis_break_result" , length = 16777216)
    private String analysisBreakResult;
    @Column(name = "resolved_charts" , length = 16777216)
    private String resolvedCharts;
    @Column(name = "report" , length = 16777216)
    private String report;


    // The persistence layer needs this no-argument constructor to load rows; every field starts
    // null.
    public SessionHistoryQueryEntity() {
    }

    // Takes twenty arguments in field declaration order, eighteen of them Strings and two Longs,
    // so swapped arguments of the same type compile silently; check the order against the field
    // list when calling it.
    public SessionHistoryQueryEntity(String queryId, String sessionId, String originQuery, String responseStrategy, Long queryTime, Long updateTime, String conversationMode, String tagId, String subjectId, String errorCode, String errorMsg,  String queryStatus, String intentionStatus, String roundResultType, String queryDataResult, String attributionResult, String analysisPlanResult, String analysisBreakResult, String resolvedCharts, String report
                                     ) {
        // Copies queryId into the primary key through String.valueOf, so a null queryId gives the
        // id the text "null" while query_id stays null. Two rounds built with the same queryId
        // would share one key.
        this.setId(String.valueOf(queryId));
        this.queryId = queryId;
        this.sessionId = sessionId;
        this.originQuery = originQuery;
        this.responseStrategy = responseStrategy;
        this.queryTime = queryTime;
        this.updateTime = updateTime;
        this.conversationMode = conversationMode;
        this.tagId = tagId;
        this.subjectId = subjectId;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.queryStatus = queryStatus;
        this.intentionStatus = intentionStatus;
        this.roundResultType = roundResultType;
        this.queryDataResult = queryDataResult;
        this.attributionResult = attributionResult;
        this.analysisPlanResult = analysisPlanResult;
        this.analysisBreakResult = analysisBreakResult;
        this.resolvedCharts = resolvedCharts;
        this.report = report;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getOriginQuery() {
        return originQuery;
    }

    public void setOriginQuery(String originQuery) {
        this.originQuery = originQuery;
    }

    public String getResponseStrategy() {
        return responseStrategy;
    }

    public void setResponseStrategy(String responseStrategy) {
        this.responseStrategy = responseStrategy;
    }

    public Long getQueryTime() {
        return queryTime;
    }

    // setQueryTime and setUpdateTime take a boxed Long, unlike setUpdateTime in
    // SessionHistoryEntity, so passing null clears the stored time.
    public void setQueryTime(Long queryTime) {
        this.queryTime = queryTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public String getConversationMode() {
        return conversationMode;
    }

    public void setConversationMode(String conversationMode) {
        this.conversationMode = conversationMode;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getQueryStatus() {
        return queryStatus;
    }

    public void setQueryStatus(String queryStatus) {
        this.queryStatus = queryStatus;
    }

    public String getIntentionStatus() {
        return intentionStatus;
    }

    public void setIntentionStatus(String intentionStatus) {
        this.intentionStatus = intentionStatus;
    }

    public String getRoundResultType() {
        return roundResultType;
    }

    public void setRoundResultType(String roundResultType) {
        this.roundResultType = roundResultType;
    }

    public String getQueryDataResult() {
        return queryDataResult;
    }

    public void setQueryDataResult(String queryDataResult) {
        this.queryDataResult = queryDataResult;
    }

    public String getAttributionResult() {
        return attributionResult;
    }

    public void setAttributionResult(String attributionResult) {
        this.attributionResult = attributionResult;
    }

    public String getAnalysisPlanResult() {
        return analysisPlanResult;
    }

    public void setAnalysisPlanResult(String analysisPlanResult) {
        this.analysisPlanResult = analysisPlanResult;
    }

    public String getAnalysisBreakResult() {
        return analysisBreakResult;
    }

    public void setAnalysisBreakResult(String analysisBreakResult) {
        this.analysisBreakResult = analysisBreakResult;
    }

    public String getResolvedCharts() {
        return resolvedCharts;
    }

    public void setResolvedCharts(String resolvedCharts) {
        this.resolvedCharts = resolvedCharts;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
