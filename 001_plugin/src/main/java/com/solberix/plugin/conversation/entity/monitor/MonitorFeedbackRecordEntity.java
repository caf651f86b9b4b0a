/*
 * Maps one row of fine_ai_feedback_record, which holds feedback given on a query: the operator
 * status, the operation time, the feedback type and, for dislikes, their type and detail. Rows are
 * indexed by query id and by subject id. They are built either empty by the persistence layer or
 * fully through the all-args constructor.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_feedback_record", indexes = {
        @Index(name = "ai_feedback_query_id_index", columnList = "query_id"),
        @Index(name = "ai_feedback_subject_id_index", columnList = "subject_id")
})
public class MonitorFeedbackRecordEntity extends BaseEntity {
    /**
     * 与查询中的queryId对应，可查询出具体的查询语句
     */
    @Column(name = "query_id")
    private String queryId;

    @Column(name = "subject_id")
    private String subjectId;

    /**
     * 是否确认，包含确认，取消, 修改
     */
    @Column(name = "operator_status")
    private String operatorStatus;

    /**
     * 操作时间
     */
    @Column(name = "operate_time")
    private long operateTime;

    @Column(name = "feedback_type")
    private String feedbackType;

    @Column(name = "dislike_detail")
    private String dislikeDetail;

    @Column(name = "dislike_type")
    private String dislikeType;

    // Copies every argument into its field but does not call setId, so unlike the query and word
    // records the id is not derived from queryId here.
    public MonitorFeedbackRecordEntity(String queryId,
                                       String subjectId,
                                       String operatorStatus,
                                       long operateTime,
                                       String feedbackType,
                                       String dislikeDetail,
                                       String dislikeType) {
        this.queryId = queryId;
        this.subjectId = subjectId;
        this.operatorStatus = operatorStatus;
        // operateTime is a primitive long in this entity, so a row made with the no-argument
        // constructor holds 0 until set rather than null.
        this.operateTime = operateTime;
        this.feedbackType = feedbackType;
        this.dislikeDetail = dislikeDetail;
        this.dislikeType = dislikeType;
    }

    // Required by the persistence layer to instantiate loaded rows; the strings start null and
    // operateTime starts at 0.
    public MonitorFeedbackRecordEntity() {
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

    public String getOperatorStatus() {
        return operatorStatus;
    }

    public void setOperatorStatus(String operatorStatus) {
        this.operatorStatus = operatorStatus;
    }

    // Returns 0 rather than null when the time was never set, unlike the Long time in the word
    // confirmation entity.
    public long getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public String getDislikeDetail() {
        return dislikeDetail;
    }

    public void setDislikeDetail(String dislikeDetail) {
        this.dislikeDetail = dislikeDetail;
    }

    public String getDislikeType() {
        return dislikeType;
    }

    public void setDislikeType(String dislikeType) {
        this.dislikeType = dislikeType;
    }
}
