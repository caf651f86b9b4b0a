/*
 * Persistent record of one conversational query, mapped to fine_ai_query_record. It holds the
 * user's sentence, the resulting query and intention, timing, success or error details, and flags
 * for disambiguation, missing words and feedback. The full constructor uses the query id as the
 * row id and cuts the error detail to 200 characters; the shorter overload delegates to it with a
 * null query mode. remark is filled only through serRemark, and the setters store values exactly
 * as given. The indexes serve lookups by query id, subject, time and mode, and by subject, user
 * and time together.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * 查询记录
 *
 */
@Entity
@Table(name = "fine_ai_query_record",
       indexes = {@Index(name = "ai_record_query_id_index", columnList = "query_id"),
                  @Index(name = "ai_record_subject_id_index", columnList = "subject_id"),
                  @Index(name = "ai_record_query_time_index", columnList = "query_time"),
                  @Index(name = "ai_record_query_mode_index", columnList = "query_mode"),
                  @Index(name = "ai_record_subj_user_time_idx", columnList = "subject_id, user_id, query_time")})
public class MonitorQueryRecordEntity extends BaseEntity {

    // The cap applied to errorDetail, used in the full constructor only.
    private final static Integer ERROR_DETAIL_MAX_LENGTH = 200;

    @Column(name = "query_id")
    private String queryId;
    @Column(name = "subject_id")
    private String subjectId;
    // Declared 16777216 characters wide, as is intention, so long sentences and intention text
    // fit. query is held to 4000.
    @Column(name = "sentence", length = 16777216)
    private String sentence;
    @Column(name = "query", length = 4000)
    private String query;
    // A primitive long, so a record made with the no-arg constructor reads 0 until a time is set.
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
    // These flags are boxed, unlike multipleTurn and success, so their columns can hold null for
    // rows that never set them.
    @Column(name = "hasDisambiguation")
    private Boolean hasDisambiguation;
    @Column(name = "hasMissingWord")
    private Boolean hasMissingWord;
    @Column(name = "hasFeedback")
    private Boolean hasFeedback;
    @Column(name = "tag_id")
    private String tagId;
    @Column(name = "query_mode")
    private String queryMode;

    public MonitorQueryRecordEntity() {
    }

    public MonitorQueryRecordEntity(String queryId, String subjectId,
                                    String sentence, String query, long queryTime, String queryType, String userId,
                                    String intentionStatus, String intention, boolean multipleTurn, boolean success,
                                    String errorCode, String errorDetail, boolean hasDisambiguation, boolean hasMissingWord, String tagId, String queryMode) {
        // The row id is the query id itself, so each query maps to one record. String.valueOf
        // turns a null query id into the text "null" rather than failing.
        setId(String.valueOf(queryId));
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
        // Null and short details are kept as they are; a longer one keeps only its first 200
        // characters. For example, a 250-character message is stored as characters 0 to 199.
        this.errorDetail = (errorDetail != null && errorDetail.length() > ERROR_DETAIL_MAX_LENGTH ? errorDetail.substring(0, ERROR_DETAIL_MAX_LENGTH) : errorDetail);
        this.hasDisambiguation = hasDisambiguation;
        this.hasMissingWord = hasMissingWord;
        this.tagId = tagId;
        this.queryMode = queryMode;
    }

    /**
     * The same record with no query mode.
     */
    public MonitorQueryRecordEntity(String queryId, String subjectId,
                                    String sentence, String query, long queryTime, String queryType, String userId,
                                    String intentionStatus, String intention, boolean multipleTurn, boolean success,
                                    String errorCode, String errorDetail, boolean hasDisambiguation, boolean hasMissingWord, String tagId) {
        // Delegating keeps the id rule and the error-detail cut in one place for both
        // constructors.
        this(queryId, subjectId, sentence, query, queryTime, queryType, userId, intentionStatus, intention,
                multipleTurn, success, errorCode, errorDetail, hasDisambiguation, hasMissingWord, tagId, null);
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

    // Stores the detail as given, without the 200-character cut the constructor applies.
    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public String getRemark() {
        return remark;
    }

    // The only way to set remark; neither constructor fills it.
    public void serRemark(String remark) {
        this.remark = remark;
    }

    // A null field, for example after the no-arg constructor, reads as false.
    public boolean hasDisambiguation() {
        return Boolean.TRUE.equals(hasDisambiguation);
    }

    // Takes a primitive, so after this call the field is no longer null.
    public void setHasDisambiguation(boolean hasDisambiguation) {
        this.hasDisambiguation = hasDisambiguation;
    }

    // A null field reads as false.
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

    public String getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(String queryMode) {
        this.queryMode = queryMode;
    }
}
