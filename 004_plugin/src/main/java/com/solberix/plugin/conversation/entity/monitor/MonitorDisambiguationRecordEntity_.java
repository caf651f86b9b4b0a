/*
 * Static metamodel for MonitorDisambiguationRecordEntity, exposing its nine attributes as typed
 * references for criteria queries, while attributes declared on the base entity are inherited from
 * BaseEntity_. The persistence provider assigns the fields at startup, so they must not be read
 * before it has initialised.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitorDisambiguationRecordEntity.class)
public abstract class MonitorDisambiguationRecordEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> fieldName;
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> subjectId;
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> queryId;
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> operatorStatus;
    /**
     * ignored is a Boolean attribute, so predicates on it take Boolean values rather than strings.
     */
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, Boolean> ignored;
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> tableId;
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> wordType;
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> userId;
    public static volatile SingularAttribute<MonitorDisambiguationRecordEntity, String> word;
}
