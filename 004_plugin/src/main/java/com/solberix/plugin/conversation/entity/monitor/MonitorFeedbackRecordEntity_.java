/*
 * Static metamodel for MonitorFeedbackRecordEntity, giving criteria queries typed handles for its
 * seven columns. queryId is a String attribute and operateTime a Long, matching the entity's field
 * types in boxed form. The fields stay null until the persistence provider populates them.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitorFeedbackRecordEntity.class)
public abstract class MonitorFeedbackRecordEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<MonitorFeedbackRecordEntity, String> subjectId;
    public static volatile SingularAttribute<MonitorFeedbackRecordEntity, String> queryId;
    public static volatile SingularAttribute<MonitorFeedbackRecordEntity, String> operatorStatus;
    public static volatile SingularAttribute<MonitorFeedbackRecordEntity, Long> operateTime;
    public static volatile SingularAttribute<MonitorFeedbackRecordEntity, String> feedbackType;
    public static volatile SingularAttribute<MonitorFeedbackRecordEntity, String> dislikeDetail;
    public static volatile SingularAttribute<MonitorFeedbackRecordEntity, String> dislikeType;
}
