/*
 * JPA static metamodel for SubjectToTagEntity, exposing tagId and subjectId so that criteria
 * queries can filter the link rows from either side.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SubjectToTagEntity.class)
public abstract class SubjectToTagEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<SubjectToTagEntity, String> tagId;
    public static volatile SingularAttribute<SubjectToTagEntity, String> subjectId;
}
