/*
 * Moves a user's feedback on a query between this bean, with enum fields, and
 * MonitorFeedbackRecordEntity, which stores each enum as its constant name. The static fromEntity
 * and toEntity both skip null enums, so an absent status, feedback type or dislike type stays null
 * across the round trip. Any stored name must match a current constant for valueOf to succeed.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.utils.RandomUtils;
import com.fr.stable.db.entity.BaseEntity;
import lombok.Data;

/**
 * Description: The SolbeRix-Bean version of {@link MonitorFeedbackRecordEntity}.
 */
@Data
public class MonitorFeedbackRecordBean implements MonitorIssueRecordBean{
    private String subjectId;

    private String queryId;

    private OperatorStatus operatorStatus;

    /**
     * A primitive long, so a bean whose time was never set writes 0 to the entity.
     */
    private long operateTime;

    private FeedbackType feedbackType;

    /**
     * dislikeDetail and dislikeType are copied whatever the feedback type, so a LIKE record still
     * carries them if they were set.
     */
    private String dislikeDetail;

    private DislikeType dislikeType;

    /**
     * Static and typed to the feedback entity, so no cast is needed; it is separate from the
     * interface's instance fromEntity below.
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
            feedbackRecordBean.setDislikeType(
                    DislikeType.valueOf(entity.getDislikeType()));
        }
        return feedbackRecordBean;
    }

    @Override
    public BaseEntity toEntity() {
        MonitorFeedbackRecordEntity monitorFeedbackRecordEntity = new MonitorFeedbackRecordEntity();
        // Each call draws a new random UUID, so converting the same bean twice yields two entities
        // with different ids, unlike the query-and-word ids of the disambiguation record.
        monitorFeedbackRecordEntity.setId(RandomUtils.getUUID());
        monitorFeedbackRecordEntity.setQueryId(queryId);
        monitorFeedbackRecordEntity.setSubjectId(subjectId);
        if (operatorStatus != null) {
            monitorFeedbackRecordEntity.setOperatorStatus(operatorStatus.name());

        }
        monitorFeedbackRecordEntity.setOperateTime(operateTime);
        if (feedbackType != null) {
            monitorFeedbackRecordEntity.setFeedbackType(feedbackType.name());
        }
        monitorFeedbackRecordEntity.setDislikeDetail(dislikeDetail);
        if (dislikeType != null) {
            monitorFeedbackRecordEntity.setDislikeType(dislikeType.name());
        }
        return monitorFeedbackRecordEntity;
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity) {
        return null;
    }

    public static final class ColumnName {
        /**
         * Holds the name of the feedbackType property as text.
         */
        public static final String FEEDBACK_TYPE = "feedbackType";
    }
}
