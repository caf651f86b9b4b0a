/*
 * Static metamodel for MonitorQueryRecordEntity, exposing each persistent field as a typed
 * attribute that criteria queries use to filter and sort query records without hard-coded column
 * names.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

/**
 * The persistence provider assigns these fields when the persistence unit starts, so they are null
 * if read before that.
 */
@StaticMetamodel(MonitorQueryRecordEntity.class)
public abstract class MonitorQueryRecordEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> sentence;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> hasMissingWord;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> tagId;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> query;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> errorCode;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> remark;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> userId;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> subjectId;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> queryId;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> queryType;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> intention;

    /**
     * Boxed Boolean here even though multipleTurn, like success, is a primitive boolean in the
     * entity.
     */
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> multipleTurn;

    /**
     * Gives criteria queries access to hasFeedback, which the entity itself exposes through no
     * accessor.
     */
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> hasFeedback;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> success;

    /**
     * Long for the primitive long queryTime; it suits range filters combined with subjectId and
     * userId, matching the composite index.
     */
    public static volatile SingularAttribute<MonitorQueryRecordEntity, Long> queryTime;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> errorDetail;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, Boolean> hasDisambiguation;

    public static volatile SingularAttribute<MonitorQueryRecordEntity, String> intentionStatus;
}
