/*
 * Static metamodel for MonitorMissingWordRecordEntity, where queryId is typed Long, unlike the
 * String query ids of the feedback and query-record metamodels, so criteria predicates on it need
 * numeric values. The fields are null until the persistence provider assigns them.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MonitorMissingWordRecordEntity.class)
public abstract class MonitorMissingWordRecordEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<MonitorMissingWordRecordEntity, String> subjectId;
    public static volatile SingularAttribute<MonitorMissingWordRecordEntity, Long> queryId;
    public static volatile SingularAttribute<MonitorMissingWordRecordEntity, String> word;
    public static volatile SingularAttribute<MonitorMissingWordRecordEntity, String> potentialFields;
}
