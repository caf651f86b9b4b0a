/*
 * Static JPA metamodel for SubjectWordFrequencyEntity, populated by the persistence provider for
 * typed criteria queries over word frequency rows.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SubjectWordFrequencyEntity.class)
public abstract class SubjectWordFrequencyEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<SubjectWordFrequencyEntity, String> fieldName;
    /**
     * The entity's primitive int count and long updateTime appear here as Integer and Long,
     * because metamodel attributes take boxed type parameters.
     */
    public static volatile SingularAttribute<SubjectWordFrequencyEntity, Integer> count;
    public static volatile SingularAttribute<SubjectWordFrequencyEntity, String> tableId;
    public static volatile SingularAttribute<SubjectWordFrequencyEntity, Long> updateTime;
    public static volatile SingularAttribute<SubjectWordFrequencyEntity, String> type;
    public static volatile SingularAttribute<SubjectWordFrequencyEntity, String> word;
    public static volatile SingularAttribute<SubjectWordFrequencyEntity, String> subjectId;

}
