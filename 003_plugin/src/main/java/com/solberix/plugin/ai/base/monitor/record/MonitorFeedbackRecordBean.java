/*
 * Records a user's like or dislike of a query's answer and converts it to a
 * MonitorFeedbackRecordEntity for storage. The static fromEntity reads stored rows back, turning
 * the text columns for status, feedback type and dislike type into enum constants. As a
 * MonitorIssueRecordBean, it exposes its subject and operator status alongside the other issue
 * records.
 */
package com.solberix.plugin.ai.base.monitor.record;

import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.utils.RandomUtils;
import com.fr.stable.db.entity.BaseEntity;
import lombok.Data;

@Data
public class MonitorFeedbackRecordBean implements MonitorIssueRecordBean {
    private String subjectId;
    private String queryId;

    private OperatorStatus operatorStatus;

    /**
     * A primitive long, so a bean built without a time converts to an entity with time 0.
     */
    private long operateTime;
    private FeedbackType feedbackType;
    private String dislikeDetail;
    private DislikeType dislikeType;


    /**
     * Each enum column goes through valueOf only when it is non-null; text that names no constant
     * throws IllegalArgumentException.
     */
    public static MonitorFeedbackRecordBean fromEntity(MonitorFeedbackRecordEntity entity) {
        MonitorFeedbackRecordBean feedbackRecordBean = new MonitorFeedbackRecordBean();
        feedbackRecordBean.setSubjectId(entity.getSubjectId());
        feedbackRecordBean.setQueryId(entity.getQueryId());

        if (entity.getOperatorStatus() != null) {
            feedbackRecordBean.setOperatorStatus(OperatorStatus.valueOf(entity.getOperatorStatus()));

        }
        feedbackRecordBean.setOperateTime(entity.getOperateTime());

        if (entity.getFeedbackType() != null) {
            feedbackRecordBean.setFeedbackType(FeedbackType.valueOf(entity.getFeedbackType()));
        }

        feedbackRecordBean.setDislikeDetail(entity.getDislikeDetail());
        if (entity.getDislikeType() != null) {
            feedbackRecordBean.setDislikeType(DislikeType.valueOf(entity.getDislikeType()));
        }
        return feedbackRecordBean;
    }

    @Override
    public BaseEntity toEntity() {
        MonitorFeedbackRecordEntity monitorFeedbackRecordEntity = new MonitorFeedbackRecordEntity();
        // A fresh random id on every call, so converting the same bean twice gives two separate
        // records, unlike the query-and-word id of confirmable words.
        monitorFeedbackRecordEntity.setId(RandomUtils.getUUID());
        monitorFeedbackRecordEntity.setQueryId(this.queryId);
        monitorFeedbackRecordEntity.setSubjectId(this.subjectId);

        if (this.operatorStatus != null) {
            monitorFeedbackRecordEntity.setOperatorStatus(this.operatorStatus.name());
        }
        monitorFeedbackRecordEntity.setOperateTime(this.operateTime);

        if (this.feedbackType != null) {
            monitorFeedbackRecordEntity.setFeedbackType(this.feedbackType.name());
        }
        monitorFeedbackRecordEntity.setDislikeDetail(this.dislikeDetail);

        if (this.dislikeType != null) {
            monitorFeedbackRecordEntity.setDislikeType(this.dislikeType.name());
        }
        return monitorFeedbackRecordEntity;
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity) {
        return null;
    }

    /**
     * A shared constant for the feedback type column name, so callers need not repeat the string
     * literal.
     */
    public static final class ColumnName {
        public static final String FEEDBACK_TYPE = "feedbackType";
    }
}
