/*
 * Static metamodel for SubjectUserCountEntity, whose volatile handles the persistence provider
 * fills so criteria queries can refer to count, userId and subjectId with checked types.
 */
package com.solberix.plugin.conversation.entity.statistics;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SubjectUserCountEntity.class)
public abstract class SubjectUserCountEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<SubjectUserCountEntity, Long> count;
    public static volatile SingularAttribute<SubjectUserCountEntity, String> userId;
    public static volatile SingularAttribute<SubjectUserCountEntity, String> subjectId;


}
