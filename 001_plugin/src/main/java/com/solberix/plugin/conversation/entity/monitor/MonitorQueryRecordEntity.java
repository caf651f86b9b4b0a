/*
 * Maps one row of fine_ai_query_record, which logs a single user query. A row holds the raw
 * sentence, the query text, when and by whom it was asked, the recognised intention, whether it
 * succeeded and with what error, and flags for disambiguation, missing words and feedback. The
 * all-args constructor keys the row by its query id and trims the error detail before storing it.
 * The composite subject, user and query time index serves lookups of one user's queries on a
 * subject by time range.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_query_record", indexes = {
        @Index(name = "ai_record_query_id_index", columnList = "query_id"),
        @Index(name = "ai_record_subject_id_index", columnList = "subject_id"),
        @Index(name = "ai_record_query_time_index", columnList = "query_time"),
        @Index(name = "ai_record_idx_subject_user_time", columnList = "subject_id, user_id, query_time")
})
public class MonitorQueryRecordEntity extends BaseEntity {

    // Upper bound, in characters, for errorDetail when it passes through the all-args constructor.
    private static final Integer ERROR_DETAIL_MAX_LENGTH = 200;

    /**
     * 与查询中的queryId对应，可查询出具体的查询语句
     */
    @Column(name = "query_id")
    private String queryId;

    @Column(name = "subject_id")
    private String subjectId;

    /**
     * 查询语句
     */
    @Column(name = "sentence", length = 16777216)
    private String sentence;

    // query is limited to 4000 characters, whereas sentence and intention are given a length of
    // 16777216.
    @Column(name = "query", length = 4000)
    private String query;

    @Column(name = "query_time")
    private long queryTime;

    @Column(name = "query_type")
    private String queryType;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "intention_status")
    private String intentionStatus;

    @Column(name = "intention", length = 16777216)
    private String intention;

    @Column(name = "multiple_turn")
    private boolean multipleTurn;

    @Column(name = "is_success")
    private boolean success;

    @Column(name = "error_code")
    private String errorCode;

    @Column(name = "error_detail")
    private String errorDetail;

    @Column(name = "remark")
    private String remark;

    // Boxed Boolean, like hasMissingWord and hasFeedback, so rows where the column is empty load
    // as null; the accessors below turn that null into false. These column names are camel case,
    // unlike the snake case used elsewhere in this table.
    @Column(name = "hasDisambiguation")
    private Boolean hasDisambiguation;

    @Column(name = "hasMissingWord")
    private Boolean hasMissingWord;

    @Column(name = "hasFeedback")
    private Boolean hasFeedback;

    @Column(name = "tag_id")
    private String tagId;

    public MonitorQueryRecordEntity() {
    }

    // Takes primitive booleans for the two flags, so rows built here never hold null for them;
    // hasFeedback and remark are not parameters and stay null.
    public MonitorQueryRecordEntity(String queryId,
                                    String subjectId,
                                    String sentence,
                                    String query,
                                    long queryTime,
                                    String queryType,
                                    String userId,
                                    String intentionStatus,
                                    String intention,
                                    boolean multipleTurn,
                                    boolean success,
                                    String errorCode,
                                    String errorDetail,
                                    boolean hasDisambiguation,
                                    boolean hasMissingWord,
                                    String tagId) {
        // Uses queryId itself as the primary key, so there is one row per query; String.valueOf
        // turns a null queryId into the text null rather than a null id.
        this.setId(String.valueOf(queryId));
        this.queryId = queryId;
        this.subjectId = subjectId;
        this.sentence = sentence;
        this.query = query;
        this.queryTime = queryTime;
        this.queryType = queryType;
        this.userId = userId;
        this.intentionStatus = intentionStatus;
        this.intention = intention;
        this.multipleTurn = multipleTurn;
        this.success = success;

        this.errorCode = errorCode;
        // Keeps at most the first 200 characters: a 250-character detail is cut to its first 200,
        // while a 150-character detail or null passes through unchanged.
        this.errorDetail = (errorDetail != null && errorDetail.length() > ERROR_DETAIL_MAX_LENGTH.intValue()) ?
                errorDetail.substring(0, ERROR_DETAIL_MAX_LENGTH.intValue()) : errorDetail;
        this.hasDisambiguation = hasDisambiguation;
        this.hasMissingWord = hasMissingWord;
        this.tagId = tagId;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIntentionStatus() {
        return intentionStatus;
    }

    public void setIntentionStatus(String intentionStatus) {
        this.intentionStatus = intentionStatus;
    }

    public String getIntention() {
        return intention;
    }

    public void setIntention(String intention) {
        this.intention = intention;
    }

    public boolean isMultipleTurn() {
        return multipleTurn;
    }

    public void setMultipleTurn(boolean multipleTurn) {
        this.multipleTurn = multipleTurn;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    // Stores the value as given; the 200-character cap is applied only by the constructor.
    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public String getRemark() {
        return remark;
    }

    // The only way to set remark, since the constructor leaves it null.
    public void serRemark(String remark) {
        this.remark = remark;
    }

    public boolean hasDisambiguation() {
        // Boolean.TRUE.equals maps both false and a null column value to false, so callers never
        // unbox a null.
        return Boolean.TRUE.equals(hasDisambiguation);
    }

    // Takes a primitive, so once set through here the field can no longer be null.
    public void setHasDisambiguation(boolean hasDisambiguation) {
        this.hasDisambiguation = hasDisambiguation;
    }

    public boolean hasMissingWord() {
        return Boolean.TRUE.equals(hasMissingWord);
    }

    public void setHasMissingWord(boolean hasMissingWord) {
        this.hasMissingWord = hasMissingWord;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
}
