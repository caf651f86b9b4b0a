/*
 * JPA static metamodel for PreloadSubjectEntity, with one attribute per mapped column on top of
 * those inherited from BaseEntity_. The persistence provider assigns these static fields when it
 * initializes. Criteria queries then use them, for example to filter on subjectId or loaded,
 * without writing column names as strings.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreloadSubjectEntity.class)
public abstract class PreloadSubjectEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<PreloadSubjectEntity, Boolean> loaded;
    public static volatile SingularAttribute<PreloadSubjectEntity, Boolean> updateSuccess;
    public static volatile SingularAttribute<PreloadSubjectEntity, String> creatorId;
    public static volatile SingularAttribute<PreloadSubjectEntity, String> errorMessage;
    public static volatile SingularAttribute<PreloadSubjectEntity, String> subjectDesc;
    public static volatile SingularAttribute<PreloadSubjectEntity, String> subjectId;
    public static volatile SingularAttribute<PreloadSubjectEntity, Long> lastUpdateTime;
}
