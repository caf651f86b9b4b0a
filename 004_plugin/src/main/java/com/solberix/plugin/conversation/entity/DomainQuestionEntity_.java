/*
 * Static JPA metamodel for DomainQuestionEntity, giving criteria queries typed String attributes
 * for childQuestion, domainQuestion and subjectId, populated by the persistence provider at
 * startup.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DomainQuestionEntity.class)
public abstract class DomainQuestionEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<DomainQuestionEntity, String> childQuestion;
    public static volatile SingularAttribute<DomainQuestionEntity, String> domainQuestion;
    public static volatile SingularAttribute<DomainQuestionEntity, String> subjectId;

}
