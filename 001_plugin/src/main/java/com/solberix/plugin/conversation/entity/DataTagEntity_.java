/*
 * JPA static metamodel for DataTagEntity. The persistence provider fills in its tagId, tagName and
 * tagDesc attributes at runtime, so criteria queries can refer to those columns in a type-safe
 * way.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DataTagEntity.class)
public abstract class DataTagEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<DataTagEntity, String> tagId;
    public static volatile SingularAttribute<DataTagEntity, String> tagName;
    public static volatile SingularAttribute<DataTagEntity, String> tagDesc;
}
