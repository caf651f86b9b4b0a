/*
 * Static JPA metamodel for DCPreloadNodeEntity, exposing nodeType and nodeId as typed String
 * attributes that the persistence provider fills in for criteria queries.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DCPreloadNodeEntity.class)
public abstract class DCPreloadNodeEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<DCPreloadNodeEntity, String> nodeType;
    public static volatile SingularAttribute<DCPreloadNodeEntity, String> nodeId;

}
