/*
 * Static metamodel for MonitorQueryRecordEntity, giving criteria queries typed references to each
 * stored query's text, user, subject, timing, intention, error details and outcome flags. The
 * Boolean attributes success, hasMissingWord, hasDisambiguation, hasFeedback and multipleTurn let
 * callers filter query records by outcome without string comparisons. The persistence provider
 * assigns all fields, and they read null before that.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitorQueryRecordEntity.class)
public abstract class MonitorQueryRecordEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> subjectId;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> queryId;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> success;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> queryType;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> hasMissingWord;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> hasDisambiguation;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> errorDetail;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> remark;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> intention;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> sentence;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> query;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> errorCode;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> hasFeedback;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> userId;
    /**
     * queryTime is a Long attribute, so range filters such as between or greaterThan compare it
     * numerically.
     */
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Long> queryTime;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> intentionStatus;
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> multipleTurn;
}
