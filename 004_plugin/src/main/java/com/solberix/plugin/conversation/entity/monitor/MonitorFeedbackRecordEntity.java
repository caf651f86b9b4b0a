/*
 * Persistent record of user feedback on one query, mapped to table fine_ai_feedback_record with
 * indexes on query_id and subject_id so that lookups by either id can use an index. Every column
 * is a string except the operate time, which is a long. New records are built through the full
 * constructor, and the empty constructor serves the persistence layer when it loads rows.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(indexes = {@Index(name = "query_id_index", columnList = "query_id"),
        @Index(name = "subject_id_index", columnList = "subject_id")},
        name = "fine_ai_feedback_record")
public class MonitorFeedbackRecordEntity extends BaseEntity {

    // Stored as a string here, while the missing-word record keeps its query id as a long, so
    // values must be converted when joining or comparing the two.
    @Column(name = "query_id")
    private String queryId;

    @Column(name = "subject_id")
    private String subjectId;

    @Column(name = "operator_status")
    private String operatorStatus;

    // A primitive long, so a record built with the empty constructor carries 0 until it is set,
    // and a null column value cannot be held here.
    @Column(name = "operate_time")
    private long operateTime;

    @Column(name = "feedback_type")
    private String feedbackType;

    @Column(name = "dislike_detail")
    private String dislikeDetail;

    @Column(name = "dislike_type")
    private String dislikeType;

    public MonitorFeedbackRecordEntity(String queryId, String subjectId, String operatorStatus, long operateTime, String feedbackType, String dislikeDetail, String dislikeType) {
        this.queryId = queryId;
        this.subjectId = subjectId;
        this.operatorStatus = operatorStatus;
        this.operateTime = operateTime;
        this.feedbackType = feedbackType;
        this.dislikeDetail = dislikeDetail;
        this.dislikeType = dislikeType;
    }

    // Needed by the persistence layer, which creates entities with no arguments when reading rows,
    // so removing it would break loading.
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
